/*
 * Stand-in for React Native's default ReactHost, which runs JavaScript on Hermes: the host it
 * gives only counts how often start() is called, which is the one call that reaches it.
 */
package com.selvovex.scripturehabits.stubs;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.defaults.DefaultReactHost;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultReactHost.class)
public class ShadowDefaultReactHost {
  /** How often a host was started. */
  public static int starts;

  @Implementation
  protected static ReactHost getDefaultReactHost(Context context, ReactNativeHost reactNativeHost) {
    return (ReactHost) Proxy.newProxyInstance(
        ReactHost.class.getClassLoader(),
        new Class<?>[] {ReactHost.class},
        (proxy, method, args) -> {
          if (method.getName().equals("start")) starts++;
          return null;
        });
  }
}
