package system

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.support.v4.R
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.androidplot.Plot
import com.androidplot.ui.LayoutManager
import com.androidplot.xy.BoundaryMode
import com.androidplot.xy.LineAndPointFormatter
import com.androidplot.xy.PointLabelFormatter
import com.androidplot.xy.SimpleXYSeries
import com.androidplot.xy.XYGraphWidget
import com.androidplot.xy.XYPlotZoomPan
import com.androidplot.xy.XYStepMode
import edu.lanvoria.batterytester.NaviActivity
import java.text.DecimalFormat
import java.text.ParseException
import java.util.Arrays
import kotlin.math.ceil

// Logging shorthand
object Util {
    fun d(tag: String, msg: String, vararg args: Any) { Log.d(tag, String.format(msg, *args)) }
    fun d(tag: String, t: Throwable, msg: String, vararg args: Any) { Log.d(tag,
            String.format(msg, *args), t) }
    fun i(tag: String, msg: String, vararg args: Any) { Log.i(tag, String.format(msg, *args)) }
    fun i(tag: String, t: Throwable, msg: String, vararg args: Any) { Log.i(tag,
            String.format(msg, *args), t) }
    fun w(tag: String, msg: String, vararg args: Any) { Log.w(tag, String.format(msg, *args)) }
    fun w(tag: String, t: Throwable, msg: String, vararg args: Any) { Log.w(tag,
            String.format(msg, *args), t) }
    fun e(tag: String, msg: String, vararg args: Any) { Log.e(tag, String.format(msg, *args)) }
    fun e(tag: String, t: Throwable, msg: String, vararg args: Any) { Log.e(tag,
            String.format(msg, *args), t) }

    // App version & name getter
    fun getAppVersionName(context: Context): String {
        try {
            // Any failure to read package info returns an empty name, so getAppVersion still
            // formats.
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) { return "" }
    }

    fun getAppVersionCode(context: Context): Int {
        try {
            return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) { return 0 }
    }

    fun getAppVersion(context: Context): String {
        // For example, name "1.2" with code 5 gives "1.2.5".
        return String.format("%s.%d", getAppVersionName(context), getAppVersionCode(context))
    }

    // Getter of top fragment of that container
    fun getTopFragment(activity: NaviActivity, containerId: Int): Fragment? =
        activity.supportFragmentManager.findFragmentById(containerId)

    // Safe wrapper of Integer parser
    fun parseInt(text: String, defaultValue: Int): Int = parseInt(text, 10, defaultValue)
    fun parseInt(text: String, radix: Int, defaultValue: Int): Int {
        return try { Integer.parseInt(text, radix) }
        catch (e: NumberFormatException) { defaultValue }
    }

    // Parse an array of big-endian bytes to a number(Int)
    fun parseInt(b: ByteArray): Int {
        var i = 0
        val len = b.size
        for (j in 0..len-1) {
            // Masking with 0xFF drops the sign extension of negative bytes before shifting, so
            // [0x01, 0xFF] gives 0x01FF (511). Inputs longer than 4 bytes shift the leading bytes
            // out of the Int.
            i = i or (b[j].toInt() and 0x000000FF shl ((len - j - 1) * 8))
        }

        return i
    }

    fun parseInt(b: Byte): Int {
        return b.toInt() and 0x000000FF
    }

    // Safe wrapper of Float parser
    fun parseFloat(text: String, defaultValue: Float): Float {
        return try {
            // DecimalFormat uses the default locale, so the decimal and grouping separators depend
            // on the device. It parses a leading number and ignores trailing text.
            return DecimalFormat().parse(text).toFloat()
        } catch (e: NumberFormatException) {
            defaultValue
        } catch (e: ParseException) {
            defaultValue
        }
    }

    // Parse a number to fixed length(n) of byte array in big-endian order
    // If length(n) is less than minumum bytes that represent the number, then truncation will be performed
    // If result exceeds byte bound range[-128, 127], then wrap-around will be occurred.
    fun parseNBytes(value: Int, n: Int): ByteArray {
        val bytes = ByteArray(n)
        for (i in 0..n-1) {
            // Shifts by whole bytes from the most significant end. value 0x1234 with n=3 gives
            // [0x00, 0x12, 0x34].
            bytes[i] = ((value shr (n-1 - i) * 8) and 0xFF).toByte()
        }

        // Note that the logic is AND before cast, and the byte type in Java is signed,
        // so that cast the AND(value) to Byte will cause two's-complement encoding
        return bytes
    }

    // Hide software keyboard
    fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE)
                as InputMethodManager

        // Note: if no views is for input focus and keyboard is unexpectedly show up when enters to next activity,
        // hide the keyboard with the window's token
        if (activity.currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
        } else {
            // The window's own decor view carries its token when no view has focus.
            inputMethodManager.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
        }
    }

    // Show software keyboard
    fun showSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE)
                as InputMethodManager
        // Shown for the focused view; a toggle would hide a keyboard that is already shown.
        activity.currentFocus?.let { inputMethodManager.showSoftInput(it, InputMethodManager.SHOW_FORCED) }
    }

    // Action bar(app bar) height
    fun getActionBarHeightInPixel(context: Context): Int {
        val tv = TypedValue()
        // If the theme does not define actionBarSize, the height is reported as 0.
        val actionBarHeightInPixel = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
                TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics) else 0
        return actionBarHeightInPixel
    }

    // Find the min-max value in Number array
    fun getMinMax(dataSet: Array<Number>): Array<Number>{
        // Starting at the float extremes means an empty dataSet returns [Float.MAX_VALUE,
        // -Float.MAX_VALUE], with min greater than max.
        var min: Number = Float.MAX_VALUE
        var max: Number = -Float.MAX_VALUE
        for(n in dataSet) {
            min = Math.min(min.toFloat(), n.toFloat())
            max = Math.max(max.toFloat(), n.toFloat())
        }

        return arrayOf(min, max)
    }

    // Crop the given value of min-max range by a magnification
    fun cropMinMax(minMax: Array<Number>, ratio: Float): Array<Number>{
        // A zero minimum is left at zero. A nonzero minimum is lowered by ratio of its size,
        // whatever its sign.
        if(minMax[0].toFloat() != 0f){
            minMax[0] = (minMax[0].toFloat() - Math.abs(minMax[0].toFloat()) * ratio)
        }
        // The maximum is raised the same way. The array is changed in place and also returned.
        minMax[1] = (minMax[1].toFloat() + Math.abs(minMax[1].toFloat()) * ratio)

        // The bounds are rounded to whole numbers. With ratio 0.1, min 12 and max 48 become 10.8
        // and 52.8, which round to 11 and 53.
        minMax[0] = Math.round(minMax[0].toFloat())
        minMax[1] = Math.round(minMax[1].toFloat())
        return minMax
    }

    // Make XYSeries of plot
    fun makePlotXYSeries(dataSet: Array<Number>): SimpleXYSeries =
        SimpleXYSeries(Arrays.asList(*Arrays.copyOf(dataSet, dataSet.size)),
                       SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "")

    // Make LineAndPointFormatter of plot
    fun makePlotLineAndPointFormatter(activity: Activity): LineAndPointFormatter {
        val context: Context = activity

        // UI configuration
        val lineColor = ContextCompat.getColor(context, R.color.primary_text_default_material_dark)
        val lineWidth = activity.resources.getDimension(edu.lanvoria.batterytester.R.dimen.plotLineStrokeWidth)
        val vertexColor = ContextCompat.getColor(context, android.support.design.R.color.primary_text_default_material_light)
        val vertexWidth = activity.resources.getDimension(edu.lanvoria.batterytester.R.dimen.plotVertexStrokeWidth)
        val fillColor = ContextCompat.getColor(context, edu.lanvoria.batterytester.R.color.transparency)
        val labelTextColor = ContextCompat.getColor(context, android.support.design.R.color.primary_text_default_material_light)

        // Label settings
        val plf: PointLabelFormatter = PointLabelFormatter(labelTextColor)

        // Line settings
        val lapf: LineAndPointFormatter = LineAndPointFormatter()
        lapf.linePaint.color = lineColor
        lapf.linePaint.strokeWidth = lineWidth
        lapf.vertexPaint.color = vertexColor
        lapf.vertexPaint.strokeWidth = vertexWidth
        lapf.fillPaint.color = fillColor
        lapf.setPointLabelFormatter(plf)

        return lapf
    }

    // Remove all plot item, configure the plot by given data min-max range
    fun configPlotXY(res: Resources, plot: XYPlotZoomPan, lapf: LineAndPointFormatter,
                     minMax: Array<Number>): XYPlotZoomPan{
        // Widen the range by 10% on both ends
        cropMinMax(minMax, 0.1f)

        val bgColor = res.getColor(edu.lanvoria.batterytester.R.color.titleBgColor)
        val textLightColor = res.getColor(android.support.design.R.color.primary_text_default_material_light)

        // Plot formatting
        val borderSize: Float = dp2px(res, 30f)

        plot.setTicksPerRangeLabel(1)
        plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 2.0)
        // FIXED mode pins the range axis to the cropped min and max, so data outside them is not
        // shown.
        plot.setRangeBoundaries(minMax[0], minMax[1], BoundaryMode.FIXED)
        plot.setZoomEnabled(true)

        // Decorator formatting
        val layoutManager: LayoutManager = plot.layoutManager
        val graphWidget: XYGraphWidget = plot.graphWidget

        layoutManager.remove(plot.legendWidget)
        layoutManager.remove(plot.rangeLabelWidget)
        layoutManager.remove(plot.domainLabelWidget)
        layoutManager.remove(plot.titleWidget)

        // This drops the point labels set by makePlotLineAndPointFormatter, changing the caller's
        // formatter.
        lapf.setPointLabelFormatter(null)

        // A color of 0 is fully transparent, which hides the domain tick labels while they keep
        // their layout.
        graphWidget.domainLabelPaint.color = 0
        graphWidget.domainOriginLabelPaint.color = 0

        graphWidget.rangeLabelPaint.color = textLightColor
        graphWidget.rangeOriginLabelPaint.color = textLightColor

        plot.backgroundPaint.color = bgColor
        plot.setBackgroundColor(bgColor)
        plot.borderPaint.color = bgColor
        graphWidget.setMarginLeft(borderSize)

        graphWidget.setPadding(0f, 0f, 0f, 0f)

        graphWidget.backgroundPaint.color = bgColor
        graphWidget.gridBackgroundPaint.color = bgColor

        // Plot looks
        plot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null)

        return plot
    }

    // Check if whole entries in a given ByteArray are all zeros
    fun isFullZeroArray(data: ByteArray): Boolean {
        for(b in data){
            if(b.toInt() != 0){
                return false
            }
        }
        return true
    }

    // Cut a fixed-length string at its first NUL character,
    // dropping the padding of a data field not fully filled by text.
    fun removeAllNull(text: String?): String =
        when{
            (text == null || text.length == 0) -> ""
            else -> "\u0000.*".toRegex().replace(text, "")
        }

    // Check if all entries in given IntArray are fit to the target value
    fun isArrayFitValue(dataSet: IntArray?, targetValue: Int): Boolean{
        if(dataSet == null) { return false }
        // An empty array is not considered to match the target.
        if(dataSet.size <= 0) { return false }
        for (i in dataSet) {
            if (i != targetValue) return false
        }
        return true
    }

    // Check if the point of given coordinate is inside the specified view
    fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val viewX = location[0]
        val viewY = location[1]

        // The bounds are strict, so points exactly on the view's edge count as outside. x and y
        // must be in screen coordinates.
        return (x > viewX && x < (viewX + view.width) &&
                y > viewY && y < (viewY + view.height))
    }

    // Convert the dp-unit value to pixel-unit
    fun dp2px(res: Resources, dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, res.displayMetrics)
    }

    // Calculate the nearest integer that fits the given constrain.
    //
    //  Example: base = 7, divider = 5, {isIncludeBase == true } => 10
    //           base = 10, divider = 5, {isIncludeBase == true } => 10
    //           base = 10, divider = 5, {isIncludeBase == false} => 15
    //           base = 10, divider = 5, {isIncludeBase == true } => 10
    //           base = -6, divider = 5, {isIncludeBase == true } => -10
    //           base = 10, divider = -5, {isIncludeBase == false } => 15
    //
    fun findNextDividableInteger(base:Int, divider: Int, isIncludeBase: Boolean = true): Int {
        // Only an exact multiple counts as reached, and only when isIncludeBase is set. Otherwise
        // the next multiple away from zero is taken.
        if (base % divider == 0 && isIncludeBase)
            return base
        else
            if (base * divider > 0) // base and divider have the same sign
                // Integer division truncates toward zero, so stepping one past the quotient moves
                // away from zero. base 7, divider 5 gives 5*(1+1) = 10.
                return divider * ((base / divider) + 1)
            else // either base is negative and divider is positive, or the converse
                return divider * ((base / divider) - 1)
    }

    // Divide given ByteArray into smaller chunks, if the last one cannot filled chunksize,
    // then pad blank beyond.
    fun divideByteArray(source : ByteArray, chunkSize : Int): Array<ByteArray> {
        // A zero or negative chunkSize returns the source unsplit as the only element, with no
        // padding.
        if(chunkSize <= 0) return arrayOf(source)

        // Chunk count is the size divided by chunkSize, rounded up: 10 bytes with chunkSize 4
        // gives 3 chunks. An empty source gives an empty array.
        val b = Array<ByteArray>(ceil((source.size.toDouble() / chunkSize.toDouble())).toInt(), { ByteArray(0) })
        for (i in 0..b.size - 1) {
            b[i] = ByteArray(chunkSize)
        }

        var start = 0
        for(i in b.indices) {
            val end = start + chunkSize
            if(end > source.size) {
                // The last chunk gets only the remaining bytes, and the rest stays zero. With 10
                // bytes and chunkSize 4, the third chunk holds bytes 8 and 9 followed by two
                // zeros.
                System.arraycopy(source, start, b[i], 0, source.size - start)
            } else {
                System.arraycopy(source, start, b[i], 0, chunkSize)
            }
            start = end
        }

        return b
    }

    fun parseBoolean(b: Byte): Boolean {
        return b.toInt() != 0
    }

    fun parseByte(value: Int): Byte {
        // Only the low 8 bits are kept, so 200 becomes -56 and 256 becomes 0.
        return (value and 0xFF).toByte()
    }

    fun parseByte(value: Boolean): Byte {
        return (if (value) 1 else 0).toByte()
    }

    // Parse a number to two bytes in big-endian order
    fun parseTwoBytes(value: Int): ByteArray {
        // The top bits are dropped, so 0x12345 gives [0x23, 0x45].
        return byteArrayOf(((value shr 8) and 0xFF).toByte(), (value and 0xFF).toByte())
    }

    /*
        Convert between two temperature unit(Fahrenheit, Celsius)
     */
    fun temperatureC2F(degC: Float): Float {
        return (1.8f * degC) + 32
    }

    fun temperatureF2C(degF: Float): Float {
        // This is the inverse of temperatureC2F: 212F gives 100C.
        return (degF - 32.0f) / 1.8f
    }
}
