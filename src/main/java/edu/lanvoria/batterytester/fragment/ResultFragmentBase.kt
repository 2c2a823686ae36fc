package edu.lanvoria.batterytester.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.component.CustomXYPlot
import edu.lanvoria.batterytester.data.TestReport
import kotlin.reflect.KProperty

/**
 * Result pages forward plot touches here so a drag on a plot scrolls the plot rather than the
 * pager.
 */
abstract class ResultFragmentBase : DeviceConnectedFragment(), CustomXYPlot.XYPlotOnTouchListener {

    /**
     * Keeps a page's report in its arguments, so that a page the system recreates still has it.
     */
    protected object ReportArgument {
        operator fun getValue(page: Fragment, property: KProperty<*>) =
            page.arguments?.getSerializable(KEY_REPORT) as TestReport?

        operator fun setValue(page: Fragment, property: KProperty<*>, value: TestReport?) {
            page.arguments = Bundle().apply { putSerializable(KEY_REPORT, value) }
        }
    }

    /* Called when this fragment becomes selected in the view pager. */
    abstract fun onFragmentSelected(activity: MainMenuActivity, viewPager: ViewPager)

    /*
     * Disable ViewPager from swiping by touching on the Plot View
    */
    override fun onTouch(view: View?, event: MotionEvent) {
        // A gesture ends in UP, or in CANCEL when a parent takes it over.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lockViewPager()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                unlockViewPager()
            }
        }
    }

    private fun lockViewPager() {
        // Does nothing when the host activity is absent, so touches on a detached fragment are
        // ignored.
        mainMenuActivity?.setViewPagerSwipeEnable(false)
    }

    private fun unlockViewPager() {
        mainMenuActivity?.setViewPagerSwipeEnable(true)
    }

    companion object {
        private val LOG_TAG = ResultFragmentBase::class.java.simpleName
        private const val KEY_REPORT = "report"
    }
}
