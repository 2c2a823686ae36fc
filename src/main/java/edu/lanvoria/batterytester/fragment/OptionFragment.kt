/*
 * Shows a single-choice list screen: newInstance packs title, icon, header, option strings and a
 * default row into arguments, onCreate unpacks them into ChoiceAdapter, and onCreateView wires the
 * list, header and two buttons. Tapping a row only moves the highlight inside the adapter; the
 * positive button reports the selected row and its text to OnOptionSelectListener and then goes
 * back, while the negative button goes back without reporting. The listener is set through
 * setOptionSelectListener and is not kept in the arguments.
 */
package edu.lanvoria.batterytester.fragment

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import edu.lanvoria.batterytester.R

/**
 * 選項列表界面{FragmentBase} {Fragment}
 *
 *
 * {OptionFragment.OnOptionSelectListener}
 * {OptionFragment.newInstance}
 * 來創造新實例[OptionFragment]
 *
 */
class OptionFragment : FragmentBase() {
    private var tvHeader: TextView? = null
    private var btnPos: Button? = null
    private var btnNeg: Button? = null
    private var lvChoice: ListView? = null
    // 擴展的自定義列表適配器{android.widget.BaseAdapter} [ChoiceAdapter]
    private var adapter: ChoiceAdapter? = null

    /**
     * Resource IDs unpacked from arguments in onCreate and applied in onCreateView; they stay 0
     * when no arguments were given.
     */
    private var titleText: Int = 0
    private var titleIcon: Int = 0
    private var headerText: Int = 0

    private var optionSelectListener: OnOptionSelectListener? = null
    
    companion object {
        val LOG_TAG = OptionFragment::class.java.simpleName
        private val KEY_TITLE_TEXT = "KeyTitleText"
        private val KEY_TITLE_ICON = "KeyTitleIcon"
        private val KEY_HEADER_TEXT = "KeyHeaderText"
        private val KEY_OPTIONS = "KeyOptions"
        private val KEY_DEF_SELECT_ROW = "KeyDefSelectRow"

        /**
         * 使用此工廠方法來創造新實例這個碎片使用所提供的參數。
         *
         * @param titleText[Int]用作對話框/選項視圖的標題。
         * @param titleIcon[Int]用作對話框選項視圖的圖標。
         * @param headerText[Int]用作選項列表的標題文字。
         * @param options[Array<String> 或 StringArray]清單的選項。
         * @param defSelectRow[Int]默認選定的行。
         * @return [OptionFragment]設置好的實例
         */
        fun newInstance(titleText: Int, titleIcon: Int, headerText: Int,
                options: Array<String>, defSelectRow: Int): OptionFragment {
            val fragment = OptionFragment()
            val args = Bundle()
            args.putInt(KEY_TITLE_TEXT, titleText)
            args.putInt(KEY_TITLE_ICON, titleIcon)
            args.putInt(KEY_HEADER_TEXT, headerText)
            args.putStringArray(KEY_OPTIONS, options)
            args.putInt(KEY_DEF_SELECT_ROW, defSelectRow)
            // All values travel in the arguments Bundle and are read back in onCreate, not held by
            // the factory.
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        val activity = activity!!
        // The adapter is built before any view exists so setOptions and setSelectedRow can fill it
        // before onCreateView attaches it to the list.
        adapter = ChoiceAdapter(activity)

        if (arguments != null) {
            titleText = arguments.getInt(KEY_TITLE_TEXT)
            titleIcon = arguments.getInt(KEY_TITLE_ICON)
            headerText = arguments.getInt(KEY_HEADER_TEXT)
            // 刷新數據
            setOptions(arguments.getStringArray(KEY_OPTIONS),  /*isAppend*/false)
            // This must follow setOptions, because replacing the options clears the adapter and
            // resets its selection to -1.
            adapter!!.setSelectedRow(arguments.getInt(KEY_DEF_SELECT_ROW))
        }
    }
    
    fun setOptionSelectListener(listener: OptionFragment.OnOptionSelectListener) {
        this.optionSelectListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // 固定填充佈局
        val view = inflater.inflate(R.layout.fragment_option, container,  /*attachToRoot*/false)
        tvHeader = view.findViewById(R.id.textViewOptionHeaderText) as TextView
        btnPos = view.findViewById(R.id.buttonOptionPositive) as Button
        btnNeg = view.findViewById(R.id.buttonOptionNegative) as Button
        lvChoice = view.findViewById(R.id.listViewOptionChoice) as ListView
        // 設置創建對話框/選項標題視圖
        setupNaviBar(titleText, titleIcon)
        tvHeader!!.setText(headerText)
        lvChoice!!.setAdapter(adapter)
        // 設置監聽器更新選定行
        lvChoice!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A tap only records the row and redraws the highlight; nothing is reported until
                // the positive button.
                adapter!!.setSelectedRow(position)
            }
        })
        // 延遲滾動到選定行
        Handler().postDelayed( {
            // Runs after the delay given by the animDuration resource, taken as milliseconds by
            // postDelayed, and scrolls to whatever row the adapter has selected at that moment.
            lvChoice!!.smoothScrollToPosition(adapter!!.getSelectedRow())
        }, resources.getInteger(R.integer.animDuration).toLong())
        btnPos!!.setOnClickListener { btnPosDidTap() }
        btnNeg!!.setOnClickListener { btnNegDidTap() }
        return view
    }

    fun btnPosDidTap() {
        // The row comes from the adapter's selection, not the ListView's, so it stays the default
        // row until the user taps another.
        val selectedRow = adapter!!.getSelectedRow()
        val choice = adapter!!.getChoice(selectedRow)

        if (optionSelectListener != null) {
            optionSelectListener!!.optionDidSelect(this,  selectedRow, choice)
        }

        // This is the base-class onBackPressed, which pops this fragment when the NaviActivity
        // back stack is not empty.
        onBackPressed()
    }

    fun btnNegDidTap() {
        onBackPressed()
    }

    /**
     * With isAppend false the list and selection are cleared first; with true new strings go after
     * the existing ones. Either way addChoice skips duplicates, so options ["A","B","A"] give two
     * rows, A at 0 and B at 1, and reported positions index this deduplicated list, not the input
     * array.
     */
    fun setOptions(options: Array<String>?, isAppend: Boolean) {
        if (!isAppend) {
            adapter!!.clear()
        }

        for (choice in options!!) {
            adapter!!.addChoice(choice)
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * 適配器用於將選項作為自選列表顯示在選項UI 中片段。
     */
    private inner class ChoiceAdapter(activity: Activity) : BaseAdapter() {
        private val choiceSet: ArrayList<String> = ArrayList<String>(10)
        private val inflater: LayoutInflater
        /**
         * -1 means no row is selected; clear resets to it.
         */
        private var selectedRow = -1

        init {
            inflater = activity.layoutInflater
        }

        /**
         * 將選擇添加到列表UI
         * @param choice The [String] to be added
         */
        fun addChoice(choice: String) {
            // Duplicates are dropped, so the row count can be less than the number of strings
            // passed in.
            if (choiceSet.contains(choice) == false) {
                choiceSet.add(choice)
            }
        }

        /**
         * 獲取特定選項
         * @param pos The [Int] index of choice
         * @return the [String] of choice
         */
        fun getChoice(pos: Int): String {
            return choiceSet.get(pos)
        }

        /**
         * 清除列表UI
         */
        fun clear() {
            choiceSet.clear()
            selectedRow = -1
        }

        override fun getCount(): Int {
            return choiceSet.size
        }

        override fun getItem(i: Int): Any {
            return choiceSet.get(i)
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        fun getSelectedRow(): Int {
            return selectedRow
        }

        fun setSelectedRow(row: Int) {
            selectedRow = row
            // Redrawing the list moves the highlight to the new row.
            notifyDataSetChanged()
        }

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View? {
            var view: View?
            val holder: ViewHolder

            // A recycled cell reuses the ViewHolder kept in its tag, so findViewById runs only
            // when a cell is first inflated.
            if (convertView == null) {
                view = inflater.inflate(R.layout.layout_simple_list_cell
                                        ,null)
                holder =ViewHolder()
                holder.tvTitle =view!!.findViewById(R.id.textViewSimpleListCellTitle)
                            as TextView
                view.setTag(holder)
            }
            else {
                view = convertView
                holder =view?.getTag() as ViewHolder
            }

            // 更新標題值和上下背景顏色
            val choiceTitle = choiceSet.get(pos)
            holder.tvTitle!!.setText(choiceTitle)

            val titleColor = resources.getColor(
                                    R.color.primary_text_default_material_light)

            holder.tvTitle!!.setTextColor(titleColor)

            // The selected row gets listOddRowBgColor and every other row listEvenRowBgColor; the
            // color is set on each call because a recycled cell keeps the background of the row it
            // showed before.
            val bgColorId = if (pos == selectedRow)
                                R.color.listOddRowBgColor
                               else
                                R.color.listEvenRowBgColor

            // 更新單元格背景顏色
            view?.setBackgroundColor(resources.getColor(bgColorId))
            return view
        }
    }

    /**
     * [OptionFragment] 接口 select callback 監聽如果多維度整合需要擴充必須實作
     *
     * 使用: [OptionFragment.setOptionSelectListener] 設置監聽
     */
    interface OnOptionSelectListener {
        /**
         * 回叫[OptionFragment.ChoiceAdapter] 類別列表ui 相符當用戶點擊確認
         *
         * @param fragment The [OptionFragment] callback object。
         * @param position[Int] 表示用戶點選的引數列索引 option args parameter
         * @param choice The [String] 表示用戶點選的選項名稱
         */
        fun optionDidSelect(fragment: OptionFragment, position: Int, choice: String)
    }

    /**
     * @class ViewHolder 適配器中的持有者所在的對象[ChoiceAdapter]
     * 以便訪問各種[TextView]元件中的各個單元格
     */
    class ViewHolder {
        var tvTitle: TextView? = null
    }
}
