/*
 * Stands in for React Native's ReactActivityDelegate: takes the ReactHost from the
 * ReactApplication, starts it when the activity is created and passes on resumes and results.
 * There is no view to render the main component into, so its name goes no further.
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
