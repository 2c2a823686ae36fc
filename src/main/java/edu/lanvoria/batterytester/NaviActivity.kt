/*
 * Base activity that replaces the action bar with a custom layout and manages a stack of
 * FragmentBase screens. The `fragment` property tracks the screen in front. Add, push and pop
 * operations update it alongside the support FragmentManager back stack, which uses each
 * fragment's simple class name as both its entry name and its tag. Navigation-bar taps and the
 * system back key go to that tracked fragment first. onResume applies the configured locale to
 * this activity's resources on every resume.
 */
package edu.lanvoria.batterytester

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.fragment.FragmentBase
import system.Util
import java.util.Locale

open class NaviActivity : AppCompatActivity() {
    /**
     * Subclasses may override this, but this class itself always logs under LOG_TAG.
     */
    open val logTag: String
        get() = LOG_TAG

    val backStackCount: Int
        get() {
            val fragMgr = supportFragmentManager
            return fragMgr.backStackEntryCount
        }

    private var _naviBtnOnClickListener: View.OnClickListener? = null
    private var _naviView: View? = null

    /**
     * This is the fragment that back and navigation presses go to. addFragment and pushFragment
     * set it directly. The pop methods set it to the entry below the top before popping.
     */
    var fragment: FragmentBase? = null
        private set
    var naviBackButton: ImageButton? = null
        private set
    var naviHomeButton: ImageButton? = null
        private set
    var naviTitleImage: ImageView? = null
        private set
    var naviTitleView: TextView? = null
        private set


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setupActionBar()
    }

    /**
     * The locale is applied before super.onResume so resources loaded during resume already use
     * the configured language.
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
     * If any step fails, the exception is only logged, and the later button and title fields may
     * stay null. setupNaviBar dereferences naviTitleImage without a check, so it would then throw.
     */
    protected fun setupActionBar() {
        try {
            supportActionBar!!.setDisplayShowHomeEnabled(false)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            val inflater = LayoutInflater.from(this)
            _naviView = inflater.inflate(R.layout.layout_action_bar, null)
            this.naviTitleImage = _naviView!!.findViewById(R.id.actionBarTitleImage) as ImageView
            this.naviTitleView = _naviView!!.findViewById(R.id.actionBarTitle) as TextView
            this.naviBackButton = _naviView!!.findViewById(R.id.actionBarBackButton) as ImageButton
            this.naviHomeButton = _naviView!!.findViewById(R.id.actionBarHomeButton) as ImageButton

            supportActionBar!!.setCustomView(_naviView)
            supportActionBar!!.setDisplayShowCustomEnabled(true)
            (_naviView!!.parent as Toolbar).setContentInsetsAbsolute(0, 0)

            // One listener serves both buttons and tells them apart by their view tag.
            _naviBtnOnClickListener = object : View.OnClickListener {

                // The button tagged "1" is the home button; any other is the back button
                override fun onClick(view: View) {
                    // The cast runs at click time, outside the try block. A null or non-String tag
                    // throws here.
                    val tag = view.tag as String
                    if (tag.compareTo("1") == 0)
                        this@NaviActivity.onNaviHomePressed(view)
                    else
                        this@NaviActivity.onNaviBackPressed(view)
                }

            }
            naviBackButton!!.setOnClickListener(_naviBtnOnClickListener)
            naviHomeButton!!.setOnClickListener(_naviBtnOnClickListener)
        } catch (e: Exception) {
            Log.e(LOG_TAG, e.message, e)
        }

    }

    open fun onNaviHomePressed(v: View) {
        if (this.fragment != null) {
            fragment!!.onNaviHomePressed(v)
        }
    }

    open fun onNaviBackPressed(v: View) {
        if (this.fragment != null) {
            fragment!!.onNaviBackPressed(v)
        }
    }

    /**
     * If the title view is missing, the title is skipped, but the title image is still hidden.
     */
    fun setupNaviBar(titleResId: Int, titleAllCap: Boolean, imageResId: Int) {
        if (naviTitleView != null) {
            val title = getString(titleResId)
            naviTitleView!!.text = title
            naviTitleView!!.isAllCaps = titleAllCap
            Util.d(LOG_TAG, String.format("Setting title to %s", title))
        }

        naviTitleImage!!.visibility = View.GONE
    }

    /**
     * The fragment gets first refusal. Only when it reports the press as unhandled does the
     * default behaviour, popping the back stack or finishing, run.
     */
    override fun onBackPressed() {
        if (fragment != null) {
            val bHandled = fragment!!.onBackPressed()
            Util.d(LOG_TAG, "onBackPressed: %b", bHandled)
            if (bHandled)
                return
        }

        super.onBackPressed()
    }

    /**
     * This adds rather than replaces, so earlier fragments in the container stay attached
     * underneath. Two fragments of the same class share one tag, and findFragmentByTag then
     * resolves only one of them.
     */
    fun addFragment(containerId: Int, frag: FragmentBase) {
        val fragMgr = supportFragmentManager
        val fragTrans = fragMgr.beginTransaction()
        val fragName = frag.javaClass.simpleName
        fragTrans.addToBackStack(fragName)
        fragTrans.add(containerId, frag, fragName)
        fragTrans.commit()

        this.fragment = frag
    }

    /**
     * Hiding does not change a fragment's lifecycle state, so onPause is called by hand.
     * showFragment mirrors this with onResume. Both require `fragment` to be set.
     */
    fun hideFragment(isAnim: Boolean) {
        val fragMgr = supportFragmentManager
        val fragTrans = fragMgr.beginTransaction()

        if (isAnim)
            fragTrans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        fragTrans.hide(this.fragment!!)
        this.fragment!!.onPause()
        fragTrans.commit()
    }

    fun showFragment(isAnim: Boolean) {
        val fragMgr = supportFragmentManager
        val fragTrans = fragMgr.beginTransaction()
        if (isAnim)
            fragTrans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        this.fragment!!.onResume()
        fragTrans.show(this.fragment!!)
        fragTrans.commit()
    }

    /**
     * Replaces the container's content and records the step on the back stack, so popping restores
     * the previous fragment with the reverse slide animations.
     */
    fun pushFragment(containerId: Int, frag: FragmentBase, isAnim: Boolean) {
        val fragMgr = supportFragmentManager
        val fragTrans = fragMgr.beginTransaction()
        val fragName = frag.javaClass.simpleName
        if (isAnim)
            fragTrans.setCustomAnimations(
                ENTER_ANIM_ID,
                EXIT_ANIM_ID,
                POP_ENTER_ANIM_ID,
                POP_EXIT_ANIM_ID
            )
        fragTrans.addToBackStack(fragName)
        fragTrans.replace(containerId, frag, fragName)
        fragTrans.commit()
        this.fragment = frag
    }


    /**
     * The tracked fragment is moved to the entry below the top before popping. For example, with
     * entries [A, B, C] the count is 3, index 1 is B, so `fragment` becomes B and then C is
     * popped. With fewer than two entries, `fragment` is left unchanged. popBackStack is
     * asynchronous, so the count only drops after the transaction runs.
     */
    fun popFragment() {
        val fragMgr = supportFragmentManager
        val backstackCount = this.backStackCount
        if (backstackCount >= 2) {
            val entry = fragMgr.getBackStackEntryAt(backstackCount - 2)
            fragment = fragMgr.findFragmentByTag(entry.name) as FragmentBase?
        }

        fragMgr.popBackStack()
    }

    /**
     * Pops one entry per pass until the entry just popped to is named `tag`, or fewer than two
     * entries remain. For example, with [A, B, C, D] and tag "B", the first pass sets `fragment`
     * to C and pops D. The second pass sets it to B, pops C and stops. popBackStackImmediate is
     * needed so the next pass sees the reduced count. An unknown tag pops down to one entry.
     */
    fun popToFragment(tag: String) {
        val fragMgr = supportFragmentManager

        do {
            val count = this.backStackCount
            if (count < 2)
                break
            val entry = fragMgr.getBackStackEntryAt(count - 2)
            val fragName = entry.name
            val frag = fragMgr.findFragmentByTag(fragName)
            val msg = String.format("tag: %s, fragName: %s", tag, fragName)
            Util.d(LOG_TAG, msg)
            this.fragment = frag as FragmentBase?
            fragMgr.popBackStackImmediate()
        } while (fragName == null || tag.compareTo(fragName) != 0)
    }


    /**
     * The slide animations are paired: a push slides in from the right, and a pop slides back from
     * the left.
     */
    companion object {
        private val LOG_TAG = NaviActivity::class.java.name
        val ENTER_ANIM_ID = R.anim.slide_from_right
        val EXIT_ANIM_ID = R.anim.slide_to_left
        val POP_ENTER_ANIM_ID = R.anim.slide_from_left
        val POP_EXIT_ANIM_ID = R.anim.slide_to_right
    }

}
