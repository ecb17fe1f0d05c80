/*
 * Stand-in for React Native's native-library loader: on the JVM there are no .so libraries, so
 * init has nothing to map.
 */
package com.selvovex.scripturehabits.stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {}
}
