/*
 * Shows a TestReport's cranking test figures, draws its cranking voltage samples on a
 * CustomXYPlot, and chooses a cranking verdict for the navigation bar. onCreateView binds the
 * views, fills the text and progress bar via updateDataToGui, then builds the plot via
 * updatePlotDataToGui before attaching the touch listener. onFragmentSelected reads the same
 * report when the page is shown; newInstance stores that report through the ReportArgument
 * delegate.
 */
package edu.lanvoria.batterytester.fragment

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.component.CustomXYPlot
import edu.lanvoria.batterytester.data.TestReport
import system.Util

/**
 * Fragment to show conclusion of cranking system test, including plot for cranking system test result
 */
class ResultCrankingSystemFragment : ResultFragmentBase() {
    private lateinit var svMain: ScrollView
    private lateinit var tvCrankingHealth: TextView
    private lateinit var tvCrankingTime: TextView
    private lateinit var tvBatteryVolt: TextView
    private lateinit var tvMinVolt: TextView
    private lateinit var tvVoltDrop: TextView

    private lateinit var pbCrankingHealth: ProgressBar

    private lateinit var plotCrankingVolt: CustomXYPlot

    private var report: TestReport? by ReportArgument

    /**
     * This holds the samples last handed to the plot and is set in updatePlotDataToGui.
     */
    private var crankingVoltDataSet: Array<Number>? = null

    companion object {
        private val LOG_TAG = ResultCrankingSystemFragment::class.java.simpleName

        /**
         * As in the battery status page, the report lives in the arguments and survives the
         * fragment being recreated.
         */
        fun newInstance(report: TestReport): ResultCrankingSystemFragment {
            val f = ResultCrankingSystemFragment()
            f.report = report
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_result_cranking_system, container, false)
        svMain = view.findViewById(R.id.scrollViewResultCrankingSystemMain)
        tvCrankingHealth = view.findViewById(R.id.textViewCrankingSystemCrankingHealth)
        tvCrankingTime = view.findViewById(R.id.textViewCrankingSystemCrankingTime)
        tvBatteryVolt = view.findViewById(R.id.textViewCrankingSystemBatteryVolt)
        tvMinVolt = view.findViewById(R.id.textViewCrankingSystemMinVolt)
        tvVoltDrop = view.findViewById(R.id.textViewCrankingSystemVoltDrop)
        pbCrankingHealth = view.findViewById(R.id.progressBarCrankingSystemCrankingHealth)
        plotCrankingVolt = view.findViewById(R.id.plotCrankingSystemCrankingVolt)

        // The text is filled first and then the plot, and both return early without a report,
        // which leaves the plot empty.
        updateDataToGui()
        updatePlotDataToGui()

        //Configure after plot created!
        plotCrankingVolt.onTouchListener = this

        return view
    }


    /**
     * Display record value in activity form.
     * Update views to changes.
     */
    private fun updateDataToGui() {
        val currentReport = report ?: return

        val crankingHealth = currentReport.crankingHealth
        tvCrankingHealth.text = String.format("%d", crankingHealth)
        // The same crankingHealth value drives both the number and the bar, so 85 shows "85" and
        // fills the bar to 85 of its max.
        pbCrankingHealth.progress = crankingHealth

        tvCrankingTime.text = String.format("%.2f", currentReport.crankingTime)
        tvBatteryVolt.text = String.format("%.2f", currentReport.crankingVoltBatteryVoltage)
        tvMinVolt.text = String.format("%.2f", currentReport.crankingVoltMinVoltage)
        tvVoltDrop.text = String.format("%.2f", currentReport.crankingVoltVoltDrop)
    }

    /**
     * Display record value in plot form.
     */
    private fun updatePlotDataToGui() {
        val currentReport = report ?: return

        // This throws if the fragment has no host activity, and the activity is needed to build
        // the line formatter.
        val mainActivity: FragmentActivity = activity!!

        crankingVoltDataSet = currentReport.crankingSystemDataSet

        // The !! throws when the report has no cranking data set. The min and max are taken before
        // plotting so they can be passed to configPlotXY together with the series' formatter.
        val minMaxValue = Util.getMinMax(crankingVoltDataSet!!)

        val crankingVoltSeries = Util.makePlotXYSeries(crankingVoltDataSet!!)
        val lineAndPointFormatter = Util.makePlotLineAndPointFormatter(mainActivity)
        // Each onCreateView inflates a fresh plot, so recreating the view adds this series once to
        // the new plot rather than again to the old one.
        plotCrankingVolt.addSeries(crankingVoltSeries, lineAndPointFormatter)

        Util.configPlotXY(resources, plotCrankingVolt, lineAndPointFormatter, minMaxValue)

    }

    /**
     * Implement virtual in the super class.
     * Update the NaviBar info when display this fragment layout.
     */
    override fun onFragmentSelected(activity: MainMenuActivity, viewPager: ViewPager) {
        val currentReport: TestReport = report!!

        val minimumVoltage = currentReport.crankingVoltMinVoltage

        // Low minimum voltage is checked before cranking time: codes 0 and 6 are low under 4.5 and
        // codes 1 and 12 under 9, with strict comparisons, so exactly 9.0 on a code 12 report is
        // not low. For example, code 12 with minimum 8.7 and time 7.0 shows crankingVoltLow, not
        // crankingTimeExceeded.
        if (minimumVoltage < 4.5 && currentReport.nominalVoltage == 0) {
            activity.setupNaviBar(R.string.crankingVoltLow, true, R.drawable.result_small)
        } else if (minimumVoltage < 4.5 && currentReport.nominalVoltage == 6) {
            activity.setupNaviBar(R.string.crankingVoltLow, true, R.drawable.result_small)
        } else if (minimumVoltage < 9 && currentReport.nominalVoltage == 1) {
            activity.setupNaviBar(R.string.crankingVoltLow, true, R.drawable.result_small)
        } else if (minimumVoltage < 9 && currentReport.nominalVoltage == 12) {
            activity.setupNaviBar(R.string.crankingVoltLow, true, R.drawable.result_small)
        } else if (currentReport.crankingTime > 5.5) {
            activity.setupNaviBar(R.string.crankingTimeExceeded, true, R.drawable.result_small)
        } else {
            activity.setupNaviBar(R.string.crankingSystemNormal, true, R.drawable.result_small)
        }
    }

}
