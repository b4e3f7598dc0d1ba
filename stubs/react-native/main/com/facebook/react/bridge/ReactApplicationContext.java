/*
 * Stands in for React Native's ReactApplicationContext: the resumed activity, activity event listeners,
 * and JavaScript modules whose calls go to the host's JavaScript side.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.ReactHost;

import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the resumed activity and passes activity results to its listeners; unlike React Native's
 * context, onHostResume notifies no lifecycle listeners, and getJSModule sends each call to the
 * host's JavaScript side.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final ReactHost host;
    private final CopyOnWriteArrayList<BaseActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context base, ReactHost host) {
        super(base);
        this.host = host;
    }

    public void addActivityEventListener(BaseActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void removeActivityEventListener(BaseActivityEventListener listener) {
        activityEventListeners.remove(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean hasActiveReactInstance() {
        return host.getJavaScript() != null;
    }

    /** A proxy whose every call goes to JavaScript as (interface name, method name, arguments). */
    public <T> T getJSModule(Class<T> type) {
        ReactHost.JavaScript javaScript = host.getJavaScript();
        if (javaScript == null) {
            throw new IllegalStateException("no JavaScript instance is running");
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            javaScript.call(type.getSimpleName(), method.getName(), args == null ? new Object[0] : args);
            return null;
        }));
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (BaseActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
