/*
 * Shows the per-recipient results of one auto-reply run, chosen by the profile and run ids in the
 * launching intent, as a RecyclerView list. The list is filled from a view model's LiveData of
 * ReportItem events that add, remove or refresh rows or end a deletion. A long press starts delete
 * mode, where the selection lives in the adapter's selectedIds and in each item's active flag, and
 * the toolbar's delete and mark-all buttons act on it. The view model does the deleting. Export
 * runs in order: a file-name dialog, a storage permission check on older Android, the system
 * create-document picker, then ExportLogsIntentService, whose progress listener drives the
 * progress bar and a result dialog.
 */
package com.zalneren.callsautoresponder.screen

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.util.CardFlipAnimator
import app.binding.ReportDetailsItemBinding
import app.binding.ReportDetailsListBinding
import com.zalneren.callsautoresponder.service.ExportLogsIntentService
import com.zalneren.callsautoresponder.viewmodel.ItemState
import com.zalneren.callsautoresponder.viewmodel.ReportDetailListViewModel
import com.zalneren.web.keywordsmsautoreply.R
import app.billing.model.AppConfig
import app.billing.model.FileNameUtil
import app.billing.model.SentData
import app.db.ContactsHandler
import app.dialog.AlertDialogFragment
import java.sql.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import listeners.ProgressListener
import logging.Logger
import model.ReportItem

/**
 * Activity that is also a CoroutineScope; its coroutineContext reads job, so it must not be used
 * before onCreate assigns job.
 */
class ReportsDetailList : AppCompatActivity(), CoroutineScope {
	/**
	 * Both ids fall back to 0 when the launching intent lacks the extra, and onResume passes them
	 * unchanged to the view model and the export service.
	 */
	private var profileId: Long = 0L
	private var runId = 0
	private var adapter: SentItemsAdapter? = null
	/**
	 * Read by adapter clicks and by back presses; apart from the reset in onCreate it is changed
	 * only through setDeleteMode, which keeps the toolbar buttons in step.
	 */
	private var deleteMode = false

	private lateinit var binding: ReportDetailsListBinding
	private lateinit var job: Job
	override val coroutineContext: CoroutineContext
		get() = job + Dispatchers.IO

	private lateinit var viewModel: ReportDetailListViewModel

	@SuppressLint("NotifyDataSetChanged")
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		job = Job()
		profileId = intent.getLongExtra("profile_id", 0L)
		runId = intent.getIntExtra("run_id", 0)

		Logger.debug(TAG, "onCreate profileId=$profileId runId=$runId")

		binding = ReportDetailsListBinding.inflate(layoutInflater)
		val rootView: View = binding.root
		setContentView(rootView)
		setupToolbar()

		deleteMode = false


		adapter = SentItemsAdapter(this)

		// Stable ids come from getItemId, which returns recordId, so each recordId should appear
		// only once in the list.
		adapter?.setHasStableIds(true)
		binding.reportList.adapter = adapter

		viewModel = ViewModelProvider(this)[ReportDetailListViewModel::class.java]
		// The activity is the lifecycle owner, so state events arrive only while it is started and
		// the observer is dropped on destroy.
		viewModel.items.observe(this) { state: ReportItem? -> this.onStateChanged(state) }

		// When AppConfig turns export off, the button is hidden and no export path can start from
		// this screen.
		if (AppConfig.isExportEnabled(this)) {
			binding.exportButton.setOnClickListener { view: View -> this.onExportClick(view) }
		} else {
			binding.exportButton.visibility = View.GONE //disabled
		}

	}


	/**
	 * Runs on every return to the screen: the list is emptied, then the view model is initialized
	 * again. ADD_ITEM events only append, so items sent again for the new initialization would
	 * otherwise follow the old ones.
	 */
	override fun onResume() {
		super.onResume()

		//clear old items
		adapter?.clearItems()

		viewModel.initialization(profileId, runId)
	}

	override fun onDestroy() {
		// After this, adapter?. calls elsewhere, such as those in handleState or setDeleteMode, do
		// nothing.
		adapter = null
		super.onDestroy()
	}

	private fun setupToolbar() {
		setSupportActionBar(binding.toolbar.toolbar)
		supportActionBar?.title = resources.getString(R.string.sent_list_title)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setHomeButtonEnabled(true)
		binding.toolbar.toolbar.navigationIcon?.setTint(resources.getColor(R.color.white))

		// Both buttons stay hidden until setDeleteMode(true) shows them.
		binding.toolbar.deleteButton.visibility = View.GONE
		binding.toolbar.markAllButton.visibility = View.GONE

		binding.toolbar.deleteButton.setOnClickListener { view: View -> this.onDeleteClick(view) }
		binding.toolbar.markAllButton.setOnClickListener { view: View -> this.onMarkAllClick(view) }
	}

	private fun onMarkAllClick(view: View) {
		Logger.debug(TAG, "mark all items for delete")
		adapter?.markAllForDelete()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			// The up arrow closes the screen; the item is still passed on to super.
			android.R.id.home -> {
				finish()
			}
		}
		return super.onOptionsItemSelected(item)
	}


	private fun onStateChanged(item: ReportItem?) {
		handleState(item)
	}

	private fun onDeleteClick(view: View) {
		Logger.debug(TAG, "delete marked items")
		deleteMarkedItems()
	}

	/**
	 * Maps one view-model event onto the adapter. A null item, a null state or an ADD_ITEM without
	 * sentData is ignored. REMOVE_ITEM does nothing when no row has that recordId.
	 */
	@SuppressLint("NotifyDataSetChanged")
	private fun handleState(item: ReportItem?) {
		if (item == null) {
			return
		}
		val state = item.state ?: return

		when (state) {
			ItemState.ADD_ITEM -> item.sentData?.let { adapter?.addItem(it) }
			ItemState.REMOVE_ITEM -> adapter?.removeItemById(item.itemId)
			ItemState.REFRESH_ALL -> adapter?.notifyDataSetChanged()
			ItemState.FINISH_DELETE -> {
				adapter?.exitDeleteMode()
			}
			else -> {}
		}
	}

	/**
	 * Holds the rows and the delete selection. selectedIds holds recordIds and is the source of
	 * truth; item.active follows it through toggleSelection.
	 */
	inner class SentItemsAdapter(private val context: Context) :
		RecyclerView.Adapter<SentItemViewHolder>() {
		private val items: MutableList<SentData> = ArrayList()
		private val dbHelper = ContactsHandler.getInstance(context)
		private val selectedIds = HashSet<Long>()
		/**
		 * Captured once when the adapter is made, so relative dates stay based on that moment for
		 * as long as the adapter lives.
		 */
		private val currentDate = Date(System.currentTimeMillis())
		private val is24Hour = DateFormat.is24HourFormat(context)


		@SuppressLint("NotifyDataSetChanged")
		fun addItem(sentDataItem: SentData) {
			items.add(sentDataItem)
			// After the add, lastIndex is the new row's position; a list of 3 grows to 4 and
			// position 3 is announced.
			notifyItemInserted(lastIndex())
		}

		@SuppressLint("NotifyDataSetChanged")
		fun clearItems() {
			items.clear()
			notifyDataSetChanged()
		}

		@SuppressLint("NotifyDataSetChanged")
		fun removeItemById(itemId: Long) {
			val pos = findPositionById(itemId)
			if (pos != null) {

				items.removeAt(pos)
				notifyItemRemoved(pos)
			}
		}

		/**
		 * Called on FINISH_DELETE. It leaves delete mode, empties the selection and rebinds every
		 * row, so the bind pass flips back rows that are still active.
		 */
		fun exitDeleteMode() {
			setDeleteMode(false)
			clearSelection()
			notifyDataSetChanged()
		}

		/**
		 * This only adds ids and rebinds. The flip happens in onBindViewHolder, which sees the id
		 * selected while active is false. Rows already selected are skipped.
		 */
		fun markAllForDelete() {
			(0 until items.size).forEach {
				val item = items[it]
				val id = getItemId(it)
				if (!isSelected(id)) {
					selectedIds.add(id)
					notifyItemChanged(it)
				}
			}
		}

		/**
		 * Outside delete mode a plain tap does nothing; inside it, passing !item.active toggles
		 * that row.
		 */
		private fun onItemClick(item: SentData, holder: SentItemViewHolder, view: View) {
			if (deleteMode) {
				toggleSelection(item, holder.userPic, holder.userMarked, !item.active)
			}
		}

		/**
		 * A long press always enters delete mode before toggling. Returning true consumes the
		 * event, so the plain click handler does not also fire.
		 */
		private fun onItemLongClick(item: SentData, holder: SentItemViewHolder, view: View): Boolean {
			setDeleteMode(true)
			toggleSelection(item, holder.userPic, holder.userMarked, !item.active)
			return true
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SentItemViewHolder {
			val binding = ReportDetailsItemBinding.inflate(
				LayoutInflater.from(parent.context),
				parent, false
			)
			return SentItemViewHolder(binding)
		}

		/**
		 * Resolves the contact lookup once and stores it on the item. The name is chosen in order:
		 * stored display name, then the contact name for that lookup, then the raw phone number.
		 */
		override fun onBindViewHolder(holder: SentItemViewHolder, position: Int) {
			val item = items[position]
			Logger.info(TAG, "onBindViewHolder ${item.displayName} position markedAsDeleted" +
					" $item.markedAsDeleted" +
					" $position $item")

			if (TextUtils.isEmpty(item.contactLookup)) {
				item.contactLookup = dbHelper.getLookupByPhoneNumber(item.phoneNumber)
			}
			var name = item.displayName
			if (TextUtils.isEmpty(name)) {
				name = dbHelper.getDisplayNameByLookup(item.contactLookup)
			}
			if (TextUtils.isEmpty(name)) {
				name = item.phoneNumber
			}

			holder.recipient.text = name
			loadAvatar(holder.userPic, item)
			val active = item.active
			val selected = isSelected(item.recordId.toLong())
			// Holders are recycled, so the marker is shown only for selected rows on every bind.
			// toggleSelection below sets its alpha back to 1 before it animates.
			holder.userMarked.alpha = if (selected) 1f else 0f

			// The item's active flag and selectedIds drift apart after markAllForDelete (selected
			// but not active) or after a selection clear (active but not selected). Toggling to
			// the selection brings them back in line, so leaving delete mode unmarks every bound row.
			if (active != selected) {
				toggleSelection(item, holder.userPic, holder.userMarked, selected)
			}
			// deliveryType 1 gets the error text; every other value gets the general text.
			val stateStrId =
				if (item.deliveryType == 1) R.string.sent_err else {
					R.string.sent_general
				}

			holder.state.setText(stateStrId)
			val typeStrId = getTypeRes(item.sentType)
			holder.sendType.setText(typeStrId)

			holder.startSendingTime.text = FileNameUtil.formatDateTime(item.startTime, currentDate, is24Hour)

			// Listeners are set again on each bind, so a recycled holder never acts on the item it
			// showed before.
			holder.contentLayout.setOnLongClickListener { v -> onItemLongClick(item, holder, v) }
			holder.contentLayout.setOnClickListener { v -> onItemClick(item, holder, v) }
		}

		override fun getItemCount(): Int {
			return items.size
		}

		/**
		 * recordId widened to Long; the same value serves as the stable id and as the selection
		 * key.
		 */
		override fun getItemId(position: Int): Long {
			return items[position].recordId.toLong()
		}

		private fun isSelected(id: Long): Boolean {
			return selectedIds.contains(id)
		}

		/**
		 * Linear scan over all rows; returns null when no row has that id, which removeItemById
		 * treats as nothing to remove.
		 */
		private fun findPositionById(recordId: Long): Int? {
			var result: Int? = null

			for (position in 0 until itemCount) {
				val id = getItemId(position)
				if (id == recordId) {
					result = position;
					break;
				}
			}
			return result
		}

		/**
		 * Uses the item's own bitmap first, then the photo for its contact lookup, then the photo
		 * for its phone number. If all are missing, setImageBitmap(null) clears any picture left
		 * from a recycled row.
		 */
		private fun loadAvatar(userPic: ImageView?, item: SentData) {
			var bitmap = item.bitmap
			if (bitmap == null) {
				if (!TextUtils.isEmpty(item.contactLookup)) {
					bitmap = dbHelper.getPhotoBitmap(item.contactLookup)
				}
				if (bitmap == null && !TextUtils.isEmpty(item.phoneNumber)) {
					bitmap = dbHelper.getPhotoByPhoneNumber(item.phoneNumber)
				}
			}
			if (userPic != null) {
				userPic.setImageBitmap(bitmap)
				userPic.invalidate()
			}
		}

		private fun lastIndex(): Int {
			return items.size - 1
		}

		/**
		 * active true adds the row's id to selectedIds, and false removes it. The item's flag is
		 * set to match, and the marker is reset to no rotation and full alpha before the flip
		 * animation runs.
		 */
		private fun toggleSelection(
			item: SentData,
			userPic: View?,
			userMarked: View?,
			active: Boolean
		) {

			if (active) {
				selectedIds.add(item.recordId.toLong())
			} else {
				selectedIds.remove(item.recordId.toLong())

				// Unselecting the last selected row ends delete mode. For example, with one row
				// selected, tapping it again empties the set and hides the toolbar buttons.
				if (selectedIds.isEmpty() && deleteMode) {
					runOnUiThread {
						disableDeleteMode()
					}
				}
			}

			item.active = active
			resetRotation(userMarked)
			userMarked?.alpha = 1f
			CardFlipAnimator().flip(context, userMarked, userPic, active)
		}

		private fun disableDeleteMode() {
			setDeleteMode(false)
		}

		/**
		 * The flip leaves rotationY set, so it is zeroed first to let every flip start from the
		 * same angle.
		 */
		private fun resetRotation(v: View?) {
			if (v != null && v.rotationY != 0f) {
				v.rotationY = 0f
			}
		}

		fun clearSelection() {
			selectedIds.clear()
		}

		/**
		 * Hands the whole selection to the view model; the list changes later only through the
		 * REMOVE_ITEM and FINISH_DELETE states that handleState handles.
		 */
		fun deleteSelected() {
			viewModel.deleteItemsById(selectedIds)
		}

	}

	/**
	 * Set each time the file-name dialog is built and read later by startExport, which can come
	 * after a permission round trip.
	 */
	private var fileNameInput: EditText? = null

	private fun onExportClick(view: View) {
		//show dialog with file name input
		showFileNameDialog()
	}


	/**
	 * Builds the export dialog. The link span covers only the trailing link text: for a
	 * description "abc", two spaces and link "help", the text is 9 characters and the span runs
	 * from 5 to 9.
	 */
	private fun showFileNameDialog() {
		val dialogBuilder = AlertDialog.Builder(this)
		dialogBuilder.setTitle(R.string.enter_file_name_title)
		val view = layoutInflater.inflate(R.layout.export_file_dialog, null)

		val textView = view.findViewById<View>(R.id.message_with_link) as TextView
		val linkText = resources.getString(R.string.enter_file_name_link_text)
		val url = resources.getString(R.string.enter_file_name_href)
		val linkSpan = FileLinkSpan(url, this)
		val resultText = SpannableStringBuilder()
			.append(resources.getString(R.string.enter_file_name_descr))
			.append("  ")
			.append(linkText)
		resultText.setSpan(
			linkSpan,
			resultText.length - linkText.length, resultText.length,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		textView.text = resultText
		textView.setLinksClickable(true)
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
		textView.movementMethod = LinkMovementMethod.getInstance()

		fileNameInput = view.findViewById<View>(R.id.enter_file_name_et) as EditText

		dialogBuilder.setView(view)
		dialogBuilder.setPositiveButton(R.string.btn_export) { dialog, which ->
			onExportConfirmed(dialog, which)
		}
		dialogBuilder.setNegativeButton(R.string.btn_cancel) { dialog, which ->
			onExportCancelled(dialog, which)
		}
		dialogBuilder.create().show()
	}

	private fun onExportCancelled(dialog: DialogInterface, which: Int) {
		dialog.dismiss();
	}

	/**
	 * With permission already in place the export starts at once; otherwise it resumes from
	 * onRequestPermissionsResult. The dialog is dismissed in both cases.
	 */
	private fun onExportConfirmed(dialog: DialogInterface, which: Int) {

		if (checkStoragePermission()) {
			startExport();
		}
		dialog.dismiss()
	}

	/**
	 * Below Android 10 a write-storage grant is needed. If it is missing, the request goes out
	 * under code 19 and false stops the caller. From Android 10 on it always returns true.
	 */
	private fun checkStoragePermission(): Boolean {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
			) {
				ActivityCompat.requestPermissions(this,
					arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
					19)
				return false
			}
		}
		return true
	}


	override fun onRequestPermissionsResult(
		requestCode: Int, permissions: Array<String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		Logger.info(TAG, "onRequestPermissionsResult requestCode=$requestCode")
		// Only the first result is checked, since only one permission is requested; a denial ends
		// the export quietly.
		if (requestCode == 19) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startExport()
			}
		}
	}

	/**
	 * Opens the link's URL with ACTION_VIEW, so whatever app handles that URI shows it.
	 */
	internal class FileLinkSpan(private val url: String, private val activity: ReportsDetailList) :
		ClickableSpan() {
		override fun onClick(view: View) {
			Logger.info(TAG, "Click on link=$url")
			val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			activity.startActivity(browserIntent)
		}

	}

	private fun startExport() {
		// Uses whatever is typed, with no check; an empty field gives the picker the title ".csv".
		createFile(fileNameInput?.text.toString())
	}

	/**
	 * Registered as a property initializer, which meets the rule that activity-result launchers be
	 * registered before the activity is started.
	 */
	private val createFileLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
			this.onCreateFileResult(
				result
			)
		}

	/**
	 * Asks the system picker to create a CSV document titled with the given name plus ".csv", for
	 * example "report" gives "report.csv". The starting-folder hint is added only on Android 10
	 * and later.
	 */
	private fun createFile(fileName: String?) {
		Logger.debug(TAG, "createFile $fileName")
		val pickerInitialUri =
			Uri.parse(Environment.DIRECTORY_DOWNLOADS)
		val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
			addCategory(Intent.CATEGORY_OPENABLE)
			type = "text/csv"
			putExtra(Intent.EXTRA_TITLE, "$fileName.csv")
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Optionally, specify a URI for the directory that should be opened in
			// the system file picker when it loads.
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri)
		}
		createFileLauncher.launch(intent)
	}

	/**
	 * On RESULT_OK the chosen document URI goes to the export, and an empty string is passed on
	 * when no URI came back. Any other result, such as the user backing out, is reported as error
	 * code 2 with the general message.
	 */
	private fun onCreateFileResult(result: ActivityResult) {
		Logger.debug(TAG, "createFileResultLauncher resultCode ${result.resultCode}")
		if (result.resultCode == Activity.RESULT_OK) {
			val fileUri = result.data?.data ?: ""
			exportLogFile(fileUri.toString())
		} else {
			val errorMessage = resources.getString(R.string.export_logs_general_error)
			showError(2, errorMessage)
		}

	}

	/**
	 * Shows the progress bar, queues the export for this profile and run, and then registers the
	 * listener that reports progress and the final result.
	 */
	private fun exportLogFile(fileUri: String) {
		Logger.debug(TAG, "exportLogFile fileUri=$fileUri")
		binding.progressBar.visibility = View.VISIBLE
		ExportLogsIntentService.enqueueDetailLog(this, fileUri, false, profileId, runId)
		ExportLogsIntentService.setUiProgressListener(CustomProgressListener())
	}

	/**
	 * Bridges the export service back to this screen: onProgress moves the bar, and onFinish
	 * passes the code and message, or an empty message, to showError.
	 */
	inner class CustomProgressListener : ProgressListener {
		override fun onProgress(persentage: Int) {
			Logger.info("CustomProgressListener", "onProgress persent=$persentage")
			updateProgress(persentage)
		}

		override fun onFinish(errorCode: Int, message: String?) {
			Logger.info("CustomProgressListener", "onFinish errorCode=$errorCode msg=$message")
			showError(errorCode, message ?: "")
		}

	}

	/**
	 * Sets the bar directly, without the runOnUiThread switch that showError uses.
	 */
	fun updateProgress(progress: Int) {
		binding.progressBar.progress = progress
	}

	fun showError(errorCode: Int, message: String) {
		Logger.debug(TAG, "errorCode=$errorCode message=$message")
		// Switches to the UI thread because it is reached from the service's listener callback as
		// well as from the activity.
		runOnUiThread { showExportResult(errorCode, message) }
	}


	/**
	 * Always hides the progress bar. Code 1 shows the fixed success dialog, and code 2 shows a
	 * dialog with the given message. Any other code shows nothing more.
	 */
	private fun showExportResult(errorCode: Int, message: String) {
		binding.progressBar.visibility = View.GONE

		if (errorCode == 1) {
			val dialog =
				AlertDialogFragment.newInstance(
					30,
					R.string.info_title,
					R.string.export_sucess_msg,
					R.string.btn_close
				)
			dialog.show(supportFragmentManager, "alertdialog")
		} else if (errorCode == 2) {
			val dialog =
				AlertDialogFragment.newInstanceWithMessage(
					31,
					R.string.info_title,
					message,
					R.string.btn_close
				)
			dialog.show(supportFragmentManager, "alertdialog")

		}
	}


	/**
	 * Caches the row's views from the binding so binds do not look them up again.
	 */
	class SentItemViewHolder(binding: ReportDetailsItemBinding) :
		RecyclerView.ViewHolder(binding.root) {
		val recipient: TextView = binding.recipient
		val userPic: ImageView = binding.userPic
		val userMarked: ImageView = binding.userMarked
		val contentLayout: LinearLayout = binding.contentLayout

		val startSendingTime: TextView = binding.startSendingTime
		val sendType: TextView = binding.sendType
		var state: TextView = binding.state
	}

	override fun onBackPressed() {
		// While in delete mode, Back ends that mode instead of closing the screen.
		if (deleteMode) {
			setDeleteMode(false)
		} else {
			super.onBackPressed()
		}
	}

	/**
	 * Shows or hides the two toolbar buttons. Turning the mode off also empties the selection and
	 * rebinds every row, and the bind pass then flips back rows whose active flag is still set.
	 */
	private fun setDeleteMode(value: Boolean) {
		Logger.debug(TAG, "turnDeleteMode $value")
		deleteMode = value

		binding.toolbar.deleteButton.visibility = if (value) View.VISIBLE else View.GONE
		binding.toolbar.markAllButton.visibility = if (value) View.VISIBLE else View.GONE
		if (!deleteMode) {
			adapter?.clearSelection()
			adapter?.notifyDataSetChanged()
		}
	}

	private fun deleteMarkedItems() {
		adapter?.deleteSelected()
	}

	companion object {
		private const val TAG = "ReportsDetailList"

		/**
		 * Maps a send-type code to its label; codes 2 to 17 have their own strings, for example 9
		 * gives the Telegram label, and any other code, such as 0 or 1, gives SMS.
		 */
		fun getTypeRes(type: Int): Int {
			val typeStrId = when (type) {
				2 -> R.string.type_mms
				3 -> R.string.type_whatsapp
				4 -> R.string.type_whatsapp_business
				5 -> R.string.type_facebook
				6 -> R.string.type_google_voice
				7 -> R.string.type_hangouts
				8 -> R.string.type_instagram
				9 -> R.string.type_telegram
				10 -> R.string.type_linkedin
				11 -> R.string.type_viber
				12 -> R.string.type_skype
				13 -> R.string.type_line
				14 -> R.string.type_kakao_talk
				15 -> R.string.type_signal
				16 -> R.string.type_discord
				17 -> R.string.type_ms_teams
				else -> R.string.type_sms
			}
			return typeStrId
		}
	}


}
