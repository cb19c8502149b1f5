/*
 * Shows the profiles in tabbed pages, one per enabled status type, and takes either the selected
 * profile or all profiles of currentType through a chain of permission checks before marking them
 * active. turnProfile or turnAllProfiles calls checkPermissionsAndActivate, which stops at the
 * first missing permission and shows a dialog or a system screen. The answer comes back through
 * doPositiveClick, doNegativeClick, onActivityResult or onPermissionsReady, and each of these
 * calls the check again with different flags. When every check passes, a coroutine looks at the
 * auto-reset restriction and ends in activateProfileEnd, which calls turnProfileOn for one profile
 * or activeAllProfilesAsyncTask for the whole type. selectedProfile, allProfilesMode and
 * currentType are read at every step, so they must be set before the chain starts; lists are
 * redrawn through the registered ProfileRefreshListeners.
 */
package com.zalneren.callsautoresponder.screen

import android.Manifest
import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.zalneren.callsautoresponder.CallsAutoresponderApplication
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils
import com.zalneren.callsautoresponder.data.Profile
import com.zalneren.callsautoresponder.data.Status
import com.zalneren.callsautoresponder.utils.SharedPreferenceData
import com.zalneren.web.keywordsmsautoreply.R
import app.billing.model.AppConfig
import app.billing.model.SettingsHandler
import app.db.DbHandler
import app.dialog.AlertDialogFragment
import app.util.InviteTracker
import app.util.PermissionUtils
import app.util.ScheduleUtils
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import java.util.Date

/**
 * Acts as a CoroutineScope whose context is job plus the Main dispatcher, so launched blocks run
 * on the main thread and are cancelled by cancel() at the end of onDestroy.
 */
open class SetProfile : BaseActivity(),
    AdapterView.OnItemSelectedListener,
    StatusHandlerUtils.StatusMessageListener,
    CoroutineScope {
    /**
     * Created at the start of onCreateContent; because it is lateinit, a launch made before that
     * call would throw when coroutineContext reads it.
     */
    private lateinit var job: Job

    private var floatingActionButton: FloatingActionButton? = null
    private var useAsHomeCheckBox: CheckBox? = null
    private var useAsHomeLayout: View? = null

    /**
     * The profile that single-profile actions (turnProfile, openSetScreen, checkKeywordLimit) act
     * on; those paths dereference it with !!, so it must be set before they run. onDestroy clears
     * it.
     */
    @JvmField
    var selectedProfile: Profile? = null
    private var helpShown = false
    /**
     * Chooses between the selected-profile branch and the whole-type branch in
     * checkPermissionsAndActivate, needVibrateOff and activateProfileEnd. turnAllProfiles sets it
     * to true and turnProfile sets it to false before the checks start; activateProfileEnd resets
     * it once activation succeeds.
     */
    private var allProfilesMode = false
    /**
     * Read from the show_activate_dialog intent extra; it is one of the three conditions in
     * needShowActivateDescr.
     */
    private var showActivateDescrDialog = false
    /**
     * Loaded from use_profiles_list_as_home; it picks the toolbar home icon and decides whether
     * onHomeSelected finishes this screen.
     */
    private var useProfilesListAsHome = false
    private var viewPager: ViewPager? = null
    private var pagerAdapter: ProfilesPagerAdapter? = null
    /**
     * Guarded by the activity monitor in addProfileRefreshListener, removeProfileRefreshListener,
     * refreshProfiles and onDestroy; add refuses duplicates.
     */
    private val profileRefreshListeners: MutableList<ProfileRefreshListener> = ArrayList()
    /**
     * Filled in onCreateContent from a comma-separated string resource; hasKeywordQuota counts the
     * profile's keywords against it.
     */
    private var freeKeywords: ArrayList<String> = ArrayList()
    /**
     * Stays -1 until onCreateContent sets it from the intent or the variant default. The
     * all-profiles checks, bulk activation, bulk removal and getSelectedIds use this type.
     */
    private var currentType = -1
    private val packageNames = StringBuilder()
    /**
     * Makes the start dialogs in the pager's attach listener run on the first attach only.
     */
    private var refreshEnabled = true
    private var skipResumeRefresh = false

    /** Pro users bought the "remove.ads" feature (stored under remove_ads by the billing code). */
    private val isPro: Boolean
        get() = preferences.getBoolean("remove_ads", false)
    /**
     * On API 31+ the two runtime Bluetooth permissions; on older versions fine location, which
     * Bluetooth scanning required there. Entries are nullable to suit checkPermissions;
     * doPositiveClick 82 calls requireNoNulls before requesting them.
     */
    private val requiredNotificationPermissions: Array<String?>
        /**
         * Get required notification permissions
         *
         * @return permissions array
         */
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf<String?>(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            ) else arrayOf<String?>(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

    /**
     * Registered in a field initializer, so it runs while the activity is being constructed,
     * before it is started, as registerForActivityResult requires. When the settings screen
     * closes, activation goes on through onUnusedAppsScreenClose.
     */
    private val unusedAppSettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { `_result`: ActivityResult -> onUnusedAppsScreenClose(`_result`) }

    /**
     * Decides whether turning this keyword profile on stays within the paid count. It adds the
     * count InviteTracker.countMatches returns for the profile's keywords and freeKeywords to the
     * app-wide usedKeywordsCount. Example: used 2, current 1 and paid 3 gives 3 <= 3, so true;
     * with paid 2 the result is false. An empty keyword string counts as 0.
     */
    private fun hasKeywordQuota(selectedProfile: Profile): Boolean {
        val usedKeywordsCount = appGlobals.usedKeywordsCount
        val paidKeywordsCount = appGlobals.resultDao.keywordCount
        val currentProfileKeywords = selectedProfile.status.keywords
        // Keywords are split on bare commas with no trimming, so " a" and "a" are different
        // entries.
        val currentKeywordCount: Int = if (!TextUtils.isEmpty(currentProfileKeywords)) {
            InviteTracker.countMatches(
                currentProfileKeywords.split(",").toTypedArray(), freeKeywords
            )
        } else {
            0
        }

        Logger.debug(
            "SetProfile",
            "currentTurnOnProfileKeywordCount=" + currentKeywordCount + " usedKeywordsCount=" + usedKeywordsCount + " paidKeywordsCount=" + paidKeywordsCount
        )
        return usedKeywordsCount + currentKeywordCount <= paidKeywordsCount
    }

    /**
     * The fragment behind the pager's current tab. Before setupViewPager runs or after onDestroy
     * nulls the pager, the !! throws.
     */
    private val currentPageFragment: ProfileFragment
        get() {
            val i = viewPager!!.currentItem
            return pagerAdapter!!.getItem(i)
        }

    /**
     * Builds a Profile from the argument and clears the start and end dates on that new object, so
     * ScheduleUtils works out the next window from the times alone. The result is read as [start
     * millis, end millis].
     */
    private fun getResponderNextDayRange(selectedProfile: Profile?): LongArray {
        val profile = Profile(selectedProfile)
        profile.setStartDate(null)
        profile.setEndDate(null)
        val nextTimeStartEnd: LongArray = ScheduleUtils.getCorrectStartAndEndStatusDay(profile, System.currentTimeMillis())
        Logger.debug(
            "SetProfile",
            "getResponderNextDay start=" + Date(nextTimeStartEnd[0]) + " end=" + Date(
                nextTimeStartEnd[1]
            )
        )
        return nextTimeStartEnd
    }

    /**
     * The result code is ignored: activation finishes whether or not the user changed the setting.
     */
    private fun onUnusedAppsScreenClose(result: ActivityResult) {
        activateProfileEnd()
    }

    /**
     * The package URI points the screen at this app. Its result comes back through
     * unusedAppSettingsLauncher and then goes to activateProfileEnd.
     */
    private fun openUnusedAppSettings() {
        // What IntentCompat.createManageUnusedAppRestrictionsIntent (androidx.core 1.7, above the
        // build's core 1.6) opens on API 30+, the only versions that reach this screen.
        val intent = Intent(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Settings.ACTION_APPLICATION_DETAILS_SETTINGS else Intent.ACTION_AUTO_REVOKE_PERMISSIONS,
            Uri.fromParts("package", packageName, null)
        )
        unusedAppSettingsLauncher.launch(intent)
    }

    /**
     * True when the selected profile's status responds on any of the channels that
     * needsNotificationAccess checks. It throws if selectedProfile is null.
     */
    private val isSelectedStatusActive: Boolean
        get() = needsNotificationAccess(selectedProfile!!.status)

    /**
     * True if any profile of currentType is a Bluetooth profile. In all-profiles mode this decides
     * whether the Bluetooth runtime permissions are requested. Null entries are skipped.
     */
    private val hasActiveProfileInList: Boolean
        get() {
            val profiles: MutableList<Profile> =
                appGlobals.profileDao.getProfilesByType(currentType)
            for (profile in profiles) {
                if (profile != null && profile.isBluetooth) {
                    return true
                }
            }
            return false
        }

    /**
     * Reads the status contacts of type 1. A non-empty list makes checkPermissionsAndActivate
     * include the contacts permission.
     */
    private val hasSelectedProfileContacts: Boolean
        get() {
            val contacts = selectedProfile!!.status.getContactsByType(1)
            return contacts != null && !contacts.isEmpty()
        }

    /**
     * True only for profiles that are not Bluetooth, default or manual, which are the ones
     * turnProfileOn sends through the schedule branch. Only these make checkPermissionsAndActivate
     * ask for the exact-alarm permission.
     */
    private fun isEligibleToActivate(profile: Profile): Boolean {
        if (profile.isBluetooth) {
            return false
        }
        if (profile.isDefault) {
            return false
        }
        if (profile.isManual) {
            return false
        }
        return true
    }

    /**
     * An empty list for currentType gives false, so no exact-alarm request is made in all-profiles
     * mode.
     */
    private fun hasEligibleProfile(): Boolean {
        val profiles: MutableList<Profile> =
            appGlobals.profileDao.getProfilesByType(currentType)
        for (profile in profiles) {
            if (profile != null && isEligibleToActivate(profile)) {
                return true
            }
        }
        return false
    }

    /**
     * Order of priority at start: the keyword turn-off dialog, then the activate description, then
     * the support screen. The support screen is only for non-pro users when links are enabled and
     * the counter wraps.
     */
    private fun showSupportUsDialogIfNeeded() {
        if (!showKeywordDialogsOnStart()) {
            if (needShowActivateDescr()) {
                showActivateDescrDialog()
            } else {
                // show support dialog
                if (!isPro &&
                    AppConfig.isShowLinks(appContext)
                ) {
                    // Every call advances count_share_us. With maxCount 18 the screen opens on
                    // every 19th call: stored 18 becomes 0 and returns true.
                    val needShowSupportUs = shouldShowLinkDialog(
                        "count_share_us",
                        "done_share_us", 18
                    )
                    if (needShowSupportUs) {
                        startActivity(Intent(appContext, SupportUs::class.java))
                    }
                }
            }
        }
    }

    /**
     * Once the done flag is true, the counter is no longer advanced and the dialog is never
     * offered.
     */
    private fun shouldShowLinkDialog(settingCount: String, settingDone: String, maxCount: Int): Boolean {
        if (preferences.getBoolean(settingDone, false)) {
            // do not show twice
            return false
        }
        // show dialog every X app start
        return incrementLinkDialogCount(settingCount, maxCount)
    }

    /**
     * Uses the type of the visible page, which can differ from currentType, so the new profile
     * matches the tab the user is on.
     */
    private fun onFabClick(v: View) {
        Logger.debug("SetProfile", "floatingActionButton onClick")
        openAddProfileScreen(currentPageFragment.type)
    }

    /**
     * Saves the choice right away and swaps the home icon; onHomeSelected reads
     * useProfilesListAsHome on its next call.
     */
    private fun onUseAsHomeChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        SettingsHandler.getInstance(appContext).saveBoolean("use_profiles_list_as_home", isChecked, true)
        useProfilesListAsHome = isChecked
        setHomeButtonBackground(if (isChecked) R.drawable.ic_exit_white else R.drawable.ic_home_white)
    }

    /**
     * In single mode it reads the selected profile's own vibrateOff setting. Otherwise, including
     * single mode with nothing selected, it is true if any profile id of currentType has it set.
     * The same value is used when write-settings access is requested and when it is checked again
     * in onActivityResult.
     */
    private fun needVibrateOff(): Boolean {
        if (!allProfilesMode && selectedProfile != null) {
            return SharedPreferenceData(applicationContext, selectedProfile!!.id).vibrateOff
        }
        for (id in appGlobals.profileDao.getAllProfileIdsByType(currentType)) {
            if (SharedPreferenceData(applicationContext, id).vibrateOff) {
                return true
            }
        }
        return false
    }

    /**
     * True if the status responds on any of 15 messaging channels. When true,
     * checkPermissionsAndActivate calls askNotificationAccessIfMissing.
     */
    private fun needsNotificationAccess(status: Status): Boolean {
        return status.isRespondToWhatsapp() || status.isRespondToWhatsappBusiness() || status.isRespondToTelegram() ||
            status.isRespondToViber() || status.isRespondToFacebook() || status.isRespondToInstagram() ||
            status.isRespondToSignal() || status.isRespondToSkype() || status.isRespondToLine() ||
            status.isRespondToKakaoTalk() || status.isRespondToLinkedin() || status.isRespondToGoogleVoice() ||
            status.isRespondToDiscord() || status.isRespondToMsTeams() || status.isRespondToHangouts()
    }

    /**
     * Whole-type version of isSelectedStatusActive; profiles with a null status are skipped.
     */
    private fun hasAnyActiveStatus(): Boolean {
        val profiles: MutableList<Profile> =
            appGlobals.profileDao.getProfilesByType(currentType)
        for (profile in profiles) {
            val status = profile.status
            if (status != null && needsNotificationAccess(status)) {
                return true
            }
        }
        return false
    }

    /**
     * All three must hold: at least one messaging channel is enabled in AppConfig, the intent
     * asked for the dialog, and the user has not set dont_show_activate_descr, which is the key
     * showActivateDescrDialog passes to the dialog.
     */
    private fun needShowActivateDescr(): Boolean {
        val hasNotificationChannels = AppConfig.isWhatsappResponderEnabled(appContext) ||
            AppConfig.isWhatsappBusinessResponderEnabled(appContext) || AppConfig.isTelegramEnabled(appContext) ||
            AppConfig.isViberEnabled(appContext) || AppConfig.isFacebookResponderEnabled(appContext) ||
            AppConfig.isInstagramEnabled(appContext) || AppConfig.isSignalEnabled(appContext) ||
            AppConfig.isSkypeEnabled(appContext) || AppConfig.isLineEnabled(appContext) ||
            AppConfig.isKakaoTalkEnabled(appContext) || AppConfig.isLinkedinEnabled(appContext) ||
            AppConfig.isGoogleVoiceEnabled(appContext) || AppConfig.isDiscordEnabled(appContext) ||
            AppConfig.isMsTeamsEnabled(appContext) || AppConfig.isHangoutsEnabled(appContext)
        val dontShowActivateDescription = preferences.getBoolean("dont_show_activate_descr", false)
        Logger.debug(
            "SetProfile",
            "needShowActivateDescrDialog showActivateDescrDialog=" + showActivateDescrDialog + " dontShowActivateDescription=" + dontShowActivateDescription
        )
        return hasNotificationChannels && showActivateDescrDialog && !dontShowActivateDescription
    }

    /**
     * Moves a stored counter forward and reports when it wraps. With maxCount 18, stored 17 saves
     * 18 and returns false, and stored 18 saves 0 and returns true. Any stored value above the
     * maximum, such as 25, also resets to 0. Starting from 0, true comes once every maxCount + 1
     * calls.
     */
    private fun incrementLinkDialogCount(settingCount: String, maxCount: Int): Boolean {
        val count: Int = preferences.getInt(settingCount, 0)
        Logger.debug(
            "SetProfile",
            "initLinksDialogs count " + count + " setting " + settingCount + " maxCount " + maxCount
        )

        var nextCount = count + 1
        if (count >= maxCount) {
            nextCount = 0
        }

        preferences.saveInt(settingCount, nextCount, true)
        return nextCount == 0
    }

    // create new profile
    private fun openAddProfileScreen(type: Int) {
        val profileClass = CallsAutoresponderApplication.getSetTimeActivityClass(appContext)
        if (profileClass != null && instance != null) {
            Logger.debug(
                "SetProfile",
                "openAddProfileScreen addProfileClass=" + profileClass.name
            )
            val intent = Intent(appContext, profileClass)
            intent.putExtra("status_type", type)
            instance?.startActivityForResult(intent, 2)
        }
    }

    /**
     * Reached from the positive button of dialog 42 (a responder whose start has passed), so the
     * user can change the schedule. It needs selectedProfile to be set.
     */
    private fun openSetScreen() {
        Logger.debug("SetProfile", "openSetScreen")
        val profileId = selectedProfile!!.id
        val status = selectedProfile!!.status
        openSetScreenForProfile(
            status.type,
            profileId, status.id
        )
    }

    /**
     * Request code 3; onActivityResult refreshes the lists when the screen returns RESULT_OK.
     * Nothing happens when the application returns no activity class.
     */
    fun openSetScreenForProfile(type: Int, profileId: Int, statusId: Int) {
        val setActivityClass = CallsAutoresponderApplication.getSetTimeActivityClass(appContext)
        if (setActivityClass != null) {
            Logger.debug("SetProfile", "openSetScreen id=" + profileId)

            val intent = Intent(appContext, setActivityClass)
            intent.putExtra("profile_id", profileId)
            intent.putExtra("status_id", statusId)
            intent.putExtra("status_type", type)
            startActivityForResult(intent, 3)
        }
    }

    /**
     * The adapter builds its pages right away from AppConfig. Its fragment list is the one
     * currentPageFragment and getPositionForType read.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        Logger.debug("SetProfile", "setupViewPager")
        pagerAdapter = ProfilesPagerAdapter(
            supportFragmentManager
        )
        viewPager.adapter = pagerAdapter
        // The start dialogs wait until the pager view is attached to a window instead of running
        // inside onCreateContent.
        viewPager.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                Logger.debug("SetProfile", "onViewAttachedToWindow")

                // start dialogs are checked only on the first attach
                if (refreshEnabled) {
                    showSupportUsDialogIfNeeded()
                    refreshEnabled = false
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    /**
     * Dialog 74 is not matched in doPositiveClick, so its buttons go to the base handling. The
     * preference key given to it is the same one needShowActivateDescr reads.
     */
    private fun showActivateDescrDialog() {
        Logger.debug("SetProfile", "showActivateDescrDialog")
        val dialog: AlertDialogFragment = AlertDialogFragment.newInstance(
            74,
            R.string.info_title, R.string.activate_description, R.string.btn_ok, null, null, null,
            "dont_show_activate_descr",
            true, true
        ).setListener(this)
        dialog.show(supportFragmentManager, "activate_description")
    }

    /**
     * Shown from turnProfileOn for Bluetooth profiles; dont_show_bluetooth_descr is the key
     * turnProfileOn reads to skip it.
     */
    private fun showBluetoothDescrOnceDialog() {
        Logger.debug("SetProfile", "showBluetoothDescrOnceDialog")
        val dialog: AlertDialogFragment = AlertDialogFragment.newInstance(
            106,
            R.string.info_title, R.string.activate_bluetooth_description, R.string.btn_ok, null, null, null,
            "dont_show_bluetooth_descr",
            true, true
        ).setListener(this)
        dialog.show(supportFragmentManager, "activate_bluetooth_description")
    }

    /**
     * Returns true, which blocks activation, only in keyword apps whose selected profile would
     * exceed the quota. It first shows dialog 69, whose positive button opens the purchase screen.
     * It must only run in single mode because it dereferences selectedProfile.
     */
    private fun checkKeywordLimit(): Boolean {
        if (AppConfig.hasKeywords(appContext) && !hasKeywordQuota(selectedProfile!!)) {
            showNeedMoreSubscriptionsDialog()
            return true
        }
        return false
    }

    /**
     * One-shot: the flag is cleared as soon as the dialog is shown, and returning true keeps
     * showSupportUsDialogIfNeeded from showing anything else on that start.
     */
    private fun showKeywordDialogsOnStart(): Boolean {
        // show dialogs on each app start
        if (AppConfig.hasKeywords(appContext)) {
            val showTurnOffDialog = preferences.getBoolean("show_keyword_turn_off_dlg", false)
            Logger.debug("SetProfile", "showKeywordDialogsOnStart turnedOff=" + showTurnOffDialog)
            if (showTurnOffDialog) {
                showKeywordTurnOffDialog()
                preferences.saveBoolean("show_keyword_turn_off_dlg", false, true)
                return true
            }
        }
        return false
    }

    /**
     * Dialog 68; its positive button opens InsertKeywordCode.
     */
    private fun showKeywordTurnOffDialog() {
        val dialog: AlertDialogFragment = AlertDialogFragment.newInstance(
            68,
            R.string.warning_title, R.string.keyword_turn_off_msg, R.string.btn_buy, R.string.btn_close
        ).setListener(this)
        dialog.show(supportFragmentManager, "keyword_turn_off")
    }

    /**
     * Dialog 105 is shown from turnProfileOn for default profiles. dont_show_manual_descr is the
     * key turnProfileOn reads to skip it.
     */
    private fun showManualProfileDescrOnceDialog() {
        Logger.debug("SetProfile", "showManualProfileDescrOnceDialog")
        val dialog: AlertDialogFragment = AlertDialogFragment.newInstance(
            105,
            R.string.info_title, R.string.activate_manual_description, R.string.btn_ok, null, null, null,
            "dont_show_manual_descr",
            true, true
        ).setListener(this)
        dialog.show(supportFragmentManager, "activate_manual_description")
    }

    /**
     * Dialog 69; its positive button loads the purchase activity by class name and logs any
     * failure instead of crashing.
     */
    private fun showNeedMoreSubscriptionsDialog() {
        Logger.debug("SetProfile", "showNeedMoreSubscriptionsDialog")
        val dialog: AlertDialogFragment = AlertDialogFragment.newInstance(
            69,
            R.string.warning_title, R.string.keyword_add_subscription, R.string.btn_buy, R.string.btn_close
        ).setListener(this)
        dialog.show(supportFragmentManager, "keyword_more_subscription")
    }

    /**
     * Either button lets activation go on: OK goes through the unused-apps settings screen and its
     * launcher, and Skip calls activateProfileEnd at once. A checked box saves true under
     * show_remove_auto_reset_permissions_dialog, which checkAutoResetPermissions reads to skip
     * this dialog.
     */
    private fun showRemoveAutoResetPermissionsDialog() {
        Logger.debug("SetProfile", "showRemoveAutoResetPermissionsDialog")

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(R.string.warning)
        dialogBuilder.setMessage(R.string.msg_remove_auto_reset_permissions)

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.checkbox, null)
        val checkBox =
            dialogView.findViewById<CheckBox>(R.id.checkbox)!!
        checkBox.setText(R.string.dont_show_again)
        checkBox.setOnCheckedChangeListener { compoundButton: CompoundButton?, b: Boolean ->
            preferences.saveBoolean("show_remove_auto_reset_permissions_dialog", b, true)
        }

        dialogBuilder.setView(dialogView)
        dialogBuilder.setPositiveButton(
            R.string.btn_ok
        ) { dialog: DialogInterface?, which: Int -> openUnusedAppSettings() }
        dialogBuilder.setNegativeButton(
            R.string.btn_skip
        ) { dialog: DialogInterface?, which: Int -> activateProfileEnd() }
        dialogBuilder.create().show()
    }

    /**
     * Returns true when the profile was handled, even if it was not marked active. For example, a
     * sender whose start is already in the past gets a dialog and true. Returns false only for a
     * responder whose start has passed. With checkWriteSettingsAccess false, no dialog is shown;
     * with checkWhiteList false, StatusHandlerUtils.activateProfile is not called, which leaves the
     * caller to refresh.
     */
    private fun turnProfileOn(
        profile: Profile?,
        checkWriteSettingsAccess: Boolean, checkWhiteList: Boolean
    ): Boolean {
        // Throws if the profile is null; callers pass selectedProfile or entries of the type's
        // profile list.
        profile!!
        Logger.debug(
            "SetProfile",
            "activateProfile id=" + profile.id + " " + profile.name
        )
        // date holds profile.startTimeParts and startTime holds profile.startDateParts. buildDate
        // below takes two time values first and then three day values.
        val date = profile.startTimeParts
        var startTime = profile.startDateParts
        val type = profile.status.type
        // profiles without a schedule are activated immediately
        if (profile.isDefault || profile.isManual || profile.isBluetooth) {
            appGlobals.profileDao.setActive(profile.id, true)
            if (checkWhiteList) {
                StatusHandlerUtils.activateProfile(false, appContext, profile.id)
            }
            val dontShowManualDescr = preferences.getBoolean("dont_show_manual_descr", false)
            val dontShowBluetoothDescr: Boolean =
                preferences.getBoolean("dont_show_bluetooth_descr", false)
            Logger.debug(
                "SetProfile",
                "needShow activate dialogs dontShowManualDescription=" + dontShowManualDescr + " dontShowBluetoothDescription=" + dontShowBluetoothDescr
            )

            // A profile that is both default and Bluetooth gets only the manual description.
            if (checkWriteSettingsAccess && profile.isDefault && !dontShowManualDescr) {
                showManualProfileDescrOnceDialog()
            } else if (checkWriteSettingsAccess && profile.isBluetooth && !dontShowBluetoothDescr) {
                showBluetoothDescrOnceDialog()
            }

            // Any profile that is not default is reported as manual_profile, Bluetooth profiles
            // included.
            sendEvent(
                "ui_action",
                if (profile.isDefault) "default_profile" else "manual_profile",
                "turn_on"
            )
            return true
        }

        Logger.debug(
            "SetProfile",
            "Looking for correct dates."
        )
        // The next window, computed once from a copy without dates, serves three later uses: a
        // missing start day, the sender-type-2 update, and the fallback end day.
        val profileTemp = Profile(profile)
        profileTemp.setStartDate(null)
        profileTemp.setEndDate(null)
        val nextTimeStartEnd: LongArray = ScheduleUtils.getCorrectStartAndEndStatusDay(profileTemp, System.currentTimeMillis())
        // The start day must exist before startTimeAndDate is built, since startTime!! below would
        // throw on null. It is therefore filled from the next window and saved first.
        if (startTime == null) {
            Logger.debug(
                "SetProfile",
                "startDayArr is null. Set correct Start date."
            )
            ScheduleUtils.setStartDateToProfile(profile, nextTimeStartEnd[0])
            appGlobals.profileDao.updateProfile(appContext, profile)
            startTime = profile.startDateParts
        }

        // startDat holds profile.endTimeParts and supplies the time values of the end instant.
        val startDat: IntArray = profile.endTimeParts
        val endDate: IntArray
        if (profile.endDateParts != null) {
            endDate = profile.endDateParts
        } else {
            endDate = ScheduleUtils.getDateParts(nextTimeStartEnd[1])
        }

        // The first two values of startTimeParts are combined with the three start-day values; the
        // result is compared with now in the past-start branch.
        val startTimeAndDate = ScheduleUtils.buildDate(date[0], date[1], startTime!![0], startTime[1], startTime[2])

        val now = System.currentTimeMillis()

        Logger.debug(
            "SetProfile",
            "startTimeAndDate=$startTimeAndDate"
        )
        Logger.debug("SetProfile", "now=" + Date(now))

        var saveIt = false
        // senderType 1 lets ScheduleUtils.correctEndDay decide whether anything changed.
        // senderType 2 moves the start to the next window and fills the end only when it is
        // missing. Any other sender type leaves the profile unchanged.
        if (profile.senderType == 1) {
            // set new end date if needed
            saveIt = ScheduleUtils.correctEndDay(profile)
        } else if (profile.senderType == 2) {
            // set new start end date if needed
            Logger.debug(
                "SetProfile",
                "setStartAndEnd to SENDER_TYPE_REPEAT responder start=" + Date(
                    nextTimeStartEnd[0]
                ) + " end=" + Date(
                    nextTimeStartEnd[1]
                )
            )
            // A zero or negative next start is not written.
            if (nextTimeStartEnd[0] > 0) {
                ScheduleUtils.setStartDateToProfile(profile, nextTimeStartEnd[0])
                saveIt = true
            }

            // A new end is written only when the profile has no end date.
            if (profile.endDate.isNullOrEmpty()) {
                ScheduleUtils.setEndDateToProfile(profile, nextTimeStartEnd[1])
                saveIt = true
            }
        }
        Logger.debug("SetProfile", "saveIt=" + saveIt)
        // A single updateProfile call saves both the start and the end change.
        if (saveIt) {
            appGlobals.profileDao.updateProfile(appContext, profile)
        }

        // Type 2 is fully handled inside this block. Types other than 1, 2 and 3 return true
        // without being marked active; for example, type 4 leaves at the next check. Types 1 and 3
        // go on to the range check below.
        if (type != 1) {
            if (type == 2) {
                // When ScheduleUtils.isNow treats the start as the present moment, the sender is
                // activated at once.
                if (ScheduleUtils.isNow(
                        profile.startTimeMillis, now
                    )
                ) {
                    // sender in process
                    Logger.debug(
                        "SetProfile",
                        "sender now = start -> run now"
                    )
                    appGlobals.profileDao.setActive(profile.id, true)
                    if (checkWhiteList) {
                        StatusHandlerUtils.activateProfile(false, appContext, profile.id)
                    }
                    return true
                }
                // Sender start already past: dialog 38 is shown only when dialogs are allowed.
                // Both of its buttons call refreshProfiles, and the profile stays inactive even
                // though this returns true.
                if (profile.startTimeMillis < now) {
                    // sender is in past
                    val msg: String =
                        this.getString(R.string.sender_status_in_past)
                    val name: String = profile.status.name
                    // The status name is put in with a plain text replace, so every "%s" in the
                    // resource is replaced.
                    val message = msg.replace("%s", name)

                    if (checkWriteSettingsAccess) {
                        val dialog: AlertDialogFragment =
                            AlertDialogFragment.newInstanceWithMessage(
                                38,
                                R.string.warning,
                                message,
                                R.string.btn_ok,
                                R.string.btn_cancel
                            ).setListener(this@SetProfile)
                        dialog.show(supportFragmentManager, "alertdialog")
                    }
                    return true
                }
                // A sender starting in the future is marked active now.
                appGlobals.profileDao.setActive(profile.id, true)
                if (checkWhiteList) {
                    StatusHandlerUtils.activateProfile(false, appContext, profile.id)
                }
                return true
            }
            if (type != 3) {
                return true
            }
        }

        // The end instant combines the first two values of profile.endTimeParts with the three-value
        // end day. When the profile has no end day, the end day comes from the computed next
        // window.
        val endTime = ScheduleUtils.buildDate(startDat[0], startDat[1], endDate[0], endDate[1], endDate[2])
        // senderType 1 uses the profile's own start instant; any other sender type uses the start
        // of the computed next window.
        val startDate = if (profile.senderType == 1) profile.startTimeMillis else nextTimeStartEnd[0]
        // True when ScheduleUtils.isWithinRange accepts now against the profile's start and end
        // times and the two instants above; such a responder is activated at once.
        val neverEnd = ScheduleUtils.isWithinRange(
            profile.startTime, profile.endTime,
            startDate, endTime.time, now
        )
        if (profile.isBluetooth || neverEnd) {
            Logger.debug(
                "SetProfile",
                "responder now = start -> run now"
            )
            appGlobals.profileDao.setActive(profile.id, true)
            if (checkWhiteList) {
                StatusHandlerUtils.activateProfile(false, appContext, profile.id)
            }
        } else if (startTimeAndDate.time < now) {
            // start time has past
            if (profile.senderType == 2) {
                // set next date start end
                startProfileInFeature(profile, getResponderNextDayRange(profile))
            } else {
                // Responders of any other sender type whose start has passed are left inactive.
                // Dialog 42 then lets the user open the set screen (positive) or just refresh
                // (negative).
                if (profile.status == null) {
                    return false
                }

                if (checkWriteSettingsAccess) {
                    val dialog: AlertDialogFragment =
                        AlertDialogFragment.newInstance(
                            42,
                            R.string.warning,
                            R.string.responder_activated_in_past,
                            R.string.btn_ok,
                            R.string.btn_cancel
                        ).setListener(this)
                    dialog.show(supportFragmentManager, "alertdialog")
                }
                return false
            }
        } else {
            // Start still ahead: mark active and let the status handler take it up when
            // checkWhiteList allows.
            appGlobals.profileDao.setActive(profile.id, true)
            if (checkWhiteList) {
                StatusHandlerUtils.activateProfile(false, appContext, profile.id)
            }
        }

        return true
    }

    /**
     * Write-settings mode 12 shows dialog 86 and mode 11 shows dialog 90; both positive buttons
     * call checkPermissionsAndActivate(false, false, true). Any other mode shows nothing.
     */
    override fun showBatteryOptimizationDialog() {
        if (CallsAutoresponderApplication.getWriteSettingsMode() == 12) {
            // show warning dialog
            val dialog: AlertDialogFragment =
                AlertDialogFragment.newInstance(
                    86,
                    R.string.info_title,
                    R.string.ignore_buttery_optimization_missing,
                    R.string.btn_ok,
                    0
                ).setListener(
                    this@SetProfile
                )
            dialog.show(supportFragmentManager, "alertdialog")
        } else if (CallsAutoresponderApplication.getWriteSettingsMode() == 11) {
            // show warning dialog
            val dialog: AlertDialogFragment =
                AlertDialogFragment.newInstance(
                    90,
                    R.string.info_title,
                    R.string.ignore_buttery_optimization_missing,
                    R.string.btn_ok,
                    0
                ).setListener(
                    this@SetProfile
                )
            dialog.show(supportFragmentManager, "alertdialog")
        }
    }

    /**
     * The checks run in a fixed order: selection, keyword quota, runtime permissions, notification
     * access, exact alarms, write settings. Each check that shows UI returns false, and that UI's
     * callback calls back in. Example: turnProfile(true) passes (true, true, true), a missing
     * write-settings access shows dialog 80, its positive button passes (false, true, true), and
     * this requests system screen 13. onActivityResult 13 then passes (false, false, true), which
     * clears the write-settings check and launches the auto-reset coroutine.
     */
    private fun checkPermissionsAndActivate(
        decribeDoNotDisterb: Boolean,
        checkWriteSettingsAccess: Boolean,
        checkWhiteList: Boolean
    ): Boolean {
        Logger.debug(
            "SetProfile", "activateProfile" +
                " decribeDoNotDisterb=" + decribeDoNotDisterb +
                " checkWriteSettingsAccess=" + checkWriteSettingsAccess +
                " checkWhiteList=" + checkWhiteList
        )
        // Single mode with no selection stops here.
        if (!allProfilesMode && selectedProfile == null) {
            return false
        }

        if (!allProfilesMode) {
            if (checkKeywordLimit()) {
                return false
            }
        }

        // check READ_CONTACTS permission
        val requestReadContacts = if (allProfilesMode) true else hasSelectedProfileContacts

        // bluetooth profiles need additional permissions
        val needNotificationAccess =
            if (allProfilesMode) hasActiveProfileInList else selectedProfile!!.isBluetooth
        var requiredPermissions: Array<String?>? = null
        if (needNotificationAccess) {
            requiredPermissions = requiredNotificationPermissions
        }

        // A false result means permissions are still outstanding. onPermissionsReady is the hook
        // that calls back in with all flags true.
        if (!checkPermissions(
                requestReadContacts,
                true, requiredPermissions
            )
        ) {
            return false
        }

        // askNotificationAccessIfMissing returns true when it had to ask; onActivityResult 1011
        // resumes once this package is an enabled listener.
        if ((if (allProfilesMode) hasAnyActiveStatus() else this.isSelectedStatusActive)) {
            if (askNotificationAccessIfMissing()) {
                return false
            }
        }
        Logger.debug(
            "SetProfile",
            "activateProfile HAS notification permissions"
        )

        // check alarm manager permission
        val needExactAlarmPermission = if (allProfilesMode) hasEligibleProfile() else isEligibleToActivate(selectedProfile!!)
        Logger.debug("SetProfile", "needExactAlarmPermission=" + needExactAlarmPermission)
        if (needExactAlarmPermission) {
            if (askExactAlarmPermissionIfDenied()) {
                return false
            }
        }

        Logger.debug(
            "SetProfile",
            "activateProfile HAS AlarmManager permissions"
        )

        // The write-settings check comes last and returns true when it showed a dialog or opened a
        // system screen.
        val needShowWriteSettingsAccess: Boolean =
            checkWriteSettingsAccess(decribeDoNotDisterb, checkWriteSettingsAccess)
        if (needShowWriteSettingsAccess) {
            return false
        }

        // The coroutine runs on Main after this method has returned true, so callers see true
        // before activation has finished.
        launch {
            checkAutoResetPermissions()
        }
        // Only the path that goes on to activation returns true. Activation finishes later in
        // activateProfileEnd, reached from this coroutine, the auto-reset dialog or the unused-apps
        // screen; a profile it cannot turn on is put back by the list refresh.
        return true
    }

    /**
     * In single mode it turns the selected profile on with dialogs allowed and the status handler
     * notified, and a false result skips the event. In all-profiles mode the bulk task is launched
     * and allProfilesMode is reset before that task runs. The task receives currentType as an
     * argument and does not read the flag.
     */
    private fun activateProfileEnd(): Boolean {
        Logger.debug("SetProfile", "activateProfileEnd")
        if (allProfilesMode) {
            launch {
                activeAllProfilesAsyncTask(currentType)
            }
        } else {
            val res = turnProfileOn(selectedProfile, true, true)
            if (!res) {
                return res
            }
        }
        allProfilesMode = false

        sendEvent(
            "ui_action",
            "profile",
            "turn_on"
        )

        return true
    }

    /**
     * The unused-app restrictions status as PackageManagerCompat.getUnusedAppRestrictionsStatus
     * (androidx.core 1.7, above the build's core 1.6) gives it on API 30+, the only versions that
     * call this: DISABLED (2) for an exempt app, else API_30 (4).
     */
    private suspend fun suspendHasAutoResetPermissions(): Boolean {
        return suspendCoroutine { cont ->
            Logger.debug("SetProfile", "suspendHasAutoResetPermissions")
            // A package manager that reports this app as exempt from auto-revoke gives false, so
            // no dialog is shown. Both values picked here are matched by the when, so the
            // continuation is always resumed.
            val exemptStatus: Int? = if (appContext.packageManager.isAutoRevokeWhitelisted) 2 else 4
            when (exemptStatus) {
                // restrictions status unknown, not available or disabled
                0, 1, 2 -> {
                    cont.resume(false)
                }

                // restrictions are enabled
                3, 4, 5 -> {
                    cont.resume(true)
                }
            }
        }
    }

    /**
     * Runs on Main in the scope's context, and only the status query moves to IO. Three exits go
     * straight to activateProfileEnd: below API 30, the user opted out, or no restriction.
     * Otherwise the dialog's buttons finish activation.
     */
    private suspend fun checkAutoResetPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            activateProfileEnd()
            return
        }
        if (preferences.getBoolean("show_remove_auto_reset_permissions_dialog", false)) {
            activateProfileEnd()
            return
        }
        val hasAutoReset = withContext(Dispatchers.IO) {
            suspendHasAutoResetPermissions()
        }
        Logger.debug("SetProfile", "checkAutoResetPermissions hasAutoReset=" + hasAutoReset)
        if (hasAutoReset) {
            showRemoveAutoResetPermissionsDialog()
            return
        }
        activateProfileEnd()
    }

    /**
     * The argument is a status type. Each profile is turned on in the IO block without dialogs or
     * per-profile handler calls, and the handler refreshes once on Main afterwards. For type 3
     * only profiles within keyword quota are activated. For other types, default profiles are
     * activated only when isProfileAllowedFor allows them.
     */
    private suspend fun activeAllProfilesAsyncTask(status: Int) {
        val hasAutoReset = withContext(Dispatchers.IO) {
            val profiles = DbHandler.getInstance(appContext).profileDao.getProfilesByType(status)
            var needPermission = true
            for (profile in profiles) {
                var typeIsValid = false

                // Type 3 is decided by quota alone, so isProfileAllowedFor is not consulted for
                // it.
                if (status != 3) {
                    if (isProfileAllowedFor(profile)) {
                        typeIsValid = true
                    }
                }

                // turn on all responders with keywords if needed
                if (typeIsValid || (status == 3 && hasKeywordQuota(
                        profile
                    ))) {
                    val res = turnProfileOn(profile, false, false)
                    Logger.debug(
                        "SetProfile",
                        "ActiveAllProfilesAsyncTask doInBackground profile id=" + profile.id + " activated=" + res
                    )
                } else {
                    // keyword profile is not activated when quota is exceeded
                    needPermission = status != 3
                }
            }
            // The loop runs under withContext(Dispatchers.IO). The refresh and the dialog below
            // switch back to Main because they touch the UI.
            needPermission
        }

        withContext(Dispatchers.Main) {
            // notify status handler
            StatusHandlerUtils.refreshAllProfilesAction(false, CallsAutoresponderApplication.getAppContext())
            // hasAutoReset holds the value of needPermission computed above, so the subscription
            // dialog appears only after keyword profiles were skipped.
            if (!hasAutoReset) {
                showNeedMoreSubscriptionsDialog()
            }
        }
    }

    @Synchronized
    fun refreshProfiles() {
        for (listener in profileRefreshListeners) {
            listener.onProfileRefresh()
        }
    }

    @Synchronized
    fun removeProfileRefreshListener(listenerToRemove: ProfileRefreshListener) {
        Logger.debug(
            "SetProfile",
            "removeProfileRefreshListener listener=$listenerToRemove"
        )
        profileRefreshListeners.remove(listenerToRemove)
    }

    /**
     * Maps dialog ids to the next step. 80 and 89 skip the explanation and request the system
     * screen; 85 passes no flags; 86 and 90 pass only checkWhiteList. 82 requests the Bluetooth
     * permissions under code 12, 83 asks for notification-policy access under code 21, and 109
     * opens the exact-alarm settings and then runs the base handling.
     */
    override fun doPositiveClick(id: Int, closeDialog: Boolean) {
        Logger.debug("SetProfile", "doPositiveClick id=$id")
        when (id) {
            38, 40 -> {
                refreshProfiles()
            }

            42 -> {
                openSetScreen()
            }

            80, 89 -> {
                checkPermissionsAndActivate(false, true, true)
            }

            109 -> {
                openExactAlarmSettings()
                super.doPositiveClick(id, closeDialog)
            }
            // A true return means the permissions are already held (nothing was requested), so
            // activation continues without waiting.
            82 -> if (requestPermissions(
                    12,
                    requiredNotificationPermissions.requireNoNulls(),
                    true
                )
            ) {
                onBluetoothPermissionsGranted()
            }
            // Activation goes on at once only when requestNotificationPolicyAccess returns false.
            83 -> if (!PermissionUtils.requestNotificationPolicyAccess(
                    this,
                    21
                )
            ) {
                onDoNotDisturbAccessGranted()
            }
            85 -> {
                checkPermissionsAndActivate(false, false, false)
            }
            86, 90 -> {
                checkPermissionsAndActivate(false, false, true)
            }
            67, 68 -> {
                startActivity(Intent(appContext, InsertKeywordCode::class.java))
            }
            69 -> {
                try {
                    val keywordSubscribeClass =
                        Class.forName(AppConfig.getBuyCreditsActivityClassName())
                    val intent = Intent(
                        appContext, keywordSubscribeClass
                    )
                    startActivity(intent)
                } catch (e: Exception) {
                    Logger.error(
                        "SetProfile",
                        "Start KeywordSubscribeClass exception: " + e.message
                    )
                }
            }
            91 -> openNotificationListenerSettings()
            else -> super.doPositiveClick(id, closeDialog)
        }
    }

    /**
     * Declining dialog 38, 42 or 82 refreshes the lists so the profile shows as off. Declining 83
     * goes on without notification-policy access and with no flags set.
     */
    override fun doNegativeClick(id: Int) {
        Logger.debug("SetProfile", "doNegativeClick id=$id")
        when (id) {
            38, 42 -> {
                refreshProfiles()
            }
            82 -> {
                refreshProfiles()
            }
            83 -> {
                checkPermissionsAndActivate(false, false, false)
            }
            else -> super.doNegativeClick(id)
        }
    }

    /**
     * The base selection refresh comes first, then every registered page list is reloaded.
     */
    override fun refreshSelection() {
        super.refreshSelection()

        refreshProfiles()
    }

    /** A row's delete checkbox (BaseActivity.showDeleteCheckbox) changed: update selectedIds. */
    override fun onItemChecked(position: Int, isChecked: Boolean) {
        currentPageFragment.checkDeleteItem(position, isChecked)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Logger.debug(
            "SetProfile",
            "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode
        )

        // Results of the write-settings requests return before the RESULT_OK list refresh. The
        // access is checked again with the same vibrate-off setting used for the request.
        if (requestCode == 13 || requestCode == 14) {
            if (!PermissionUtils.checkNotificationPermissionIfRequired(appContext, needVibrateOff())) {
                showBatteryOptimizationDialog()
            } else {
                checkPermissionsAndActivate(false, false, true)
            }
            return
        }
        // 1011 is the request code of both the notification-listener and the exact-alarm settings
        // screens. Activation resumes if this package now appears among the enabled listener
        // packages, otherwise if exact alarms are now allowed.
        if (requestCode == 1011) {
            val listenerPackages: Set<String> =
                NotificationManagerCompat.getEnabledListenerPackages(this)
            if (listenerPackages.contains(this.packageName)) {
                checkPermissionsAndActivate(true, true, true)
                return
            }
        }
        // Only reached when no listener match returned above; on API 31+ a result with code 1011
        // can also resume because exact alarms are now allowed.
        if (requestCode == 1011 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager: AlarmManager =
                getSystemService(ALARM_SERVICE) as AlarmManager
            if (alarmManager.canScheduleExactAlarms()) {
                checkPermissionsAndActivate(true, true, true)
            }
        }
        // Codes 2, 3 and 5 from the add, set and edit screens reach here, as does a 1011 result
        // that resumed nothing; RESULT_OK refreshes the lists.
        if (resultCode == RESULT_OK) {
            onListChanged()
        }
    }

    override fun onContextMenuClosed(menu: Menu) {
        Logger.debug("SetProfile", "onContextMenuClosed")
        currentPageFragment.clearContextSelection(menu)
        super.onContextMenuClosed(menu)
    }

    /**
     * References are cleared before super.onDestroy, and the job is cancelled last, so any pending
     * Main block of activeAllProfilesAsyncTask is dropped. job is created before onCreateContent's
     * early return, so cancel() has a job even when the help redirect finished the screen.
     */
    override fun onDestroy() {
        Logger.debug("SetProfile", "onDestroy")
        selectedProfile = null
        synchronized(this) {
            profileRefreshListeners.clear()
        }
        if (pagerAdapter != null) {
            pagerAdapter!!.clearPages()
        }
        pagerAdapter = null
        viewPager = null
        // This clears the companion reference, so refreshProfilesStatic does nothing after
        // destroy.
        instance = null
        super.onDestroy()

        cancel()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View, pos: Int, id: Long) {
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onResume() {
        Logger.debug("SetProfile", "onResume")
        super.onResume()

        // A set skipResumeRefresh skips one refresh; it is reset on every resume, so at most one
        // is skipped.
        if (!skipResumeRefresh) {
            refreshProfiles()
        }
        skipResumeRefresh = false
    }

    override fun onStart() {
        super.onStart()

        // The listener is registered in onStart and cleared in onStop, so onMessage snackbars
        // appear only while the screen is visible.
        StatusHandlerUtils.setListener(this)
        // The warning event is sent only when packageNames holds text.
        if (packageNames.toString().isNotEmpty()) {
            sendEvent(
                "warning_action",
                "menu_press",
                packageNames.toString()
            )
        }
    }

    override fun onStop() {
        StatusHandlerUtils.clearListener()
        super.onStop()
    }

    override fun onDeleteModeChanged(visibility: Boolean) {
        // Delete mode hides the use-as-home row; the !! throws if the layout lacks it.
        useAsHomeLayout!!.setVisibility(if (visibility) View.GONE else View.VISIBLE)
    }

    /**
     * The edit activity class depends on the status type; request code 5 refreshes the lists on
     * RESULT_OK.
     */
    fun openEditStatusScreen(statusId: Int, statusType: Int) {
        val setActivityClass =
            CallsAutoresponderApplication.getEditStatusActivityClass(statusType)
        // open edit screen with selected statusId
        val editIntent = Intent(appContext, setActivityClass)
        editIntent.putExtra("open_add", false)
        editIntent.putExtra("status_id", statusId)
        editIntent.putExtra("status_type", statusType)
        Logger.debug(
            "SetProfile",
            "open edit status for status id $statusId"
        )
        startActivityForResult(editIntent, 5)
    }

    /**
     * Applies only in apps with the responder enabled and while show_write_settings is true, which
     * it is by default. With decribeDoNotDisterb set it shows explanation dialog 80 or 89.
     * Otherwise, with checkWriteSettingsAccess set, it opens system screen 13 or 14 and saves
     * show_write_settings as false, so later calls skip this check entirely. A true result means
     * activation must wait.
     */
    protected fun checkWriteSettingsAccess(
        decribeDoNotDisterb: Boolean,
        checkWriteSettingsAccess: Boolean
    ): Boolean {
        if (AppConfig.isResponderEnabled(appContext)) {
            val needVibrateOff = needVibrateOff()
            val showWriteSettingsAccess = preferences.getBoolean("show_write_settings", true)
            Logger.debug(
                "SetProfile",
                "activateProfile needVibrateOff=" + needVibrateOff + " showWriteSettingsAccess=" + showWriteSettingsAccess
            )
            if (showWriteSettingsAccess) {
                if (decribeDoNotDisterb && !PermissionUtils.checkNotificationPermissionIfRequired(appContext, needVibrateOff)) {
                    if (CallsAutoresponderApplication.getWriteSettingsMode() == 12) {
                        val dialog: AlertDialogFragment = AlertDialogFragment.newInstance(
                            80,
                            R.string.warning_title,
                            R.string.write_settings_access_description,
                            R.string.btn_ok,
                            0
                        ).setListener(this)
                        dialog.show(supportFragmentManager, "alertdialog")
                    } else if (CallsAutoresponderApplication.getWriteSettingsMode() == 11) {
                        val dialog: AlertDialogFragment = AlertDialogFragment.newInstance(
                            89,
                            R.string.warning_title,
                            R.string.write_settings_access_description,
                            R.string.btn_ok,
                            0
                        ).setListener(this)
                        dialog.show(supportFragmentManager, "alertdialog")
                    }
                    return true
                }
                if (checkWriteSettingsAccess && !PermissionUtils.checkNotificationPermissionIfRequired(appContext, needVibrateOff)) {
                    if (CallsAutoresponderApplication.getWriteSettingsMode() == 12) {
                        PermissionUtils.requestWriteSettingsAccess(this, 13)
                    } else if (CallsAutoresponderApplication.getWriteSettingsMode() == 11) {
                        PermissionUtils.requestNotificationPolicyAccess(this, 14)
                    }
                    preferences.saveBoolean("show_write_settings", false, true)
                    return true
                }
            }
        }
        return false
    }

    /**
     * A null profile is logged and ignored. Otherwise the new start day is saved, the profile is
     * marked active, the status handler is told, and the lists are refreshed.
     */
    protected fun startProfileInFeature(profile: Profile?, nextTime: LongArray) {
        if (profile == null) {
            Logger.debug("SetProfile", "Can not startProfileInFeature. Selected profile NULL")
            return
        }
        Logger.debug(
            "SetProfile",
            "startProfileInFeature nextTimeStart=" + Date(nextTime[0]) + " nextTimeEnd=" + Date(nextTime[1])
        )
        ScheduleUtils.setStartDateToProfile(profile, nextTime[0])
        appGlobals.profileDao.updateProfile(appContext, profile)
        appGlobals.profileDao.setActive(profile.id, true)
        StatusHandlerUtils.activateProfile(false, appContext, profile.id)
        refreshProfiles()
    }

    /**
     * Asking for the state the profile already has returns true with no work. Turning off clears
     * the start date for type 1 or sender type 2, always clears the end date on selectedProfile,
     * and removes the profile from the status handler. Turning on returns the result of
     * checkPermissionsAndActivate, so false means a check stopped it for now.
     */
    fun turnProfile(activate: Boolean): Boolean {
        Logger.debug(
            "SetProfile", "turnProfile active=" + activate +
                " selectedProfile.getIsActive=" + selectedProfile!!.isActive
        )
        if (selectedProfile!!.isActive == activate) {
            return true
        }

        var res = true
        if (!activate) {
            Logger.debug("SetProfile", "turn status OFF id=" + selectedProfile!!.id)
            if (selectedProfile!!.status.type == 1 ||
                selectedProfile!!.senderType == 2
            ) {
                selectedProfile!!.setStartDate(null)
            }

            selectedProfile!!.setEndDate(null)
            StatusHandlerUtils.removeProfile(
                false, appContext, selectedProfile!!.id
            )
        } else {
            Logger.debug(
                "SetProfile",
                "process turn status ON id=" + selectedProfile!!.id
            )

            // Clears any all-profiles mode left from an earlier bulk request, so every check looks
            // at selectedProfile.
            allProfilesMode = false
            res = checkPermissionsAndActivate(true, true, true)
        }

        return res
    }

    /**
     * Non-default profiles are always allowed; default ones only when the app has a default
     * status.
     */
    private fun isProfileAllowedFor(profile: Profile): Boolean {
        return !profile.isDefault || AppConfig.hasDefaultStatus(appContext)
    }

    protected fun getLayoutId(): Int {
        return R.layout.set_profile
    }

    fun toRunnable(f: () -> Unit): Runnable {
        return Runnable { f() }
    }

    protected fun getTitleId(): Int {
        return R.string.profiles_title
    }

    override fun getSelectedIds(): ArrayList<Long> {
        return DbHandler.getInstance(appContext).profileDao.getProfileIdsForType(currentType, false)
    }

    override fun onMessage(info: String) {
        // The snackbar is attached to the activity's content root; the !! throws if the content
        // view is missing.
        Snackbar.make(findViewById<View>(android.R.id.content)!!, info, Snackbar.LENGTH_LONG).show()
    }

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onPermissionsReady() {
        // Starts the chain again with all flags, so explanation dialogs can appear again.
        checkPermissionsAndActivate(true, true, true)
    }

    /**
     * Open for subclasses; continues without write-settings dialogs or system screens.
     */
    protected open fun onDoNotDisturbAccessGranted() {
        checkPermissionsAndActivate(false, false, false)
    }

    interface ProfileRefreshListener {
        fun onProfileRefresh()
    }

    /**
     * Pages are added in a fixed order (responder 1, keyword 3, sender 2, subscription 4), each
     * only when AppConfig enables it. fragments, titles and types are parallel, with index i
     * describing one page. Example: an app with keywords and sender only gives types [3, 2].
     */
    inner class ProfilesPagerAdapter(manager: FragmentManager?) :
        FragmentPagerAdapter(manager!!) {
        private var fragments: MutableList<ProfileFragment> =
            ArrayList()
        private var titles: MutableList<String> = ArrayList()
        private val types: MutableList<Int> = ArrayList()

        init {
            if (AppConfig.isResponderEnabled(appContext) || AppConfig.isWhatsappOnlyResponder(appContext)) {
                fragments.add(
                    ProfileFragment.newInstance(
                        1,
                        R.string.add_responder_profile
                    )
                )
                titles.add(getString(R.string.responder_profile))
                types.add(1)
            }
            if (AppConfig.hasKeywords(appContext)) {
                fragments.add(
                    ProfileFragment.newInstance(
                        3,
                        R.string.add_keyword_profile
                    )
                )
                titles.add(getString(R.string.keyword_responder_profile))
                types.add(3)
            }
            if (AppConfig.isSenderEnabled(appContext)) {
                fragments.add(
                    ProfileFragment.newInstance(
                        2,
                        R.string.add_sender_profile
                    )
                )
                titles.add(getString(R.string.sender_profile))
                types.add(2)
            }
            if (AppConfig.hasSubscription(appContext)) {
                fragments.add(
                    ProfileFragment.newInstance(
                        4,
                        R.string.add_responder_profile
                    )
                )
                titles.add(getString(R.string.subscription_message_profile))
                types.add(4)
            }
        }

        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * Positions past the titles give an empty title, for example after clearPages.
         */
        override fun getPageTitle(position: Int): CharSequence {
            if (position < titles.size) {
                return titles[position]
            } else {
                return ""
            }
        }

        /**
         * Returns the instance stored in fragments, so currentPageFragment works on the same
         * objects this adapter created.
         */
        override fun getItem(position: Int): ProfileFragment {
            return fragments[position]
        }

        /**
         * Returns the first page with the type. An unknown type, such as currentType -1, opens the
         * first page; for types [3, 2], type 2 gives 1.
         */
        fun getPositionForType(type: Int): Int {
            for (i in types.indices) {
                if (types[i] == type) {
                    return i
                }
            }
            return 0
        }

        /**
         * After this, getCount reports 0.
         */
        fun clearPages() {
            fragments.clear()
            titles.clear()
        }
    }

    companion object {
        @JvmField
        protected var instance: SetProfile? = null

        @JvmStatic
        fun refreshProfilesStatic() {
            // The reference is copied to a local, so the null check and the call use the same
            // object.
            val current = instance
            if (current != null) {
                current.refreshProfiles()
            }
        }
    }

    /**
     * Returns false after sending a first-start user to Help and finishing. Otherwise it builds
     * the layout, toolbar, pager and tabs in that order, since the tabs and page selection need
     * the adapter.
     */
    override fun onCreateContent(savedInstanceState: Bundle?): Boolean {
        Logger.debug("SetProfile", "initialization")

        job = Job()

        instance = this
        helpShown = false

        // default type depends on the application variant
        val defaultType = if (AppConfig.isResponderEnabled(appContext) ||
            AppConfig.isWhatsappOnlyResponder(appContext)
        ) {
            1
        } else if (AppConfig.hasKeywords(appContext)) {
            3
        } else if (AppConfig.isSenderEnabled(appContext)) {
            2
        } else if (AppConfig.hasSubscription(appContext)) {
            4
        } else {
            -1
        }

        val intent = intent
        currentType = intent.getIntExtra("status_type", defaultType)
        showActivateDescrDialog = intent.getBooleanExtra("show_activate_dialog", false)
        Logger.debug(
            "SetProfile",
            "initialization currentType=" + currentType + " showActivateDescrDialog=" + showActivateDescrDialog
        )
        // run_status 3 triggers Help once, since it is saved as 4 before finishing; the default is
        // 1.
        val savedRunStatus = preferences.getInt("run_status", 1)
        if (AppConfig.showHelpOnFirstStart(
                appContext
            ) && savedRunStatus == 3
        ) {
            // Start Help for first start
            helpShown = true
            val helpIntent = Intent(appContext, Help::class.java)
            helpIntent.putExtra(
                "first_start",
                true
            )
            startActivity(helpIntent)
            preferences.saveInt(
                "run_status", 4, true
            )

            finish()
            return false
        }

        setContentView(getLayoutId())

        useProfilesListAsHome =
            preferences.getBoolean("use_profiles_list_as_home", false)
        initToolBarDefault(
            getTitleId(),
            if (useProfilesListAsHome) R.drawable.ic_exit_white else R.drawable.ic_home_white,
            true
        )

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)!!

        viewPager = findViewById(R.id.viewpager)
        setupViewPager(viewPager!!)
        tabLayout.setupWithViewPager(viewPager)

        val positionForType = pagerAdapter!!.getPositionForType(currentType)
        Logger.debug(
            "SetProfile",
            "initialization currentType position=" + positionForType
        )
        // Shows the page for currentType; an unknown type selects position 0.
        viewPager?.setCurrentItem(positionForType)

        floatingActionButton = findViewById(R.id.floatingActionButton)

        useAsHomeCheckBox = findViewById(R.id.use_as_home_cb)
        useAsHomeLayout = findViewById(R.id.use_as_home_layout)

        floatingActionButton?.bringToFront()
        floatingActionButton?.setOnClickListener { v: View -> onFabClick(v) }

        // The row is hidden in keyword apps, or when this is the task root and the option is off.
        // The box is checked before the listener is attached, so initialising it does not fire
        // onUseAsHomeChanged.
        if (AppConfig.hasKeywords(appContext) || (isTaskRoot && !useProfilesListAsHome)) {
            // hide check use as home for keyword
            useAsHomeLayout?.setVisibility(View.GONE)
        } else {
            // init & set listener
            useAsHomeCheckBox?.setChecked(useProfilesListAsHome)
            useAsHomeCheckBox
                ?.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                    onUseAsHomeChanged(
                        buttonView, isChecked
                    )
                }
        }

        // The comma-separated resource is split as is and spread into a mutable list.
        freeKeywords = ArrayList(
            listOf(
                *appContext.resources.getString(R.string.free_keywords)
                    .split(",")
                    .toTypedArray())
        )

        return true
    }

    /**
     * Turning off removes every profile of currentType through the status handler in one call.
     * Turning on sets allProfilesMode before the checks, so each check looks at the whole type and
     * activateProfileEnd takes the bulk path.
     */
    fun turnAllProfiles(activate: Boolean): Boolean {
        Logger.debug(
            "SetProfile",
            "turnAllProfiles active=$activate"
        )

        var res = true
        if (!activate) {
            // turn off all statuses
            StatusHandlerUtils.removeAllProfiles(
                false, appContext, currentType
            )
        } else {
            allProfilesMode = true
            res = checkPermissionsAndActivate(true, true, true)
        }

        return res
    }

    fun onStatusChanged(status: Int, isActive: Boolean) {
        // Both arguments are ignored; only the visible page reloads.
        this.currentPageFragment.onProfileRefresh()
    }

    override fun canDeleteSelected(): Boolean {
        Logger.debug("SetProfile", "processDelete")
        // Deletes the ids given by selectedIds and always reports success.
        appGlobals.profileDao.deleteProfiles(selectedIds)
        return true
    }

    @Synchronized
    fun addProfileRefreshListener(listener: ProfileRefreshListener) {
        Logger.debug(
            "SetProfile", "addProfileRefreshListener listener=$listener"
        )
        // contains uses equals, so the same listener is registered only once.
        if (!profileRefreshListeners.contains(listener)) {
            profileRefreshListeners.add(listener)
        }
    }

    private fun onBluetoothPermissionsGranted() {
        // With the Bluetooth permissions granted, the chain goes on with no flags set.
        checkPermissionsAndActivate(false, false, false)
    }

    private fun onListChanged() {
        refreshProfiles()
    }

    override fun onHomeSelected(): Boolean {
        // As task root or when used as home, it finishes with result code -10; otherwise the base
        // activity handles Home. Either way the event is reported as handled.
        if (isTaskRoot || useProfilesListAsHome) {
            setResult(-10)
            finish()
        } else {
            super.onHomeSelected()
        }
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
