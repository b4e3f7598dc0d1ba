/*
 * Stands in for React Native's DefaultReactHost: builds the ReactHost for the app's context and
 * packages.
 */
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;

import java.util.List;

public final class DefaultReactHost {
    private DefaultReactHost() {
    }

    public static ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList) {
        return new ReactHost(context, packageList);
    }
}
