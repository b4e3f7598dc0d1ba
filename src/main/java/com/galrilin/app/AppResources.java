/*
 * Holds one public static int that any code may read or reassign.
 */
package com.galrilin.app;

public abstract class AppResources {
    public static int resourceId = R.drawable.ic_notification;
}
