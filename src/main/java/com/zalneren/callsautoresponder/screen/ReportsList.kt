/*
 * Shows a list of past sending runs, lets the user mark runs for deletion, and exports a general
 * log to a CSV file the user picks. The activity observes ReportListViewModel's items LiveData and
 * turns each ReportItem event into an adapter change: add, remove, full refresh or end of delete
 * mode. onResume empties the adapter before calling viewModel.initialization, so the list is
 * rebuilt from events each time the screen returns. Delete mode is shared state: the activity's
 * deleteMode flag and toolbar buttons, plus the adapter's set of marked keys, which
 * setDeleteMode(false) empties. Export goes from the file-name dialog, through a storage
 * permission check below API 29 and the system create-document picker, to ExportLogsIntentService,
 * whose progress listener reports back through updateProgress and showError.
 */
package com.zalneren.callsautoresponder.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.util.CardFlipAnimator
import com.zalneren.callsautoresponder.service.ExportLogsIntentService
import com.zalneren.callsautoresponder.viewmodel.ItemState
import com.zalneren.callsautoresponder.viewmodel.ReportListViewModel
import com.zalneren.web.keywordsmsautoreply.R
import app.billing.model.AppConfig
import app.billing.model.FileNameUtil
import app.billing.model.SentData
import app.binding.ReportListBinding
import app.binding.ReportListItemBinding
import app.dialog.AlertDialogFragment
import listeners.ProgressListener
import logging.Logger
import model.ItemKey
import model.ReportItem
import java.sql.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Serves as its own CoroutineScope on the main dispatcher. job is lateinit and created in
 * onCreate, so coroutineContext must not be read before then.
 */
class ReportsList : AppCompatActivity(), CoroutineScope {
    private lateinit var job: Job
    /**
     * Set in onCreate and cleared in onDestroy. Every caller goes through ?., so an event that
     * arrives after destroy is dropped.
     */
    private var adapter: ReportsAdapter? = null
    private lateinit var viewModel: ReportListViewModel
    /**
     * Holds the EditText of the most recently built export dialog. startExport reads it, including
     * when a permission grant arrives after the dialog has closed.
     */
    private var fileNameInput: EditText? = null
    /**
     * While true, a row click toggles that row's mark instead of opening details, and back ends
     * delete mode instead of leaving the screen.
     */
    private var deleteMode = false
    private lateinit var binding: ReportListBinding

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. It receives the result of the create-document picker
     * launched in createFile.
     */
    private val createFileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        Logger.log(TAG, "createFileResultLauncher resultCode " + result.resultCode)
        if (result.resultCode == RESULT_OK) {
            val intent: Intent? = result.data
            // If the result carries no data Uri, the empty string is handed to exportLogFile
            // unchanged.
            val fileUri = (intent?.data ?: "").toString()
            exportLogFile(fileUri)
        } else {
            // Every result other than RESULT_OK, including the user backing out of the picker, is
            // reported as the general export error through code 2.
            val error = resources.getString(R.string.export_logs_general_error)
            showError(2, error)
        }
    }

    /**
     * Caches every view of one row once, so onBindViewHolder does no lookups. Each counter
     * TextView has a matching layout whose visibility follows that count.
     */
    class ReportViewHolder(itemBinding: ReportListItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        val sentList = itemBinding.contentLayout
        val userPic = itemBinding.userPic
        val userMarked = itemBinding.userMarked
        val startSendingTime = itemBinding.startSendingTime
        val profileName = itemBinding.profileName
        val sendingCount = itemBinding.sendingCount
        val sentCount = itemBinding.sentCount
        val errorCount = itemBinding.errorCount
        val cancelCount = itemBinding.cancelCount
        val mmsCount = itemBinding.mmsCount
        val whatsCount = itemBinding.whatsCount
        val whatsBusinessCount = itemBinding.whatsBusinessCount
        val facebookCount = itemBinding.facebookCount
        val googleVoiceCount = itemBinding.googleVoiceCount
        val hangoutsCount = itemBinding.hangoutsCount
        val instagramCount = itemBinding.instagramCount
        val telegramCount = itemBinding.telegramCount
        val linkedinCount = itemBinding.linkedinCount
        val viberCount = itemBinding.viberCount
        val skypeCount = itemBinding.skypeCount
        val lineCount = itemBinding.lineCount
        val kakaoTalkCount = itemBinding.kakaoTalkCount
        val signalCount = itemBinding.signalCount
        val discordCount = itemBinding.discordCount
        val msTeamsCount = itemBinding.msTeamsCount
        val sendingLayout = itemBinding.sendingLayout
        val sentLayout = itemBinding.sentLayout
        val errorLayout = itemBinding.errorLayout
        val cancelingLayout = itemBinding.cancelingLayout
        val mmsLayout = itemBinding.mmsLayout
        val whatsLayout = itemBinding.whatsLayout
        val whatsBusinessLayout = itemBinding.whatsBusinessLayout
        val facebookLayout = itemBinding.facebookLayout
        val googleVoiceLayout = itemBinding.googleVoiceLayout
        val hangoutsLayout = itemBinding.hangoutsLayout
        val instagramLayout = itemBinding.instagramLayout
        val telegramLayout = itemBinding.telegramLayout
        val linkedinLayout = itemBinding.linkedinLayout
        val viberLayout = itemBinding.viberLayout
        val skypeLayout = itemBinding.skypeLayout
        val lineLayout = itemBinding.lineLayout
        val kakaoTalkLayout = itemBinding.kakaoTalkLayout
        val signalLayout = itemBinding.signalLayout
        val discordLayout = itemBinding.discordLayout
        val msTeamsLayout = itemBinding.msTeamsLayout
    }

    /**
     * Inner so it can read deleteMode and call setDeleteMode, viewModel and runOnUiThread on the
     * activity. Rows are kept in arrival order, and each row's id is its recordId.
     */
    inner class ReportsAdapter(private val context: Context) :
        RecyclerView.Adapter<ReportViewHolder>() {
        /**
         * The set of rows marked for deletion, keyed by recordId, profileId and runId together. At
         * bind time this set, not item.active, decides the target state, and deleteSelected hands
         * it to the view model.
         */
        private val markedItems: HashSet<ItemKey> = HashSet()
        private val items = ArrayList<SentData>()
        /**
         * Fixed when the adapter is created and passed to formatDateTime as the reference time for
         * every row.
         */
        private val createdDate = Date(System.currentTimeMillis())
        /**
         * Read once at construction. A change to the system clock format is not picked up while
         * this adapter lives.
         */
        private val is24Hour = DateFormat.is24HourFormat(context)
        /**
         * Palette for the row avatars. pickColor indexes it modulo 10.
         */
        private val colors = context.getResources().getIntArray(R.array.colors_array)

        /**
         * Show report details
         *
         * @param itemId the profile id
         * @param runId the run id
         */
        private fun openDetailsScreen(itemId: Long, runId: Int) {
            Logger.logError(TAG, "openDetailsReportsScreen " + itemId + " " + runId)
            // The profile id goes as a Long extra and the run id as an Int extra. The activity is
            // started from the adapter's context, which is this activity.
            val detailsIntent = Intent(context, ReportsDetailList::class.java)
            detailsIntent.putExtra("profile_id", itemId)
            detailsIntent.putExtra("run_id", runId)
            context.startActivity(detailsIntent)
        }

        /**
         * Find position in list by report id
         *
         * @param findReportId
         * @return the position, or null if not found
         */
        private fun findPositionById(findReportId: Long): Int? {
            // Linear scan that compares against getItemId, so it matches on recordId, and the
            // first match wins if ids repeat. On an empty list lastIndex is -1, the loop is
            // skipped, and the result is null.
            val lastIndex = lastIndex()

            if (lastIndex >= 0) {
                for (index in 0..lastIndex) {
                    if (getItemId(index) == findReportId) {
                        return index
                    }
                }
            }
            return null
        }

        /**
         * Reset the rotation of the mark view
         *
         * @param markView the mark view
         */
        private fun resetRotation(markView: View?) {
            // Writes only when needed, so the flip that follows always starts from the unrotated
            // face.
            if ((markView != null) && (markView.rotationY != 0f)) {
                markView.rotationY = 0f
            }
        }

        /**
         * Change item checked status for delete
         *
         * @param item The report item
         * @param dataView The data view
         * @param markView The mark view
         * @param mark The mark status
         */
        private fun markItemDeleted(
            item: SentData, dataView: View?,
            markView: View?, mark: Boolean
        ) {
            Logger.logError(TAG, "markItemAsDeleted " + mark)
            // Marking adds the key. Unmarking removes it, and removing the last mark ends delete
            // mode without a separate action.
            if (mark) {
                markedItems.add(ItemKey(item.recordId, item.profileId, item.runId))
            } else {
                markedItems.remove(ItemKey(item.recordId, item.profileId, item.runId))
                if (markedItems.isEmpty() && deleteMode) {
                    // setDeleteMode(false) also clears the set and rebinds every row.
                    runOnUiThread { setDeleteMode(false) }
                }
            }
            // The data object keeps its own copy of the mark. onBindViewHolder compares it with
            // markedItems to decide whether a flip is still owed.
            item.active = mark
            // reset state before start animation
            resetRotation(markView)
            markView?.alpha = 1.0f
            // A new animator is made for each call, and its target side is item.active.
            val cardFlipAnimator = CardFlipAnimator()
            cardFlipAnimator.flip(context, markView, dataView, item.active)
        }

        /**
         * Rows appear in the order ADD_ITEM events arrive. A recordId that is already listed is
         * not checked for.
         */
        fun addItem(sentDataItem: SentData) {
            items.add(sentDataItem)
            notifyItemInserted(lastIndex())
        }

        /**
         * Only hands the marked keys over. The items list itself changes only through later
         * events, such as REMOVE_ITEM or FINISH_DELETE, handled in handleItemEvent.
         */
        fun deleteSelected() {
            viewModel.deleteItemsById(markedItems)
        }

        /**
         * Called from onResume just before the view model is re-initialized, so rebuilt rows are
         * not appended to old ones.
         */
        fun clearItems() {
            items.clear()
            notifyDataSetChanged()
        }

        /**
         * Looks up the row by recordId. An id that is not in the list is ignored.
         */
        fun removeItem(reportItemId: Long) {
            val position = findPositionById(reportItemId)
            if (position != null) {
                items.removeAt(position)
                notifyItemRemoved(position)
            }
        }

        /**
         * Leaves delete mode with no marks and rebinds all rows, so every marked row flips back to
         * unmarked.
         */
        fun endDeleteMode() {
            setDeleteMode(false)
            clearMarks()
            notifyDataSetChanged()
        }

        private fun lastIndex() = items.lastIndex

        /**
         * For example, position 13 gives index 3. colors_array needs at least 10 entries, or this
         * throws.
         */
        private fun pickColor(position: Int): Int {
            val colorIndex = position % 10
            return colors[colorIndex]
        }

        private fun isMarked(recordId: Int, profileId: Long, runId: Int): Boolean =
            markedItems.contains(ItemKey(recordId, profileId, runId))

        /**
         * With stable ids turned on in onCreate, RecyclerView tracks rows by recordId across
         * notifyDataSetChanged. findPositionById relies on the same id.
         */
        override fun getItemId(position: Int): Long = items[position].recordId.toLong()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
            val binding = ReportListItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return ReportViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
            val item = items[position]
            Logger.logError(TAG, "onBindViewHolder ${item.displayName} position $position $item")
            holder.profileName.text = item.profileName
            // The start time is formatted relative to createdDate, using the clock format read at
            // adapter creation.
            holder.startSendingTime.text = FileNameUtil.formatDateTime(item.startTime, createdDate, is24Hour)
            holder.sendingCount.text = item.sendingCountString
            holder.sentCount.text = item.sentCountString
            holder.errorCount.text = item.errorCountString
            holder.cancelCount.text = item.cancelCountString
            // SendingDao.countSentType keeps each send type's count in one field: 2 MMS
            // deliveredCount, 3 WhatsApp smsCount, 4 WhatsApp Business skippedCount, 5 Facebook
            // mmsSentCount, 6 Google Voice mmsCount, 7 Hangouts readCount, 8 Instagram queuedCount,
            // 9 Telegram failedSendCount, 10 LinkedIn blockedCount, 11 Viber pendingCount, 12 Skype
            // skipCount, 13 Line ignoredCount, 14 KakaoTalk partialCount, 15 Signal retryCount,
            // 16 Discord maxRetry, 17 MS Teams totalCount.
            holder.mmsCount.text = item.deliveredCountString
            holder.whatsCount.text = item.smsCountString
            holder.whatsBusinessCount.text = item.skippedCountString
            holder.facebookCount.text = item.mmsSentCountString
            holder.googleVoiceCount.text = item.mmsCount.toString()
            holder.hangoutsCount.text = item.readCountString
            holder.instagramCount.text = item.queuedCountString
            holder.telegramCount.text = item.failedSendCountString
            holder.linkedinCount.text = item.blockedCountString
            holder.viberCount.text = item.pendingCountString
            holder.skypeCount.text = item.skipCountString
            holder.lineCount.text = item.ignoredCountString
            holder.kakaoTalkCount.text = item.partialCountString
            holder.signalCount.text = item.retryCountString
            holder.discordCount.text = item.maxRetryString
            holder.msTeamsCount.text = item.totalCountString

            // Each counter row is shown only when its count is above zero. A zero count hides the
            // row entirely instead of showing "0".
            holder.sendingLayout.visibility = if (item.sendingCount > 0) VISIBLE else GONE
            holder.sentLayout.visibility = if (item.sentCount > 0) VISIBLE else GONE
            holder.errorLayout.visibility = if (item.errorCount > 0) VISIBLE else GONE
            holder.cancelingLayout.visibility = if (item.cancelCount > 0) VISIBLE else GONE
            holder.mmsLayout.visibility = if (item.deliveredCount > 0) VISIBLE else GONE
            holder.whatsLayout.visibility = if (item.smsCount > 0) VISIBLE else GONE
            holder.whatsBusinessLayout.visibility = if (item.skippedCount > 0) VISIBLE else GONE
            holder.facebookLayout.visibility = if (item.mmsSentCount > 0) VISIBLE else GONE
            holder.googleVoiceLayout.visibility = if (item.mmsCount > 0) VISIBLE else GONE
            holder.hangoutsLayout.visibility = if (item.readCount > 0) VISIBLE else GONE
            holder.instagramLayout.visibility = if (item.queuedCount > 0) VISIBLE else GONE
            holder.telegramLayout.visibility = if (item.failedSendCount > 0) VISIBLE else GONE
            holder.linkedinLayout.visibility = if (item.blockedCount > 0) VISIBLE else GONE
            holder.viberLayout.visibility = if (item.pendingCount > 0) VISIBLE else GONE
            holder.skypeLayout.visibility = if (item.skipCount > 0) VISIBLE else GONE
            holder.lineLayout.visibility = if (item.ignoredCount > 0) VISIBLE else GONE
            holder.kakaoTalkLayout.visibility = if (item.partialCount > 0) VISIBLE else GONE
            holder.signalLayout.visibility = if (item.retryCount > 0) VISIBLE else GONE
            holder.discordLayout.visibility = if (item.maxRetry > 0) VISIBLE else GONE
            holder.msTeamsLayout.visibility = if (item.totalCount > 0) VISIBLE else GONE

            // The color follows the row's position, not the report, so a row can change color
            // after rows above it are removed.
            applyRowColor(position, holder.userPic)

            // Holders are recycled, so the mark overlay is shown only for marked rows on every
            // bind. markItemDeleted sets alpha back to 1 before it animates.
            holder.userMarked.alpha =
                if (isMarked(item.recordId, item.profileId, item.runId)) 1.0f else 0.0f

            // Runs only when the item's own flag and the shared mark set disagree, for example
            // after markAllItems added keys or clearMarks emptied the set. The target state comes
            // from the mark set, so a stale marked row is flipped back to unmarked.
            if (item.active != isMarked(item.recordId, item.profileId, item.runId)) {
                markItemDeleted(item, holder.userPic, holder.userMarked, isMarked(item.recordId, item.profileId, item.runId))
            }

            // A long press always enters delete mode and toggles this row. Returning true consumes
            // the event, so no click follows it.
            holder.sentList.setOnLongClickListener {
                setDeleteMode(true)
                // The lambda captures the item bound at this bind. Rebinding the holder replaces
                // both listeners.
                markItemDeleted(item, holder.userPic, holder.userMarked, !item.active)
                true
            }

            // In delete mode a click toggles the row's mark; otherwise it opens the details for
            // this profile and run.
            holder.sentList.setOnClickListener {
                if (deleteMode) {
                    markItemDeleted(item, holder.userPic, holder.userMarked, !item.active)
                } else {
                    openDetailsScreen(item.profileId, item.runId)
                }
            }
        }

        /**
         * Only a GradientDrawable background is tinted. Any other background is left as it is.
         */
        private fun applyRowColor(position: Int, view: ImageView) {
            val background = view.background

            if (background is GradientDrawable) {
                background.setColor(pickColor(position))
            }
        }

        /**
         * Reached from the toolbar's mark-all button, which is visible only in delete mode.
         */
        fun markAllItems() {
            // Only rows that are not yet marked are added and rebound. item.active is left alone
            // here, so the bind-time mismatch check does the flip.
            for (index in 0 until items.size) {
                val item = items[index]
                if (!isMarked(item.recordId, item.profileId, item.runId)) {
                    markedItems.add(ItemKey(item.recordId, item.profileId, item.runId))
                    notifyItemChanged(index)
                }
            }
        }

        /**
         * Empties the set without rebinding, so callers follow it with notifyDataSetChanged.
         */
        fun clearMarks() {
            markedItems.clear()
        }
    }

    /**
     * Lets the export dialog's link open its url through ACTION_VIEW. The view is started from
     * reportsList, not from the widget's context.
     */
    class UrlClickableSpan(
        private val url: String,
        private val reportsList: ReportsList
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            Logger.logError(TAG, "Click on link=" + url)
            reportsList.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    private fun exportLogFile(fileUri: String) {
        Logger.log(TAG, "exportLogFile fileUri=" + fileUri)
        // The progress bar is hidden again only by showError, once the service reports the finish
        // or the picker fails.
        binding.progressBar.visibility = VISIBLE

        // The flag and the two -1 values are passed to the service unchanged.
        ExportLogsIntentService.enqueueGeneralLog(
            this, fileUri, false,
            -1L, -1
        )
        // A new listener is installed for each export.
        ExportLogsIntentService.setUiProgressListener(CustomProgressListener())
    }

    /**
     * Inner so it can reach updateProgress and showError. onFinish passes the service's code
     * straight through, and a null message becomes the empty string.
     */
    inner class CustomProgressListener : ProgressListener {
        override fun onProgress(percent: Int) {
            Logger.logError("CustomProgressListener", "onProgress persent=" + percent)
            updateProgress(percent)
        }

        override fun onFinish(errorCode: Int, message: String?) {
            Logger.logError(
                "CustomProgressListener", "onFinish errorCode=" + errorCode +
                        " msg=" + message
            )
            showError(errorCode, message ?: "")
        }
    }

    /**
     * The UI work goes through runOnUiThread, so the listener may call this from any thread. The
     * progress bar is always hidden. Code 1 shows the fixed success dialog, code 2 shows the given
     * message, and any other code only hides the bar.
     */
    fun showError(errorCode: Int, message: String) {
        Logger.logError(TAG, "errorCode=" + errorCode + " message=" + message)
        runOnUiThread {
            binding.progressBar.visibility = GONE
            when (errorCode) {
                // export finished successfully
                1 -> {
                    val dialog = AlertDialogFragment.newInstance(
                        30,
                        R.string.info_title,
                        R.string.export_sucess_msg,
                        R.string.btn_close
                    )
                    dialog.show(supportFragmentManager, "alertdialog")
                }

                // export failed, show the given message
                2 -> {
                    val dialog = AlertDialogFragment.newInstanceWithMessage(
                        31,
                        R.string.info_title,
                        message, R.string.btn_close
                    )
                    dialog.show(supportFragmentManager, "alertdialog")
                }

                else -> {
                    // do nothing
                }
            }
        }
    }

    /**
     * Combines the main dispatcher with the activity's job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before anything else in onCreate, so nothing can launch in this scope before job
        // exists.
        job = Job()
        Logger.log(TAG, "onCreate")
        binding = ReportListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()

        deleteMode = false
        // Stable ids are set before the adapter is attached. RecyclerView refuses to change this
        // setting once the adapter has observers.
        adapter = ReportsAdapter(this).also {
            it.setHasStableIds(true)
        }

        binding.reportList.adapter = adapter

        // Scoped to this activity through ViewModelProvider, so it outlives configuration changes.
        viewModel = ViewModelProvider(this).get(ReportListViewModel::class.java)

        // The activity is the lifecycle owner, so events are delivered only while it is at least
        // started.
        viewModel.items.observe(this) { item ->
            handleItemEvent(item)
        }

        // When export is disabled, the button is hidden and gets no listener.
        if (AppConfig.isExportEnabled(this)) {
            binding.exportButton.setOnClickListener {
                showExportDialog()
            }
        } else {
            binding.exportButton.visibility = GONE
        }
    }

    /**
     * Null events, ADD_ITEM events without sentData, and any unlisted state are all ignored.
     */
    private fun handleItemEvent(item: ReportItem?) {
        if (item == null) {
            return
        }

        when (item.state) {
            ItemState.ADD_ITEM -> item.sentData?.let {
                adapter?.addItem(it)
            }

            ItemState.REMOVE_ITEM -> adapter?.removeItem(item.itemId)
            // Rebinds every row without changing the items list.
            ItemState.REFRESH_ALL -> adapter?.notifyDataSetChanged()
            ItemState.FINISH_DELETE -> {
                adapter?.endDeleteMode()
            }
            else -> {}
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar.toolbar)
        supportActionBar?.title = resources.getString(R.string.sent_list_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Change color of backward arrow in toolbar
        binding.toolbar.toolbar.navigationIcon?.setTint(resources.getColor(R.color.white))
        // Both delete-mode buttons start hidden, and only setDeleteMode shows them.
        binding.toolbar.deleteButton.visibility = GONE
        binding.toolbar.markAllButton.visibility = GONE

        binding.toolbar.deleteButton.setOnClickListener {
            Logger.log(TAG, "delete marked items")
            deleteMarkedItems()
        }

        binding.toolbar.markAllButton.setOnClickListener {
            Logger.log(TAG, "mark all items for delete")
            adapter?.markAllItems()
        }
    }

    private fun showExportDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(R.string.enter_file_name_title)

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.export_file_dialog, null)
        // The layout must contain message_with_link, or the !! throws here.
        val tv: TextView = dialogView.findViewById(R.id.message_with_link)!!
        val linkText = resources.getString(R.string.enter_file_name_link_text)
        val linkHref = resources.getString(R.string.enter_file_name_href)
        val clickableSpan = UrlClickableSpan(linkHref, this)
        // The span covers only the link text at the end. For example, a 20-character description
        // plus two spaces puts the link start at 22, and a 9-character link ends the span at 31.
        val ssb = SpannableStringBuilder()
            .append(resources.getString(R.string.enter_file_name_descr))
            .append(" ")
            .append(" ")
            .append(linkText)

        ssb.setSpan(
            clickableSpan, ssb.length - linkText.length, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tv.text = ssb
        tv.setLinksClickable(true)
        // ClickableSpan.onClick is reached only with LinkMovementMethod set on the TextView.
        tv.movementMethod = LinkMovementMethod.getInstance()

        // Replaced each time the dialog is built, so startExport reads the latest dialog's field.
        fileNameInput = dialogView.findViewById<View>(R.id.enter_file_name_et) as EditText
        dialogBuilder.setView(dialogView)

        // Set the positive button click listener
        dialogBuilder.setPositiveButton(R.string.btn_export) { di, _ ->
            if (checkStoragePermission()) {
                startExport()
            }
            di.dismiss()
        }

        // Set the negative button click listener
        dialogBuilder.setNegativeButton(R.string.btn_cancel) { di, _ ->
            di.dismiss()
        }

        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Entering delete mode changes only the flag and the buttons. Leaving it also clears all marks
     * and rebinds every row, so flipped rows return to unmarked.
     */
    private fun setDeleteMode(isDelete: Boolean) {
        Logger.log(TAG, "turnDeleteMode " + isDelete)
        deleteMode = isDelete
        binding.toolbar.deleteButton.visibility = if (isDelete) VISIBLE else GONE
        binding.toolbar.markAllButton.visibility = if (isDelete) VISIBLE else GONE
        if (!deleteMode) {
            adapter?.clearMarks()
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * From API 29 on this returns true without checking. Below 29, if the permission is missing,
     * it requests the permission with code 19 and returns false, leaving the export to
     * onRequestPermissionsResult.
     */
    private fun checkStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // Check Android API < 29
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // If storage permission is not granted, request it
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    19
                )
                return false
            }
        }
        return true
    }

    /**
     * Asks the user for a new CSV document, suggesting the typed name plus ".csv". An empty name
     * suggests just ".csv". The chosen Uri comes back through createFileLauncher.
     */
    private fun createFile(fileName: String) {
        Logger.log(TAG, "createFile " + fileName)
        val downloadsUri = Uri.parse(Environment.DIRECTORY_DOWNLOADS)
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/csv"
            putExtra(Intent.EXTRA_TITLE, fileName + ".csv")

            // Optionally predefine an initial folder (specific folders may not be supported)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, downloadsUri)
            }
        }

        // Launch the intent to create a `file`
        createFileLauncher.launch(intent)
    }

    private fun startExport() {
        // If fileNameInput is null, Kotlin's toString on null gives the text "null".
        val fileName = fileNameInput?.text.toString()
        createFile(fileName)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Logger.logError(TAG, "onRequestPermissionsResult requestCode=" + requestCode)
        // Acts only on request code 19 from checkStoragePermission, and only the first result is
        // checked. A denial does nothing further.
        if (requestCode == 19 &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            startExport()
        }
    }

    fun updateProgress(persent: Int) {
        // The percent is written to the bar unchanged.
        binding.progressBar.progress = persent
    }

    private fun deleteMarkedItems() {
        adapter?.deleteSelected()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, for example from the details screen. It empties the
        // list first so the rows the view model sends again are not added twice.
        adapter?.clearItems()
        viewModel.initialization()
    }

    override fun onDestroy() {
        // After this, every call through adapter?. does nothing.
        adapter = null

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // finish closes the screen, and the call still falls through to super.
            android.R.id.home -> // Обработка нажатия кнопки Home
                finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // While rows are being marked, back only ends delete mode and clears the marks.
        if (deleteMode) {
            setDeleteMode(false)
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Shared by the adapter, the span and the activity for their log lines.
         */
        private const val TAG = "ReportsList"

        // Intentionally empty
        @JvmStatic
        fun callNoop() {}
    }
}
