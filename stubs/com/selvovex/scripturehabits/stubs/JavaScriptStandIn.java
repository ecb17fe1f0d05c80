/*
 * Stand-in for the JavaScript side: a React context whose instance is active until told otherwise
 * and whose RCTDeviceEventEmitter records each event that native code emits, as "name type id",
 * and promises that record how each call settled, as "call resolve value" or "call reject code".
 */
package com.selvovex.scripturehabits.stubs;

import android.content.Context;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class JavaScriptStandIn extends BridgeReactContext {
  public final List<String> events = new ArrayList<>();
  public final List<String> settled = new ArrayList<>();
  public boolean active = true;

  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
      (eventName, data) -> {
        ReadableMap map = (ReadableMap) data;
        events.add(eventName + " " + map.getString("type") + " " + map.getString("id"));
      };

  public JavaScriptStandIn(Context base) {
    super(base);
  }

  public Promise promise(String call) {
    return (Promise) Proxy.newProxyInstance(
        Promise.class.getClassLoader(),
        new Class<?>[] {Promise.class},
        (proxy, method, args) -> {
          settled.add(call + " " + method.getName() + " " + args[0]);
          return null;
        });
  }

  @Override
  public boolean hasActiveReactInstance() {
    return active;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T) emitter;
  }
}
