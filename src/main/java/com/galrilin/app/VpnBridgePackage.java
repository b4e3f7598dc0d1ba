package com.galrilin.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Registers the VPN bridge with React Native. It contributes no view managers and exactly one
 * native module, a GalriLinBridgeModule bound to the given context.
 */
public final class VpnBridgePackage implements ReactPackage {
    @Override // com.facebook.react.ReactPackage
    public List createViewManagers(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        return CollectionsKt.emptyList();
    }

    @Override // com.facebook.react.ReactPackage
    public List createNativeModules(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // A new module instance is built each time React asks for native modules.
        return CollectionsKt.listOf(new GalriLinBridgeModule(reactContext));
    }
}
