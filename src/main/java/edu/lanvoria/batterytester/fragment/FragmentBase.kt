/*
 * Gives the app's fragments a shared base: it casts the host to the two known activity types,
 * handles back and home taps, applies the configured language, and gives empty BLE callbacks so
 * subclasses override only those they need. The subclasses here call super.onCreateView first for
 * its setupLanguage step and then discard the placeholder TextView it returns.
 */
package edu.lanvoria.batterytester.fragment

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.NaviActivity
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.data.AppConfig
import java.util.Locale
import system.BleEventInterface
import system.Util

/**
 * A simple [Fragment] subclass.
 */
open class FragmentBase : Fragment(), BleEventInterface {
    // Log cat
    companion object {
        private val LOG_TAG = FragmentBase::class.java.simpleName
        val ENABLE_ALPHA: Float = 1.0f
        val DISABLE_ALPHA: Float = 0.4f
    }

    val mainMenuActivity: MainMenuActivity?
        get() {
            // Null when the host is not a MainMenuActivity or the fragment is not attached,
            // because the safe cast yields null instead of throwing.
            return activity as? MainMenuActivity
        }

    val naviActivity: NaviActivity?
        get() {
            return activity as? NaviActivity
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setupLanguage()
        val view = TextView(activity)
        view.setText(R.string.hello_blank_fragment)
        return view
    }

    open fun onBackPressed(): Boolean {
        val navi = naviActivity
        // A missing NaviActivity maps to -1, so the check below fails and false is returned,
        // meaning nothing was popped.
        val count = navi?.backStackCount ?: -1

        if (count > 0) {
            navi?.popFragment()
            return true
        }

        return false
    }

    open fun onNaviHomePressed(v: View) {
        Log.d(LOG_TAG, "onNaviHomePressed")

        // MainMenuFragment is excluded, so tapping home there only logs; any other fragment starts
        // MainMenuActivity with CLEAR_TOP, which removes activities above an existing instance in
        // the task.
        if (this !is MainMenuFragment) {
            val intent: Intent = Intent(naviActivity, MainMenuActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }

    fun onNaviBackPressed(v: View) {
        onBackPressed()
    }

    fun setupNaviBar(titleResId: Int, iconResId: Int) {
        naviActivity?.setupNaviBar(titleResId, /*titleAllCap*/false, iconResId)
    }

    protected fun setupLanguage() {
        val appData = AppConfig.getInstance()!!
        val newLocale = appData.makeLocale(appData.languageId)
        val curLocale = Locale.getDefault().toString()

        Util.d(LOG_TAG, "curLocale: %s, newLocale: %s",
                curLocale, newLocale.toString())

        // Case is ignored, so "en_us" and "en_US" match; only a real difference resets the default
        // locale and pushes it into this fragment's Resources, which affects strings loaded
        // afterwards.
        if (curLocale.compareTo(newLocale.toString(), ignoreCase = true) != 0) {
            // Change language forcefully

            Locale.setDefault(newLocale)
            val resources: Resources = resources
            val config: Configuration = resources.configuration
            config.locale = newLocale
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }

    override fun dataIsAvailable(data: ByteArray) {
    }

    override fun bleServiceConnected() {
    }

    override fun gattConnected() {
    }

    override fun gattServiceIsReady(deviceName: String, deviceAddr: String) {
    }

    override fun gattConnectionFail(deviceName: String?, deviceAddr: String?, isDeviceConnected: Boolean) {
    }

    override fun gattDisconnected() {
    }

    override fun bleServiceDisconnected() {
    }
}
