/*
 * Stand-in for React Native's Arguments.createMap, whose native map needs the JNI runtime: the
 * map is React Native's own Java-only map instead.
 */
package com.selvovex.scripturehabits.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
