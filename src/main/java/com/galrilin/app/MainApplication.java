/*
 * Sets up React Native for the whole app. onCreate loads React Native through the entry point. The
 * ReactHost is built once, on the first getReactHost call, from the autolinked package list plus
 * VpnBridgePackage, which puts the VPN bridge module within reach of JavaScript.
 */
package com.galrilin.app;

import android.app.Application;
import android.content.Context;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.defaults.DefaultReactHost;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class MainApplication extends Application implements ReactApplication {

  /**
   * Lazy, so the host is created once, on first access, after the Application exists.
   */
  private final Lazy reactHostLazy = LazyKt.lazy(() -> createReactHost(this));

  @Override
  public ReactHost getReactHost() {
    return (ReactHost) this.reactHostLazy.getValue();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ReactNativeApplicationEntryPoint.loadReactNative(this);
  }

  private static final ReactHost createReactHost(MainApplication application) {
    Context applicationContext = application.getApplicationContext();
    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
    ArrayList packages = new PackageList(application).getPackages();
    // Without this line, GalriLinBridgeModule would not be registered with the host.
    packages.add(new VpnBridgePackage());
    Intrinsics.checkNotNullExpressionValue(packages, "apply(...)");
    return DefaultReactHost.getDefaultReactHost(applicationContext, packages);
  }
}
