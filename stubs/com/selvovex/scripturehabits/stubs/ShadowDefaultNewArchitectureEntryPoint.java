/*
 * Stand-in for the new architecture's entry point, whose load switches on Fabric, TurboModules and
 * bridgeless mode in React Native's native runtime (Hermes, JSI), which cannot run on the JVM.
 */
package com.selvovex.scripturehabits.stubs;

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultNewArchitectureEntryPoint.class)
public class ShadowDefaultNewArchitectureEntryPoint {
  @Implementation
  protected static void load(boolean turboModulesEnabled, boolean fabricEnabled, boolean bridgelessEnabled) {}
}
