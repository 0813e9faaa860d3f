// Stand-in for Expo's SplashScreenManager (expo-splash-screen), which is not served here. It keeps
// the activity the splash screen is registered on, and whether that came before the activity's view.
package expo.modules.splashscreen;

import android.app.Activity;

public final class SplashScreenManager {
  private SplashScreenManager() {}

  public static Activity activity;
  public static boolean registeredBeforeView;

  public static void registerOnActivity(Activity activity) {
    SplashScreenManager.activity = activity;
    registeredBeforeView = activity.getWindow().peekDecorView() == null;
  }
}
