/*
 * Stands in for React Native's generated PackageList: the autolinked packages. This app links none,
 * so the list starts empty and the app adds its own.
 */
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

public class PackageList {
    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
