/*
 * Menu for viewing either the current test result, fetched from the connected device, or the
 * result history. Tapping current result locks input and sends a result request. The device's
 * replies arrive through dataIsAvailable, are routed by their first byte, and are gathered package
 * by package into one TestReport. The first package creates the report and shows a loading dialog;
 * the last package runs the calculation, closes the dialog, hands the report to the activity's
 * view pager and unlocks input. The history button just pushes ViewResultFragment.
 */
package edu.lanvoria.batterytester.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.FrameLayout

import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.data.TestReport

import system.ProtocolMessage
import system.ProtocolMessage.Command

class ViewResultMenuFragment : DeviceConnectedFragment() {
    /**
     * This flag is set while a result transfer is in progress, and while it is true
     * btnClickListener ignores every tap.
     */
    private var isLockInput: Boolean = false
    private var flHistory: FrameLayout? = null
    private var testReportLoadingDialog: ProgressDialog? = null
    private var flCurrentResult: FrameLayout? = null
    /**
     * The report is kept between requests and replaced each time a first package arrives. It is
     * null until the first such package, so any packages that arrive before it are dropped.
     */
    private var report: TestReport? = null

    private val btnClickListener = OnClickListener { v ->
        if (isLockInput) {
            return@OnClickListener
        }

        val mainMenuActivity = mainMenuActivity
        if (!mainMenuActivity!!.isDeviceConnected) {
            return@OnClickListener
        }

        val whereToGo = Integer.parseInt(v.tag as String)
        if (whereToGo == CURRENT_RESULT) {
            btnCurrentResultDidTap()
        } else if (whereToGo == HISTORY) {
            btnHistoryDidTap()
        }
    }

    private fun btnCurrentResultDidTap() {
        // Input stays locked until the last result package has arrived
        isLockInput = true

        // Nothing is awaited here; the answer comes back as ResultTransmit packages through
        // dataIsAvailable.
        sendMessage(ProtocolMessage.buildRequestResultMessage(99))
    }

    private fun btnHistoryDidTap() {
        isLockInput = true
        val fragment = ViewResultFragment.newInstance()
        // The lock is cleared before pushing, so this path never leaves input blocked.
        isLockInput = false
        naviActivity?.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    /**
     * A disabled view is dimmed to DISABLE_ALPHA, and an enabled one is restored to ENABLE_ALPHA.
     */
    private fun setViewEnable(btn: View, isEnable: Boolean) {
        var alpha = FragmentBase.ENABLE_ALPHA
        if (!isEnable) {
            alpha = FragmentBase.DISABLE_ALPHA
        }
        btn.isEnabled = isEnable
        btn.alpha = alpha
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_view_result_menu, container, false)

        flCurrentResult = view.findViewById<View>(R.id.frameLayoutViewResultMenuCurrentResultButton) as FrameLayout
        flHistory = view.findViewById<View>(R.id.frameLayoutViewResultMenuHistoryButton) as FrameLayout
        flCurrentResult!!.setOnClickListener(btnClickListener)
        flHistory!!.setOnClickListener(btnClickListener)

        setupNaviBar(R.string.viewResult, R.drawable.result_small)

        // Current result starts disabled and is enabled only when AppConfig reports that a test
        // has been performed. This is checked only when the view is created, and the !! throws if
        // AppConfig has no instance.
        setViewEnable(flCurrentResult!!, false)
        val appConfig = AppConfig.getInstance()!!
        if (appConfig.isPerformedTest) {
            setViewEnable(flCurrentResult!!, true)
        }

        return view
    }

    override fun dataIsAvailable(data: ByteArray) {
        super.dataIsAvailable(data)
        // The first byte selects the command, so an empty array throws here. After the base class
        // has seen the data, this fragment ignores every command other than ResultTransmit.
        val type = data[0]
        when (Command.getCommand(type)) {
            Command.ResultTransmit -> deviceDidTransmitResult(data)
            else -> {
            }
        }
    }

    protected fun deviceDidTransmitResult(data: ByteArray) {
        // The second byte is the package number, which is compared against TestReport's first and
        // last markers.
        val packageNo = data[1]
        if (packageNo == TestReport.FIRST_PACKAGE) {
            report = TestReport()
        }

        // Copied into a local so Kotlin can smart-cast the mutable field to non-null.
        val report = report
        if (report != null) {
            // Every package, first and last included, is fed to the report before the first/last
            // hooks run.
            report.grepRawData(data)

            if (packageNo == TestReport.FIRST_PACKAGE) {
                onDeviceDidTransmitFirstResultPackage(report)
            } else if (packageNo == TestReport.LAST_PACKAGE) {
                onDeviceDidTransmitLastResultPackage(report)
                // Input is unlocked only here, so if the last package never arrives, both buttons
                // stay unresponsive.
                isLockInput = false
            }
        }
    }

    protected fun onDeviceDidTransmitFirstResultPackage(testReport: TestReport) {
        // The dialog is reused only if an earlier first package showed it and no last package has
        // cleared it since.
        if (testReportLoadingDialog == null) {
            testReportLoadingDialog = ProgressDialog(activity)
        }

        testReportLoadingDialog!!.isIndeterminate = true
        testReportLoadingDialog!!.setTitle(R.string.notice)
        testReportLoadingDialog!!.setMessage(getString(R.string.loading))
        testReportLoadingDialog!!.show()
    }

    protected fun onDeviceDidTransmitLastResultPackage(testReport: TestReport) {
        // This runs after all packages have been fed in. The dialog is then dismissed and cleared,
        // so the next transfer builds a fresh one.
        testReport.calculation()
        if (testReportLoadingDialog != null) {
            testReportLoadingDialog!!.dismiss()
            testReportLoadingDialog = null
        }

        (naviActivity as MainMenuActivity).useViewPager(testReport)
    }

    companion object {

        private val LOG_TAG = ViewResultMenuFragment::class.java.simpleName

        /**
         * Must equal the tag numbers that btnClickListener parses for the two buttons.
         */
        private val CURRENT_RESULT = 0
        private val HISTORY = 1

        fun newInstance(): ViewResultMenuFragment {
            return ViewResultMenuFragment()
        }
    }
}
