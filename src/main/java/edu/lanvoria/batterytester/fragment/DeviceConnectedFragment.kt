/*
 * Serves as the base for fragments used while a tester is connected. It turns both disconnect
 * hooks, service loss and GATT disconnect, into one warning dialog whose OK button returns to
 * MainMenuActivity. The home button pops back to RemoteFragment by class name. Received bytes are
 * only logged as hex. Outgoing protocol messages go through sendMessage to the main menu activity.
 */
package edu.lanvoria.batterytester.fragment

import android.app.AlertDialog
import android.content.Intent
import android.util.Log
import android.view.View
import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R
import system.ProtocolMessage
import system.Util

open class DeviceConnectedFragment : FragmentBase() {
    companion object {
        private val LOG_TAG = DeviceConnectedFragment::class.java.simpleName
    }

    //=== override functions ===

    override fun onNaviHomePressed(v: View) {
        Log.d(LOG_TAG, "onNaviHomePressed")
        // The target fragment is found by its simple class name.
        this.naviActivity!!.popToFragment(RemoteFragment::class.java.simpleName)
    }

    override fun bleServiceDisconnected() {
        Log.d(LOG_TAG, "bleServiceDisconnected")
        onDeviceIsDisconnected()
    }

    override fun gattDisconnected() {
        Log.d(LOG_TAG, "gattDisconnected")
        onDeviceIsDisconnected()
    }

    override fun dataIsAvailable(data: ByteArray) {
        var sb = StringBuilder()
        // Each byte becomes two uppercase hex digits and a space; bytes 0x01 and 0xFF give "01 FF
        // ", and negative bytes print unsigned.
        for(c in data) sb.append("%02X ".format(c))
        Util.d(LOG_TAG, "data recv, %d byte(s): %s", data.size, sb.toString())
    }

    //=== utility functions ===

    private fun gotoMainMenu() {
        val intent = Intent(naviActivity, MainMenuActivity::class.java)
        // If MainMenuActivity is already in the task, the activities above it are finished and
        // that instance is brought to the front.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    //=== protected functions ===
    protected fun onDeviceIsDisconnected() {
        Log.d(LOG_TAG, "onDeviceIsDisconnected")
        val navi = naviActivity
        // The dialog is built on the host activity, so this needs the fragment to still be
        // attached when the disconnect arrives.
        AlertDialog.Builder(navi)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.warning)
            .setMessage(R.string.deviceIsDisconnected)
            .setNeutralButton(R.string.ok) { dialog, whichButton ->
                gotoMainMenu()
            }
            .show()
    }


    fun sendMessage(message: ProtocolMessage) {
        // When no activity is attached, the message is dropped.
        mainMenuActivity?.sendMessage(message)
    }
}
