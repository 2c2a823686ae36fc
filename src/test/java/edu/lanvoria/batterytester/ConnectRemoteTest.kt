/*
 * Robolectric tests of the path from the main menu through Connect to Remote against
 * TesterStandIn. They cover the scan list, connecting, the settings read and written on connect,
 * clock sync, retries after a failed connection, and what a dropped link, back and home do. Each
 * test starts the app over through AppDriver, which also resets the app's singletons. Results are
 * checked through views, dialogs, toasts, DeviceConfig and the messages TesterStandIn recorded.
 */
package edu.lanvoria.batterytester

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.data.DeviceConfig
import edu.lanvoria.batterytester.fragment.ConnectFragment
import edu.lanvoria.batterytester.fragment.FragmentBase
import edu.lanvoria.batterytester.fragment.RemoteFragment
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import system.ProtocolMessage.Command
import tester.TesterStandIn

@RunWith(RobolectricTestRunner::class)
class ConnectRemoteTest {
    private val d = AppDriver

    /**
     * The cast throws if Remote is not the current fragment, which fails the test at that point.
     */
    private fun remote() = d.currentFragment as RemoteFragment
    /**
     * Reads the newest AlertDialog shown by any part of the app.
     */
    private fun latestAlertMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun connectListsTesterAndTapOpensRemote() {
        d.startToMainMenu()
        d.openConnect()
        val list = d.activity.findViewById<ListView>(R.id.listViewConnectDevice)
        // The scan lists exactly one device, TesterStandIn.
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list).findViewById<TextView>(R.id.textViewSimpleListCellTitle)
        assertEquals("Battery Tester(${TesterStandIn.ADDRESS})", row.text.toString())
        d.tapListItem(list, 0)
        assertTrue(d.currentFragment is RemoteFragment)
    }

    @Test
    fun scanWithoutBleTellsSoAndStays() {
        d.startToMainMenu()
        // BLE is switched off only after the main menu is up, so only Connect's own check sees it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        d.openConnect()
        assertEquals(d.activity.getString(R.string.bleNotSupported), ShadowToast.getTextOfLatestToast())
        // Pressing scan again must still leave Connect on screen.
        d.activity.findViewById<View>(R.id.buttonConnectScan).performClick()
        assertTrue(d.currentFragment is ConnectFragment)
    }

    @Test
    fun namelessTesterConnects() {
        d.startToMainMenu()
        d.openConnect()
        // The name is removed after the scan listed the device. Remote must still unlock its first
        // row.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TesterStandIn.ADDRESS)).setName(null)
        d.tapListItem(d.activity.findViewById(R.id.listViewConnectDevice), 0)
        assertEquals(FragmentBase.ENABLE_ALPHA, remote().view!!.findViewWithTag<View>("0").alpha)
    }

    @Test
    fun remoteReadsSettingsAndUnlocks() {
        d.connectToRemote()
        val view = remote().view!!
        // All four rows are enabled only once the settings have been read.
        for (tag in listOf("0", "1", "2", "3"))
            assertEquals(FragmentBase.ENABLE_ALPHA, view.findViewWithTag<android.view.View>(tag).alpha)
        assertEquals("Connected to Battery Tester (${TesterStandIn.ADDRESS})",
                view.findViewById<TextView>(R.id.textViewRemoteHeader).text.toString())
        val config = DeviceConfig.getInstance()!!
        assertEquals(1.23f, config.fwVersion, 0.001f)
        assertEquals(DeviceConfig.TEMPERATURE_UNIT_DEG_C, config.temperatureDisplayUnit)
        // both longer than one 18-byte piece
        assertEquals("Lanvoria Battery Service Centre", config.name)
        assertEquals("18 Harbour Road, Port Lanvoria", config.addr)
    }

    @Test
    fun appLanguageGoesToTester() {
        d.startToMainMenu()
        // The language is set before Remote opens. single() also asserts that exactly one
        // ChangeSetting1 was sent.
        AppConfig.getInstance()!!.setLanguageId(RuntimeEnvironment.getApplication(), DeviceConfig.german)
        d.openRemote()
        val sent = TesterStandIn.receivedOf(Command.ChangeSetting1).single()
        assertEquals(DeviceConfig.german, sent[1].toInt())
        assertEquals(DeviceConfig.german, TesterStandIn.language)
    }

    @Test
    fun clockSyncSendsPhoneClock() {
        val zone = TimeZone.getDefault()
        // A half-hour offset checks how minutes are encoded. The default zone is restored in
        // finally so that other tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"))
        try {
            d.connectToRemote()
            // Bytes are masked to 0..255 before being combined as high*256+low.
            val m = TesterStandIn.receivedOf(Command.ChangeSetting4).single().map { it.toInt() and 0xFF }
            // hours * 100 + minutes with its sign, shifted by 1200
            assertEquals(1200 - 330, m[1] * 256 + m[2])
            val sent = GregorianCalendar(m[5] * 256 + m[6], m[4] - 1, m[3], m[7], m[8], m[9])
            // The sent date (two-byte year, 1-based month, then day, hour, minute and second) must
            // be within two minutes of now. The weekday formula maps Calendar's Sunday 1 to
            // (1+5)%7+1 = 7 and Monday 2 to 1.
            assertTrue(Math.abs(Calendar.getInstance().timeInMillis - sent.timeInMillis) < 120_000)
            // 1 Monday .. 7 Sunday
            assertEquals((sent.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, m[10])
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun noClockSyncSendsNoClock() {
        d.startToMainMenu()
        AppConfig.getInstance()!!.setSyncClockDate(RuntimeEnvironment.getApplication(), false)
        d.openRemote()
        // The settings are still requested, but no clock message goes out.
        assertTrue(TesterStandIn.receivedOf(Command.ReqSetting).isNotEmpty())
        assertTrue(TesterStandIn.receivedOf(Command.ChangeSetting4).isEmpty())
    }

    @Test
    fun failedConnectionIsRetriedThenAsksForRemote() {
        d.startToMainMenu()
        d.openConnect()
        // The tester is switched off after it was listed, so each connection attempt fails.
        TesterStandIn.isOn = false
        d.tapListItem(d.activity.findViewById(R.id.listViewConnectDevice), 0)
        d.idle(5_000)
        // Within five seconds, four GATT links are opened in all before the asksetremoteontester
        // prompt appears.
        assertEquals(4, d.testerGatts.size)
        assertEquals(d.activity.getString(R.string.asksetremoteontester), latestAlertMessage())
    }

    @Test
    fun droppedLinkAlertLeadsToMainMenu() {
        d.connectToRemote()
        // The link ends from the tester's side. The alert's neutral button restarts
        // MainMenuActivity with CLEAR_TOP.
        TesterStandIn.dropLink()
        d.idle()
        assertEquals(d.activity.getString(R.string.deviceIsDisconnected), latestAlertMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        d.idle()
        val next = shadowOf(d.activity).nextStartedActivity
        assertEquals(MainMenuActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun remoteBackDisconnects() {
        d.connectToRemote()
        assertTrue(TesterStandIn.isLinked)
        // Back from Remote closes the link and returns to Connect.
        d.activity.onBackPressed()
        d.idle()
        assertFalse(TesterStandIn.isLinked)
        assertTrue(d.currentFragment is ConnectFragment)
    }

    @Test
    fun remoteHomeDisconnects() {
        d.connectToRemote()
        // Home closes the link, and the activity no longer reports a connected device.
        d.activity.naviHomeButton!!.performClick()
        d.idle()
        assertFalse(TesterStandIn.isLinked)
        assertFalse(d.activity.isDeviceConnected)
    }
}
