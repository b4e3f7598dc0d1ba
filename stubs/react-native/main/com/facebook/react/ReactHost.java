/*
 * Stands in for React Native's ReactHost: builds the context and its packages' native modules when the
 * activity starts; calls to JavaScript go to whatever attaches through setJavaScript (the calls runner).
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactHost {
    /** The JavaScript side: receives each call that native code makes on a JavaScript module. */
    public interface JavaScript {
        void call(String module, String method, Object[] args);
    }

    private final Context context;
    private final List<ReactPackage> packages;
    private final Map<String, ReactContextBaseJavaModule> modules = new LinkedHashMap<>();
    private volatile JavaScript javaScript;
    private ReactApplicationContext reactContext;

    public ReactHost(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = new ArrayList<>(packages);
    }

    public void setJavaScript(JavaScript javaScript) {
        this.javaScript = javaScript;
    }

    public JavaScript getJavaScript() {
        return javaScript;
    }

    /** Builds the context and the native modules once; later calls return the same context. */
    public synchronized ReactApplicationContext start() {
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(context, this);
            for (ReactPackage reactPackage : packages) {
                for (ReactContextBaseJavaModule module : reactPackage.createNativeModules(reactContext)) {
                    modules.put(module.getName(), module);
                }
            }
        }
        return reactContext;
    }

    public synchronized ReactContextBaseJavaModule getNativeModule(String name) {
        return modules.get(name);
    }

    public void onHostResume(Activity activity) {
        start().onHostResume(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        start().onActivityResult(activity, requestCode, resultCode, data);
    }
}
