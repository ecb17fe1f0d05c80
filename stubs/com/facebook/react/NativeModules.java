/*
 * Stand-in for React Native's module registry: it finds a native module by name in the packages
 * of the app's ReactNativeHost, as React Native does (getPackages is protected, hence this
 * package). BaseReactPackages are asked for the one module; other packages create theirs.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public final class NativeModules {
  private NativeModules() {}

  public static NativeModule find(ReactApplication app, ReactApplicationContext context, String name) {
    for (ReactPackage reactPackage : app.getReactNativeHost().getPackages()) {
      if (reactPackage instanceof BaseReactPackage) {
        NativeModule module = reactPackage.getModule(name, context);
        if (module != null) return module;
        continue;
      }
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        if (module.getName().equals(name)) return module;
      }
    }
    throw new IllegalArgumentException("No native module " + name);
  }
}
