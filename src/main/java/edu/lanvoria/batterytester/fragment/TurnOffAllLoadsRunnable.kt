/*
 * Delayed task that shows the turn-off-all-loads prompt again on the listener's fragment.
 */
package edu.lanvoria.batterytester.fragment

import android.app.AlertDialog

class TurnOffAllLoadsRunnable(private val listener: TurnOffAllLoadsClickListener) : Runnable
{
    override fun run()
    {
        listener.fragment.showUserTurnOffAllLoads(AlertDialog.Builder(listener.fragment.activity))
    }
}
