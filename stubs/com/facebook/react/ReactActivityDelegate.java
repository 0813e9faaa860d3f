// Stand-in for React Native's ReactActivityDelegate (react-android), which is not served here.
// It builds a plain root view where React would render the main component.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public boolean isFabricEnabled() {
    return false;
  }

  public void onCreate(Bundle savedInstanceState) {
    mActivity.setContentView(new FrameLayout(mActivity));
  }

  /** True when React handled the back press itself. */
  public boolean onBackPressed() {
    return false;
  }
}
