// Stand-in for React Native's DefaultNewArchitectureEntryPoint (react-android), which is not served
// here. The host runs the New Architecture, so Fabric is on.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  private DefaultNewArchitectureEntryPoint() {}

  public static boolean fabricEnabled = true;
}
