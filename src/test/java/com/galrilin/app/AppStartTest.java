/*
 * Starts the app and checks that the React host it exposes holds the bridge native module. It then
 * checks that a first bridge call, hasAndroidDtls with an empty payload, returns true.
 */
package com.galrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.runner.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchingTheAppMakesTheBridgeThroughItsReactHost() throws Exception {
        AppHarness app = AppHarness.start();
        // The host comes from the running application object, so the module under test is the one
        // the app itself registered.
        ReactHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactHost();
        assertTrue(host.getNativeModule("GalriLinBridge") instanceof GalriLinBridgeModule);
        assertEquals(Boolean.TRUE, app.call("hasAndroidDtls", "{}"));
    }
}
