/*
 * Launches MainActivity under Robolectric and checks what its creation leaves in the stubbed host
 * libraries: the splash screen registered before any view, Health Connect's delegate set to the
 * activity, and an Expo-wrapped React delegate with the New Architecture and Fabric on. A second
 * test compares back presses across SDK levels.
 */
package com.zalrobex.app

import android.os.Build
import android.util.TypedValue
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import dev.matinzd.healthconnect.permissions.HealthConnectPermissionDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  /**
   * setup() takes the activity through create, start and resume, so each test gets it resumed with
   * its content view set.
   */
  private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun launchRegistersSplashThenBuildsTheWrappedReactDelegateAndHealthConnect() {
    val activity = launch()

    assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity))
    assertSame(activity, SplashScreenManager.activity)
    assertTrue(SplashScreenManager.registeredBeforeView)
    assertSame(activity, HealthConnectPermissionDelegate.activity)

    val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(delegate.isNewArchitectureEnabled)
    assertEquals("main", delegate.mainComponentName)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertTrue(delegate.isFabricEnabled)

    // The manifest's splash theme, resolved from the packaged resources under R.java's ids.
    assertEquals(R.style.Theme_App_SplashScreen,
      activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
    val background = TypedValue()
    // With resolveRefs false a reference stays unresolved, so data holds the resource id that
    // windowBackground names, not the colour itself.
    activity.theme.resolveAttribute(android.R.attr.windowBackground, background, false)
    assertEquals(R.color.splashscreen_background, background.data)
  }

  @Test
  fun backFinishesOnAndroid12AndUpButMovesTheTaskBackOnAndroid11() {
    val current = launch()
    current.onBackPressed()
    assertTrue(current.isFinishing)

    // Set before the second launch, so that activity sees Android 11 (R) from its creation on.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val older = launch()
      older.onBackPressed()
      assertTrue(shadowOf(older).isTaskMovedToBack)
      assertFalse(older.isFinishing)
    } finally {
      // Runs even if an assertion fails, so the Android 11 value does not outlast this test.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
  }
}
