/*
 * Hosts the React Native UI: the activity names the JavaScript root component and builds a default
 * delegate that takes the Fabric flag from the new-architecture entry point.
 */
package com.galrilin.app;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public final class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // This string must match the name the JavaScript bundle registers, or nothing renders.
    return "RapidoClientTemplate";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. We use {@link
   * DefaultReactActivityDelegate} with the flag from {@link
   * DefaultNewArchitectureEntryPoint#getFabricEnabled}.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Reuses getMainComponentName, so the delegate and the activity always agree on the root
    // component.
    return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }
}
