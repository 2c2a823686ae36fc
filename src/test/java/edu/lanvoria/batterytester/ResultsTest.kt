/*
 * Exercises the View results branch of the Remote menu. It covers listing the records that
 * TesterStandIn holds, opening their result pages in the CustomViewPager, exporting one as an .xls
 * sheet for email, and the Current result entry. Each test connects through AppDriver and taps
 * menu tags in order, then checks the views and the packets that passed between app and tester.
 * Result packets are taken from the app's broadcast intents and parsed again into a TestReport, so
 * expected values come from the same bytes the app showed. Variants of a record are made by
 * patching packet bytes and are shown again through useViewPager.
 */
package edu.lanvoria.batterytester

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.support.v4.content.FileProvider
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import edu.lanvoria.batterytester.AppDriver.activity
import edu.lanvoria.batterytester.AppDriver.currentFragment
import edu.lanvoria.batterytester.AppDriver.idle
import edu.lanvoria.batterytester.AppDriver.tapListItem
import edu.lanvoria.batterytester.AppDriver.tapTag
import edu.lanvoria.batterytester.component.CustomViewPager
import edu.lanvoria.batterytester.component.CustomXYPlot
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.data.BatteryFactory
import edu.lanvoria.batterytester.data.TestReport
import edu.lanvoria.batterytester.fragment.FragmentBase
import edu.lanvoria.batterytester.fragment.ResultBatteryStatusFragment
import edu.lanvoria.batterytester.fragment.ResultFragmentBase
import java.io.File
import jxl.NumberCell
import jxl.Workbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import system.BluetoothLeService
import system.ProtocolMessage.Command
import tester.TesterStandIn

/** View results: View only, Send to email, Current result and the result pages, with the stand-in's records. */
@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * These are getters, not stored fields. The activity can be recreated mid-test, so each access
     * looks the views up in the current instance.
     */
    private val pager get() = activity.findViewById<CustomViewPager>(R.id.mainMenuViewPager)
    private val records get() = activity.findViewById<ListView>(R.id.listViewViewOnlyRecord)
    private fun title() = activity.naviTitleView!!.text.toString()
    private fun text(id: Int) = activity.getString(id)

    /** Remote, View results ("2"), then the given tags. */
    private fun openResults(vararg tags: String) {
        // FileProvider caches its roots statically: here they would outlive the last test's storage dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        AppDriver.connectToRemote()
        tapTag(currentFragment!!.view!!, "2")
        for (tag in tags) tapTag(currentFragment!!.view!!, tag)
    }

    /**
     * Builds a fresh row view from the adapter, with no view to reuse, so any row can be read
     * whether or not it is laid out on screen.
     */
    private fun cell(row: Int, id: Int) =
        records.adapter.getView(row, null, records).findViewById<TextView>(id).text.toString()

    /** The packages of the last result the app received. */
    private fun resultPackets() = shadowOf(app).broadcastIntents
        .mapNotNull { it.getByteArrayExtra(BluetoothLeService.EXTRA_DATA) }
        .filter { it[0] == Command.ResultTransmit.value }.takeLast(31)

    /**
     * Feeds the packets to grepRawData in their order, then runs calculation once. With the 31
     * packets from resultPackets, this rebuilds the report of the last download.
     */
    private fun reportOf(packets: List<ByteArray>) = TestReport().apply { packets.forEach { grepRawData(it) }; calculation() }

    /** The packets with package no's bytes from at on set to value (n bytes, big-endian). */
    private fun List<ByteArray>.with(no: Int, at: Int, value: Int, n: Int = 1) = map { p ->
        if (p[1].toInt() != no) p else p.copyOf().also { for (i in 0 until n) it[at + i] = (value shr (8 * (n - 1 - i))).toByte() }
    }
    /**
     * Inverse of the scaling from calculateVconsA(3.30f). A voltage divided by that factor and
     * rounded gives the raw value that, written into a packet, reads back as about that voltage.
     */
    private fun rawA(v: Float) = Math.round(v / BatteryFactory.calculateVconsA(3.30f))
    /**
     * The same inverse for the B factor, used for the cranking and charging voltages patched
     * below.
     */
    private fun rawB(v: Float) = Math.round(v / BatteryFactory.calculateVconsB(3.30f))

    /** The result pages of a report, as the app shows them after a download. */
    private fun show(report: TestReport) {
        // A visible pager is first closed with back, so each report is shown from the record list
        // rather than over the previous pages.
        if (pager.visibility == View.VISIBLE) activity.onBackPressed()
        activity.useViewPager(report)
        idle()
    }

    /**
     * Selects every page in turn, idling so that page's selection handler sets the title, and
     * collects the titles. This leaves the pager on its last page.
     */
    private fun pageTitles() = (0 until pager.adapter!!.count).map { pager.currentItem = it; idle(); title() }

    @Test
    fun viewOnlyListsRecordsAndTapOpensTheirPages() {
        // Tags "1" then "0" pick View only. The list then holds the three records TesterStandIn
        // serves.
        openResults("1", "0")
        assertEquals(3, records.adapter.count)
        assertEquals(listOf("2024-03-11", "09:15", "ANN"), (listOf(R.id.textViewDetailListCellTitle,
            R.id.textViewDetailListCellSubTitle, R.id.textViewDetailListCellSideTitle)).map { cell(0, it) })
        assertEquals("14:40", cell(1, R.id.textViewDetailListCellSubTitle))
        // The third record has no name, so its side title is empty. Exports name this record tmp.
        assertEquals("", cell(2, R.id.textViewDetailListCellSideTitle))

        tapListItem(records, 1)
        // Tapping row 1 sends exactly one result request, and byte 1 of that request carries the
        // row index.
        assertEquals(1, TesterStandIn.receivedOf(Command.ReqResult).single()[1].toInt())
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(2, pager.adapter!!.count)

        // back on the list, every record is fetched again
        activity.onBackPressed()
        idle()
        assertEquals(3, records.adapter.count)
    }

    @Test
    fun resultPagesShowAfterTheMainMenuWasRecreated() {
        AppDriver.startToMainMenu()
        // After recreation the old fragment is gone, so the menu's Connect is reached through the
        // restored fragment manager, whose single fragment is the main menu.
        AppDriver.controller.recreate()
        idle()
        // the restored main menu's Connect, then on as usual
        tapTag(activity.supportFragmentManager.fragments.single().view!!, "0")
        tapListItem(activity.findViewById(R.id.listViewConnectDevice), 0)
        for (tag in listOf("2", "1", "0")) tapTag(currentFragment!!.view!!, tag)
        tapListItem(records, 1)
        assertEquals(View.VISIBLE, pager.visibility)
        activity.onBackPressed()
        // Back from the pages hides the pager again in the recreated activity.
        assertEquals(View.GONE, pager.visibility)
    }

    @Test
    fun resultPagesKeepTheirReportWhenRecreated() {
        openResults("1", "0")
        tapListItem(records, 2)
        val report = reportOf(resultPackets())
        // Keeping all four pages alive gives each a fragment and a view after recreation, so they
        // can be checked together.
        pager.offscreenPageLimit = 3
        // paused first, so the link it drops is told to this activity, as on a phone it is to none
        AppDriver.controller.pause()
        idle()
        AppDriver.controller.recreate()
        idle()
        // Four restored result fragments show that the report survived the recreation. They are
        // found through the fragment manager, not the pager adapter.
        val pages = activity.supportFragmentManager.fragments.filterIsInstance<ResultFragmentBase>()
        assertEquals(4, pages.size)
        val status = pages.filterIsInstance<ResultBatteryStatusFragment>().single().view!!
        // The open-circuit voltage on the status page is the rebuilt report's vo, formatted with
        // two decimals.
        assertEquals(String.format("%.2f", report.vo),
            status.findViewById<TextView>(R.id.textViewBatteryStatusOpenCircultVolt).text.toString())
        // The order of restored fragments is not fixed. Each page's selection handler is called
        // directly, and the titles are compared as a set.
        val titles = pages.map { it.onFragmentSelected(activity, pager); title() }
        assertEquals(setOf(R.string.goodBatteryAndPass, R.string.voltageTest, R.string.crankingSystemNormal,
            R.string.chargingSystemNormal).map(::text).toSet(), titles.toSet())
    }

    /**
     * Fails with the file's path in the message if the export did not write it. Otherwise it opens
     * the sheet's first page with jxl.
     */
    private fun sheetOf(name: String) = File(AppConfig.getInstance()!!.resultRecordDir, name)
        .let { assertTrue("$it written", it.exists()); Workbook.getWorkbook(it).getSheet(0) }
    /**
     * Values sit in column 2. A non-numeric cell throws ClassCastException here, so the helper
     * also checks the cell type.
     */
    private fun number(sheet: jxl.Sheet, row: Int) = (sheet.getCell(2, row) as NumberCell).value

    @Test
    fun sendToEmailWritesTheRecordAndStartsChooserWithItsFile() {
        openResults("1", "1")
        tapListItem(records, 0)
        val report = reportOf(resultPackets())
        val sheet = sheetOf("ANN.xls")
        // jxl rows and columns are zero-based, so row 2 is the sheet's third row. The date is
        // written day first.
        assertEquals("11-03-2024", sheet.getCell(2, 2).contents)
        assertEquals(text(R.string.fastTesting), sheet.getCell(2, 4).contents)
        assertEquals(600.0, number(sheet, 7), 0.0)
        // Compared with a tolerance because the sheet holds a double while vo is a Float.
        assertEquals(report.vo.toDouble(), number(sheet, 13), 1e-5)
        assertEquals(report.soh.toDouble(), number(sheet, 11), 0.0)

        // The export ends in a chooser that wraps the send intent. Its EXTRA_STREAM is a content
        // URI under the app's FileProvider authority, not a file path.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("edu.lanvoria.batterytester.fileprovider", uri.authority)
        assertEquals("ANN.xls", uri.lastPathSegment)
    }

    @Test
    fun sendToEmailNamesNamelessRecordTmpAndFillsInVehicleRows() {
        openResults("1", "1")
        tapListItem(records, 2)
        val report = reportOf(resultPackets())
        val sheet = sheetOf("tmp.xls")
        // the cranking battery voltage, not the open circuit voltage it is close to
        assertTrue(Math.abs(report.vo - report.crankingVoltBatteryVoltage) > 1e-4)
        // The vehicle rows are checked against the report's own values rather than fixed numbers,
        // so they follow whatever TesterStandIn sends.
        assertEquals(report.crankingVoltBatteryVoltage.toDouble(), number(sheet, 42), 1e-6)
        assertEquals(report.crankingVoltMinVoltage.toDouble(), number(sheet, 44), 1e-6)
        assertEquals(report.chargingVoltUnderLoad.toDouble(), number(sheet, 37), 1e-6)
        // an afternoon record keeps its 24-hour time
        assertEquals("16:05:10", sheet.getCell(2, 3).contents)
        val uri = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("tmp.xls", uri.lastPathSegment)
    }

    @Test
    fun sendToEmailWithoutStorageAsksAndGoesOnOnceGranted() {
        openResults("1", "1")
        // Denied after the list is open, so only the export itself meets the missing permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tapListItem(records, 0)
        val file = File(AppConfig.getInstance()!!.resultRecordDir, "ANN.xls")
        // Nothing is written before the grant. Instead, exactly the storage permission is
        // requested.
        assertFalse(file.exists())
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ask.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric does not answer the request by itself, so the callback is called by hand
        // with the recorded request code and a grant.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(file.exists())
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun currentResultIsDisabledUntilATestRanThenShowsResult99() {
        // With no tags the test stops on the View results menu, where tag "0" is Current result.
        openResults()
        val current = currentFragment!!.view!!.findViewWithTag<View>("0")
        assertFalse(current.isEnabled)
        // A disabled entry is marked both by isEnabled and by FragmentBase.DISABLE_ALPHA, so both
        // are checked.
        assertEquals(FragmentBase.DISABLE_ALPHA, current.alpha)

        // a fast test, then home to Remote and View results again
        activity.onBackPressed()
        // TesterStandIn's voltage is set before the test, so the fast test's result differs from
        // the record it held before.
        idle()
        TesterStandIn.batteryVolts = 12.2f
        // Tag "0" twice: Test on Remote, then Fast.
        tapTag(currentFragment!!.view!!, "0")
        tapTag(currentFragment!!.view!!, "0")
        activity.findViewById<EditText>(R.id.editTextTestParameterCCA).setText("600")
        activity.findViewById<View>(R.id.buttonTestParameterStart).performClick()
        idle()
        activity.naviHomeButton!!.performClick()
        idle()
        tapTag(currentFragment!!.view!!, "2")
        val enabled = currentFragment!!.view!!.findViewWithTag<View>("0")
        assertTrue(enabled.isEnabled)
        assertEquals(FragmentBase.ENABLE_ALPHA, enabled.alpha)

        tapTag(currentFragment!!.view!!, "0")
        // Current result asks for index 99, not a list position.
        assertEquals(99, TesterStandIn.receivedOf(Command.ReqResult).single()[1].toInt())
        // the fast test's result, not the in-vehicle record the tester held before
        assertEquals(2, pager.adapter!!.count)
        // The 0.01 tolerance covers rounding through the raw packet values.
        assertEquals(12.2f, reportOf(resultPackets()).vo, 0.01f)
    }

    @Test
    fun pageCountFollowsTestMode() {
        openResults("1", "0")
        tapListItem(records, 2)
        val packets = resultPackets()
        // Test mode is byte 2 of package 0x01. Modes 3, 2 and 1 give 4, 2 and 2 pages, and mode 9
        // gives a single page.
        for ((mode, pages) in listOf(3 to 4, 2 to 2, 1 to 2, 9 to 1)) {
            show(reportOf(packets.with(0x01, 2, mode)))
            assertEquals("mode $mode", pages, pager.adapter!!.count)
        }
    }

    @Test
    fun eachPageShowsItsVerdictOfAGoodRecord() {
        openResults("1", "0")
        tapListItem(records, 2)
        assertEquals(listOf(R.string.goodBatteryAndPass, R.string.voltageTest, R.string.crankingSystemNormal,
            R.string.chargingSystemNormal).map(::text), pageTitles())
    }

    @Test
    fun verdictsFollowBadValues() {
        openResults("1", "0")
        tapListItem(records, 2)
        // Each with call copies only the packet whose byte 1 matches, so these packets stay
        // unchanged for every later variant.
        val packets = resultPackets()
        // a bad cell, a low cranking voltage and a high charging voltage
        show(reportOf(packets.with(0x02, 5, rawA(9.0f), 2).with(0x0D, 9, rawB(8.0f), 2).with(0x1B, 7, rawB(15.5f), 2)))
        assertEquals(listOf(R.string.badCellAndReplace, R.string.voltageTest, R.string.crankingVoltLow,
            R.string.chargingVoltHigh).map(::text), pageTitles())

        // battery status by health (soh) and charge (soc): replace, recharge first, recharge only
        for ((soh, soc, verdict) in listOf(Triple(40, 80, R.string.badBatteryAndReplace),
                Triple(40, 50, R.string.rechargeAndTest), Triple(90, 50, R.string.goodBatteryAndRecharge))) {
            // In package 0x02, soh is written to byte 3 and soc to byte 2, one byte each.
            show(reportOf(packets.with(0x02, 3, soh).with(0x02, 2, soc)))
            assertEquals("soh $soh soc $soc", text(verdict), title())
        }
        // a slow crank and a weak charging system
        show(reportOf(packets.with(0x0D, 5, 600, 2).with(0x1B, 2, 20)))
        assertEquals(listOf(R.string.crankingTimeExceeded, R.string.chargingRippleHigh).map(::text), pageTitles().drop(2))
    }

    @Test
    fun touchOnPlotStopsSwipingUntilReleased() {
        openResults("1", "0")
        tapListItem(records, 1)
        pager.currentItem = 1
        idle()
        // The plot sits on page 1, so the pager is moved there first so that it is laid out.
        val plot = pager.findViewById<CustomXYPlot>(R.id.plotVoltageTestOpenCircuitVolt)
        // Events go straight to the plot, not through the pager. Swiping is read before and after
        // each action.
        fun touch(action: Int) = plot.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, 10f, 0))
        assertTrue(pager.isSwipeEnabled)
        touch(MotionEvent.ACTION_DOWN)
        assertFalse(pager.isSwipeEnabled)
        touch(MotionEvent.ACTION_UP)
        assertTrue(pager.isSwipeEnabled)
        // a gesture that a parent takes over ends in CANCEL
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_CANCEL)
        // CANCEL must re-enable swiping just as UP does, otherwise the pager would stay locked
        // after a gesture its parent took over.
        assertTrue(pager.isSwipeEnabled)
    }
}
