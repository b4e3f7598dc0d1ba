/*
 * Stands in for React Native's ReactActivity: hands create, resume and results to its ReactActivityDelegate.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands create, resume and activity results to its delegate; unlike React Native's ReactActivity,
 * it forwards no pause, destroy or new-intent events.
 */
public abstract class ReactActivity extends Activity {
    private ReactActivityDelegate delegate;

    protected abstract String getMainComponentName();

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = createReactActivityDelegate();
        delegate.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        delegate.onActivityResult(requestCode, resultCode, data);
    }
}
