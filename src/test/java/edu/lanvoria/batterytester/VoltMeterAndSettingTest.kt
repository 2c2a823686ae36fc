/*
 * Covers the volt meter page, which polls TesterStandIn from a timer thread, and the tester
 * setting page, whose picks and text entries are sent to the tester and kept in AppConfig and
 * DeviceConfig. The volt meter tests mix real time with the main looper. waitUntil sleeps so the
 * timer thread can run, then idles so its results reach the views. stopPolling pauses the activity
 * after any test left on the volt meter. Setting helpers tap a row and either pick from its option
 * list or fill its text dialog.
 */
package edu.lanvoria.batterytester

import android.app.AlertDialog
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import edu.lanvoria.batterytester.component.CircularSegmentProgressBar
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.data.DeviceConfig
import edu.lanvoria.batterytester.fragment.RemoteFragment
import edu.lanvoria.batterytester.fragment.TesterSettingFragment
import edu.lanvoria.batterytester.fragment.VoltMeterFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import system.ProtocolMessage.Command
import tester.TesterStandIn

@RunWith(RobolectricTestRunner::class)
class VoltMeterAndSettingTest {
    private val d = AppDriver

    // The volt meter polls from its own timer thread: never leave it running into the next test
    @After
    fun stopPolling() {
        // Only a test still on the volt meter is paused. A test that left the page has already
        // ended its timer by leaving.
        if (d.currentFragment is VoltMeterFragment) d.controller.pause()
    }

    private fun <T : android.view.View> view(id: Int): T = d.currentFragment!!.view!!.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Fields come back as fixed-size byte arrays padded with NUL, so trailing zero characters are
     * dropped before comparing.
     */
    private fun keptText(field: ByteArray) = String(field, Charsets.UTF_8).trimEnd('\u0000')

    /** Real time for the timer thread, then the main looper, until cond holds (at most 5 s). */
    private fun waitUntil(cond: () -> Boolean) {
        // A wall-clock deadline, because idling does not run the timer thread. After five seconds
        // the loop gives up and lets the assertion after it report the failure.
        val end = System.currentTimeMillis() + 5_000
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(30)
            d.idle()
        }
    }

    private fun openSetting() {
        d.tapTag((d.currentFragment as RemoteFragment).view!!, "3")
        assertTrue(d.currentFragment is TesterSettingFragment)
    }

    private fun pickOption(row: Int, position: Int) {
        view<android.view.View>(row).performClick()
        d.idle()
        d.tapListItem(view<ListView>(R.id.listViewOptionChoice), position)
        view<android.view.View>(R.id.buttonOptionPositive).performClick()
        d.idle()
    }

    private fun openDialog(row: Int): AlertDialog {
        view<android.view.View>(row).performClick()
        d.idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /**
     * The dialog's custom view is the EditText itself.
     */
    private fun input(dialog: AlertDialog) = shadowOf(dialog).view as EditText

    /**
     * button picks which dialog button confirms. The negative button is used both to cancel and,
     * in Arabic, as the OK.
     */
    private fun enter(row: Int, value: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
        val dialog = openDialog(row)
        input(dialog).setText(value)
        dialog.getButton(button).performClick()
        d.idle()
    }

    @Test
    fun voltMeterShowsTesterVoltageAndItsChanges() {
        d.connectToRemote()
        d.tapTag(d.currentFragment!!.view!!, "1")
        val gauge = view<CircularSegmentProgressBar>(R.id.circularSegmentProgressBarVoltMeterVoltage)
        // The gauge takes whole volts: 12.62 gives progress 12, not 13.
        waitUntil { text(R.id.textViewVoltMeterVoltage) == "12.62" }
        assertEquals("12.62", text(R.id.textViewVoltMeterVoltage))
        assertEquals(12, gauge.progress)

        TesterStandIn.batteryVolts = 13.05f
        waitUntil { text(R.id.textViewVoltMeterVoltage) == "13.05" }
        assertEquals("13.05", text(R.id.textViewVoltMeterVoltage))
        assertEquals(13, gauge.progress)

        // held to the gauge's 0-30 V
        TesterStandIn.batteryVolts = 31.5f
        // 31.5 V is held to 30.00 on the text and 30 on the gauge.
        waitUntil { text(R.id.textViewVoltMeterVoltage) == "30.00" }
        assertEquals("30.00", text(R.id.textViewVoltMeterVoltage))
        assertEquals(30, gauge.progress)
    }

    @Test
    fun voltMeterStopsPollingWhenLeft() {
        // A detached page's sends are dropped anyway: its timer thread must end too
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name == "VoltMeterKernel" && it.isAlive }.toSet()
        // Threads named VoltMeterKernel that are alive before this test are set aside, so only
        // this test's timer is counted.
        val before = timers()
        d.connectToRemote()
        d.tapTag(d.currentFragment!!.view!!, "1")
        // polling, seen on the page (the stand-in's list is read only once the timer is stopped)
        waitUntil { text(R.id.textViewVoltMeterVoltage) == "12.62" }
        assertEquals("12.62", text(R.id.textViewVoltMeterVoltage))
        assertTrue((timers() - before).isNotEmpty())

        d.activity.onBackPressed()
        d.idle()
        assertTrue(d.currentFragment is RemoteFragment)
        // Leaving must end the timer thread, which is waited for in real time.
        waitUntil { (timers() - before).isEmpty() }
        assertEquals(emptySet<Thread>(), timers() - before)
        fun requests() = TesterStandIn.receivedOf(Command.VoltmeterReadingRequest).size
        val afterLeaving = requests()
        assertTrue(afterLeaving > 0)
        // A second later the request count has not grown, so polling has stopped and is not just
        // hidden.
        Thread.sleep(1_000)
        d.idle()
        assertEquals(afterLeaving, requests())
    }

    @Test
    fun pickedLanguageAndTemperatureUnitReachTesterAndShow() {
        d.connectToRemote()
        openSetting()
        // The second argument is used as a list position, and DeviceConfig.german serves as that
        // index.
        pickOption(R.id.linearLayoutTesterSettingLanguage, DeviceConfig.german)
        assertEquals(DeviceConfig.german, TesterStandIn.language)
        assertEquals(DeviceConfig.german, AppConfig.getInstance()!!.languageId)
        assertTrue(d.currentFragment is TesterSettingFragment)
        assertEquals("Deutsch", text(R.id.textViewTesterSettingLanguage))

        pickOption(R.id.linearLayoutTesterSettingTemperatureDisplayUnit, DeviceConfig.TEMPERATURE_UNIT_DEG_F)
        assertEquals(DeviceConfig.TEMPERATURE_UNIT_DEG_F, TesterStandIn.tempUnit)
        // the unit's ChangeSetting1 keeps the language picked before
        assertEquals(DeviceConfig.german, TesterStandIn.language)
        assertEquals(d.activity.getString(R.string.unitDegF), text(R.id.textViewTesterSettingTemperatureDisplayUnit))
    }

    @Test
    fun nameAndAddressReachTesterWholeAndComeBackAfterReconnect() {
        val name = "Lanvoria North Quay Battery & Tyre Depot" // three pieces
        val addr = "7 Quay Street, Port Lanvoria 4021"
        d.connectToRemote()
        openSetting()
        enter(R.id.linearLayoutTesterSettingSetName, name)
        enter(R.id.linearLayoutTesterSettingSetOwnerAddress, addr)
        assertEquals(name, keptText(TesterStandIn.storeName))
        assertEquals(addr, keptText(TesterStandIn.storeAddr))

        // back to Connect (disconnects), forget what the app held, connect again
        d.activity.onBackPressed()
        d.idle()
        d.activity.onBackPressed()
        d.idle()
        // Two back presses reach Connect, which drops the link.
        assertTrue(!TesterStandIn.isLinked)
        // Clearing DeviceConfig makes the page refill from what the tester reports after
        // reconnecting.
        DeviceConfig.setInstance(null)
        d.tapListItem(d.activity.findViewById(R.id.listViewConnectDevice), 0)
        assertTrue(TesterStandIn.isLinked)
        openSetting()
        // The firmware version and the unit come from the tester after reconnecting.
        assertEquals("1.23", text(R.id.textViewTesterSettingFirmwareVersion))
        assertEquals(d.activity.getString(R.string.unitDegC), text(R.id.textViewTesterSettingTemperatureDisplayUnit))
        // Each dialog is prefilled with the value the tester sent back, which must be the whole
        // text that was entered.
        assertEquals(name, input(openDialog(R.id.linearLayoutTesterSettingSetName)).text.toString())
        assertEquals(addr, input(openDialog(R.id.linearLayoutTesterSettingSetOwnerAddress)).text.toString())
    }

    @Test
    fun cancelOnNameDialogSendsNothing() {
        d.connectToRemote()
        openSetting()
        enter(R.id.linearLayoutTesterSettingSetName, "Never sent", AlertDialog.BUTTON_NEGATIVE)
        // No ChangeSetting2 was sent, and both the tester and DeviceConfig keep the earlier name.
        assertTrue(TesterStandIn.receivedOf(Command.ChangeSetting2).isEmpty())
        assertEquals("Lanvoria Battery Service Centre", keptText(TesterStandIn.storeName))
        assertEquals("Lanvoria Battery Service Centre", DeviceConfig.getInstance()!!.name)
    }

    @Test
    fun arabicNameDialogHasOkOnItsNegativeButton() {
        d.startToMainMenu()
        // Arabic is set before Remote opens, so the setting page is built in it.
        AppConfig.getInstance()!!.setLanguageId(RuntimeEnvironment.getApplication(), DeviceConfig.arabic)
        d.openRemote()
        openSetting()
        // In Arabic the negative button confirms, so the name is sent.
        enter(R.id.linearLayoutTesterSettingSetName, "Souk Battery House", AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Souk Battery House", keptText(TesterStandIn.storeName))
    }
}
