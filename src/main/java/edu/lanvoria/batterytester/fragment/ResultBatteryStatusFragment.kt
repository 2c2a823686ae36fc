/*
 * Shows one TestReport's battery figures and picks a verdict message for the navigation bar.
 * newInstance stores the report through the ReportArgument delegate, and onCreateView then
 * inflates the layout, binds each view and fills them once via updateDataToGui. onFragmentSelected
 * overrides ResultFragmentBase and receives the hosting MainMenuActivity. It reads the same report
 * to choose which string setupNaviBar shows, so both paths need the report to be set before they
 * run.
 */
package edu.lanvoria.batterytester.fragment

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.data.DeviceConfig
import edu.lanvoria.batterytester.data.TestReport
import system.Util

/**
 * Fragment to display brief conclusion of battery status / battery quality and recommended action for replacement of battery
 */

class ResultBatteryStatusFragment : ResultFragmentBase() {
    /**
     * These are bound in onCreateView and are lateinit, so touching them before the view is
     * created throws.
     */
    private lateinit var tvBatteryStatus: TextView
    private lateinit var tvBatteryRemainCharge: TextView
    private lateinit var tvBatteryTemperature: TextView
    private lateinit var tvOpenCircultVolt: TextView
    private lateinit var tvCCA: TextView
    private lateinit var tvCCAUnit: TextView
    private lateinit var tvInternalR: TextView
    private lateinit var tvBatteryTemperatureUnit: TextView

    private lateinit var pbBatteryStatus: ProgressBar
    private lateinit var pbBatteryRemainCharge: ProgressBar
    private lateinit var pbBatteryTemperature: ProgressBar

    /**
     * This stays null until newInstance assigns it, and both updateDataToGui and
     * onFragmentSelected read it back through the delegate.
     */
    private var report: TestReport? by ReportArgument

    companion object {
        private val LOG_TAG = ResultBatteryStatusFragment::class.java.simpleName

        /**
         * The report is kept in the arguments bundle, so a fragment the system recreates after
         * process death still has it.
         */
        fun newInstance(report: TestReport): ResultBatteryStatusFragment {
            val f = ResultBatteryStatusFragment()
            f.report = report
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_result_battery_status, container, false)
        tvBatteryStatus = view.findViewById(R.id.textViewBatteryStatusBatteryStatus)
        tvBatteryRemainCharge = view.findViewById(R.id.textViewBatteryStatusRemainCharge)
        tvBatteryTemperature = view.findViewById(R.id.textViewBatteryStatusTemperature)
        tvOpenCircultVolt = view.findViewById(R.id.textViewBatteryStatusOpenCircultVolt)
        tvCCA = view.findViewById(R.id.textViewBatteryStatusMeasuredCCA)
        tvCCAUnit = view.findViewById(R.id.textViewBatteryStatusMeasuredCCAUnit)
        tvInternalR = view.findViewById(R.id.textViewBatteryStatusInternalR)
        tvBatteryTemperatureUnit = view.findViewById(R.id.textViewBatteryStatusTemperatureUnit)

        pbBatteryStatus = view.findViewById(R.id.progressBarBatteryStatusBatteryStatus)
        pbBatteryRemainCharge = view.findViewById(R.id.progressBarBatteryStatusRemainCharge)
        pbBatteryTemperature = view.findViewById(R.id.progressBarBatteryStatusTemperature)

        // This must run only after every lateinit view above is bound, since it writes to all of
        // them.
        updateDataToGui()

        return view
    }

    /**
     * Display record value in activity form.
     * Update views to changes.
     */
    private fun updateDataToGui() {
        // With no report (a fragment not made by newInstance) the views keep their layout defaults.
        val currentReport = report ?: return

        val mainActivity: FragmentActivity? = activity

        val batteryStatus = currentReport.soh
        val batteryRemainCharge = currentReport.soc
        val batteryTemperature = currentReport.temperature

        // The temperature bar is fed from the report's f value passed through Util.temperatureF2C,
        // not from the temperature shown as text, and toInt later truncates it, so 24.9 gives
        // progress 24.
        val batteryTemperatureUserDisplayedF2C = Util.temperatureF2C(currentReport.f.toFloat())

        // The formats use the default locale, so "%.2f" turns 12.6 into "12.60", or into "12,60"
        // where a comma is the decimal mark.
        tvBatteryStatus.text = String.format("%d", batteryStatus)
        tvBatteryRemainCharge.text = String.format("%d", batteryRemainCharge)
        tvBatteryTemperature.text = String.format("%.2f", batteryTemperature)
        tvOpenCircultVolt.text = String.format("%.2f", currentReport.vo)
        tvCCA.text = String.format("%d", currentReport.cca)
        // The !! throws if the fragment has no host activity when this runs.
        tvCCAUnit.text = currentReport.getMeasuredCCAUnit(mainActivity!!)
        tvInternalR.text = String.format("%.2f", currentReport.ro)

        //Setup Temperature display unit
        val deviceConfig: DeviceConfig = DeviceConfig.getInstance()!!
        val temperatureDisplayUnit = deviceConfig.getTemperatureDisplayUnitResId()
        tvBatteryTemperatureUnit.setText(temperatureDisplayUnit)

        // ProgressBar clamps progress to its range, so a value past the layout's max simply fills
        // the bar.
        pbBatteryStatus.progress = batteryStatus
        pbBatteryRemainCharge.progress = batteryRemainCharge

        pbBatteryTemperature.progress = batteryTemperatureUserDisplayedF2C.toInt()
    }


    /**
     * Implement virtual in the super class.
     * Update the NaviBar info when display this fragment layout.
     */
    override fun onFragmentSelected(activity: MainMenuActivity, viewPager: ViewPager) {
        // Throws when the fragment was not made by newInstance, unlike updateDataToGui, which
        // returns quietly.
        val currentReport: TestReport = report!!

        val nominalVoltage = currentReport.nominalVoltage
        val voltage = currentReport.vo

        // The low-voltage check comes first and overrides the health figures: codes 1 and 12 fail
        // under 10.0, codes 0 and 6 fail under 4.0, and any other code skips the check. For
        // example, nominalVoltage 12 with vo 9.5 shows badCellAndReplace even when soh is 90.
        if ((nominalVoltage == 1 && voltage < 10.0f) || (nominalVoltage == 0 && voltage < 4.0f) || (nominalVoltage == 12 && voltage < 10.0f) || (nominalVoltage == 6 && voltage < 4.0f)) {
            activity.setupNaviBar(R.string.badCellAndReplace, true, R.drawable.result_small)
        } else {
            val batteryStatus = currentReport.soh
            val batteryRemainCharge = currentReport.soc

            //Option 1: battery bad
            if (batteryStatus < 50) {
                //Battery need to replace
                //Not a bad cell
                if (batteryRemainCharge >= 70) {
                    activity.setupNaviBar(R.string.badBatteryAndReplace, true, R.drawable.result_small)
                } else {//recharge battery first
                    activity.setupNaviBar(R.string.rechargeAndTest, true, R.drawable.result_small)
                }
            } else {//battery is good
                if (batteryRemainCharge >= 70) {
                    activity.setupNaviBar(R.string.goodBatteryAndPass, true, R.drawable.result_small)
                } else {
                    //recharge
                    activity.setupNaviBar(R.string.goodBatteryAndRecharge, true, R.drawable.result_small)
                }
            }
        }
    }
}
