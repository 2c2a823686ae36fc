/*
 * Delayed task that shows the run-the-engine prompt again on the listener's fragment.
 */
package edu.lanvoria.batterytester.fragment

import android.app.AlertDialog

class RunTheEngineRunnable(private val listener: RunTheEngineClickListener) : Runnable
{
    override fun run()
    {
        listener.fragment.showUserRunTheEngine(AlertDialog.Builder(listener.fragment.activity))
    }
}
