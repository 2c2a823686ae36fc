/*
 * Saves a finished test report as an .xls file and offers it to a mail app. When the device sends
 * the last result package, the report is calculated and the write-storage permission is checked.
 * If the permission is missing, it is requested through the fragment, and
 * onRequestPermissionsResult resumes the send with selectedTestReport. If it is granted, the
 * report is saved, the path is kept in lastAttachmentPath, and a chooser is started with the file
 * as a content URI. The activity's isKeepBleConnection flag is set before leaving for the
 * permission dialog or the chooser.
 */
package edu.lanvoria.batterytester.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.data.TestReport
import java.io.File
import system.Util

class SendToEmailFragment : ViewOnlyFragment() {
    /**
     * Path of the last file that saved successfully; it stays empty until a save succeeds.
     */
    private var lastAttachmentPath: String = ""

    /**
     * Joins resultRecordDir, the path separator and the name plus ".xls". For example, report "A1"
     * gives "<dir>/A1.xls", and a null or empty name gives "<dir>/tmp.xls".
     */
    protected fun makeAttachmentPath(attachmentName: String?): String {
        var pureName: String = when {
            attachmentName.isNullOrEmpty() -> "tmp"
            else -> attachmentName
        }
        val fileName = String.format("%s.xls", pureName)
        val path = String.format("%s%s%s",
            AppConfig.getInstance()!!.resultRecordDir, File.separator, fileName)
        return path
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View? = super.onCreateView(inflater, container, savedInstanceState)

        setupNaviBar(R.string.sendToEmail, R.drawable.email_small)

        return rootView
    }

    override fun onDeviceDidTransmitLastResultPackage(testReport: TestReport) {
        // The report is calculated before anything is saved or sent.
        testReport.calculation()

        // Closes any loading dialog and drops the reference, so a later call finds nothing to
        // dismiss.
        testReportLoadingDialog?.dismiss()
        testReportLoadingDialog = null

        // This throws if the fragment is not attached to an activity.
        val activity = this.activity!!

        if (ContextCompat.checkSelfPermission(activity, (Manifest.permission.WRITE_EXTERNAL_STORAGE))
                != PackageManager.PERMISSION_GRANTED) {

            // Request WRITE_EXTERNAL_STORAGE permission...
            // Asked through the fragment: a request made on the activity never reaches this
            // fragment's onRequestPermissionsResult, so the send would stop after the grant.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                SendToEmailFragment.KEY_ASK_FOR_WRITE_EXTERNAL_STORAGE)
            (activity as? MainMenuActivity)?.isKeepBleConnection = true
        } else {
            // Permission is granted already,
            prepareEmailToSend(testReport)
        }
    }

    protected fun prepareEmailToSend(testReport: TestReport) {
        val attachmentPath = this.makeAttachmentPath(testReport.name)
        Util.d(LOG_TAG, "attachmentPath: %s", attachmentPath)

        // The mail is sent only when saveToFile reports success. On failure nothing is sent and
        // lastAttachmentPath keeps its old value.
        if (testReport.saveToFile(attachmentPath, this.activity!!, AppConfig.getInstance()!!.languageId)) {
            lastAttachmentPath = attachmentPath
            sendEmail(attachmentPath)
        }
    }

    protected fun sendEmail(attachmentPath: String) {
        Util.d(LOG_TAG, "sendEmail with attachment: %s", attachmentPath)

        val f = File(attachmentPath)
        // If the file is missing, no mail is started.
        if (!f.exists()) {
            return
        }

        // The authority string must match the FileProvider declared for the app. The resulting URI
        // lets the mail app read the file without direct file access.
        val uri: Uri = FileProvider.getUriForFile(this.context!!,
            "edu.lanvoria.batterytester.fileprovider", f)
        Util.d(LOG_TAG, "sendEmail with uri: %s", uri)

        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "vnd.android.cursor.dir/email"
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri)

        (this.activity as? MainMenuActivity)?.isKeepBleConnection = true

        // A failure to start the chooser is logged and not rethrown.
        try {
            startActivityForResult(Intent.createChooser(sendIntent, resources.getString(R.string.sendToEmail)),
                SendToEmailFragment.REQUEST_SEND_EMAIL)
        } catch (e: Exception) {
            Log.e(LOG_TAG, String.format("Error in sending email intent, message: %s", e.message))
        }
    }

    /**
     * Deletes the file only when the path is non-empty and the file exists. A null, empty or
     * missing path is ignored, and the result of the delete is not checked.
     */
    protected fun deleteAttachment(attachmentPath: String?) {
        if (attachmentPath != null && attachmentPath.isNotEmpty()) {
            val f = File(attachmentPath)
            if (f.exists()) {
                f.delete()
            }
        }
    }

    /**
     * The result of the send is only logged; any other request code goes to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, dataIntent: Intent?) {
        when (requestCode) {
            SendToEmailFragment.REQUEST_SEND_EMAIL -> {
                Util.d(LOG_TAG, "RequestCode: %d, ResultCode: %d", requestCode, resultCode)
            }
            else -> super.onActivityResult(requestCode, resultCode, dataIntent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray
    ) {
        when (requestCode) {
            SendToEmailFragment.KEY_ASK_FOR_WRITE_EXTERNAL_STORAGE -> {
                // The send resumes only if isArrayFitValue accepts the results as granted. If
                // selectedTestReport is null, nothing happens.
                if (Util.isArrayFitValue(grantResults, PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, just continue previous tasks as it was...
                    this.selectedTestReport?.let { prepareEmailToSend(it) }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        private val LOG_TAG = SendToEmailFragment::class.java.simpleName
        /**
         * Request code that onRequestPermissionsResult matches to resume the send.
         */
        private val KEY_ASK_FOR_WRITE_EXTERNAL_STORAGE = 103

        fun newInstance(): SendToEmailFragment {
            return SendToEmailFragment()
        }

        /**
         * Request code of the mail chooser, matched in onActivityResult.
         */
        val REQUEST_SEND_EMAIL = 2
    }
}
