/*
 * Barcode capture screen built on the ZXing embedded scanner. A tap anywhere on the scanner view
 * finishes the activity, so the user can back out of a scan.
 */
package edu.lanvoria.batterytester

import android.os.Bundle
import android.view.View
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.CompoundBarcodeView

class CameraCaptureActivity : CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast needs the capture layout to hold this id as a CompoundBarcodeView. Otherwise
        // onCreate throws.
        val zxingView = findViewById<View>(R.id.zxing_barcode_scanner) as CompoundBarcodeView
        zxingView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@CameraCaptureActivity.finish()
            }
        })

    }
}
