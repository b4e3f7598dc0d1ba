/*
 * Stands in for React Native's ReactActivityDelegate: starts the application's ReactHost with the
 * activity and passes on resumes and results (no view, so the component name goes no further).
 */
package com.facebook.react;

import android.content.Intent;

public class ReactActivityDelegate {
    private final ReactActivity activity;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
    }

    protected ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    void onCreate() {
        getReactHost().start();
    }

    void onResume() {
        getReactHost().onHostResume(activity);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactHost().onActivityResult(activity, requestCode, resultCode, data);
    }
}
