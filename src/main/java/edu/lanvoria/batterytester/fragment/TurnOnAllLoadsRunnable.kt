/*
 * Delayed task that shows the turn-on-all-loads prompt again on the listener's fragment.
 */
package edu.lanvoria.batterytester.fragment

import android.app.AlertDialog

class TurnOnAllLoadsRunnable(private val listener: TurnOnAllLoadsClickListener) : Runnable
{
    override fun run()
    {
        listener.fragment.showUserTurnOnAllLoads(AlertDialog.Builder(listener.fragment.activity))
    }
}
