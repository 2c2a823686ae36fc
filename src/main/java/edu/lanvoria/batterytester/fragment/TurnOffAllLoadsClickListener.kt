/*
 * Runs when the user confirms the turn-off-all-loads dialog. It sends that notice to the device,
 * then schedules the prompt to be shown again after the fragment's timeout period.
 */
package edu.lanvoria.batterytester.fragment

import android.content.DialogInterface
import android.os.Handler
import system.ProtocolMessage

class TurnOffAllLoadsClickListener(val fragment: TestParameterFragment) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // Clears the fragment's reference, since the dialog closes on this click.
        fragment.alertDialog = null

        var msg: ProtocolMessage = ProtocolMessage.buildMessage(ProtocolMessage.Command.InVehicleTestNotice1)
        // Byte 1 carries which notice is being sent.
        msg.setByte(1, TestParameterFragment.NOTICE_TURN_OFF_ALL_LOADS.toByte())
        fragment.sendMessage(msg)

        fragment.timeoutHandler = Handler()
        fragment.timeoutHandler!!.postDelayed(TurnOffAllLoadsRunnable(this), TestParameterFragment.TIMEOUT_PERIOD)
    }
}
