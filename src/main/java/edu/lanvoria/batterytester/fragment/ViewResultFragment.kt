/*
 * Offers two ways to continue with results: viewing only, or sending to email. One shared click
 * listener acts only while a device is connected and reads the tapped view's tag. It saves that
 * number in the private "selection" preferences and then pushes the matching fragment onto the
 * root container. The saved value outlives this fragment, so it stays available after navigation.
 */
package edu.lanvoria.batterytester.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.FrameLayout

import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R

class ViewResultFragment : DeviceConnectedFragment() {
    private var flViewOnly: FrameLayout? = null
    private var flSendToEmail: FrameLayout? = null

    private val btnClickListener = OnClickListener { v ->
        val mainMenuActivity = mainMenuActivity
        // mainMenuActivity comes from the base class and must be non-null here, or the !! throws.
        if (!mainMenuActivity!!.isDeviceConnected) {
            return@OnClickListener
        }

        val whereToGo = Integer.parseInt(v.tag as String)
        // The number is stored before branching, so even a tag other than 0 or 1 overwrites the
        // saved selection. apply updates the in-memory preferences at once and writes to disk in
        // the background, so the value can already be read when the pushed fragment starts.
        context!!.getSharedPreferences("selection", Context.MODE_PRIVATE).edit().putInt("selection", whereToGo).apply()

        if (whereToGo == VIEW_ONLY) {
            btnViewOnlyDidTap()
        } else if (whereToGo == SEND_TO_EMAIL) {
            btnSendToEmailDidTap()
        }
    }

    private fun btnViewOnlyDidTap() {
        val fragment = ViewOnlyFragment.newInstance()
        naviActivity?.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    private fun btnSendToEmailDidTap() {
        val fragment = SendToEmailFragment.newInstance()
        naviActivity?.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_view_result, container, false)

        flViewOnly = view.findViewById<View>(R.id.frameLayoutViewResultViewOnlyButton) as FrameLayout
        flSendToEmail = view.findViewById<View>(R.id.frameLayoutViewResultSendToEmailButton) as FrameLayout

        flViewOnly!!.setOnClickListener(btnClickListener)
        flSendToEmail!!.setOnClickListener(btnClickListener)

        setupNaviBar(R.string.viewResults, R.drawable.result_small)

        return view
    }

    companion object {

        private val LOG_TAG = ViewResultFragment::class.java.simpleName

        /**
         * A tag of 0 is saved and opens ViewOnlyFragment. A tag of 1 is saved and opens
         * SendToEmailFragment.
         */
        private val VIEW_ONLY = 0
        private val SEND_TO_EMAIL = 1

        fun newInstance(): ViewResultFragment {
            return ViewResultFragment()
        }
    }
}
