/*
 * Draws a ring of radial line segments as a progress gauge. Every segment is first drawn in
 * barBgColor, then the share of segments that matches progress between minValue and maxValue is
 * drawn over them in barColor. XML attributes are read once in init, and each public setter
 * triggers a redraw. onLayout must run before a useful draw, since calcDrawData derives the centre
 * and radii that drawSegments uses. An animated change runs a background thread that steps
 * animProgress about 60 times a second and posts redraws, and onDraw shows animProgress only while
 * isKernelWork is set.
 */
package edu.lanvoria.batterytester.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import edu.lanvoria.batterytester.R

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class CircularSegmentProgressBar : View {

    /**
     * Upper bound for progress. Writes through maxValue redraw; writes to this field directly do
     * not.
     */
    var _maxValue: Int = 100
    /**
     * Number of radial lines in the ring; 1 or less makes drawSegments draw nothing.
     */
    private var numSegment: Int = 10
    /**
     * Degrees added to every segment angle. 180 puts the first segment left of the centre, and
     * later ones advance clockwise because screen y grows downward.
     */
    private var angleOffset: Float = 180f
    private var strokeWidth: Float = 40f
    /**
     * Angle in degrees between the first and the last segment.
     */
    private var fullAngle: Float = 360f
    /**
     * Longest wait, in ms, for an old animation thread to end before a new one starts.
     */
    private val kernelTimeToKill: Long = 300L
    /**
     * Frame step: 1000/60 ≈ 16.67, truncated to 16 ms.
     */
    private val kernelSleepTime: Long = (1000f / 60f).toLong()
    private val animDuration: Long = 700L


    var barBgColor: Int = Color.GRAY
    set(value) {
        field = value
        valueDidChanged()
    }
    var barColor: Int = Color.RED
    set(value) {
        field = value
        valueDidChanged()
    }
    var _minValue: Int = 0
    var minValue: Int
    get() = _minValue
    set(value) {
        _minValue = value
        valueDidChanged()
    }
    var maxValue: Int
    get() = _maxValue
    set(value) {
        _maxValue = value
        valueDidChanged()
    }
    /**
     * Starts at minValue, which _minValue already holds because it is declared above. The setter
     * clamps every write with cropProgress.
     */
    var progress: Int = minValue
    set(value) {
        field = cropProgress(value)
        valueDidChanged()
    }

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Attributes absent from XML fall back to the current field values, passed as defaults.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularSegmentProgressBar, defStyle, 0)
        barBgColor = typedArray.getColor(R.styleable.CircularSegmentProgressBar_barBgColor, this.barBgColor)
        barColor = typedArray.getColor(R.styleable.CircularSegmentProgressBar_barColor, this.barColor)
        // Bounds go to the backing fields without a redraw, and they are set before progress, so
        // the progress read next is clamped against the XML bounds.
        _minValue = typedArray.getInteger(R.styleable.CircularSegmentProgressBar_minValue, this.minValue)
        _maxValue = typedArray.getInteger(R.styleable.CircularSegmentProgressBar_maxValue, this.maxValue)
        progress = typedArray.getInteger(R.styleable.CircularSegmentProgressBar_progress, this.progress)
        numSegment = typedArray.getInteger(R.styleable.CircularSegmentProgressBar_numSegment, this.numSegment)
        angleOffset = typedArray.getFloat(R.styleable.CircularSegmentProgressBar_angleOffset, this.angleOffset)
        strokeWidth = typedArray.getDimension(R.styleable.CircularSegmentProgressBar_strokeWidth, this.strokeWidth)
        fullAngle = typedArray.getFloat(R.styleable.CircularSegmentProgressBar_fullAngle, this.fullAngle)
        typedArray.recycle()

        progress = progress

        // onMeasure never reports less than these 300 px.
        setMinimumHeight(300)
        setMinimumWidth(300)

        // Placeholder sizes until onLayout calls calcDrawData with the real view size.
        contentWidth = 300
        contentHeight = 300
        contentStartPoint = Point()
        centerPoint = Point()
        barPainter = Paint()

        barPainter!!.isAntiAlias = true

        interpolator = LinearInterpolator()
    }

    fun setProgress(progress: Int, isAnim: Boolean) {
        // The old value is read before the setter stores the new one, so the animation starts
        // where the bar was.
        val curProgress = this.progress
        this.progress = progress

        if (isAnim)
            // The target is the clamped value, so the animation stays within minValue..maxValue.
            startProgressAnimation(curProgress, this.progress, animDuration)
    }

    /**
     * Runs on the UI thread; the animation thread uses valueDidChangedInBackground instead.
     */
    private fun valueDidChanged() {
        invalidate()
    }

    /**
     * Written by the animation thread and read by onDraw on the UI thread. While it is true,
     * onDraw shows animProgress instead of progress.
     */
    @Volatile
    private var isKernelWork: Boolean = false
    private var kernelThread: Thread? = null
    @Volatile
    private var animElapsed: Long = 0
    private var animProgress: Int = 0
    private var interpolator: LinearInterpolator? = null

    /**
     * Unlike invalidate, postInvalidate may be called from the animation thread.
     */
    private fun valueDidChangedInBackground() {
        postInvalidate()
    }

    private fun startProgressAnimation(fromProgress: Int, toProgress: Int, animationDuration: Long) {
        // The lock keeps starts and stops from interleaving on kernelThread.
        synchronized(this) {
            if (kernelThread != null) {
                stopProgressAnimation()
            }
            isKernelWork = true
            animElapsed = 0
            animProgress = fromProgress
            kernelThread = Thread(object: Runnable {
                override fun run() {
                    // With 700 ms and 16 ms steps, elapsed runs 0, 16, ..., 688, giving 44 frames
                    // before 704 ends the loop.
                    while (isKernelWork && animElapsed <= animationDuration) {
                        val value = min(max(animElapsed.toFloat()/ animationDuration, 0f), 1f)
                        val r = interpolator!!.getInterpolation(value)
                        // Example: from 20 to 80 at elapsed 352 gives 352/700 ≈ 0.503, and 20 +
                        // 0.503 × 60 ≈ 50.2 truncates to 50.
                        animProgress = (r * (toProgress - fromProgress) + fromProgress).toInt()

                        valueDidChangedInBackground()

                        // An interrupted sleep does not advance animElapsed, so that frame
                        // repeats.
                        try {
                            Thread.sleep(kernelSleepTime)
                            animElapsed += kernelSleepTime
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    // Whether the loop ran out or was stopped, the bar ends at the target, and
                    // onDraw returns to progress once isKernelWork clears.
                    animProgress = toProgress
                    valueDidChangedInBackground()
                    isKernelWork = false
                }
            })
            kernelThread!!.start()
        }
    }

    private fun stopProgressAnimation() {
        synchronized(this) {
            if (kernelThread != null) {
                // The thread sees this on its next loop check and leaves the loop.
                isKernelWork = false
                animElapsed = 0
                animProgress = progress

                valueDidChanged()

                try {
                    kernelThread!!.join(kernelTimeToKill)   // Wait Thread stop
                    kernelThread = null
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Spec modes are ignored. Each side is the larger of the spec size and the minimum, so a spec
     * size of 0 yields 300.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val hSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val wMin = minimumWidth
        val hMin = minimumHeight

        val w = max(wSize, wMin)
        val h = max(hSize, hMin)

        // The base call measures with default sizing first, so the dimensions set below stand.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    private var barPainter: Paint? = null

    private var contentStartPoint: Point? = null
    private var centerPoint: Point? = null

    private var contentWidth: Int = 0
    private var contentHeight: Int = 0

    private var _paddingStart: Int = 0
    private var _paddingTop: Int = 0
    private var _paddingEnd: Int = 0
    private var _paddingBottom: Int = 0

    private var _width: Int = 0
    private var _height: Int = 0

    private var strokeLength: Int = 0
    private var offsetLength: Int = 0

    /**
     * Fits a square content area inside the padding and centres it; the ring radius is half its
     * side. Example: a 400×300 view with paddingStart 20 and no other padding has content 380×300,
     * which becomes 300×300, with centre x = 200 + 10 = 210, radius 150 and inner radius 120.
     */
    protected fun calcDrawData() {
        _paddingStart = paddingStart
        _paddingTop = paddingTop
        _paddingEnd = paddingEnd
        _paddingBottom = paddingBottom

        _width = width
        _height = height   //this.getHeight() includes all padding

        contentWidth = _width - _paddingStart - _paddingEnd
        contentHeight = _height - _paddingTop - _paddingBottom

        contentWidth = min(contentWidth, contentHeight)
        contentHeight = contentWidth

        centerPoint!!.x = _width/2 + (_paddingStart - _paddingEnd)/2
        centerPoint!!.y = _height/2 + (_paddingTop - _paddingBottom)/2

        contentStartPoint!!.x = centerPoint!!.x - contentWidth/2
        contentStartPoint!!.y = centerPoint!!.y - contentHeight/2

        strokeLength = contentWidth/2
        // Each segment runs from 80% of the radius out to the full radius.
        offsetLength = (strokeLength * 0.8f).toInt()
    }

    /**
     * Geometry is recomputed only here, so size or padding changes show after the next layout
     * pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        calcDrawData()
    }

    /**
     * Clamps to the bounds. The lower bound is applied last, so a minValue above _maxValue wins.
     */
    private fun cropProgress(progress: Int): Int {
        return max(min(progress, _maxValue), minValue)
    }

    /**
     * Normalises into [0, 360), e.g. 400 → 40 and -30 → 330.
     */
    private fun cropAngle(angle: Float): Float {
        var angle = angle
        while (angle >= 360) angle -= 360
        while (angle < 0) angle += 360
        return angle
    }

    /**
     * Converts polar to screen coordinates around basePoint after adding angleOffset, truncating
     * to whole pixels.
     */
    private fun makeRelativePoint(basePoint: Point, angle: Float, length: Float) : Point {
        val mAngle = cropAngle(angle + angleOffset)
        val fAngle = Math.toRadians(mAngle.toDouble())

        val x = basePoint.x + (length * cos(fAngle)).toFloat()
        val y = basePoint.y + (length * sin(fAngle)).toFloat()

        return Point(x.toInt(), y.toInt())
    }

    private fun drawSegments(canvas: Canvas, p: Paint, progress: Int) {
        // With one segment or fewer, the angle step below would divide by zero.
        if (numSegment <= 1) return

        val angleSegment = fullAngle/(numSegment - 1)

        val range = _maxValue - _minValue
        if (range == 0) return

        // Segment count scaled by progress's share of the range, truncated. Progress 55 in 0..100
        // with 10 segments gives 5.5, so 5 lines; _maxValue gives all numSegment lines.
        val numDots: Int = if (progress == _minValue)
            0
        else
            ((progress.toFloat() - _minValue) / range * numSegment).toInt()
        for (i in 0 until numDots) {
            // With 10 segments over 360, lines fall at 0, 40, ..., 360 degrees.
            val angle = i * angleSegment
            val p1 = makeRelativePoint(centerPoint!!, angle, offsetLength.toFloat())
            val p2 = makeRelativePoint(centerPoint!!, angle, strokeLength.toFloat())
            canvas.drawLine(p1.x.toFloat(), p1.y.toFloat(), p2.x.toFloat(), p2.y.toFloat(), p)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val p = barPainter ?: return

        // draw background
        p.color = barBgColor
        p.strokeWidth = strokeWidth
        // The background pass uses _maxValue so every segment is drawn; the bar pass then repaints
        // the leading ones.
        drawSegments(canvas, p, _maxValue)

        // draw bar
        p.color = barColor
        p.strokeWidth = strokeWidth
        drawSegments(canvas, p, if (isKernelWork) animProgress else progress)
    }
}
