// Stand-in for Expo's ReactActivityDelegateWrapper (expo), which is not served here: it hands every
// call on to the wrapped delegate.
package expo.modules;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final boolean mIsNewArchitectureEnabled;
  private final ReactActivityDelegate mDelegate;

  public ReactActivityDelegateWrapper(
      Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, null);
    mIsNewArchitectureEnabled = isNewArchitectureEnabled;
    mDelegate = delegate;
  }

  public boolean isNewArchitectureEnabled() {
    return mIsNewArchitectureEnabled;
  }

  @Override
  public String getMainComponentName() {
    return mDelegate.getMainComponentName();
  }

  @Override
  public boolean isFabricEnabled() {
    return mDelegate.isFabricEnabled();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Only forwards here; Expo's wrapper also calls the lifecycle listeners of installed Expo
    // packages.
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  public boolean onBackPressed() {
    return mDelegate.onBackPressed();
  }
}
