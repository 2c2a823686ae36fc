/*
 * Shows the main menu with connect and settings buttons and forwards each tap, as an integer read
 * from the button's tag, to the host activity through OnFragmentInteractionListener. The host is
 * bound in onAttach and released in onDetach, so taps after detaching reach no one. Back does not
 * pop anything here; it asks for confirmation and finishes the activity on yes.
 */
package edu.lanvoria.batterytester.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import edu.lanvoria.batterytester.R

/**
 * A simple [Fragment] subclass.
 */
class MainMenuFragment : FragmentBase() {
    private var listener: OnFragmentInteractionListener? = null
    private var btnConnect: FrameLayout? = null
    private var btnSetting: FrameLayout? = null

    companion object {
        private val LOG_TAG = MainMenuFragment::class.java.simpleName

        /**
         * The Bundle is left empty; this fragment reads no arguments.
         */
        fun newInstance(): MainMenuFragment {
            val fragment = MainMenuFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {

        // Called for its setupLanguage step; the placeholder view it returns is dropped in favour
        // of the inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.fragment_main_menu, container, /*attachToRoot*/false)
        btnConnect = view.findViewById(R.id.mainMenuConnectButton) as FrameLayout
        btnSetting = view.findViewById(R.id.mainMenuSettingButton) as FrameLayout

        btnConnect!!.setOnClickListener(btnClickListener)
        btnSetting!!.setOnClickListener(btnClickListener)

        setupNaviBar(R.string.app_name, /*empty*/0)
        return view
    }

    /**
     * Always returns true so the back press counts as handled; the No button has a null listener
     * and only closes the dialog, while Yes finishes the activity captured above.
     */
    override fun onBackPressed(): Boolean {
        val title = getString(R.string.exit)
        val msg = getString(R.string.confirmExit)
        val activity = activity!!

        AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        activity.finish()
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show()

        return true
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onButtonTapped(buttonIndex: Int)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // A host that does not implement the listener fails at attach time with a RuntimeException
        // instead of on the first tap.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    // Register widget listeners

    private val btnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            // Retrieve tag to determine the tapped button index

            val tag = view!!.tag as String
            // The button's tag must be a String; a tag of "1" yields index 1, while a tag that
            // does not parse ends the handler without calling the listener, so the default 0 is
            // never sent.
            var buttonIndex = 0

            if (listener != null) {
                try {
                    buttonIndex = tag.toInt()
                }
                catch (e: Exception) {
                    return
                }

                listener!!.onButtonTapped(buttonIndex)
            }
        }
    }
}
