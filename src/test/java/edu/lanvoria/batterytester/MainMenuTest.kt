/*
 * Drives the splash screen, the main menu's exit prompt and the app setting page under
 * Robolectric, with AppDriver setting up the app and moving the main looper's clock forward. Most
 * tests start from AppDriver.startToMainMenu. The splash test instead calls AppDriver.preparePhone
 * and builds SplashActivity itself, so that it can watch the delayed start of the menu.
 */
package edu.lanvoria.batterytester

import android.content.DialogInterface
import android.content.Intent
import android.widget.Switch
import android.widget.TextView
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.fragment.AppSettingFragment
import edu.lanvoria.batterytester.fragment.MainMenuFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    @Test
    fun splashWaitsThenOpensTheMainMenu() {
        AppDriver.preparePhone()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Half a second in, nothing has been started, so the splash is still waiting. The later 10
        // s idle is long enough for its delayed start to run.
        AppDriver.idle(500)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        AppDriver.idle(10_000)
        assertEquals(MainMenuActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun backOnTheMainMenuAsksToExitAndOnlyYesFinishes() {
        val activity = AppDriver.startToMainMenu()
        assertTrue(activity.fragment is MainMenuFragment)
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals(activity.getString(R.string.confirmExit), shadowOf(dialog).message.toString())
        // The negative button only closes the dialog, and the activity keeps running. A second
        // back press must then raise the prompt again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppDriver.idle()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun appSettingShowsTheVersionAndKeepsTheClockSyncSwitch() {
        val activity = AppDriver.startToMainMenu()
        // Tag "1" on the main menu opens the app setting page, so the current fragment becomes
        // AppSettingFragment.
        AppDriver.tapTag(activity.fragment!!.view!!, "1")
        val page = activity.fragment as AppSettingFragment
        assertEquals("1.0.1", page.view!!.findViewById<TextView>(R.id.textViewAppSettingAppVersion).text.toString())
        val switch = page.view!!.findViewById<Switch>(R.id.switchAppSettingClockDateSync)
        assertTrue(switch.isChecked)
        // Turning the switch off must be stored. A new AppConfig is built through its declared
        // no-argument constructor, with access forced, and reads the stored value back in
        // bootstrap.
        switch.performClick()
        val fresh = AppConfig::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        fresh.bootstrap(RuntimeEnvironment.getApplication())
        assertFalse(fresh.isSyncClockDate)
    }

    @Test
    fun homeOnAppSettingReturnsToTheMainMenu() {
        val activity = AppDriver.startToMainMenu()
        AppDriver.tapTag(activity.fragment!!.view!!, "1")
        activity.naviHomeButton!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainMenuActivity::class.java.name, intent.component!!.className)
        // The home button restarts MainMenuActivity with FLAG_ACTIVITY_CLEAR_TOP. The bitwise test
        // checks only that flag, whatever other flags are set.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }
}
