/*
 * Delayed task that makes a dialog button visible and replaces the dialog's message, so the prompt
 * changes once the wait is over.
 */
package edu.lanvoria.batterytester.fragment

import android.app.AlertDialog
import android.view.View
import android.widget.Button

class SurfacechargeAsk3minRunnable (private val button: Button,
                                    private val dialog: AlertDialog,
                                    private val message: String
                                    )
    : Runnable
{
    override fun run() {

        button.visibility = View.VISIBLE
        dialog.setMessage(message)
    }
}
