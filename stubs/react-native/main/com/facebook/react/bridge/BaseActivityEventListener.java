/*
 * Stands in for React Native's BaseActivityEventListener: receives the results of activities that
 * were started for a result; subclasses override what they need.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public class BaseActivityEventListener {
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
