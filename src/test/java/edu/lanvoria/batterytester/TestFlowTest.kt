/*
 * Walks a battery test from Remote's Test entry through TestParameterFragment to the result pages,
 * checking the packets TesterStandIn receives. Helpers open the parameter screen for Fast or Pro,
 * choose a row's option, press Start and read the latest alert dialog. Idling moves the main
 * looper's clock, which is how prompt timeouts and waits are reached. Each full run ends by
 * checking the pager's page count for its mode and that AppConfig marks a test as performed.
 */
package edu.lanvoria.batterytester

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.zxing.client.android.Intents
import edu.lanvoria.batterytester.AppDriver.activity
import edu.lanvoria.batterytester.AppDriver.currentFragment
import edu.lanvoria.batterytester.AppDriver.idle
import edu.lanvoria.batterytester.AppDriver.tapTag
import edu.lanvoria.batterytester.component.CustomViewPager
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.fragment.TestParameterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import system.ProtocolMessage.Command
import tester.TesterStandIn

/** A battery test from the Test button through the parameter screen to the result pages. */
@RunWith(RobolectricTestRunner::class)
class TestFlowTest {

    /** Remote, Test, then Fast ("0") or Pro ("1") and, for Pro, in vehicle ("0") or not ("1"). */
    private fun openParameters(vararg tags: String) {
        AppDriver.connectToRemote()
        // Tag "0" on Remote is Test. The remaining tags then pick the mode.
        tapTag(currentFragment!!.view!!, "0")
        for (tag in tags) tapTag(currentFragment!!.view!!, tag)
        assertTrue(currentFragment is TestParameterFragment)
    }

    private fun view(id: Int): View = currentFragment!!.view!!.findViewById(id)
    /**
     * Looked up on each use, so it always reads the current fragment's field.
     */
    private val cca get() = view(R.id.editTextTestParameterCCA) as EditText

    /** A row's option list: the choice is selected and confirmed. */
    private fun pick(rowId: Int, choice: String) {
        view(rowId).performClick()
        // Idles a second after each click, so work posted by the option dialog has run before its
        // list is read and after it is confirmed.
        idle(1000)
        val list = view(R.id.listViewOptionChoice) as ListView
        // Matches the choice by adapter item equality. first throws if the choice is not offered,
        // which fails the test.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == choice }
        AppDriver.tapListItem(list, position)
        view(R.id.buttonOptionPositive).performClick()
        idle(1000)
        // Confirming must return to the parameter screen rather than open another.
        assertTrue(currentFragment is TestParameterFragment)
    }

    private fun start() {
        view(R.id.buttonTestParameterStart).performClick()
        idle()
    }

    private fun sent(cmd: Command) = TesterStandIn.receivedOf(cmd)
    private fun prompt() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun message(d: AlertDialog) = shadowOf(d).message.toString()
    private fun text(id: Int) = activity.getString(id)

    private fun assertResultPages(pages: Int) {
        val pager = activity.findViewById<CustomViewPager>(R.id.mainMenuViewPager)
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(pages, pager.adapter!!.count)
        // Beyond the pages, AppConfig must record that a test was performed.
        assertTrue(AppConfig.getInstance()!!.isPerformedTest)
    }

    @Test
    fun fastTestNeedsCCAAndEndsOnTwoPages() {
        openParameters("0")
        // the first rating (SAE) has no CCA of its own
        assertEquals("SAE", (view(R.id.textViewTestParameterStandardRating) as TextView).text)
        // With no CCA, Start is refused with a toast and no parameters are sent.
        start()
        assertEquals(text(R.string.plzInputCCA), ShadowToast.getTextOfLatestToast())
        assertTrue(sent(Command.InputParameterTransmit).isEmpty())

        // an engine-size rating brings its CCA and locks the field
        pick(R.id.linearLayoutTestParameterStandardRating, "4 Cylinder Gas")
        assertEquals("400", cca.text.toString())
        // The field is locked because the rating fixes the CCA.
        assertFalse(cca.isEnabled)
        start()

        val params = sent(Command.InputParameterTransmit).single()
        // Bytes 1 to 8 of the parameter packet, each made unsigned with and 0xFF, so values above
        // 127 compare as written.
        assertEquals(listOf(1, 15, 0, 1, 144, 0, 0, 1), params.slice(1..8).map { it.toInt() and 0xFF })
        assertEquals(1, sent(Command.TestStart).size)
        assertResultPages(2)
    }

    @Test
    fun ccaFieldChecksTheValueAnEditLeaves() {
        openParameters("0")
        cca.setText("2500")
        // the whole field selected, one digit typed
        cca.text.replace(0, 4, "9")
        // Replacing the whole text with one digit is accepted, because the result is in range.
        assertEquals("9", cca.text.toString())
        // 9100 is past the 3000 at most
        cca.setText("100")
        cca.text.insert(0, "9")
        // An insert that would leave a value past the limit is rejected, and the text stays as it
        // was.
        assertEquals("100", cca.text.toString())
    }

    @Test
    fun proInVehicleAnswersItsPromptsAndEndsOnFourPages() {
        openParameters("1", "0")
        pick(R.id.linearLayoutTestParameterStandardRating, "JIS")
        pick(R.id.linearLayoutTestParameterBatteryModel, "46B24L")
        assertEquals("325", cca.text.toString())
        start()
        // CCA 325, Ah 45.00
        assertEquals(listOf(3, 3, 0, 1, 69, 17, 148, 1),
            sent(Command.InputParameterTransmit).single().slice(1..8).map { it.toInt() and 0xFF })

        // turn off all loads: confirmed while the tester stays silent, it is asked again
        val first = prompt()
        // The same dialog is still showing one second short of TIMEOUT_PERIOD. Two seconds more
        // passes the timeout, and a new dialog with the same prompt replaces it.
        assertEquals(text(R.string.turnOffAllLoads), message(first))
        TesterStandIn.isSilent = true
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(TestParameterFragment.TIMEOUT_PERIOD - 1000)
        assertTrue(prompt() === first)
        idle(2000)
        val again = prompt()
        assertNotSame(first, again)
        assertEquals(text(R.string.turnOffAllLoads), message(again))
        TesterStandIn.isSilent = false

        // Each confirm leads to the next prompt. 0 marks the last confirm, after which no prompt
        // text is checked.
        for (next in listOf(R.string.runTheEngine, R.string.turnOnAllLoads, 0)) {
            prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            if (next != 0) assertEquals(text(next), message(prompt()))
        }
        // Byte 1 of each notice. The first value appears twice because the first prompt was
        // confirmed twice.
        assertEquals(listOf(3, 3, 5, 4), sent(Command.InVehicleTestNotice1).map { it[1].toInt() })
        assertResultPages(4)
        // no prompt comes back after the result
        val last = prompt()
        // After twice the timeout the same dialog is still the latest, so no timeout restarted the
        // prompts.
        idle(2 * TestParameterFragment.TIMEOUT_PERIOD)
        assertTrue(prompt() === last)
    }

    @Test
    fun surfaceChargeButtonShowsAfterItsWait() {
        openParameters("0")
        // Set before Start, so this run reports a surface charge.
        TesterStandIn.hasSurfaceCharge = true
        cca.setText("600")
        start()

        val dialog = prompt()
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(text(R.string.surfaceChargeTurnOnHeadlights), message(dialog))
        // The button stays hidden until SURFACE_CHARGE_WAIT: still gone one second before, visible
        // at the wait, when the message also changes.
        assertEquals(View.GONE, button.visibility)
        idle(TestParameterFragment.SURFACE_CHARGE_WAIT - 1000)
        assertEquals(View.GONE, button.visibility)
        idle(1000)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(text(R.string.surfaceChargeTurnOffHeadlights), message(dialog))

        // the tester goes on by itself after its rest
        idle(TesterStandIn.SURFACE_CHARGE_WAIT_MS)
        // The dialog closes without a tap once TesterStandIn's own wait has passed.
        assertFalse(dialog.isShowing)
        assertResultPages(2)
    }

    @Test
    fun scannedModelIsTakenAndCaptureScreenClosesOnTap() {
        openParameters("0")
        pick(R.id.linearLayoutTestParameterStandardRating, "JIS")
        view(R.id.imageViewTestParameterBatteryModelScan).performClick()
        // The flag is already set when the camera screen is started.
        assertTrue(activity.isKeepBleConnection)
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CameraCaptureActivity::class.java.name, scan.component!!.className)

        // The scan is delivered by hand as the result of the same intent.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "80D26L"))
        idle()
        assertEquals("80D26L", (view(R.id.textViewTestParameterBatteryModel) as TextView).text)
        // Under JIS, the scanned model sets the CCA just as picking it from the list does.
        assertEquals("490", cca.text.toString())

        // Built from the same intent. A tap on the scanner view finishes it.
        val capture = Robolectric.buildActivity(CameraCaptureActivity::class.java, scan).setup().get()
        capture.findViewById<View>(R.id.zxing_barcode_scanner).performClick()
        assertTrue(capture.isFinishing)
    }
}
