/*
 * Shows one voltage test report: text views get formatted readings, model parameters and a battery
 * type label, a progress bar shows remaining life, and two plots show the open-circuit voltage and
 * loading current data sets. onCreateView binds every view first, then fills the text, then the
 * plots, then sizes three rows to the screen height, and finally makes the fragment the touch
 * listener of both plots. The report is read through the ReportArgument delegate, which
 * newInstance fills. Both update methods return early when no report is present, but the fast-mode
 * check at the end of onCreateView does not.
 */
package edu.lanvoria.batterytester.fragment

import android.graphics.Point
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.androidplot.xy.BoundaryMode
import com.androidplot.xy.XYStepMode

import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.component.CustomXYPlot
import edu.lanvoria.batterytester.data.TestReport

import system.Util

class ResultVoltageTestFragment:
        // Base class
        ResultFragmentBase() {

    // Layout
    private lateinit var svMain: ScrollView
    private lateinit var tvOpenCircuitVolt: TextView
    private lateinit var tvVoltDrop: TextView
    private lateinit var tvMinVolt: TextView
    private lateinit var tvLoadingCurrent: TextView
    private lateinit var tvLoadingDuration: TextView
    private lateinit var tvRemainLife: TextView
    private lateinit var tvBatteryType: TextView
    private lateinit var pbRemainLife: ProgressBar
    private lateinit var llRow1: LinearLayout
    private lateinit var llRow2: LinearLayout
    private lateinit var llRow3: LinearLayout
    private lateinit var tvR0: TextView
    private lateinit var tvR1: TextView
    private lateinit var tvR2: TextView
    private lateinit var tvC1: TextView
    private lateinit var tvC2: TextView
    private lateinit var tvT1: TextView
    private lateinit var tvT2: TextView

    // Plots
    private lateinit var plotOpenCircuitVolt: CustomXYPlot
    private lateinit var plotLoadingCurrent: CustomXYPlot

    // Data
    private var report: TestReport? by ReportArgument

    /**
     * Both data sets stay null until updatePlotDataToGui copies them from the report.
     */
    private var openCircuitVoltDataSet: Array<Number>? = null
    private var loadingCurrentDataSet: Array<Number>? = null


    /**
     * The views are lateinit, so every findViewById assignment has to run before the update calls
     * below. Reading one earlier throws UninitializedPropertyAccessException.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.fragment_result_voltage_test, container, false)

        // Scroll view
        svMain = rootView.findViewById(R.id.scrollViewResultVoltageTestMain) as ScrollView

        // TextView
        tvOpenCircuitVolt = rootView.findViewById(R.id.textViewVoltageTestOpenCircuitVolt) as TextView
        tvVoltDrop = rootView.findViewById(R.id.textViewVoltageTestVoltDrop) as TextView
        tvMinVolt = rootView.findViewById(R.id.textViewVoltageTestMinVolt) as TextView
        tvLoadingCurrent = rootView.findViewById(R.id.textViewVoltageTestLoadingCurrent) as TextView
        tvLoadingDuration = rootView.findViewById(R.id.textViewVoltageTestLoadingDuration) as TextView
        tvRemainLife = rootView.findViewById(R.id.textViewVoltageTestRemainLife) as TextView
        tvBatteryType = rootView.findViewById(R.id.textViewBatteryType) as TextView
        pbRemainLife = rootView.findViewById(R.id.progressBarVoltageTestRemainLife) as ProgressBar

        // Layout
        llRow1 = rootView.findViewById(R.id.linearLayoutResultVoltageTestRow1) as LinearLayout
        llRow2 = rootView.findViewById(R.id.linearLayoutResultVoltageTestRow2) as LinearLayout
        llRow3 = rootView.findViewById(R.id.linearLayoutResultVoltageTestRow3) as LinearLayout

        tvR0 = rootView.findViewById(R.id.textViewVoltageTestR0) as TextView
        tvR1 = rootView.findViewById(R.id.textViewVoltageTestR1) as TextView
        tvR2 = rootView.findViewById(R.id.textViewVoltageTestR2) as TextView
        tvC1 = rootView.findViewById(R.id.textViewVoltageTestC1) as TextView
        tvC2 = rootView.findViewById(R.id.textViewVoltageTestC2) as TextView
        tvT1 = rootView.findViewById(R.id.textViewVoltageTestT1) as TextView
        tvT2 = rootView.findViewById(R.id.textViewVoltageTestT2) as TextView

        // Plots
        plotOpenCircuitVolt = rootView.findViewById(R.id.plotVoltageTestOpenCircuitVolt) as CustomXYPlot
        plotLoadingCurrent = rootView.findViewById(R.id.plotVoltageTestLoadingCurrent) as CustomXYPlot

        // Text goes in first, then the plot series, then the row heights are set.
        updateDataToGui()
        updatePlotDataToGui()

        layout()

        // From here on, touches on either plot are delivered to this fragment.
        plotOpenCircuitVolt.onTouchListener = this
        plotLoadingCurrent.onTouchListener = this


        // Fast-mode reports hide the third row. report is set only through newInstance (and kept
        // in the arguments), so a fragment made any other way fails here.
        if (report!!.testMode == TestReport.TEST_MODE_FAST) {
            llRow3.visibility = View.GONE
        }

        return rootView
    }


    /**
     * Sets each row's height to the screen height minus four margins and the action bar height.
     * For a 1920 px screen, a 16 px margin and a 168 px action bar, that is 1920 - 64 - 168 = 1688
     * px per row.
     */
    private fun layout() {
        // Give each row the visible screen height below the action bar
        val plotLayouts = arrayOf(llRow1, llRow2, llRow3)

        val activity = activity!!
        val margin = resources.getDimensionPixelSize(R.dimen.cell_horizontal_inner_margin)
        val actionBarHeight = Util.getActionBarHeightInPixel(activity)
        val screenSize = Point()
        activity.windowManager.defaultDisplay.getSize(screenSize)

        // *2 for (2 margins above and below divider)
        // *2 for (2 "margin-approximation" for layout comparison)
        val height = screenSize.y - margin * (2 + 2) - actionBarHeight

        for (v in plotLayouts) {
            val lp = v.layoutParams
            lp.height = height
            // A new LinearLayout.LayoutParams is built from lp after its height is changed, so it
            // carries the new height. Assigning it through setLayoutParams makes the view request
            // a fresh layout pass.
            v.layoutParams = LinearLayout.LayoutParams(lp)
        }
    }


    //
    // GUI Updates
    //

    private fun updateDataToGui() {
        // With no report, the views keep whatever the inflated layout gave them.
        if (report == null) {
            return
        }

        // String.format with no locale uses the device default, so the decimal separator can be a
        // comma on some devices.
        tvOpenCircuitVolt.text = String.format("%.2f", report!!.vo)
        tvVoltDrop.text = String.format("%.2f", report!!.voltageDrop)
        tvMinVolt.text = String.format("%.2f", report!!.voltageMin)
        tvLoadingCurrent.text = String.format("%.2f", report!!.loadingCurrent)
        tvLoadingDuration.text = String.format("%.1f", report!!.loadDuration)
        // One value feeds both the label and the bar. For example, 73 shows "73" and sets the
        // progress to 73, and ProgressBar clamps any value outside 0 to its max.
        val remainLifePercent = report!!.remainingLife
        tvRemainLife.text = String.format("%d", remainLifePercent)
        pbRemainLife.progress = remainLifePercent
        // Any code outside 0 to 10 shows "SLI", the same label as code 0.
        when (report!!.typeValue) {
            0 -> tvBatteryType.text = "SLI"
            1 -> tvBatteryType.text = "SLA/VRLA"
            2 -> tvBatteryType.text = "GEL"
            3 -> tvBatteryType.text = "AGM Plate"
            4 -> tvBatteryType.text = "AGM Spiral"
            5 -> tvBatteryType.text = "Deep Cycle"
            6 -> tvBatteryType.text = "Enhanced Flooded Battery"
            7 -> tvBatteryType.text = "AGM Start-Stop"
            8 -> tvBatteryType.text = "WET"
            9 -> tvBatteryType.text = "MF"
            10 -> tvBatteryType.text = "CMF/SMF"
            else -> tvBatteryType.text = "SLI"
        }

        tvR0.text = String.format("%.2f", report!!.parameterR0)
        tvR1.text = String.format("%.2f", report!!.parameterR1)
        tvR2.text = String.format("%.2f", report!!.parameterR2)

        tvC1.text = String.format("%.2f", report!!.parameterC1)
        tvC2.text = String.format("%.2f", report!!.parameterC2)

        tvT1.text = String.format("%.2f", report!!.parameterT1)
        tvT2.text = String.format("%.2f", report!!.parameterT2)

    }


    /**
     * Copies both data sets from the report and builds one series per plot. Both series share a
     * single formatter, and Util.configPlotXY sets up each plot. After that, the range bounds and
     * steps of each plot are set again here with BoundaryMode.FIXED. The !! on the data sets
     * throws if the report has no data for either plot.
     */
    private fun updatePlotDataToGui() {
        if (report == null) {
            return
        }

        val context = activity!!

        // Prepare data
        openCircuitVoltDataSet = report!!.openCircuitVoltDataSet
        loadingCurrentDataSet = report!!.loadingCurrentDataSet

        // Min/Max
        val openCircuitVoltDataSetMinMax = Util.getMinMax(openCircuitVoltDataSet!!)
        val loadingCurrentDataSetMinMax = Util.getMinMax(loadingCurrentDataSet!!)

        // SimpleXYSeries
        val openCircuitVoltSimpleXYSeries = Util.makePlotXYSeries(openCircuitVoltDataSet!!)
        val loadingCurrentSimpleXYSeries = Util.makePlotXYSeries(loadingCurrentDataSet!!)

        val series1Format = Util.makePlotLineAndPointFormatter(context)

        plotOpenCircuitVolt.addSeries(openCircuitVoltSimpleXYSeries, series1Format)
        plotLoadingCurrent.addSeries(loadingCurrentSimpleXYSeries, series1Format)

        Util.configPlotXY(resources, plotOpenCircuitVolt, series1Format, openCircuitVoltDataSetMinMax)
        Util.configPlotXY(resources, plotLoadingCurrent, series1Format, loadingCurrentDataSetMinMax)

        val plotLoadingCurrent = this.plotLoadingCurrent
        if (plotLoadingCurrent != null) {
            // Loading current range: the lower bound is the minimum truncated to an Int. The upper
            // bound is the maximum rounded up to a whole number and then passed with 6 to
            // Util.findNextDividableInteger. For example, a minimum of 0.4 and a maximum of 12.3
            // give minY 0 and maxYRaw 13.
            val minMax = Util.getMinMax(loadingCurrentDataSet!!)
            val minY = minMax[0].toInt()
            val maxYRaw = Math.ceil(minMax[1].toDouble()).toInt()
            val maxY = Util.findNextDividableInteger(maxYRaw, 6)
            plotLoadingCurrent.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED)
            // The SUBDIVIDE step mode is given 6 + 1 as its value on this fixed range.
            plotLoadingCurrent.setRangeStep(XYStepMode.SUBDIVIDE, (6 + 1).toDouble())
            val plotGui = plotLoadingCurrent.graphWidget
            if (plotGui != null) {
                // Pushes the graph area down by 10 dp, converted to pixels for the current screen
                // density.
                plotGui.marginTop = Util.dp2px(resources, 10f)
            }
        }

        val plotOpenCircuitVolt = this.plotOpenCircuitVolt
        if (plotOpenCircuitVolt != null) {
            val minMax = Util.getMinMax(openCircuitVoltDataSet!!)
            // Add some top/bottom padding
            val minY = minMax[0].toFloat() * 0.995f
            val maxY = minMax[1].toFloat() * 1.005f
            plotOpenCircuitVolt.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED)
            plotOpenCircuitVolt.setRangeStep(XYStepMode.SUBDIVIDE, (6 + 1).toDouble())
            // Logs the raw minimum and maximum, then the padded bounds, both with two decimals.
            Log.d(LOG_TAG, String.format("plotOpenCircuitVolt1, minMax: %.2f -> %.2f", minMax[0], minMax[1]))
            Log.d(LOG_TAG, String.format("plotOpenCircuitVolt2, minMax: %.2f -> %.2f", minY, maxY))
            val plotGui = plotOpenCircuitVolt.graphWidget
            if (plotGui != null) {
                plotGui.marginTop = Util.dp2px(resources, 10f)
            }
        }

    }


    //
    // Parent switching state callback
    //

    override fun onFragmentSelected(activity: MainMenuActivity, viewPager: ViewPager) {
        // Runs when the pager selects this page and puts the voltage test title and the small
        // result icon in the navigation bar.
        activity.setupNaviBar(R.string.voltageTest, true, R.drawable.result_small)
    }


    companion object {
        /**
         * Debug lines are tagged with the class's simple name.
         */
        private val LOG_TAG = ResultVoltageTestFragment::class.java.simpleName

        /**
         * This is the only place where report is assigned; it is kept in the arguments.
         */
        fun newInstance(report: TestReport): ResultVoltageTestFragment{
            // Setting report here goes through the delegate, before the fragment is attached or
            // any view exists.
            val fragment = ResultVoltageTestFragment()
            fragment.report = report
            return fragment
        }
    }

}
