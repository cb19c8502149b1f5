/*
 * Runs the screen where a profile's schedule is edited: the user picks the reply status from a
 * spinner, a run mode (by time, by date, by weekdays, manually or on bluetooth), the start and end
 * times, repeat days or bluetooth devices, and whether incoming messages are read out. onCreate
 * wires every listener and clones one ConstraintSet per mode from the inflated layout, then a
 * coroutine loads the statuses and the profile on the IO dispatcher and applies them to the views
 * on the main thread. After that, each picker and toggle writes straight into the shared profile
 * and into the startTime and endTime fields, and selectRepeatType keeps the visible rows, the
 * profile's sender type and the texts in step. On save, canSaveProfile checks the status content
 * and the times, stores the profile and the read-out flag, and starts the main activity in a fresh
 * task with the activate dialog requested. Most handlers dereference profile with !!, so they rely
 * on the load having finished first.
 */
package com.zalneren.callsautoresponder.screen

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.TimePickerDialog
import android.app.TimePickerDialog.OnTimeSetListener
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.transition.TransitionManager
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.TimePicker
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import app.binding.SetStatusBinding
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalneren.callsautoresponder.CallsAutoresponderApplication
import com.zalneren.callsautoresponder.data.Attachment
import com.zalneren.callsautoresponder.data.Message
import com.zalneren.callsautoresponder.data.Profile
import com.zalneren.callsautoresponder.data.Status
import com.zalneren.callsautoresponder.ui.CustomSpinner
import com.zalneren.callsautoresponder.utils.SharedPreferenceData
import com.zalneren.web.keywordsmsautoreply.R
import app.billing.model.AppConfig
import app.billing.model.FileNameUtil
import app.db.DbHandler
import app.dialog.AlertDialogFragment
import app.dialog.BluetoothDevicesDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.listeners.DialogClickListener
import logging.Logger
import app.util.ScheduleUtils
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import kotlin.coroutines.CoroutineContext

/**
 * Implements the spinner's selection and empty-click callbacks, the alert dialog and bluetooth
 * device dialog callbacks, and CoroutineScope, so a bare launch inside the activity runs under its
 * own job.
 */
class SetStatus : AppCompatActivity(), AdapterView.OnItemSelectedListener, CustomSpinner.OnEmptyClickListener,
    DialogClickListener, BluetoothDevicesDialog.Listener, CoroutineScope {
    /**
     * Application-wide preferences; the only value this screen reads or writes there is the
     * read-out flag stored under preferenceKey.
     */
    private var preferences: SharedPreferences? = null
    private lateinit var binding: SetStatusBinding

    /**
     * Shared preferences key prefix of the current profile
     */
    private var preferenceKey = ""

    /**
     * Parent of every coroutine started with launch here; it is created in onCreate before
     * loadPersistentData, and reading coroutineContext before that throws because the property is
     * lateinit.
     */
    private lateinit var job: Job
    /**
     * Filled by the status load; onStatusesListInitialized copies it into the spinner adapter and
     * shows dialog 63 when it is null or empty.
     */
    var statuses: ArrayList<Status>? = null
    /**
     * Backs the statuses spinner; onItemSelected reads the chosen Status from it by position.
     */
    private var statusAdapter: ArrayAdapter<Status>? = null

    /** current edit profile_id */
    private var profileId = 0

    /** status_id passed when activity opened */
    private var statusId = 0

    /** is 24 hour */
    private var is24Format = false
    /**
     * Database access used for the profile, the status message and its attachments.
     */
    var repository: DbHandler? = null
    /**
     * Start of the edited window, holding both a date and a time of day; the pickers replace only
     * the date part or only the time part. It stays at the creation time until loadProfileData
     * replaces it, and endTime works the same way.
     */
    var startTime: Date = Date(System.currentTimeMillis())
    var endTime: Date = Date(System.currentTimeMillis())
    private var analytics: FirebaseAnalytics? = null
    private var textHelper: FileNameUtil? = null
    /**
     * Snapshot of the layout exactly as inflated, taken before setupAlarmToggle and
     * updateVisibilityByPlatform change any live visibility; applyConstraints applies it first to
     * undo the previous mode's rows.
     */
    private var baseConstraints: ConstraintSet? = null
    /**
     * Each mode set below is the same snapshot with that mode's own views made visible, plus the
     * keyword and alarm rules from applyVisibility.
     */
    private var manualConstraints: ConstraintSet? = null
    private var timeConstraints: ConstraintSet? = null
    private var dateConstraints: ConstraintSet? = null
    private var weekDayConstraints: ConstraintSet? = null
    private var bluetoothConstraints: ConstraintSet? = null

    /** selected repeat mode (1 time, 2 date, 3 weekdays, 4 manual, 5 bluetooth) */
    internal var repeatType = 0
    /**
     * Id of the last status picked in the spinner; it is only written to the log.
     */
    private var shownStatusId = 0
    var profile: Profile? = null
    /**
     * Set true in onCreate so the first onResume skips a second load; onPause clears it, so every
     * later resume reloads the statuses and the profile.
     */
    private var resumed = false

    /**
     * Listener for open activity to edit/add statuses
     */
    private var editStatusLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult -> this.onEditStatusResult(result) }

    /**
     * Requests the permissions needed to list bluetooth devices
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { isGranted: Map<String, Boolean> -> this.onBluetoothPermissionsResult(isGranted) }

    /**
     * Combines the activity job with the main dispatcher, so launch blocks start on the UI thread
     * and move to IO only through withContext.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * The order of the init calls matters: the constraint sets must be cloned before
     * setupAlarmToggle and updateVisibilityByPlatform change the live views, and preferenceKey
     * must be set before loadPersistentData so that loadReadTtsSettings reads the right key.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must exist before the first launch, which loadPersistentData at the end of this method
        // performs.
        job = Job()
        binding = SetStatusBinding.inflate(layoutInflater)
        setContentView(binding.root)
        is24Format = DateFormat.is24HourFormat(this)
        analytics = FirebaseAnalytics.getInstance(this)
        repository = DbHandler.getInstance(this)
        textHelper = FileNameUtil(this)

        // set internal ids from intent values
        val intent: Intent = intent
        // Both ids default to -1 when absent; a negative profileId sends loadProfileData and
        // onProfileLoaded down the new-profile path.
        profileId = intent.getIntExtra("profile_id", -1)
        statusId = intent.getIntExtra("status_id", -1)
        resumed = true
        Logger.debug("SetStatus", "onCreate profileId=" + profileId + " statusId=" + statusId + " is24Format=" + is24Format)
        preferences = CallsAutoresponderApplication.getAppPreferences(this)
        // Prefix built from the profile id passed in; saveProfile rebuilds it from the value the
        // database update returns.
        preferenceKey = SharedPreferenceData.profilePrefix(this, profileId.toLong())
        setupToolbar()
        initTimeButtonListeners()
        initCheckBoxListeners()
        initConstraintSets()
        setupAlarmToggle()
        initRepeatButtons()
        initClickListeners()
        updateVisibilityByPlatform()
        loadPersistentData()
    }

    /**
     * Builds six ConstraintSets from the same inflated layout; the mode sets only add visibility
     * changes on top of the base, so switching modes is a matter of applying two sets.
     */
    private fun initConstraintSets() {
        // Create a ConstraintSet and clone from the existing constraint
        manualConstraints = ConstraintSet()
        manualConstraints!!.clone(binding.constraintLayout)
        // applyVisibility only edits the set passed in; the live layout is not touched here.
        applyVisibility(manualConstraints)
        baseConstraints = ConstraintSet()
        // The base set does not go through applyVisibility; applyConstraints always applies a mode
        // set right after it, and those sets carry the keyword and alarm rules.
        baseConstraints!!.clone(binding.constraintLayout)
        timeConstraints = ConstraintSet()
        timeConstraints!!.clone(binding.constraintLayout)

        // show time from/to buttons
        timeConstraints!!.setVisibility(R.id.from_time_by_time_text, View.VISIBLE)
        timeConstraints!!.setVisibility(R.id.from_time_by_time, View.VISIBLE)
        timeConstraints!!.setVisibility(R.id.to_time_by_time_text, View.VISIBLE)
        timeConstraints!!.setVisibility(R.id.to_time_by_time, View.VISIBLE)
        applyVisibility(timeConstraints)
        dateConstraints = ConstraintSet()
        dateConstraints!!.clone(binding.constraintLayout)
        // Date mode shows the start and end date fields together with their from and to time
        // fields.
        dateConstraints!!.setVisibility(R.id.from_time_by_date_text, View.VISIBLE)
        dateConstraints!!.setVisibility(R.id.start_date, View.VISIBLE)
        dateConstraints!!.setVisibility(R.id.to_time_by_date_text, View.VISIBLE)
        dateConstraints!!.setVisibility(R.id.from_date_time, View.VISIBLE)
        dateConstraints!!.setVisibility(R.id.end_date_text, View.VISIBLE)
        dateConstraints!!.setVisibility(R.id.end_date, View.VISIBLE)
        dateConstraints!!.setVisibility(R.id.to_date_time_text, View.VISIBLE)
        dateConstraints!!.setVisibility(R.id.to_date_time, View.VISIBLE)
        applyVisibility(dateConstraints)
        weekDayConstraints = ConstraintSet()
        weekDayConstraints!!.clone(binding.constraintLayout)
        // Weekday mode shows the from and to times plus the repeat_by_days group holding the seven
        // day toggles and the weekly checkbox.
        weekDayConstraints!!.setVisibility(R.id.from_wd_time_text, View.VISIBLE)
        weekDayConstraints!!.setVisibility(R.id.from_wd_time, View.VISIBLE)
        weekDayConstraints!!.setVisibility(R.id.to_wd_time_text, View.VISIBLE)
        weekDayConstraints!!.setVisibility(R.id.to_wd_time, View.VISIBLE)
        weekDayConstraints!!.setVisibility(R.id.repeat_by_days, View.VISIBLE)
        applyVisibility(weekDayConstraints)
        bluetoothConstraints = ConstraintSet()
        bluetoothConstraints!!.clone(binding.constraintLayout)
        bluetoothConstraints!!.setVisibility(R.id.bluetooth_devices, View.VISIBLE)
        // The alarm rows are hidden after applyVisibility on purpose, because applyVisibility
        // makes them visible again whenever canSetAlarm is true.
        applyVisibility(bluetoothConstraints)
        // hide alarm option in bluetooth mode
        bluetoothConstraints!!.setVisibility(R.id.set_alarm_text, View.GONE)
        bluetoothConstraints!!.setVisibility(R.id.set_alarm, View.GONE)
    }

    /**
     * On keyword builds the bluetooth choice is hidden, on other builds the manual choice; the
     * alarm rows follow AppConfig.canSetAlarm. Only the given set changes, and a null set is
     * ignored.
     */
    private fun applyVisibility(constraints: ConstraintSet?) {
        val hasKeywords: Boolean = AppConfig.hasKeywords(this)
        if (hasKeywords) {
            constraints?.setVisibility(R.id.run_on_bluetooth_text, View.GONE)
            constraints?.setVisibility(R.id.choose_run_on_bluetooth, View.GONE)
        } else {
            constraints?.setVisibility(R.id.run_manually_text, View.GONE)
            constraints?.setVisibility(R.id.choose_run_manually, View.GONE)
        }

        constraints?.setVisibility(
            R.id.set_alarm_text,
            if (AppConfig.canSetAlarm(this)) View.VISIBLE else View.GONE
        )
        constraints?.setVisibility(
            R.id.set_alarm,
            if (AppConfig.canSetAlarm(this)) View.VISIBLE else View.GONE
        )
    }

    /**
     * Applies the same keyword split directly to the live views at startup, and also hides the
     * bluetooth devices field on keyword builds; the next applyConstraints call replaces these
     * visibilities with the ones in the chosen set.
     */
    private fun updateVisibilityByPlatform() {
        val hasKeywords: Boolean = AppConfig.hasKeywords(this)
        if (hasKeywords) {
            binding.runOnBluetoothText.visibility = View.GONE
            binding.chooseRunOnBluetooth.visibility = View.GONE
            binding.bluetoothDevices.visibility = View.GONE
        } else {
            binding.runManuallyText.visibility = View.GONE
            binding.chooseRunManually.visibility = View.GONE
        }
    }

    /**
     * The listener writes the alarm flag into the profile, so it relies on the profile being
     * loaded. setProfileSwitch later sets the checked state from the profile, which fires this
     * listener and writes the same value back.
     */
    private fun setupAlarmToggle() {
        if (AppConfig.canSetAlarm(this)) {
            binding.setAlarmText.visibility = View.VISIBLE
            binding.setAlarm.visibility = View.VISIBLE
            binding.setAlarm.setOnCheckedChangeListener { buttonView, isChecked ->
                profile!!.setNeedAlarm(isChecked)
            }
        } else {
            binding.setAlarmText.visibility = View.GONE
            binding.setAlarm.visibility = View.GONE
        }
    }

    /**
     * Maps the radio buttons to repeat types 1 time, 2 date, 3 weekdays, 4 manual and 5 bluetooth;
     * each goes through selectRepeatType, which also checks the clicked button and unchecks the
     * previous one.
     */
    private fun initRepeatButtons() {
        binding.chooseRunManually.setOnClickListener {
            selectRepeatType(4)
        }
        binding.chooseRunByTime.setOnClickListener { selectRepeatType(1) }
        binding.chooseRunByDate.setOnClickListener { selectRepeatType(2) }
        binding.chooseRunByWeekdays.setOnClickListener { selectRepeatType(3) }
        binding.chooseRunOnBluetooth.setOnClickListener {
            selectRepeatType(5)
            // Choosing bluetooth also opens the device chooser; if permissions are missing, it
            // requests them first and onBluetoothPermissionsResult opens the chooser again once
            // they are granted.
            launch { openChooseBluetoothDeviceDialog() }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = resources.getString(R.string.set_profile_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // The navigation icon can be null when the toolbar has none, so it is tinted only when
        // present.
        val navIcon = binding.toolbar.navigationIcon
        if (navIcon != null) {
            navIcon.setTint(resources.getColor(R.color.white))
        }
    }

    fun initClickListeners() {
        // Adding passes status id -1 with add mode on, while editing passes the profile's current
        // status id.
        binding.addStatus.setOnClickListener { view: View? -> openEditStatus(-1, true) }
        binding.editStatus.setOnClickListener { view: View? -> openEditStatus(profile!!.getStatusId(), false) }
        binding.buttons.saveButton.setOnClickListener { view ->
            val canSave: Boolean = canSaveProfile() // also saves
            if (canSave) {
                // GO TO AUTORESPONSE for current profile
                val clz: Class<*> = CallsAutoresponderApplication.getMainActivityClass(this)
                val autoResponseIntent = Intent(this, clz)
                autoResponseIntent.putExtra("profile_id", profile!!.getId())
                // The status is non-null here because canSaveProfile already dereferenced it on
                // the way to a true result.
                autoResponseIntent.putExtra("status_type", profile!!.getStatus()!!.getType())
                // start activity with run profile dialog
                autoResponseIntent.putExtra("show_activate_dialog", true)
                // NEW_TASK together with CLEAR_TASK drops the existing task, so Back from the main
                // activity does not return to this screen, which also finishes itself.
                autoResponseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(autoResponseIntent)
                finish()
            }
        }
        binding.buttons.cancelButton.setOnClickListener { view -> finish() }
    }

    //region "permissions"
    private fun checkBluetoothPermissions(): Boolean {
        // Below Android 12 (API 31, S), listing bonded devices is gated here on fine location;
        // from S on, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are required instead.
        val permissions: Iterable<String> = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) listOf<String>(
            "android.permission.ACCESS_FINE_LOCATION"
        ) else listOf<String>(
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_SCAN"
        )
        val missingPermissions: List<String> =
            permissions.filter { p: String -> checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED }

        // Returns false while the request is in flight; the caller stops there and the result
        // callback decides whether to open the chooser.
        if (missingPermissions.isNotEmpty()) {
            // ask for the missing permissions
            permissionLauncher.launch(missingPermissions.toTypedArray<String>())
            return false
        }
        return true
    }

    private fun onBluetoothPermissionsResult(isGranted: Map<String, Boolean>) {
        Logger.debug("SetStatus", "Bluetooth permissions result: " + isGranted.values)
        // The chooser opens again only when no entry in the result is false, that is when every
        // requested permission was granted.
        if (!isGranted.values.contains(false)) {
            launch { openChooseBluetoothDeviceDialog() }
        }
    }

    //endregion
    override fun doPositiveClick(dialogId: Int, saveToPrefs: Boolean) {
        // Dialog 63 (no status) opens the status editor with id -1 and add mode off; 64 (status
        // without content) and 65 open the currently selected status. Dialogs 51, 103 and 104 only
        // close.
        Logger.info("SetStatus", "doPositiveClick id=$dialogId")
        when (dialogId) {
            63 -> // add new status
                openEditStatus(-1, false)

            64, 65 -> openEditStatus(profile!!.getStatusId(), false)
            else -> {}
        }
    }

    /**
     * Takes the profile's sender-type numbering, not the UI repeat types. Type 1 sets sender 1,
     * writes start and end date strings from startTime and endTime, clears devices and clears
     * repeat days; type 2 sets sender 2 and clears the dates and devices but keeps repeat days;
     * type 3 clears devices and repeat days without changing the sender type.
     */
    private fun setRepeatType(type: Int) {
        Logger.info("SetStatus", "setRepeatType type=$type")
        when (type) {
            1 -> {
                profile!!.setSenderType(1)
                profile!!.setStartDate(ScheduleUtils.formatDayMonthYearColon(startTime))
                profile!!.setEndDate(ScheduleUtils.formatDayMonthYearColon(endTime))
                profile!!.setBluetoothDevices(null)
                resetProfileRepeat()
            }

            2 -> {
                profile!!.setSenderType(2)
                profile!!.setStartDate(null)
                profile!!.setEndDate(null)
                profile!!.setBluetoothDevices(null)
            }

            3 -> {
                profile!!.setBluetoothDevices(null)
                resetProfileRepeat()
            }

            else -> {}
        }
    }

    /**
     * @param statusIdToEdit id of added new status or existing one to edit
     * @param openAdd        whether the edit screen opens in add mode
     */
    private fun openEditStatus(statusIdToEdit: Int, openAdd: Boolean) {
        // The editor class depends on statusType, and the same type is passed on; the result comes
        // back through editStatusLauncher to onEditStatusResult.
        val clz: Class<*> = CallsAutoresponderApplication.getEditStatusActivityClass(statusType)
        val intent = Intent(this, clz)
        intent.putExtra("open_add", openAdd)
        intent.putExtra("status_id", statusIdToEdit)
        intent.putExtra("status_type", statusType)
        Logger.info("SetStatus", "open edit status for status id $statusIdToEdit")
        editStatusLauncher.launch(intent)
    }

    /**
     * Status type used for the statuses list and the edit status screen.
     */
    val statusType: Int
        get() {
            // The caller's status type, else keyword builds use status type 3 and other builds 1.
            return intent.getIntExtra("status_type", if ((AppConfig.hasKeywords(this))) 3 else 1)
        }

    /**
     * Returns 4 on keyword builds and 1 on all others.
     */
    val altStatusType: Int
        get() {
            return if ((AppConfig.hasKeywords(this))) 4 else 1
        }

    /**
     * Saves the profile and its read-out setting.
     */
    private fun saveProfile() {
        // With no status on the profile, nothing is written, including the read-out flag.
        val selectedStatus = profile!!.getStatus()
        if (selectedStatus == null) {
            return
        }
        val type: Int = selectedStatus.getType()
        Logger.info("SetStatus", "saveProfile " + selectedStatus.getName() + " type " + type)
        val profileDb = repository!!.getProfileDao()
        // The key is rebuilt from the value updateProfile returns, so the read-out flag is stored
        // under the key derived from that value rather than from the intent's profile_id.
        preferenceKey = SharedPreferenceData.profilePrefix(
            this,
            profileDb.updateProfile(this, profile!!)
        )
        val edit = preferences?.edit()
        edit?.putBoolean(preferenceKey + "read_out_key", binding.readTtsSettings.isChecked)
        // commit writes synchronously, so the flag is on disk before the save button starts the
        // main activity and finishes this screen.
        edit?.commit()
        logSelectContent("set_status_time", this.runModeKey)
    }

    /**
     * Logs a standard select_content event with the action name as item_id and the detail as
     * item_name; it does nothing if analytics was never obtained.
     */
    private fun logSelectContent(selectType: String, contentId: String) {
        if (analytics != null) {
            val bundle = Bundle()
            bundle.putString("item_id", selectType)
            bundle.putString("item_name", contentId)
            bundle.putString("content_type", "ui_action")
            analytics?.logEvent("select_content", bundle)
        }
    }

    /**
     * Validates and saves the current profile.
     *
     * @return true if the profile was saved.
     */
    private fun canSaveProfile(): Boolean {
        // The return value is true only when the status content check, validateTimes and
        // saveProfile all ran; every failing branch shows an alert dialog instead, and the
        // isFinishing checks keep a fragment from being shown on a closing activity.
        var profileTypeSaved = false
        val position: Int = binding.statuses.getSelectedItemPosition()
        Logger.info("SetStatus", "set selectedPosition $position")
        // A negative position means the spinner has no selection, which happens when the status
        // list is empty.
        if (position < 0) {
            if (!this.isFinishing) {
                val dialogFragment: AlertDialogFragment = AlertDialogFragment
                    .newInstance(
                        63,
                        R.string.warning,
                        R.string.no_status_error_msg,
                        R.string.btn_go_add_status,
                        0
                    )
                    .setListener(this)
                dialogFragment.show(supportFragmentManager, "alertdialog")
            }
        } else {
            val currentStatus = profile!!.getStatus()!!
            Logger.info("SetStatus", "set shown_status_id " + currentStatus.getId())
            // The status passes when its message exists and has either non-empty text or at least
            // one attachment; for example, empty text with one attachment passes, while empty text
            // with no attachments shows dialog 64.
            val currentMessage: Message? = repository!!.getMessageDao().getMessage(currentStatus.getMessageId())
            val currentAttachments: ArrayList<Attachment>? =
                repository!!.getAttachmentDb().getByMessageId(currentStatus.getMessageId())

            if (currentMessage != null && (!TextUtils.isEmpty(currentMessage.getText()) || (currentAttachments != null && !currentAttachments.isEmpty()))) {
                // validateTimes shows its own error dialog when it fails, so nothing more is shown
                // here.
                if (this.validateTimes()) {
                    logSelectContent("button_press", "set_status")
                    saveProfile()
                    profileTypeSaved = true
                }
            } else {
                // if nor text nor attachment defined in status, ask use to define status content.
                if (!this.isFinishing) {
                    val dialogFragment: AlertDialogFragment = AlertDialogFragment
                        .newInstance(
                            64,
                            R.string.warning,
                            R.string.set_status_empty_message,
                            R.string.btn_edit,
                            0
                        )
                        .setListener(this)
                    dialogFragment.show(supportFragmentManager, "alertdialog")
                }
            }
        }

        return profileTypeSaved
    }

    /**
     * Checks the run-mode buttons in a fixed order and returns the key of the first checked one,
     * or an empty string when none is checked; the strings are sent to analytics exactly as
     * written.
     */
    private val runModeKey: String
        get() {
            if (binding.chooseRunManually.isChecked) {
                return "by_manual"
            } else if (binding.chooseRunByTime.isChecked) {
                return "by_tyme"
            } else if (binding.chooseRunByDate.isChecked) {
                return "by_date"
            } else if (binding.chooseRunByWeekdays.isChecked) {
                return "by_week_days"
            }
            return if (binding.chooseRunOnBluetooth.isChecked) "by_bluetooth" else ""
        }

    /**
     * Reads the database on the IO dispatcher and then updates the views on the main dispatcher;
     * because the caller runs inside a single launch, these steps always come after
     * initStatusesList.
     */
    private suspend fun initCurrentProfile(currentProfileId: Int, currentStatusId: Int) {
        // load the profile in background
        withContext(Dispatchers.IO) {
            // loadProfileData assigns profile, startTime and endTime on the IO thread;
            // onProfileLoaded reads them only after this withContext has returned.
            loadProfileData(currentProfileId, currentStatusId)
        }
        // Update UI components in the UI thread
        withContext(Dispatchers.Main) {
            onProfileLoaded()
        }
    }

    // Loads the profile and its schedule times from the database
    private fun loadProfileData(currentProfileId: Int, currentStatusId: Int) {
        // A new profile (id -1) starts from the default window, see applyCurrentProfile.
        if (currentProfileId < 0) {
            return applyCurrentProfile(currentProfileId, currentStatusId)
        }
        // A status id from the intent, or from the profile when onResume reloads, overrides the
        // stored one so the spinner selection and the profile agree; -1 keeps the stored status.
        val loadedProfile = repository!!.getProfile(currentProfileId.toLong(), false)
        if (currentStatusId != -1) {
            loadedProfile.setStatusId(currentStatusId)
        }
        profile = loadedProfile
        // Stored time and date parts are merged onto the current moment; missing parts keep the
        // current clock values, as described at buildCalendarTime.
        startTime = buildCalendarTime(loadedProfile.getStartTimeParts(), loadedProfile.getStartDateParts())
        endTime = buildCalendarTime(loadedProfile.getEndTimeParts(), loadedProfile.getEndDateParts())
    }

    /**
     * For an existing profile, the order is: alarm switch, read-out checkbox, read-out row
     * visibility, repeat type derived from the profile, and finally selectRepeatType, which
     * applies the layout, writes the sender type and fills the texts.
     */
    private fun onProfileLoaded() {
        if (profileId < 0) {
            return showCurrentProfile()
        }
        // If loading produced no profile, the views are left as they are.
        val loadedProfile = profile ?: return
        setProfileSwitch(loadedProfile)
        loadReadTtsSettings()
        updateAdsVisibility()
        updateRepeatTypeFromProfile()
        // selectRepeatType also rewrites the profile's sender type and may clear repeat days or
        // dates, according to the mode derived just above.
        selectRepeatType(repeatType)
    }

    /**
     * Loads statuses first and the profile second, in order within one coroutine; it runs from
     * onCreate and again from onResume after any pause.
     */
    private fun loadPersistentData() {
        launch {
            initStatusesList(statusType)
            initCurrentProfile(profileId, statusId)
        }
    }

    private suspend fun initStatusesList(statusType: Int) {
        // load the statuses in background
        withContext(Dispatchers.IO) {
            loadStatuses(statusType)
        }
        // Update UI in the main thread
        withContext(Dispatchers.Main) {
            notifyStatusesListReady()
        }
    }

    /**
     * The adapter gets its own copy of the list through toList, so later changes to statuses
     * appear only when this method runs again.
     */
    fun onStatusesListInitialized() {
        Logger.info("SetStatus", "onStatusesListInitialized statusId " + statusId + " type=" + this.statusType)
        statusAdapter = ArrayAdapter<Status>(
            this,
            android.R.layout.simple_spinner_item, statuses.orEmpty().toList()
        )
        statusAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.statuses.adapter = statusAdapter
        binding.statuses.onItemSelectedListener = this
        binding.statuses.setOnEmptyClickListener(this)

        // findStatusIndex falls back to 0, so the first status is selected when statusId is -1 or
        // not in the list; index is null only when statuses is null.
        val index = statuses?.let { findStatusIndex(it, statusId) }
        if (index != null) {
            binding.statuses.setSelection(index)
        }
        statusAdapter?.notifyDataSetChanged()

        // An empty or missing list shows dialog 63, whose positive button opens the status editor.
        if (statuses.isNullOrEmpty() && !this.isFinishing) {
            val dialogFragment: AlertDialogFragment = AlertDialogFragment
                .newInstance(
                    63,
                    R.string.warning,
                    R.string.no_status_error_msg,
                    R.string.btn_go_add_status,
                    0
                )
                .setListener(this)
            dialogFragment.show(supportFragmentManager, "alertdialog")
        }
    }

    fun setProfileSwitch(profile: Profile) {
        binding.setAlarm.isChecked = profile.isNeedAlarm()
    }

    /**
     * Only RESULT_OK changes anything. The returned status_id falls back to the current one, and
     * it is null only when the result carries no data intent. The result arrives before onResume,
     * and since onPause cleared resumed, onResume then reloads using this id, so the spinner
     * selects the new or edited status.
     */
    private fun onEditStatusResult(activityResult: ActivityResult) {
        if (activityResult.getResultCode() == RESULT_OK) {
            // when selected status was edited with same id.
            val currentStatusId = activityResult.getData()?.getIntExtra("status_id", profile!!.getStatusId())
            if (currentStatusId != null) {
                profile!!.setStatusId(currentStatusId)
            }
        }
    }

    /**
     * Returns null for any value outside 1..5, including the initial repeatType of 0.
     */
    private fun getRadioButton(repeatType: Int): RadioButton? {
        when (repeatType) {
            1 -> return binding.chooseRunByTime
            2 -> return binding.chooseRunByDate
            3 -> return binding.chooseRunByWeekdays
            4 -> return binding.chooseRunManually
            5 -> return binding.chooseRunOnBluetooth
            else -> return null
        }
    }

    /**
     * Checks the new button and unchecks the previous type's button, applies that mode's
     * ConstraintSet, and writes the matching sender type, so it needs the profile to be loaded.
     */
    fun selectRepeatType(newRepeatType: Int) {
        val newBtn = getRadioButton(newRepeatType)
        if (newBtn != null) {
            newBtn.isChecked = true
        }
        val currentBtnId: Int = this.repeatType
        if (currentBtnId != newRepeatType) {
            val oldRb = getRadioButton(this.repeatType)
            if (oldRb != null) {
                oldRb.isChecked = false
            }
        }
        // UI repeat types map to profile sender types as 1→2, 2→1, 3→2, 4→3 and 5→4, the reverse
        // of updateRepeatTypeFromProfile; values outside 1..5 only update repeatType and the
        // texts.
        when (newRepeatType) {
            1 -> {
                // set profile type run by time
                applyConstraints(timeConstraints)
                profile!!.setSenderType(2)
                // setRepeatType(2) clears the dates and devices, and resetProfileRepeat then
                // clears the repeat days, so the time mode keeps only the hours.
                setRepeatType(2)
                resetProfileRepeat()
            }

            2 -> {
                applyConstraints(dateConstraints)
                profile!!.setSenderType(1)
                // setRepeatType(1) writes date strings from the current startTime and endTime, so
                // the date mode starts from the window shown on screen.
                setRepeatType(1)
                resetProfileRepeat()
            }

            3 -> {
                applyConstraints(weekDayConstraints)
                profile!!.setSenderType(2)
                setRepeatType(2)
                // Weekday mode keeps the profile's repeat days and weekly flag, because
                // setRepeatType(2) does not reset them; the day views are only redrawn.
                refreshProfileTexts()
            }

            4 -> {
                applyConstraints(manualConstraints)
                profile!!.setSenderType(3)
                resetProfileRepeat()
            }

            5 -> {
                applyConstraints(bluetoothConstraints)
                profile!!.setSenderType(4)
                resetProfileRepeat()
            }

            else -> {}
        }
        // repeatType must be updated before updateTimeTexts, which chooses which fields to fill by
        // this value.
        this.repeatType = newRepeatType
        updateTimeTexts()
        updateStartDescription()
    }

    private fun applyBaseConstraints() {
        // Apply changes with animation
        TransitionManager.beginDelayedTransition(binding.constraintLayout)
        baseConstraints?.applyTo(binding.constraintLayout)
    }

    /**
     * The base set is applied first so rows shown by the previous mode are hidden again, then the
     * new mode's set; with a null set only the base is applied.
     */
    private fun applyConstraints(newConstraints: ConstraintSet?) {
        applyBaseConstraints()

        // Apply changes with animation
        TransitionManager.beginDelayedTransition(binding.constraintLayout)
        newConstraints?.applyTo(binding.constraintLayout)
    }

    /**
     * Day index 0..6 maps to Sunday..Saturday. Calling setChecked on repeatWeekly fires its change
     * listener, which writes the same weekly flag back into the profile.
     */
    private fun refreshProfileTexts() {
        textHelper?.updateDayView(binding.repeatByDays.w0Sunday, profile!!.isRepeatDay(0))
        textHelper?.updateDayView(binding.repeatByDays.w1Monday, profile!!.isRepeatDay(1))
        textHelper?.updateDayView(binding.repeatByDays.w2Tuesday, profile!!.isRepeatDay(2))
        textHelper?.updateDayView(binding.repeatByDays.w3Wednesday, profile!!.isRepeatDay(3))
        textHelper?.updateDayView(binding.repeatByDays.w4Thursday, profile!!.isRepeatDay(4))
        textHelper?.updateDayView(binding.repeatByDays.w5Friday, profile!!.isRepeatDay(5))
        textHelper?.updateDayView(binding.repeatByDays.w6Saturday, profile!!.isRepeatDay(6))
        binding.repeatByDays.repeatWeekly.setChecked(profile!!.isRepeatWeekly())
    }

    /**
     * For example, sender type 2 with the weekly flag or any repeat day gives 3 (weekdays) and
     * without them 1 (time); sender 1 gives 2, 3 gives 4, 4 gives 5, and any other value stays 1.
     */
    fun updateRepeatTypeFromProfile() {
        // profile types: 1 date, 2 time, 3 manual, 4 bluetooth
        repeatType = 1
        if (profile!!.getSenderType() == 2) {
            if (profile!!.isRepeatWeekly()) {
                repeatType = 3
            } else if (profile!!.hasRepeatDays()) {
                repeatType = 3
            }
        } else if (profile!!.getSenderType() == 1) {
            repeatType = 2
        } else if (profile!!.getSenderType() == 4) {
            repeatType = 5
        } else if (profile!!.getSenderType() == 3) {
            repeatType = 4
        }
    }

    /**
     * Draw selected time buttons
     */
    private fun updateTimeTexts() {
        // Only the fields of the current mode are filled; manual mode (4) touches nothing, and
        // bluetooth mode shows the comma-joined device string from the profile.
        val startTimeString = ScheduleUtils.formatShowTime(startTime, is24Format)
        val endTimeString = ScheduleUtils.formatShowTime(endTime, is24Format)
        when (repeatType) {
            1 -> {
                binding.fromTimeByTime.setText(startTimeString)
                binding.toTimeByTime.setText(endTimeString)
                binding.bluetoothDevices.visibility = View.GONE
            }

            2 -> {
                binding.fromDateTime.setText(startTimeString)
                binding.toDateTime.setText(endTimeString)
                binding.startDate.setText(ScheduleUtils.formatDateForProfile(startTime))
                binding.endDate.setText(ScheduleUtils.formatDateForProfile(endTime))
                binding.bluetoothDevices.visibility = View.GONE
            }

            3 -> {
                binding.fromWdTime.setText(startTimeString)
                binding.toWdTime.setText(endTimeString)
                binding.bluetoothDevices.visibility = View.GONE
            }

            5 -> {
                binding.bluetoothDevices.visibility = View.VISIBLE
                binding.bluetoothDevices.text = profile?.getBluetoothDevices()
            }

            else -> {}
        }
    }

    private fun clearProfileDates(profileTmp: Profile) {
        profileTmp.setStartDate(null)
        profileTmp.setEndDate(null)
    }

    /**
     * Starts from the current moment and overwrites only the parts given. For example, time [9,
     * 30] with no date gives today at 09:30, with the seconds and milliseconds of now. Date parts
     * are read as day, month, year, and Calendar.MONTH is zero-based.
     */
    fun buildCalendarTime(
        newTime: IntArray?,
        newDate: IntArray?
    ): Date {
        val timeCalendar = Calendar.getInstance()
        if (newTime != null) {
            timeCalendar.set(Calendar.HOUR_OF_DAY, newTime[0])
            timeCalendar.set(
                Calendar.MINUTE,
                newTime[1]
            )
        }
        if (newDate != null) {
            timeCalendar.set(Calendar.DAY_OF_MONTH, newDate[0])
            timeCalendar.set(Calendar.MONTH, newDate[1])
            timeCalendar.set(Calendar.YEAR, newDate[2])
        }
        return timeCalendar.time
    }

    /**
     * For by-date profiles (sender 1), the start must be strictly earlier than the end, so equal
     * instants fail with dialog 51; bluetooth profiles (sender 4) need a non-empty device string
     * or get dialog 104; all other types pass.
     */
    private fun validateTimes(): Boolean {
        var result = true
        // by-date profiles must start before they end
        if ((profile!!.getSenderType() == 1)) {
            if (startTime.getTime() >= endTime.getTime()) {
                val dialogFragment: AlertDialogFragment = AlertDialogFragment
                    .newInstance(
                        51,
                        R.string.error,
                        R.string.dialog_end_time_after_start,
                        R.string.btn_close,
                        0
                    )
                    .setListener(this)
                dialogFragment.show(supportFragmentManager, "alertdialog")
                result = false
            }
        } else {
            if (profile!!.getSenderType() == 4) {
                if (profile?.getBluetoothDevices().isNullOrEmpty()) {
                    val dialogFragment: AlertDialogFragment = AlertDialogFragment
                        .newInstance(
                            104,
                            R.string.error,
                            R.string.dialog_empty_bluetooth_devices,
                            R.string.btn_close,
                            0
                        )
                        .setListener(this)
                    dialogFragment.show(supportFragmentManager, "alertdialog")
                    result = false
                }
            }
        }
        return result
    }

    /**
     * The shared calendar only seeds each picker's initial hour and minute from the current Date;
     * the set callback builds the new value from the field itself through withTime.
     */
    private fun initRepeatByTimeListeners(calendar: GregorianCalendar) {
        binding.fromTimeByTime.setOnClickListener { view: View? ->
            calendar.setTimeInMillis(startTime.getTime())
            val timePickerDialog: TimePickerDialog = TimePickerDialog(
                this,
                OnTimeSetListener { view1: TimePicker?, hourOfDay: Int, minute: Int ->
                    startTime = withTime(startTime.getTime(), hourOfDay, minute)
                    // Each time callback updates three things together: the Date field, the
                    // profile's time string and the button text; then it refreshes the start
                    // description.
                    profile!!.setStartTime(ScheduleUtils.formatTimeString(startTime))
                    binding.fromTimeByTime.setText(
                        ScheduleUtils.formatShowTime(
                            startTime,
                            is24Format
                        )
                    )
                    updateStartDescription()
                },
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                is24Format
            )
            timePickerDialog.show()
        }
        binding.toTimeByTime.setOnClickListener { view: View? ->
            calendar.setTimeInMillis(endTime.getTime())
            val timePickerDialog: TimePickerDialog = TimePickerDialog(
                this,
                OnTimeSetListener { view1: TimePicker?, hourOfDay: Int, minute: Int ->
                    endTime = withTime(endTime.getTime(), hourOfDay, minute)
                    profile!!.setEndTime(ScheduleUtils.formatTimeString(endTime))
                    binding.toTimeByTime.setText(
                        ScheduleUtils.formatShowTime(
                            endTime,
                            is24Format
                        )
                    )
                    updateStartDescription()
                },
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                is24Format
            )
            timePickerDialog.show()
        }
    }

    /**
     * Keeps the date and seconds of baseValue and replaces hour and minute; for example, a value
     * at 18:45:12 with hour 9 and minute 5 becomes 09:05:12 on the same day.
     */
    private fun withTime(
        baseValue: Long,
        hour: Int,
        minute: Int
    ): Date {
        val newCalendar = GregorianCalendar()
        newCalendar.setTimeInMillis(baseValue)
        newCalendar[Calendar.HOUR_OF_DAY] = hour
        newCalendar[Calendar.MINUTE] = minute
        return newCalendar.getTime()
    }

    /**
     * Keeps the time of day of baseValue and replaces year, month and day; month is zero-based, as
     * DatePickerDialog delivers it, so month 4 with day 3 gives the third of the fifth month at
     * the old time.
     */
    private fun buildDate(
        baseValue: Long,
        year: Int,
        month: Int,
        day: Int
    ): Date {
        val newCalendar = GregorianCalendar()
        newCalendar.setTimeInMillis(baseValue)
        newCalendar[Calendar.YEAR] = year
        newCalendar[Calendar.MONTH] = month
        newCalendar[Calendar.DAY_OF_MONTH] = day
        return newCalendar.getTime()
    }

    private fun initRepeatByDateListeners(calendar: GregorianCalendar) {
        binding.startDate.setOnClickListener { view: View? ->
            calendar.setTimeInMillis(startTime.getTime())
            val datePickerDialog: DatePickerDialog = DatePickerDialog(
                this,
                OnDateSetListener { view1: DatePicker?, year: Int, month: Int, dayOfMonth: Int ->
                    startTime = buildDate(startTime.getTime(), year, month, dayOfMonth)
                    // Date callbacks write the profile's date string, while the time pickers in
                    // this group write only the time string.
                    profile!!.setStartDate(ScheduleUtils.formatDayMonthYearColon(startTime))
                    binding.startDate.setText(ScheduleUtils.formatDateForProfile(startTime))
                    updateStartDescription()
                },
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH]
            )
            datePickerDialog.show()
        }
        binding.endDate.setOnClickListener { view: View? ->
            calendar.setTimeInMillis(endTime.getTime())
            val datePickerDialog: DatePickerDialog = DatePickerDialog(
                this,
                OnDateSetListener { view1: DatePicker?, year: Int, month: Int, dayOfMonth: Int ->
                    endTime = buildDate(endTime.getTime(), year, month, dayOfMonth)
                    profile!!.setEndDate(ScheduleUtils.formatDayMonthYearColon(endTime))
                    binding.endDate.setText(ScheduleUtils.formatDateForProfile(endTime))
                    updateStartDescription()
                },
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH]
            )
            datePickerDialog.show()
        }
        binding.fromDateTime.setOnClickListener { view: View? ->
            calendar.setTimeInMillis(startTime.getTime())
            val timePickerDialog: TimePickerDialog = TimePickerDialog(
                this,
                OnTimeSetListener { view1: TimePicker?, hourOfDay: Int, minute: Int ->
                    startTime = withTime(startTime.getTime(), hourOfDay, minute)
                    profile!!.setStartTime(ScheduleUtils.formatTimeString(startTime))
                    binding.fromDateTime.setText(
                        ScheduleUtils.formatShowTime(
                            startTime,
                            is24Format
                        )
                    )
                    updateStartDescription()
                },
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                is24Format
            )
            timePickerDialog.show()
        }
        binding.toDateTime.setOnClickListener { view: View? ->
            calendar.setTimeInMillis(endTime.getTime())
            val timePickerDialog: TimePickerDialog = TimePickerDialog(
                this,
                OnTimeSetListener { view1: TimePicker?, hourOfDay: Int, minute: Int ->
                    endTime = withTime(endTime.getTime(), hourOfDay, minute)
                    profile!!.setEndTime(ScheduleUtils.formatTimeString(endTime))
                    binding.toDateTime.setText(ScheduleUtils.formatShowTime(endTime, is24Format))
                    updateStartDescription()
                },
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                is24Format
            )
            timePickerDialog.show()
        }
    }

    private fun initRepeatByWeekDaysListeners(calendar: GregorianCalendar) {
        binding.fromWdTime.setOnClickListener { view: View? ->
            calendar.setTimeInMillis(startTime.getTime())
            val timePickerDialog: TimePickerDialog = TimePickerDialog(
                this,
                OnTimeSetListener { view1: TimePicker?, hourOfDay: Int, minute: Int ->
                    startTime = withTime(startTime.getTime(), hourOfDay, minute)
                    profile!!.setStartTime(ScheduleUtils.formatTimeString(startTime))
                    binding.fromWdTime.setText(
                        ScheduleUtils.formatShowTime(
                            startTime,
                            is24Format
                        )
                    )
                    updateStartDescription()
                },
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                is24Format
            )
            timePickerDialog.show()
        }
        binding.toWdTime.setOnClickListener { view: View? ->
            calendar.setTimeInMillis(endTime.getTime())
            val timePickerDialog: TimePickerDialog = TimePickerDialog(
                this,
                OnTimeSetListener { view1: TimePicker?, hourOfDay: Int, minute: Int ->
                    endTime = withTime(endTime.getTime(), hourOfDay, minute)
                    profile!!.setEndTime(ScheduleUtils.formatTimeString(endTime))
                    binding.toWdTime.setText(ScheduleUtils.formatShowTime(endTime, is24Format))
                    updateStartDescription()
                },
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                is24Format
            )
            timePickerDialog.show()
        }
        // Clicking the device list field reopens the bluetooth chooser; the same permission path
        // as the bluetooth radio button applies.
        binding.bluetoothDevices.setOnClickListener { view: View? ->
            launch { openChooseBluetoothDeviceDialog() }
        }
    }

    /**
     * Init and register time and date buttons...
     */
    private fun initTimeButtonListeners() {
        // One calendar is shared by all pickers; every click resets it from the relevant Date
        // before reading fields, so no earlier picker value carries over.
        val calendar = GregorianCalendar()
        initRepeatByTimeListeners(calendar)
        initRepeatByDateListeners(calendar)
        initRepeatByWeekDaysListeners(calendar)
    }

    /**
     * Clears the weekly flag and all seven repeat days, then redraws the day views to match.
     */
    private fun resetProfileRepeat() {
        profile!!.setRepeatWeekly(false)
        profile!!.setRepeatDays(false, false, false, false, false, false, false)
        refreshProfileTexts()
    }

    /**
     * dayIndex 0 to 6 matches w0Sunday to w6Saturday in the repeat-by-days views.
     */
    inner class DayToggleListener(private val dayIndex: Int) : View.OnClickListener {
        /**
         * Flips one day in the profile and redraws. If no day remains set, setRepeatType(1)
         * switches the profile to dated sender type 1, which also clears the weekly flag;
         * otherwise setRepeatType(2) keeps the days and drops the dates.
         */
        override fun onClick(v: View) {
            val currentValue = profile?.isRepeatDay(dayIndex) ?: false
            profile?.setRepeatDay(dayIndex, !currentValue)
            refreshProfileTexts()
            if (!profile!!.hasRepeatDays()) {
                setRepeatType(1)
            } else {
                setRepeatType(2)
            }
            updateStartDescription()
        }
    }

    // initialisation ui
    private fun initCheckBoxListeners() {
        // Each listener's index matches the view's day number, so the toggles line up with
        // refreshProfileTexts.
        binding.repeatByDays.w0Sunday.setOnClickListener(DayToggleListener(0))
        binding.repeatByDays.w1Monday.setOnClickListener(DayToggleListener(1))
        binding.repeatByDays.w2Tuesday.setOnClickListener(DayToggleListener(2))
        binding.repeatByDays.w3Wednesday.setOnClickListener(DayToggleListener(3))
        binding.repeatByDays.w4Thursday.setOnClickListener(DayToggleListener(4))
        binding.repeatByDays.w5Friday.setOnClickListener(DayToggleListener(5))
        binding.repeatByDays.w6Saturday.setOnClickListener(DayToggleListener(6))
        // Stores the weekly flag directly in the profile; this also runs when refreshProfileTexts
        // sets the box from the profile.
        binding.repeatByDays.repeatWeekly.setOnCheckedChangeListener { buttonView, isChecked -> profile!!.setRepeatWeekly(isChecked) }
    }

    /**
     * Shows when the profile will run with the selected times.
     */
    private fun updateStartDescription() {
        // The times and dates for the preview are written into tmpProfile, a separate Profile
        // built from the current one, rather than into the edited profile.
        val tmpProfile: Profile = Profile(profile)
        // With no status chosen, the previous description is left on screen.
        if (profile!!.getStatusId() == -1) {
            return
        }
        var statusDescription = ""
        // A running profile or a bluetooth profile gets an empty description; otherwise it is
        // computed from the on-screen startTime and endTime.
        if ((!profile!!.isWorkingNow() && profile!!.getSenderType() != 4)) {
            tmpProfile.setStartTime(ScheduleUtils.formatTimeString(startTime))
            tmpProfile.setStartDate(ScheduleUtils.formatDayMonthYearColon(startTime))
            tmpProfile.setEndTime(ScheduleUtils.formatTimeString(endTime))
            tmpProfile.setEndDate(ScheduleUtils.formatDayMonthYearColon(endTime))
            // Only by-date profiles keep explicit dates; the other modes clear them, and
            // updateProfileDuration fills them in relative to now.
            if (profile!!.getSenderType() != 1) {
                clearProfileDates(tmpProfile)
            }
            Logger.info(
                "SetStatus", "initStartStatusDescription for " + tmpProfile.getName()
            )
            val now = System.currentTimeMillis()
            updateProfileDuration(now, tmpProfile)
            val beforeStartString = StringBuilder()
            // The returned code selects the text: 1 means it starts later, with the duration text
            // inserted, -1 means the window is in the past, and 0 means it runs now; any other
            // code leaves the text empty.
            val beforeStatus = ScheduleUtils.appendStartInString(this, beforeStartString, tmpProfile, true, now)
            when (beforeStatus) {
                // The duration is inserted by replacing the literal "%s" in the resource string,
                // not by string formatting.
                1 -> statusDescription = getString(R.string.status_will_run_in).replace("%s", beforeStartString.toString())
                -1 -> statusDescription = getString(R.string.status_run_in_past)
                0 -> statusDescription = getString(R.string.status_run_now)
            }
            Logger.info("SetStatus", "initStartStatusDescription description=$statusDescription")
            binding.startTimeDescription.text = statusDescription
            binding.startTimeDescription.visibility = View.VISIBLE
        } else {
            binding.startTimeDescription.text = ""
        }
    }

    /**
     * For every mode except by-date, ScheduleUtils picks the start and end days for now and writes
     * them into the temporary profile only.
     */
    private fun updateProfileDuration(now: Long, tmpProfile: Profile) {
        if (profile!!.getSenderType() != 1) {
            val times = ScheduleUtils.getCorrectStartAndEndStatusDay(tmpProfile, now)
            ScheduleUtils.setStartDateToProfile(tmpProfile, times[0])
            ScheduleUtils.setEndDateToProfile(tmpProfile, times[1])
        }
    }

    /**
     * Any exception from the selection is caught and logged, so a failed update never leaves the
     * spinner callback.
     */
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        try {
            Logger.info(
                "SetStatus", "SetStatus.onItemSelected position $position id $id was current_status_id ${profile?.getStatusId()}"
            )
            val selectedStatus = statusAdapter?.getItem(position)
            if (selectedStatus != null) {
                selectStatus(selectedStatus)
            }
            Logger.info(
                "SetStatus", "SetStatus.onItemSelected set status_id " + shownStatusId
            )
        } catch (ex: Exception) {
            Logger.exception("SetStatus", "SetStatus.onItemSelected exception=" + ex.message, ex)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        Logger.info("SetStatus", "SetStatus.onNothingSelected ")
    }

    /**
     * Return index of status with specified id or 0 if not found.
     *
     * @param statuses list
     * @param searchId status db id
     * @return index of item or 0
     */
    private fun findStatusIndex(statuses: ArrayList<Status>, searchId: Int): Int {
        // Linear scan returning the first match; for ids [7, 9, 12], searching 9 gives 1, and
        // searching 5 or -1 gives 0.
        var result = 0
        for (index in statuses.indices) {
            val status = statuses.get(index)
            if (status.getId() == searchId) {
                // explicitly found status with search status id
                result = index
                break
            }
        }

        return result
    }

    /**
     * If the profile is not loaded yet, the status is not stored on it, but shownStatusId is still
     * updated.
     */
    private fun selectStatus(newSelected: Status) {
        profile?.setStatus(newSelected)
        updateStartDescription()
        shownStatusId = newSelected.getId()
    }

    /**
     * Shows the three read-out rows only when AppConfig.isReadSmsEnabled is true, and returns that
     * flag.
     */
    fun updateAdsVisibility(): Boolean {
        val readIncoming: Boolean = AppConfig.isReadSmsEnabled(this)
        binding.readTtsLayout.setVisibility(if (readIncoming) View.VISIBLE else View.GONE)
        binding.readTtsSettingsText.setVisibility(if (readIncoming) View.VISIBLE else View.GONE)
        binding.readTtsSettings.setVisibility(if (readIncoming) View.VISIBLE else View.GONE)
        return readIncoming
    }

    fun loadReadTtsSettings() {
        // Reads the same key that saveProfile writes, defaulting to false when the key is absent
        // or preferences are null.
        val readTts: Boolean = preferences?.getBoolean(preferenceKey + "read_out_key", false) ?: false
        binding.readTtsSettings.isChecked = readTts
        Logger.debug(
            "SetStatus", "initReadTtsSettings key=" + preferenceKey + "read_out_key" + " readTts=" + readTts + " sharedPreferences=" + preferences
        )
    }

    override fun onDialogNegativeClick() {
        Logger.debug("SetStatus", "onDialogNegativeClick")
    }

    /**
     * Joins the chosen names with commas and stores the result on the profile and in the field; an
     * empty selection leaves the current devices unchanged.
     */
    override fun onDialogPositiveClick(
        bluetoothDeviceList: Array<CharSequence?>,
        selectedItems: ArrayList<Int?>
    ) {
        Logger.debug("SetStatus", "onDialogPositiveClick")
        if (selectedItems.size > 0) {
            val bluetoothDevices = StringBuilder()
            // Each selected entry is an index into bluetoothDeviceList and is expected to be
            // non-null.
            for (selected in selectedItems) {
                bluetoothDevices
                    .append(bluetoothDeviceList[selected!!])
                    .append(",")
            }

            // Drops the trailing comma; selecting 0 and 2 from [Car, Headset, Watch] gives
            // "Car,Watch".
            val bluetoothDevicesString =
                bluetoothDevices.substring(0, bluetoothDevices.length - 1)
            profile?.setBluetoothDevices(bluetoothDevicesString)
            binding.bluetoothDevices.text = bluetoothDevicesString
            binding.bluetoothDevices.visibility = View.VISIBLE
            Logger.debug("SetStatus", "bluetoothDevices $bluetoothDevices")
        }
    }

    override fun doNeutralClick(dialogId: Int, saveToPrefs: Boolean) {
    }

    fun onDialogDismissed(dialogId: Int, saveToPrefs: Boolean) {
    }

    /**
     * Tapping the spinner while it has no statuses shows the same dialog 63 as an empty list.
     */
    override fun onEmptyClick(view: View?) {
        val dialogFragment: AlertDialogFragment = AlertDialogFragment
            .newInstance(
                63,
                R.string.warning,
                R.string.no_status_error_msg,
                R.string.btn_go_add_status,
                0
            )
            .setListener(this)
        dialogFragment.show(supportFragmentManager, "alertdialog")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        if (!resumed) {
            // The reload selects the profile's current status id, including one just set by
            // onEditStatusResult.
            statusId = profile!!.getStatusId()
            loadPersistentData()
        }
    }

    //region --help methods--

    private fun getBluetoothAdapter(): BluetoothAdapter? {
        var bluetoothAdapter: BluetoothAdapter? = null
        // Any failure to get the system bluetooth service is logged and yields a null adapter.
        try {
            val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter = bluetoothManager.adapter
        } catch (ex: Exception) {
            Logger.error("SetStatus", "getBluetoothAdapter exception " + ex.message)
        }
        return bluetoothAdapter
    }

    /**
     * Reached only through openChooseBluetoothDeviceDialog, which returns early while the
     * bluetooth permissions are missing.
     */
    @SuppressLint("MissingPermission")
    private fun loadBluetoothDeviceList(): Array<CharSequence?> {
        Logger.debug("SetStatus", "loadBluetoothDeviceList")

        val bluetoothAdapter: BluetoothAdapter? = getBluetoothAdapter()
        Logger.debug("SetStatus", "bluetoothAdapter $bluetoothAdapter")

        val pairedDevices = bluetoothAdapter?.getBondedDevices()
        Logger.debug("SetStatus", "pairedDevices " + pairedDevices?.size)
        // Sized to the bonded-device count; a null adapter or a null set gives an empty array,
        // which makes the caller show dialog 103.
        val deviceNames = arrayOfNulls<CharSequence>((pairedDevices?.size ?: 0))
        var index = 0
        if (pairedDevices != null) {
            for (bt: BluetoothDevice in pairedDevices) {
                // Device names can be null and are stored as they are; addresses are only logged.
                val deviceName = bt.getName()
                Logger.debug(
                    "SetStatus",
                    " -- next device $deviceName ${bt.getAddress()}"
                )
                deviceNames[index++] = deviceName
            }
        }
        return deviceNames
    }

    /**
     * Missing permissions end this call after the request is launched. With no bonded devices,
     * dialog 103 is shown; otherwise the chooser gets the names and the profile's current
     * comma-joined device string.
     */
    private fun openChooseBluetoothDeviceDialog() {
        Logger.debug("SetStatus", "openChooseBluetoothDeviceDialog")
        if (!checkBluetoothPermissions()) {
            return
        }

        val deviceNames = loadBluetoothDeviceList()
        if (deviceNames.isEmpty()) {
            val dialogFragment: AlertDialogFragment = AlertDialogFragment
                .newInstance(
                    103,
                    R.string.error,
                    R.string.no_bluetooth_devices_msg,
                    R.string.btn_close,
                    0
                )
                .setListener(this)
            dialogFragment.show(supportFragmentManager, "alertdialog")
        } else {
            // initialize default selected items
            val dialog: BluetoothDevicesDialog = BluetoothDevicesDialog.newInstance(deviceNames, profile?.getBluetoothDevices())
            dialog.show(supportFragmentManager, "choosebluetoothdevicedialog")
        }
    }

    companion object {
    }

    //endregion --help methods--
}
