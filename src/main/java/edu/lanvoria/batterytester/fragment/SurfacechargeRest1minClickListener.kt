package edu.lanvoria.batterytester.fragment

import android.content.DialogInterface

/**
 * Dialog button listener that does nothing; the click only closes the dialog.
 */
object SurfacechargeRest1minClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // NOP
    }
}
