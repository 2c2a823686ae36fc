/*
 * Lists the test reports stored on a connected device and opens one report's full result when it
 * is tapped. onResume resets all paging state and asks the device for record 0. dataIsAvailable
 * splits each incoming payload into 20-byte blocks and routes them by their first byte. A
 * RecordListContent1 block starts a pending TestReport and a RecordListContent2 block completes
 * it, adds it to the adapter and triggers the request for the next id, with a delayed retry if the
 * device goes quiet. A tap locks input, keeps the report in selectedTestReport and requests its
 * result, whose packages fill that report until the last one unlocks input and passes it to
 * MainMenuActivity.
 */
package edu.lanvoria.batterytester.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.data.DeviceConfig
import edu.lanvoria.batterytester.data.TestReport

import java.text.SimpleDateFormat
import java.util.ArrayList

import system.ProtocolMessage
import system.Util

/**
 * onDeviceDidTransmitLastResultPackage is declared open so that subclasses can change what happens
 * once a full result has arrived.
 */
open class ViewOnlyFragment : DeviceConnectedFragment() {

    /**
     * Runs the delayed retry of the record list request after TIMEOUT_REQUESTLIST ms. Pending
     * callbacks are removed in onResume and each time a RecordListContent2 block is handled, then
     * posted again.
     */
    internal var timeoutHandler: Handler? = null
    protected var lvRecord: ListView? = null

    protected var adapter: RecordListAdapter? = null
    protected var recordOnClickListener: AdapterView.OnItemClickListener? = null
    protected var recordListOnScrollListener: AbsListView.OnScrollListener? = null

    protected var selectedTestReport: TestReport? = null
    /**
     * Id of the next record to request. It is incremented for each valid record accepted into the
     * adapter.
     */
    protected var recordStartId: Int = 0
    /**
     * Last record id of the current request window, capped at MAX_RECORDID. When a received report
     * id equals it, the next window is requested at once.
     */
    protected var lastStartId: Int = 0
    /**
     * Count of ids the device reported as invalid, so adapter count plus emptyCount is the next
     * expected id. For example, 3 listed records and 1 empty slot mean id 4 comes next.
     */
    protected var emptyCount: Int = 0
    /**
     * Holds the report between its first and second list block, and is reset to null after the
     * second one.
     */
    protected var lastRecvTestReport: TestReport? = null

    /**
     * Set when a request is sent so that scroll events and the retry do not send overlapping
     * requests. It is cleared by the timeout or when the window's last id arrives.
     */
    protected var isFetchingRecordList: Boolean = false
    /**
     * Set when a report is tapped and cleared when its last result package arrives, so further
     * taps are ignored in between.
     */
    protected var isLockInput: Boolean = false

    protected var testReportLoadingDialog: ProgressDialog? = null

    protected inner class RecordListAdapter(activity: Activity) : BaseAdapter() {
        private val inflater: LayoutInflater

        private val recordList = ArrayList<TestReport>(10)

        init {
            inflater = activity.layoutInflater
        }

        /**
         * Replacing by reportId means a record delivered again after a retry updates its row
         * instead of adding a duplicate.
         */
        fun addRecord(record: TestReport) {
            // replace a record with the same report id, otherwise append it
            val i = recordList.indexOfFirst { it.reportId == record.reportId }
            if (i == -1) {
                recordList.add(record)
            } else {
                recordList[i] = record
            }
        }

        fun getRecord(position: Int): TestReport? {
            return recordList[position]
        }

        fun clear() {
            recordList.clear()
        }

        override fun getCount(): Int {
            return recordList.size
        }

        override fun getItem(i: Int): Any {
            return recordList[i]
        }

        /**
         * The row position doubles as the item id.
         */
        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Binds the date, time and name of the record at this position, reusing the recycled row
         * and its ViewHolder when one is given.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var view = convertView
            val res = resources

            val viewHolder: ViewHolder
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            if (null == view) {
                view = inflater.inflate(R.layout.layout_detail_list_cell, null)

                // Creates a ViewHolder and store references to the child views
                // we want to bind data to.
                viewHolder = ViewHolder()

                viewHolder.tvDate = view!!.findViewById(R.id.textViewDetailListCellTitle) as TextView
                viewHolder.tvTime = view.findViewById(R.id.textViewDetailListCellSubTitle) as TextView
                viewHolder.tvReportName = view.findViewById(R.id.textViewDetailListCellSideTitle) as TextView

                // Sets white text and empty strings on the fresh row before the data is bound
                // below.
                viewHolder.init(res)

                view.tag = viewHolder
            } else {
                // Get the ViewHolder back to get fast access to TextViews
                // of the row item.
                viewHolder = view.tag as ViewHolder
            }

            val cfg = DeviceConfig.getInstance()!!
            val record = recordList[position]

            // Formatters are built per row: the date uses the fixed DeviceConfig.DATE_FORMAT and
            // the time uses the device's current time pattern.
            val dateFmt = SimpleDateFormat(DeviceConfig.DATE_FORMAT)
            val timeFmt = SimpleDateFormat(cfg.getTimeSystemFormat())

            viewHolder.tvDate!!.text = dateFmt.format(record.recordDate)
            viewHolder.tvTime!!.text = timeFmt.format(record.recordDate)
            viewHolder.tvReportName!!.text = record.name

            // set background
            if (position % 2 != 0) {
                view!!.setBackgroundColor(res.getColor(R.color.listOddRowBgColor))
            } else {
                view!!.setBackgroundColor(res.getColor(R.color.listEvenRowBgColor))
            }

            return view
        }
    }

    class ViewHolder {
        var tvDate: TextView? = null
        var tvTime: TextView? = null
        var tvReportName: TextView? = null

        /**
         * Styles whichever child views are set and skips null entries.
         */
        fun init(res: Resources) {
            val viewList = arrayOf(tvDate, tvTime, tvReportName)
            for (view in viewList) {
                if (view != null) {
                    view.setTextColor(res.getColor(R.color.whiteColor))
                    view.text = ""
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_view_only, container, false)

        lvRecord = view.findViewById(R.id.listViewViewOnlyRecord) as ListView

        setupNaviBar(R.string.viewOnly, R.drawable.view_only_small)

        // A tap does nothing while a result is loading or when the device is disconnected.
        // Otherwise the record at that position is requested.
        recordOnClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, l: Long) {
                if (isLockInput) {
                    Util.d(LOG_TAG, "Tapped on the list but the input is locked")
                    return
                }

                if (!(naviActivity as MainMenuActivity).isDeviceConnected) {
                    Util.d(LOG_TAG, "The device is not connected")
                    return
                }

                val record = adapter?.getRecord(position)
                if (null != record) {
                    testReportDidTap(record, position)
                }
            }
        }

        recordListOnScrollListener = object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, i: Int) {}

            // Called for every scroll change, including the first layout. A request plus a retry
            // timer is sent only when no fetch is pending and the fragment is visible.
            override fun onScroll(absListView: AbsListView, i: Int, i1: Int, i2: Int) {
                if (!isFetchingRecordList && this@ViewOnlyFragment.isVisible()) {
                    requestRecordList(recordStartId, REQUEST_RECORD_WINDOW_SIZE)

                    // create a timeout handler for the case where server doesn't respond:
                    timeoutHandler = Handler()

                    timeoutHandler!!.postDelayed(object : Runnable {
                        override fun run() {
                            isFetchingRecordList = false
                            requestRecordList(recordStartId, REQUEST_RECORD_WINDOW_SIZE)
                        }
                    }, TIMEOUT_REQUESTLIST)
                }
            }
        }

        // activity!! throws if the fragment is not attached when the view is created.
        adapter = RecordListAdapter(activity!!)

        lvRecord?.adapter = adapter
        lvRecord?.onItemClickListener = recordOnClickListener
        lvRecord?.setOnScrollListener(recordListOnScrollListener)

        timeoutHandler = Handler()

        return view
    }

    override fun onResume() {
        super.onResume()

        // A stored "selection" of 0 shows the view-only title. Any other value shows the
        // send-to-email title.
        val prefs = context!!.getSharedPreferences("selection", Context.MODE_PRIVATE)
        val button = prefs.getInt("selection", 0)

        if (button == 0) {
            setupNaviBar(R.string.viewOnly, R.drawable.view_only_small)
        } else {
            setupNaviBar(R.string.sendToEmail, R.drawable.email_small)
        }

        // Drops pending retries and clears the list and counters, so that the list is rebuilt from
        // id 0 on every resume.
        if (timeoutHandler != null) {
            timeoutHandler!!.removeCallbacksAndMessages(null)
        }

        if (adapter != null) {
            adapter!!.clear()
        }

        lastRecvTestReport = null
        emptyCount = 0
        isFetchingRecordList = false
        isLockInput = false

        requestRecordList(0, REQUEST_RECORD_WINDOW_SIZE)
    }

    /**
     * Sends a ReqRecordList message with the start id in byte 1 and the window size in byte 2.
     * With startId 5 and a window of 1, lastStartId becomes 5.
     */
    protected fun requestRecordList(startId: Int, windowSize: Int) {
        if (isFetchingRecordList) {
            return
        }

        val msg = ProtocolMessage.buildMessage(ProtocolMessage.Command.ReqRecordList)

        recordStartId = startId
        // recordStartId and lastStartId are updated before the range check, so they change even
        // when startId is above MAX_RECORDID and nothing is sent.
        lastStartId = startId + windowSize - 1

        if (startId > MAX_RECORDID) {
            return
        }

        if (lastStartId >= MAX_RECORDID) {
            lastStartId = MAX_RECORDID
        }

        msg.setByte(1, Util.parseByte(recordStartId))
        msg.setByte(2, Util.parseByte(windowSize))

        Util.d(LOG_TAG, String.format("Request record list, startId: %d, windowSize: %d, lastStartId: %d",
                recordStartId, windowSize, lastStartId))

        isFetchingRecordList = true
        sendMessage(msg)
    }

    override fun dataIsAvailable(data: ByteArray) {
        super.dataIsAvailable(data)

        // Each 20-byte block carries one command in its first byte. Blocks with other commands are
        // ignored.
        val dataset = Util.divideByteArray(data, 20)

        // split array into blocks as 20 bytes
        for (block in dataset) {
            val cmd = ProtocolMessage.Command.getCommand(block[0])

            when (cmd) {
                ProtocolMessage.Command.RecordListContent1
                -> didReceiveRecordListContent1(block)

                ProtocolMessage.Command.RecordListContent2
                -> didReceiveRecordListContent2(block)

                ProtocolMessage.Command.ResultTransmit
                -> deviceDidTransmitResult(block)

                else -> {
                }
            }
        }
    }

    /**
     * Starts a new pending report from the first half of a record. A second first-half block
     * arriving before the second half replaces it.
     */
    protected fun didReceiveRecordListContent1(data: ByteArray) {
        val report = TestReport()
        report.extractRecordListData(data)
        report.calculation()
        Util.d(LOG_TAG, String.format("[didReceiveRecordListContent1] TestReport: %d", report.reportId))
        lastRecvTestReport = report
    }

    /**
     * Completes the pending report with the second half. It is ignored when no first half is
     * pending.
     */
    protected fun didReceiveRecordListContent2(data: ByteArray) {
        if (lastRecvTestReport == null) {
            return
        }

        lastRecvTestReport!!.extractRecordListData(data)

        val reportId = lastRecvTestReport!!.reportId

        Util.d(LOG_TAG, "[didReceiveRecordListContent2] TestReport: %d, test mode: %d, total report number: %d",
                reportId, lastRecvTestReport!!.testMode, adapter!!.count)

        if (lastRecvTestReport!!.testMode != TestReport.TEST_MODE_INVALID) {
            // A valid report is accepted only if its id does not run past the next expected id.
            // With 3 records and 1 empty slot, ids up to 4 are added, and earlier ids replace
            // their rows.
            if (reportId <= adapter!!.count + emptyCount) {
                if (adapter != null) {
                    adapter!!.addRecord(lastRecvTestReport!!)
                }

                if (adapter != null) {
                    adapter!!.notifyDataSetChanged()
                }

                ++recordStartId
            }

        } else {
            // An invalid id is counted as empty only when it is exactly the next expected id, so a
            // repeated invalid id is not counted twice.
            if (reportId == adapter!!.count + emptyCount) {
                ++emptyCount
            }
        }

        lastRecvTestReport = null
        // Computed after the counters change. For example, 4 records and 1 empty slot give 5.
        val nextStartId = adapter!!.count + emptyCount

        // The window's last id has arrived, so the fetch flag is cleared and the next id is
        // requested without waiting for the timeout.
        if (lastStartId == reportId) {
            Util.d(LOG_TAG, String.format("[didReceiveRecordListContent2] lastStartId equal to received report id: %d, request next.", lastStartId))
            isFetchingRecordList = false
            requestRecordList(nextStartId, REQUEST_RECORD_WINDOW_SIZE)
        }

        // Re-arms the retry: if nothing else arrives within TIMEOUT_REQUESTLIST ms, the flag is
        // cleared and nextStartId is requested again.
        timeoutHandler?.removeCallbacksAndMessages(null)

        timeoutHandler?.postDelayed(object : Runnable {
            override fun run() {
                isFetchingRecordList = false
                requestRecordList(nextStartId, REQUEST_RECORD_WINDOW_SIZE)
            }
        }, TIMEOUT_REQUESTLIST)
    }

    /**
     * Byte 1 holds the package number. Every package is fed to grepRawData. The first package
     * shows the loading dialog and the last one finishes the report and unlocks input.
     */
    protected fun deviceDidTransmitResult(data: ByteArray) {
        if (selectedTestReport == null) {
            return
        }

        val packageNo = data[1]

        selectedTestReport!!.grepRawData(data)

        if (packageNo == TestReport.FIRST_PACKAGE) {
            onDeviceDidTransmitFirstResultPackage(selectedTestReport!!)
        } else if (packageNo == TestReport.LAST_PACKAGE) {
            onDeviceDidTransmitLastResultPackage(selectedTestReport!!)

            // unlock user interaction
            isLockInput = false
        }
    }

    protected fun onDeviceDidTransmitFirstResultPackage(testReport: TestReport) {
        // The dialog is created once and reused until the last package dismisses it and clears the
        // reference.
        if (testReportLoadingDialog == null) {
            testReportLoadingDialog = ProgressDialog(activity)
        }

        testReportLoadingDialog!!.isIndeterminate = true
        testReportLoadingDialog!!.setTitle(R.string.notice)
        testReportLoadingDialog!!.setMessage(getString(R.string.loading))
        testReportLoadingDialog!!.show()
    }

    protected open fun onDeviceDidTransmitLastResultPackage(testReport: TestReport) {
        // The report is recalculated from all gathered packages before it is shown through
        // useViewPager.
        testReport.calculation()

        if (testReportLoadingDialog != null) {
            testReportLoadingDialog!!.dismiss()
        }

        testReportLoadingDialog = null

        (naviActivity as MainMenuActivity).useViewPager(testReport)
    }

    /**
     * Repeats the lock and connection checks of the click listener. It then stores the report so
     * that the incoming result packages are written into it.
     */
    protected fun testReportDidTap(testReport: TestReport, position: Int) {
        if (isLockInput) {
            return
        }

        if (!(naviActivity as MainMenuActivity).isDeviceConnected) {
            return
        }

        // lock user interaction
        Util.d(LOG_TAG, String.format("TestReportDidTap: %d - %s", testReport.reportId, testReport.name))

        isLockInput = true

        // send command to get test result
        val reportId = testReport.reportId


        selectedTestReport = testReport
        sendMessage(ProtocolMessage.buildRequestResultMessage(reportId))
    }

    companion object {
        private val LOG_TAG = ViewOnlyFragment::class.java.name

        fun newInstance(): ViewOnlyFragment {
            return ViewOnlyFragment()
        }

        /**
         * Each request asks for one record, a silent device is retried after 1000 ms, and ids
         * above 99 are never requested.
         */
        val REQUEST_RECORD_WINDOW_SIZE = 1
        val TIMEOUT_REQUESTLIST = 1000L
        val MAX_RECORDID = 99
    }
}
