// Stand-in for HealthConnectPermissionDelegate (react-native-health-connect), which is not served
// here. It keeps the activity that Health Connect's permission requests are launched from.
package dev.matinzd.healthconnect.permissions;

import android.app.Activity;

public final class HealthConnectPermissionDelegate {
  private HealthConnectPermissionDelegate() {}

  public static Activity activity;

  public static void setPermissionDelegate(Activity activity) {
    HealthConnectPermissionDelegate.activity = activity;
  }
}
