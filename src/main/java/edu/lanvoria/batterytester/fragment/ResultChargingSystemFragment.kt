/*
 * Shows the charging-system part of a test report: idle, under-load and ripple voltages as text, a
 * health value on a text view and a progress bar, an optional ripple-voltage line plot, and a bar
 * chart comparing idle and under-load voltage. onCreateView binds the views, fills the text,
 * builds both plots and then sizes the two rows; every one of these steps reads the nullable
 * report field. When the fragment is selected in the pager, onFragmentSelected turns the
 * under-load voltage and health into a single status message for the navigation bar. The inner
 * classes plug into androidplot: one labels the bar chart's domain ticks, and the other two pair a
 * bar formatter with a renderer that picks the bar colour from a number tag.
 */
package edu.lanvoria.batterytester.fragment

import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.androidplot.Plot
import com.androidplot.ui.SeriesRenderer
import com.androidplot.xy.BarFormatter
import com.androidplot.xy.BarRenderer
import com.androidplot.xy.BoundaryMode
import com.androidplot.xy.PointLabelFormatter
import com.androidplot.xy.PointLabeler
import com.androidplot.xy.SimpleXYSeries
import com.androidplot.xy.XYPlot
import com.androidplot.xy.XYSeries
import com.androidplot.xy.XYStepMode

import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.component.CustomXYPlot
import edu.lanvoria.batterytester.data.TestReport

import java.text.DecimalFormat
import java.text.FieldPosition
import java.text.Format
import java.text.ParsePosition
import java.util.Arrays

import system.Util

class ResultChargingSystemFragment :        ResultFragmentBase() {
    companion object {
        private val LOG_TAG = ResultChargingSystemFragment::class.java.simpleName

        /**
         * The report is put into the fragment arguments, so it survives the fragment being recreated.
         */
        fun newInstance(report: TestReport): ResultChargingSystemFragment {
            val fragment = ResultChargingSystemFragment()
            fragment.report= report
            return fragment
        }
    }

    private lateinit var svMain: ScrollView
    private lateinit var llRow1: LinearLayout
    private lateinit var llRow2: LinearLayout
    private lateinit var tvRippleVolt: TextView
    private lateinit var tvUnderLoad: TextView
    private lateinit var tvIdle: TextView
    private lateinit var tvChargingSystemHealth: TextView
    private lateinit var pbChargingSystemHealth: ProgressBar
    private lateinit var plotRippleVolt: CustomXYPlot
    private lateinit var plotChargingVolt: CustomXYPlot

    /**
     * Holds the report's ripple samples once updatePlotDataToGui finds them; it stays null when
     * the report has no ripple data.
     */
    private var rippleVoltDataSet: Array<Number>? = null
    /**
     * Set by updatePlotVoltBar to the pair [idle, under load], the same two values the bar chart
     * draws.
     */
    private var chargingVoltDataSet: Array<Number>? = null
    /**
     * updateDataToGui and updatePlotDataToGui return early when this is null, but
     * updatePlotVoltBar and onFragmentSelected dereference it with !!, so they throw if no report
     * is set.
     */
    private var report: TestReport? by ReportArgument

    /**
     * create the view and layout it
     * @param inflater  inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the view is returned to the framework, which adds it to
        // the container itself.
        val view = inflater.inflate(R.layout.fragment_result_charging_system, container, false)
        // assign components to var
        svMain= view.findViewById(R.id.scrollViewResultChargingSystemMain) as ScrollView
        tvRippleVolt= view.findViewById(R.id.textViewChargingSystemRippleVolt) as TextView
        tvIdle= view.findViewById(R.id.textViewChargingSystemIdle) as TextView
        tvUnderLoad= view.findViewById(R.id.textViewChargingSystemUnderLoad) as TextView
        tvChargingSystemHealth= view.findViewById(R.id.textViewChargingSystemHealth) as TextView
        pbChargingSystemHealth= view.findViewById(R.id.progressBarChargingSystemHealth) as ProgressBar
        plotRippleVolt= view.findViewById(R.id.plotChargingSystemRippleVolt) as CustomXYPlot
        plotChargingVolt= view.findViewById(R.id.plotChargingSystemChargingVolt) as CustomXYPlot
        llRow1= view.findViewById(R.id.linearLayoutResultChargingSystemRow1) as LinearLayout
        llRow2= view.findViewById(R.id.linearLayoutResultChargingSystemRow2) as LinearLayout
        // The lateinit views must all be assigned before these calls, since reading one that is
        // still unassigned throws. The rows are sized last, after the plots hold their data.
        updateDataToGui()
        updatePlotDataToGui()
        layout()
        // set the listener
        plotRippleVolt.onTouchListener = this
        plotChargingVolt.onTouchListener = this
        return view
    }

    /**
     * layout the view component
     */
    private fun layout() {
        val layouts = arrayOf(llRow1, llRow2)
        val activity = activity!!
        val res = resources
        val cellInnerMargin = res.getDimensionPixelSize(R.dimen.cell_horizontal_inner_margin)
        val actionBarSize = Util.getActionBarHeightInPixel(activity)
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Each row gets almost the full screen height. For example, a 1920 px display, a 16 px
        // inner margin and a 168 px action bar give 1920 - 64 - 168 = 1688 px.
        val rowHeight = size.y - cellInnerMargin * 4 - actionBarSize

        for (i in layouts.indices) {
            val layout = layouts[i]
            val layoutParameter = layout.layoutParams
            layoutParameter.height = rowHeight
            // The params object is assigned back so that the view picks up the new height and lays
            // itself out again.
            layout.layoutParams = LinearLayout.LayoutParams(layoutParameter)
        }
    }

    /**
     * update the data to the gui component
     */
    private fun updateDataToGui(){
        report?:return
        // Formatted to two decimals with the default locale, so the decimal separator follows the
        // device language.
        tvRippleVolt.text= String.format("%.2f", report!!.chargingRippleVoltage)
        tvIdle.text= String.format("%.2f", report!!.chargingVoltIdle)
        tvUnderLoad.text= String.format("%.2f", report!!.chargingVoltUnderLoad)
        val chargingSystemHealth= report!!.chargingSystemHealth
        tvChargingSystemHealth.text= String.format("%d", chargingSystemHealth)
        // The same integer health value drives both the text and the bar's progress.
        pbChargingSystemHealth.progress=chargingSystemHealth
    }

    /**
     * update the plot data to the gui component
     */
    private fun updatePlotDataToGui(){
        report?:return
        val activity= activity!!
        val rippleDataSet= report!!.rippleVoltDataSet
        // Without ripple data only the voltage bar chart is built.
        rippleDataSet?: return updatePlotVoltBar()
        rippleVoltDataSet= rippleDataSet
        val minMax= Util.getMinMax(rippleDataSet)
        val series: XYSeries = Util.makePlotXYSeries(rippleDataSet)
        val lineAndPointFormatter = Util.makePlotLineAndPointFormatter(activity)
        plotRippleVolt.addSeries(series, lineAndPointFormatter)
        // The step and range set below come after configPlotXY, so they override any range
        // settings that call made.
        Util.configPlotXY(
            resources, plotRippleVolt, lineAndPointFormatter, minMax)
        plotRippleVolt.setRangeStep(XYStepMode.INCREMENT_BY_VAL, .5)
        // The fixed 11.5–14.5 range with a 0.5 step gives seven gridlines, from 11.5 up to 14.5.
        plotRippleVolt.setRangeLowerBoundary(11.5f, BoundaryMode.FIXED)
        plotRippleVolt.setRangeUpperBoundary(14.5f,BoundaryMode.FIXED)
        updatePlotVoltBar()
    }

    private fun updatePlotVoltBar(){
        val report= report!!
        val activity= activity!!
        val resources= activity.resources
        this.chargingVoltDataSet= arrayOf<Number>(report.chargingVoltIdle, report.chargingVoltUnderLoad)
        plotChargingVolt.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 1.0)
        // The upper range grows from 14.5 to 16.5 when either voltage exceeds 14.5, so a tall bar
        // is not cut off.
        val max= if(report.chargingVoltIdle > 14.5){
            16.5f
        }else if(report.chargingVoltUnderLoad > 14.5){
            16.5f
        }else{
            14.5f
        }
        var minf = 11.5f
        var maxf = max
        // 12 keeps the 12 V range, 6 halves both ends, and 0 uses a 5.75 floor with a halved top.
        // Any other value, such as 1, keeps the 12 V range.
        if(report.nominalVoltage==12){
            //do nothing keep the init value
        }else if(report.nominalVoltage==6){
            minf /= 2
            maxf /= 2
        }else if(report.nominalVoltage==0){
            minf= 5.75f
            maxf = maxf/2
        }
        // The top is truncated and then raised by 1.5. For example, 14.5 becomes 15.5, 16.5
        // becomes 17.5, and a halved 7.25 becomes 8.5.
        val maxIntf = maxf.toInt()
        maxf = maxIntf + 1.5f
        plotChargingVolt.setRangeLowerBoundary(minf, BoundaryMode.FIXED)
        plotChargingVolt.setRangeUpperBoundary(maxf, BoundaryMode.FIXED)
        plotChargingVolt.setZoomEnabled(false)
        // Each series holds one bar: idle at x = 1 and under load at x = 2. BarXLabelFormat maps
        // these same x values to their names.
        val series1= SimpleXYSeries(Arrays.asList<Number>(1), Arrays.asList(report.chargingVoltIdle), getString(R.string.idle))
        val series2= SimpleXYSeries(Arrays.asList<Number>(2), Arrays.asList(report.chargingVoltUnderLoad), getString(R.string.underLoad))
        val formatter1= BarFormatter(resources.getColor(R.color.primary_text_default_material_light), Color.TRANSPARENT)
        val formatter2= BarFormatter(resources.getColor(R.color.colorPrimary), Color.TRANSPARENT)
        val voltUnitString= getString(R.string.unitVoltage)
        // DecimalFormat "#.##" keeps at most two decimals and drops trailing zeros. For example,
        // 13.80 is labelled "13.8" followed by the voltage unit string.
        val labeler= object: PointLabeler {
            internal val df= DecimalFormat("#.##")
            override fun getLabel(series: XYSeries, index: Int): String {
                return df.format(series.getY(index)).toString() +" "+voltUnitString
            }

        }
        formatter1.pointLabeler= labeler
        formatter2.pointLabeler= labeler
        val labelFormatter= PointLabelFormatter(resources.getColor(R.color.primary_text_default_material_light))
        formatter1.pointLabelFormatter= labelFormatter
        formatter2.pointLabelFormatter= labelFormatter
        plotChargingVolt.addSeries(series1, formatter1)
        plotChargingVolt.addSeries(series2, formatter2)
        // The bar renderer is looked up after both bar series are added; the cast fails if the
        // plot returns none.
        val br= plotChargingVolt.getRenderer(BarRenderer::class.java) as BarRenderer<*>
        br.setBarRenderStyle(BarRenderer.BarRenderStyle.SIDE_BY_SIDE)
        br.setBarWidthStyle(BarRenderer.BarWidthStyle.FIXED_WIDTH)
        br.setBarWidth(100f)
        plotChargingVolt.ticksPerRangeLabel= 1
        val dpBgColor= resources.getColor(R.color.titleBgColor)
        val dpColor= resources.getColor(R.color.primary_text_default_material_light)
        val dpLayoutManager= plotChargingVolt.layoutManager
        val dpXYPlotWidget= plotChargingVolt.graphWidget
        // Removing the legend, the axis titles and the plot title leaves only the graph widget in
        // the layout.
        dpLayoutManager.remove(plotChargingVolt.legendWidget)
        dpLayoutManager.remove(plotChargingVolt.rangeLabelWidget)
        dpLayoutManager.remove(plotChargingVolt.domainLabelWidget)
        dpLayoutManager.remove(plotChargingVolt.titleWidget)
        dpXYPlotWidget.domainLabelOrientation= -10f
        dpXYPlotWidget.domainLabelPaint.color= dpColor
        dpXYPlotWidget.domainLabelPaint.textSize= 22f
        // A transparent origin label hides the tick at x = 0, so only the two bar positions carry
        // visible labels.
        dpXYPlotWidget.domainOriginLabelPaint.color= Color.TRANSPARENT
        dpXYPlotWidget.rangeLabelPaint.color= dpColor
        dpXYPlotWidget.rangeOriginLabelPaint.color= dpColor
        plotChargingVolt.backgroundPaint.color= dpBgColor
        plotChargingVolt.setBackgroundColor(dpBgColor)
        plotChargingVolt.borderPaint.color= dpBgColor
        plotChargingVolt.setPlotMargins(0f, 0f, 0f, 0f)
        plotChargingVolt.setPlotPadding(0f, 0f, 0f, 0f)
        plotChargingVolt.setGridPadding(0f, 0f, 0f, 0f)
        val leftMarginPixel= Util.dp2px(resources, 20f)
        val bottomMarginPixel= Util.dp2px(resources, 15f)
        dpXYPlotWidget.setMarginLeft(leftMarginPixel)
        dpXYPlotWidget.setMarginBottom(bottomMarginPixel)
        plotChargingVolt.setBorderStyle(Plot.BorderStyle.SQUARE, null, null)
        dpXYPlotWidget.setPadding(0f,0f,0f,0f)
        plotChargingVolt.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1.0)
        plotChargingVolt.ticksPerDomainLabel= 1
        // Fixing the domain at 0–3 with step 1 leaves one empty slot on each side of the bars at x
        // = 1 and x = 2.
        plotChargingVolt.setDomainBoundaries(0, 3, BoundaryMode.FIXED)
        dpXYPlotWidget.backgroundPaint.color= dpBgColor
        dpXYPlotWidget.gridBackgroundPaint.color= dpBgColor
        dpXYPlotWidget.domainValueFormat = BarXLabelFormat()
    }

    override fun onFragmentSelected(activity: MainMenuActivity, viewPager: ViewPager) {
        // Only the under-load voltage is checked against the limits. Every "low" test comes before
        // every "high" test, and ripple health is reached only when no voltage test matched.
        val report= report!!
        val vMax12V= 15.0f
        val vMin12V= 13.5f
        val vMin6V= 6.75f
        val vMax6V = 7.5f
        val healthTh= 30
        val resId: Int
        // Nominal values 12 and 1 use the 13.5–15.0 V window, while 6 and 0 use 6.75–7.5 V. Any
        // other nominal value skips the voltage checks. For example, 12 V at 13.2 V gives the low
        // message, and 12 V at 14.2 V with health 25 gives the ripple message.
        if(report.chargingVoltUnderLoad< vMin12V && report.nominalVoltage==12){
            resId= R.string.chargingVoltLow
        }else if(report.chargingVoltUnderLoad< vMin12V && report.nominalVoltage==1){
            resId= R.string.chargingVoltLow
        }else if(report.chargingVoltUnderLoad < vMin6V && report.nominalVoltage==6){
            resId= R.string.chargingVoltLow
        }else if(report.chargingVoltUnderLoad <vMin6V && report.nominalVoltage==0){
            resId= R.string.chargingVoltLow
        }
        else if(report.chargingVoltUnderLoad > vMax12V && report.nominalVoltage==12){
            resId= R.string.chargingVoltHigh
        }
        else if(report.chargingVoltUnderLoad > vMax12V && report.nominalVoltage==1){
            resId= R.string.chargingVoltHigh
        }else if(report.chargingVoltUnderLoad > vMax6V && report.nominalVoltage==6){
            resId= R.string.chargingVoltHigh
        }else if(report.chargingVoltUnderLoad > vMax6V && report.nominalVoltage==0){
            resId= R.string.chargingVoltHigh
        }
        else if(report.chargingSystemHealth < healthTh){
            resId= R.string.chargingRippleHigh
        }else{
            resId= R.string.chargingSystemNormal
        }
        activity.setupNaviBar(resId, true, R.drawable.result_small)
    }

    /**
     * Makes androidplot build a PlotBarRender for this formatter's series and passes the
     * formatter's numberTag through to it.
     */
    inner class PlotBarFormatter(fillColor: Int, borderColor: Int, private val numberTag: Int): BarFormatter(fillColor, borderColor){
        override fun getRendererClass(): Class<out SeriesRenderer<out XYPlot, *, *>> {
            return PlotBarRender::class.java
        }
        override fun getRendererInstance(plot: XYPlot): SeriesRenderer<*,*,*> {
            return PlotBarRender(plot, numberTag)
        }
    }

    inner class PlotBarRender(plot: XYPlot, private val numberTag: Int): BarRenderer<BarFormatter>(plot){
        /**
         * Ignores index and series and returns a new formatter on each call. The colour depends
         * only on numberTag: an even tag gives the default text colour, an odd tag gives the
         * primary colour. Reads activity!!, so it throws once the fragment is detached.
         */
        override fun getFormatter(index: Int, series: XYSeries?): BarFormatter {
            val activity= activity!!
            val res= activity.resources
            if(numberTag%2==0){
                return BarFormatter(res.getColor(R.color.primary_text_default_material_light), Color.TRANSPARENT)
            }else{
                return BarFormatter(res.getColor(R.color.colorPrimary), Color.TRANSPARENT)
            }
        }
    }

    /**
     * Turns the bar chart's domain tick values into names. The value is parsed from its string
     * form and rounded, so 1.0 becomes the idle label and 2.0 the under-load label. Any other
     * tick, such as 0 or 3, gets an empty label.
     */
    inner class BarXLabelFormat: Format(){
        override fun format(obj: Any, buffer: StringBuffer, field: FieldPosition): StringBuffer {
            val num= obj.toString().toFloat()
            val numRound= Math.round(num)
            when(numRound){
                1-> buffer.append(getString(R.string.idle))
                2-> buffer.append(getString(R.string.underLoad))
            }
            return buffer
        }
        override fun parseObject(string: String, position: ParsePosition): Any {
            // Returns the position's current index unchanged and does not advance it.
            return position.index
        }

    }
}
