/*
 * Stands in for React Native's DefaultReactActivityDelegate: the activity delegate that also takes
 * the Fabric flag. Fabric renders views and nothing renders here, so the flag goes no further.
 */
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
    public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
        super(activity, mainComponentName);
    }
}
