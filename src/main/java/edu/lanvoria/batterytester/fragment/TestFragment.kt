/*
 * Shows the test menu, which has two tappable frames: fast and pro. Both frames share one
 * listener, and it ignores taps while the device is disconnected. The listener reads the tapped
 * frame's tag as an integer. A tag of 0 pushes TestParameterFragment in fast mode, and 1 pushes
 * TestVehicleFragment. Each new screen is pushed into the root container with animation.
 */
package edu.lanvoria.batterytester.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R

class TestFragment : DeviceConnectedFragment() {

    private var flFast: FrameLayout? = null
    private var flPro: FrameLayout? = null

    private val btnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // The cast throws if naviActivity is null or is not a MainMenuActivity.
            if (!(naviActivity as MainMenuActivity).isDeviceConnected) {
                return
            }

            // The tag set on each frame must be a String holding an integer, or this line throws.
            // Any number other than 0 or 1 does nothing.
            val tag: String = view.tag as String
            when (tag.toInt()) {
                FAST -> btnFastDidTap()
                PRO  -> btnProDidTap()
            }
        }
    }

    fun btnFastDidTap() {
        val fragment = TestParameterFragment.newInstance(TestParameterFragment.TEST_MODE_FAST, false)
        // Does nothing if naviActivity is null.
        naviActivity?.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, isAnim = true)
    }

    fun btnProDidTap() {
        val fragment = TestVehicleFragment.newInstance()
        naviActivity?.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, isAnim = true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The returned view is this inflated layout; the base class's view is not used.
        val rootView = inflater.inflate(R.layout.fragment_test, container, false)

        flFast = rootView.findViewById(R.id.frameLayoutTestFastButton) as FrameLayout
        flPro = rootView.findViewById(R.id.frameLayoutTestProButton) as FrameLayout
        flFast!!.setOnClickListener(btnClickListener)
        flPro!!.setOnClickListener(btnClickListener)

        // The navigation bar is set up after the frames are wired.
        setupNaviBar(R.string.test, R.drawable.test_small)

        return rootView
    }

    companion object {
        private val LOG_TAG = TestFragment::class.java.simpleName

        fun newInstance(): TestFragment {
            return TestFragment()
        }

        private val FAST = 0
        private val PRO = 1
    }

}
