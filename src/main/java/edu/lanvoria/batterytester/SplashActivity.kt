/*
 * Launcher splash screen. It fades in its root view, waits a configured hold time after the fade
 * ends, then opens the main menu and finishes itself. Creating the configuration singletons early
 * means their setup costs are paid while the splash is showing. Like NaviActivity, it applies the
 * configured locale on every resume.
 */
package edu.lanvoria.batterytester

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.data.DeviceConfig
import system.Util
import java.util.Locale

class SplashActivity : Activity() {
    private var _rootView: View? = null
    /**
     * This stays null until the fade-in ends, so destroying the activity before then leaves
     * nothing to cancel.
     */
    var _handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val container = findViewById<View>(android.R.id.content) as ViewGroup
        // The first child of the content frame is the root of activity_splash, and it is the view
        // that gets animated.
        _rootView = container.getChildAt(0)
        val animDur = this.resources.getInteger(R.integer.animDurationLong)
        val splashDur = this.resources.getInteger(R.integer.splashDuration)
        val anim = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        // The resource duration overrides whatever duration the fade_in animation defines.
        anim.duration = animDur.toLong()
        anim.setAnimationListener(object : Animation.AnimationListener {

            // Hold the splash screen for a while after the fade-in, then open the main menu
            override fun onAnimationEnd(animation: Animation) {
                Util.d(LOG_TAG, "Animation end")
                _handler = Handler()
                _handler!!.postDelayed(object : Runnable {

                    override fun run() {
                        this@SplashActivity.gotoMainMenu()
                    }

                }, splashDur.toLong())

            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationStart(animation: Animation) {

            }

        })
        _rootView!!.startAnimation(anim)
        DeviceConfig.getInstance()
        AppConfig.getInstance()
    }

    /**
     * The locale is applied before super.onResume so this screen's resources use the configured
     * language.
     */
    override fun onResume() {
        val configuration: android.content.res.Configuration

        val appCfg = AppConfig.getInstance()!!
        val locale = appCfg.makeLocale(appCfg.languageId)
        Locale.setDefault(locale)
        val resources = this.resources
        configuration = resources.configuration
        configuration.locale = locale
        resources.updateConfiguration(configuration, resources.displayMetrics)

        super.onResume()
    }

    /**
     * Leaving the splash during its hold drops the pending start of the main menu.
     */
    override fun onDestroy() {
        super.onDestroy()
        _handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Finishing here removes the splash from the task, so pressing back in the main menu does not
     * return to it.
     */
    protected fun gotoMainMenu() {
        val i = Intent(this, MainMenuActivity::class.java)
        Util.hideSoftKeyboard(this)
        startActivity(i)
        finish()
    }

    companion object {
        val LOG_TAG = SplashActivity::class.java.simpleName
    }

}
