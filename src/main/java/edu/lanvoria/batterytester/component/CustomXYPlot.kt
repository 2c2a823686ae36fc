/*
 * Extends the zoom-and-pan plot with one optional listener that receives the same touch events the
 * base class handled. A caller can then react to zoom or pan gestures without replacing the plot's
 * own touch handling.
 */
package edu.lanvoria.batterytester.component

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.androidplot.Plot
import com.androidplot.xy.XYPlotZoomPan

class CustomXYPlot : XYPlotZoomPan {

    var onTouchListener: XYPlotOnTouchListener? = null

    constructor(context: Context, title: String, mode: Plot.RenderMode) : super(context, title, mode)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, title: String) : super(context, title)

    interface XYPlotOnTouchListener {
        fun onTouch(v: View?, event: MotionEvent)
    }

    /**
     * The base result is returned unchanged, so the listener cannot alter whether the event counts
     * as consumed.
     */
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val b = super.onTouch(v, event)
        // Forward only touches the plot has handled
        if (b) {
            onTouchListener?.onTouch(v, event)
        }
        return b
    }
}
