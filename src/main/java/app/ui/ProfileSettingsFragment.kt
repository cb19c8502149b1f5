/*
 * Builds a settings screen in code and reacts to changes made in it. onCreatePreferences creates
 * the screen, finds the preferences it may hide, sets their visibility from AppConfig flags, then
 * registers for preference changes. Every key carries the rootKey passed in as a prefix, so each
 * prefix keeps separate values under the same layout. Turning on read-out or TTS-only mode
 * launches a TTS data check; a failed check unchecks that switch and may show a dialog that offers
 * the TTS data installer. Contacts-only switches request the contacts permission and are unchecked
 * when it is denied.
 */
package app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference
import com.google.android.material.snackbar.Snackbar
import com.zalneren.callsautoresponder.CallsAutoresponderApplication
import com.zalneren.callsautoresponder.screen.preference.NumberEditTextPreference
import com.zalneren.web.keywordsmsautoreply.R
import app.billing.model.AppConfig
import app.dialog.AlertDialogFragment
import app.listeners.DialogClickListener
import logging.Logger

class ProfileSettingsFragment : PreferenceFragmentCompat(),
        SharedPreferences.OnSharedPreferenceChangeListener,
        DialogClickListener {

    companion object {
        private const val TAG = "ProfileSettingsFragment"
        private const val ALERT_DIALOG_TAG = "alertdialog"
        /**
         * Dialog ids are handed to AlertDialogFragment and come back in doPositiveClick, where
         * both the missing-engine and missing-language dialogs lead to the installer.
         */
        private const val DIALOG_ID_MISSING_TTS_ENGINE = 58
        private const val DIALOG_ID_MISSING_TTS_ENGINE_LANG = 59
        /**
         * Request codes come back in onRequestPermissionsResult and tell it which contacts switch
         * to uncheck after a denial.
         */
        private const val PERMISSION_CONTCATS_CALL_ID = 1113
        private const val PERMISSION_NONCONTATS_CALL_ID = 1114
    }

    private var preferences: SharedPreferences? = null
    private var messengersCategory: PreferenceCategory? = null
    private var readOutPreference: SwitchPreference? = null
    private var ttsOnlyPreference: SwitchPreference? = null
    private var ttsSpeedPreference: Preference? = null
    private var whatsappGroupPreference: Preference? = null
    private var whatsappBusinessGroupPreference: Preference? = null
    private var facebookGroupPreference: Preference? = null
    private var facebookTitlePreference: Preference? = null
    private var viberGroupPreference: Preference? = null
    private var signalGroupPreference: Preference? = null
    private var answerOnceTimeTitle: String? = null
    /**
     * Prefix added to every preference key, taken from rootKey. It stays empty when no rootKey is
     * given, so keys are then used exactly as written.
     */
    private var keyPrefix: String = ""

    /**
     * Both launchers are registered in field initializers, while the fragment is being
     * constructed, because registerForActivityResult must be called before the fragment reaches
     * the created state. Each one sends its result to the handler for its own switch.
     */
    private val checkTtsReadLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onCheckTtsReadResult(result)
        }

    private val checkTtsOnlyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onCheckTtsOnlyResult(result)
        }

    /**
     * The default is a string, for example "7" for the short-number length. The edit box is set to
     * numeric input each time the preference binds its dialog.
     */
    private fun addNumberPreference(category: PreferenceCategory, preferenceKey: String, @StringRes title: Int, @StringRes summary: Int, @StringRes dialogTitle: Int, defaultValue: String?) {
        val numberPref = NumberEditTextPreference(context)
        numberPref.key = preferenceKey
        numberPref.setTitle(title)
        numberPref.setSummary(summary)
        numberPref.setDialogTitle(dialogTitle)
        // Turning single-line titles off lets long titles wrap instead of being cut to one line.
        numberPref.isSingleLineTitle = false
        numberPref.setDefaultValue(defaultValue)
        numberPref.setOnBindEditTextListener { editText: EditText -> setNumericInputType(editText) }
        category.addPreference(numberPref)
    }

    private fun addSeekBarPreference(category: PreferenceCategory, preferenceKey: String, @StringRes title: Int) {
        val seekbarPref = SeekBarPreference(requireContext())
        seekbarPref.key = preferenceKey
        seekbarPref.setTitle(title)
        seekbarPref.isSingleLineTitle = false
        // The range and default come from integer resources, so the seek bar limits are changed
        // there and not in code.
        seekbarPref.min = resources.getInteger(R.integer.seek_bar_min)
        seekbarPref.max = resources.getInteger(R.integer.seek_bar_max)
        seekbarPref.setDefaultValue(resources.getInteger(R.integer.seek_bar_default))
        category.addPreference(seekbarPref)
    }

    private fun addSwitchPreference(category: PreferenceCategory, preferenceKey: String, @StringRes title: Int, @StringRes summary: Int, defaultValue: Boolean) {
        val switchPreference = SwitchPreference(requireContext())
        switchPreference.key = preferenceKey
        switchPreference.setTitle(title)
        switchPreference.setSummary(summary)
        switchPreference.isSingleLineTitle = false
        switchPreference.setDefaultValue(defaultValue)
        category.addPreference(switchPreference)
    }

    /**
     * Returns true when READ_CONTACTS is already granted. Otherwise it starts the request and
     * returns false, and the outcome arrives later in onRequestPermissionsResult under
     * requestCode.
     */
    private fun requestContactsPermission(requestCode: Int): Boolean {
        return if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), requestCode)
            false
        }
        else {
            true
        }
    }

    /**
     * On a pass with no TTS locale set, nothing more happens. An engine that fails to start means
     * no engine is available. LANG_MISSING_DATA or LANG_NOT_SUPPORTED means the engine lacks the locale.
     * Every failing case shows a dialog whose positive button opens the data installer.
     */
    private fun handleTtsCheckResult(resultCode: Int) {
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

            // success, create the TTS instance
            if (CallsAutoresponderApplication.getTtsLocale() != null) {
                // tts is declared before it is assigned so that the onInit lambda can reach the
                // instance it belongs to.
                var tts: TextToSpeech? = null
                // The engine answers only once it is bound, so the query waits for onInit; an
                // engine that fails to start counts as no engine.
                tts = CallsAutoresponderApplication.getInstance().createTextToSpeech(requireContext()) { status ->
                    if (status != TextToSpeech.SUCCESS) {
                        val dialog = AlertDialogFragment.newInstance(DIALOG_ID_MISSING_TTS_ENGINE, R.string.warning, R.string.missing_tts_text_dlg, R.string.btn_add, R.string.btn_cancel)
                        dialog.setListener(this)
                        dialog.show(childFragmentManager, ALERT_DIALOG_TAG)
                    }
                    else {
                        var ttsAvailability = tts?.isLanguageAvailable(CallsAutoresponderApplication.getTtsLocale())
                        // The engine is shut down right after the query, so each check binds and
                        // releases its own instance.
                        tts?.shutdown()
                        // Any other availability result, such as LANG_AVAILABLE or
                        // LANG_COUNTRY_AVAILABLE, shows no dialog.
                        if (ttsAvailability == TextToSpeech.LANG_MISSING_DATA || ttsAvailability == TextToSpeech.LANG_NOT_SUPPORTED) {
                            val dialog = AlertDialogFragment.newInstance(DIALOG_ID_MISSING_TTS_ENGINE_LANG, R.string.warning, R.string.missing_tts_lang_text_dlg, R.string.btn_add, R.string.btn_cancel)
                            dialog.setListener(this)
                            dialog.show(childFragmentManager, ALERT_DIALOG_TAG)
                        }
                    }
                }
            }
        } else {
            // A failed check shows the missing-engine dialog with title 0 and only the add button,
            // unlike the titled two-button dialog shown after a failed engine start.
            val dialog = AlertDialogFragment.newInstance(DIALOG_ID_MISSING_TTS_ENGINE, 0, R.string.missing_tts_text_dlg, R.string.btn_add)
            dialog.setListener(this)
            dialog.show(childFragmentManager, ALERT_DIALOG_TAG)
        }
    }

    /**
     * Handles the result of the check started by the TTS-only switch. On a failed check,
     * setChecked(false) also writes false to preferences. That write calls
     * onSharedPreferenceChanged again, but a false value starts no new check. The shared handler
     * then decides on a dialog.
     */
    private fun onCheckTtsOnlyResult(result: ActivityResult) {
        Logger.debug(TAG, "checkTtsOnlyActivityResultLauncher resultCode=" + result + ".resultCode")

        // tts isn't availabe
        if (result.resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            if (ttsOnlyPreference != null) {
                ttsOnlyPreference?.setChecked(false)
            }
        }
        handleTtsCheckResult(result.resultCode)
    }

    /**
     * Same flow as onCheckTtsOnlyResult, applied to the read-out switch.
     */
    private fun onCheckTtsReadResult(result: ActivityResult) {
        Logger.debug(TAG, "checkTtsReadActivityResultLauncher resultCode=" + result + ".resultCode")

        // tts isn't availabe
        if (result.resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            if (readOutPreference != null) {
                readOutPreference?.setChecked(false)
            }
        }
        handleTtsCheckResult(result.resultCode)
    }

    private fun createCategory(context: Context, @StringRes titleId: Int): PreferenceCategory {
        val category = PreferenceCategory(context)
        category.setTitle(titleId)
        category.isSingleLineTitle = false
        return category
    }

    /**
     * Adds the general switches and number fields. Defaults apply only to keys with no stored
     * value; for example, the ringer switch starts on and respond-after starts at "0".
     */
    private fun addGeneralCategory(root: PreferenceScreen) {
        val context = root.getContext()
        val category = createCategory(context, R.string.settings_general)
        // The category joins root before any child is added, because children attach to the
        // preference manager through their parent.
        root.addPreference(category)
        addSwitchPreference(category, keyPrefix + "respond_once_key",
                R.string.settings_replay_once_to_number_title, R.string.settings_replay_once_to_number, false)
        addNumberPreference(category, keyPrefix + "respond_after_key", R.string.settings_answer_once_time_title,
                R.string.setting_summary_respond_after_in_min, R.string.settings_enter_number_dialog_title,
                "0")
        addSwitchPreference(category, keyPrefix + "turn_off_ringer_key", R.string.settings_silent, R.string.settings_switch_summary,
                true)
        addSwitchPreference(category, keyPrefix + "read_out_key", R.string.settings_text_to_speech, R.string.settings_switch_summary,
                false)
        addSeekBarPreference(category, keyPrefix + "tts_spead_key", R.string.settings_tts_reading_spead)
        addSwitchPreference(category, keyPrefix + "tts_only_no_reepond_key", R.string.settings_tts_only_no_read,
                R.string.settings_switch_summary, false)
    }

    /**
     * Each messenger gets its own group-reply switch, all off by default. updateVisibility later
     * hides the ones whose messenger AppConfig reports as disabled.
     */
    private fun addMessengersCategory(root: PreferenceScreen) {
        val context = root.getContext()
        val category = createCategory(context, R.string.settings_messengers)
        root.addPreference(category)
        addSwitchPreference(category, keyPrefix + "respond_to_sms_group_key",
                R.string.settings_sms_replay_to_groups, R.string.settings_switch_summary, false)
        addSwitchPreference(category, keyPrefix + "respond_to_whatsapp_group_key",
                R.string.settings_whatsapp_replay_to_groups, R.string.settings_switch_summary, false)
        addSwitchPreference(category, keyPrefix + "respond_to_whatsappbusiness_group_key",
                R.string.settings_whatsapp_business_replay_to_groups, R.string.settings_switch_summary, false)
        addSwitchPreference(category, keyPrefix + "respond_to_facebook_group_key",
                R.string.settings_facebook_replay_to_groups, R.string.settings_switch_summary, false)
        addSwitchPreference(category, keyPrefix + "respond_to_viber_group_key",
                R.string.settings_viber_replay_to_groups, R.string.settings_switch_summary, false)
        addSwitchPreference(category, keyPrefix + "respond_to_signal_group_key",
                R.string.settings_signal_replay_to_groups, R.string.settings_switch_summary, false)
    }

    /**
     * Categories appear in the order they are added here: general, reply rules, then messengers.
     */
    private fun createPreferenceScreen(): PreferenceScreen {
        val root = preferenceManager.createPreferenceScreen(requireContext())
        addGeneralCategory(root)
        addReplayRulesCategory(root)
        addMessengersCategory(root)
        return root;
    }

    /**
     * Builds two categories: the reply rules, then an ignore-numbers category with the short and
     * long length settings.
     */
    private fun addReplayRulesCategory(root: PreferenceScreen) {
        val context = root.getContext()
        var category = createCategory(context, R.string.settings_replay_rules)
        root.addPreference(category)
        addSwitchPreference(category, keyPrefix + "respond_to_contacts_only_key",
                R.string.settings_replay_contacts_only, R.string.settings_switch_summary, false)
        addSwitchPreference(category, keyPrefix + "respond_to_noncontacts_only_key",
                R.string.settings_replay_non_contacts_only, R.string.settings_switch_summary, false)
        addSwitchPreference(category, keyPrefix + "respond_to_personilized_list_key",
                R.string.settings_replay_only_personilized, R.string.settings_switch_summary, false)
        addSwitchPreference(category, keyPrefix + "not_respond_to_emergency_list_key",
                R.string.settings_not_replay_emergency, R.string.settings_switch_summary, false)
        addSwitchPreference(category, keyPrefix + "respond_even_call_answerd_key",
                R.string.settings_replay_even_answered, R.string.settings_switch_summary, false)
        // category is reused, so the switches and numbers below go under the ignore-numbers title
        // and not the reply rules.
        category = createCategory(root.context, R.string.settings_ignore_numbers)
        root.addPreference(category)
        addSwitchPreference(category, keyPrefix + "ignore_short_numbers_key",
                R.string.settings_ignore_short_numbers, R.string.settings_switch_summary, true)
        // The short and long limits default to "7" and "15"; each pairs with the switch added just
        // before it.
        addNumberPreference(category, keyPrefix + "short_number_length_key",
                R.string.settings_ignore_shorter, R.string.setting_summary_digit_count, R.string.settings_enter_number_dialog_title,
                "7")
        addSwitchPreference(category, keyPrefix + "ignore_long_numbers_key",
                R.string.settings_ignore_long_numbers, R.string.settings_switch_summary, true)
        addNumberPreference(category, keyPrefix + "long_number_length_key",
                R.string.settings_ignore_longer, R.string.setting_summary_digit_count, R.string.settings_enter_number_dialog_title,
                "15")
        addSwitchPreference(category, keyPrefix + "not_respond_to_email_by_sms",
                R.string.settings_not_reply_to_emails_by_sms, R.string.settings_switch_summary, false)
    }

    /**
     * Must run after preferenceScreen is set, because findPreference searches the current screen.
     * A key missing from the screen leaves its field null, and setPreferenceVisible then skips it.
     */
    private fun bindPreferences() {
        messengersCategory = findPreference(keyPrefix + "messengersGroupsCategory") as PreferenceCategory?
        readOutPreference = findPreference(keyPrefix + "read_out_key") as SwitchPreference?
        ttsOnlyPreference = findPreference(keyPrefix + "tts_only_no_reepond_key") as SwitchPreference?
        ttsSpeedPreference = findPreference(keyPrefix + "tts_spead_key")
        whatsappGroupPreference = findPreference(keyPrefix + "respond_to_whatsapp_group_key")
        whatsappBusinessGroupPreference = findPreference(keyPrefix + "respond_to_whatsappbusiness_group_key")
        facebookGroupPreference = findPreference(keyPrefix + "respond_to_facebook_group_key")
        facebookTitlePreference = findPreference(keyPrefix + "respond_to_facebook_title_key")
        viberGroupPreference = findPreference(keyPrefix + "respond_to_viber_group_key")
        signalGroupPreference = findPreference(keyPrefix + "respond_to_signal_group_key")
        answerOnceTimeTitle = resources.getString(R.string.settings_answer_once_time)
    }

    /**
     * Opens the engine's data installer. When no activity handles the action, the exception is
     * caught and nothing is shown.
     */
    private fun installTtsData() {
        // missing data, install it
        try {
            val intent = Intent()
            intent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Reads only the first result, which matches the single permission requested. A null or empty
     * array counts as denied, as happens when the request is cancelled.
     */
    private fun isPermissionGranted(grantResults: IntArray?): Boolean {
        return grantResults != null &&
                grantResults.size != 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
    }

    private fun setNumericInputType(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
    }

    /**
     * The three TTS preferences share the read-SMS flag. The WhatsApp group switch shows when
     * either of two WhatsApp flags is set, and each other messenger switch follows its own flag.
     */
    private fun updateVisibility() {
        setPreferenceVisible(readOutPreference, AppConfig.isReadSmsEnabled(requireContext()))
        setPreferenceVisible(ttsOnlyPreference, AppConfig.isReadSmsEnabled(requireContext()))
        setPreferenceVisible(ttsSpeedPreference, AppConfig.isReadSmsEnabled(requireContext()))
        setPreferenceVisible(whatsappGroupPreference, AppConfig.isWhatsappResponderEnabled(requireContext()) ||
                AppConfig.isWhatsappOnlyResponder(requireContext()))
        setPreferenceVisible(whatsappBusinessGroupPreference, AppConfig.isWhatsappBusinessResponderEnabled(requireContext()))
        setPreferenceVisible(facebookGroupPreference, AppConfig.isFacebookResponderEnabled(requireContext()))
        setPreferenceVisible(facebookTitlePreference, AppConfig.isFacebookResponderEnabled(requireContext()))
        setPreferenceVisible(viberGroupPreference, AppConfig.isViberEnabled(requireContext()))
        setPreferenceVisible(signalGroupPreference, AppConfig.isSignalEnabled(requireContext()))
        // The messengers category is removed only when WhatsApp, WhatsApp Business and Facebook
        // are all disabled; the Viber and Signal flags play no part here.
        if (!AppConfig.isWhatsappResponderEnabled(requireContext()) &&
                !AppConfig.isWhatsappBusinessResponderEnabled(requireContext()) &&
                !AppConfig.isFacebookResponderEnabled(requireContext()) && preferenceScreen != null) {
            messengersCategory?.let { preferenceScreen.removePreference(it) }
        }
    }

    /**
     * A null preference is skipped, so a key absent from the screen causes no error here.
     */
    private fun setPreferenceVisible(preference: Preference?, visible: Boolean) {
        preference?.let {
            Logger.debug(TAG, "setVisibility for " + preference.key)
            preference.isVisible = visible
        }
    }

    /**
     * Launches the TTS data check.
     * Return true if the check activity was started, false if it could not be found and the missing engine dialog was shown instead.
     */
    private fun checkTtsData(launcher: ActivityResultLauncher<Intent>): Boolean {
        val intent = Intent()
        intent.action = TextToSpeech.Engine.ACTION_CHECK_TTS_DATA
        return try {
            // launch throws ActivityNotFoundException right away when no activity answers
            // ACTION_CHECK_TTS_DATA, and the catch below depends on that.
            launcher.launch(intent)
            true
        } catch (e: ActivityNotFoundException) {
            val dialog = AlertDialogFragment.newInstance(DIALOG_ID_MISSING_TTS_ENGINE, 0, R.string.missing_tts_text_dlg, R.string.btn_add)
            dialog.setListener(this)
            dialog.show(childFragmentManager, ALERT_DIALOG_TAG)
            false
        }
    }


    /**
     * Both TTS dialog ids lead to the installer. dontAsk is not read, and other ids do nothing.
     */
    override fun doPositiveClick(dialogId: Int, dontAsk: Boolean) {
        Logger.info(TAG, "doPositiveClick id=$dialogId")
        when (dialogId) {
            DIALOG_ID_MISSING_TTS_ENGINE, DIALOG_ID_MISSING_TTS_ENGINE_LANG -> installTtsData()
        }
    }

    /**
     * The neutral and negative choices change no settings.
     */
    override fun doNeutralClick(id: Int, checked: Boolean) {
    }

    override fun doNegativeClick(id: Int) {
    }

    /**
     * Unregisters the listener that onCreatePreferences registered, so no change is delivered to a
     * destroyed fragment.
     */
    override fun onDestroy() {
        if (preferences != null) {
            preferences!!.unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    /**
     * Only a denial does anything: the contacts switch that matches requestCode is unchecked. For
     * example, PERMISSION_NONCONTATS_CALL_ID turns off respond_to_noncontacts_only_key.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val isGranted = isPermissionGranted(grantResults)
        Logger.debug(TAG, "onRequestPermissionsResult requestCode=$requestCode isPermissionGranted=$isGranted")
        if (isGranted) {
            return
        }
        // The !! and cast need the prefixed key to exist on the current screen as a
        // SwitchPreference.
        when (requestCode) {
            PERMISSION_CONTCATS_CALL_ID -> {
                (preferenceScreen!!.findPreference<Preference>(keyPrefix + "respond_to_contacts_only_key") as SwitchPreference).setChecked(false)
            }
            PERMISSION_NONCONTATS_CALL_ID -> {
                (preferenceScreen!!.findPreference<Preference>(keyPrefix + "respond_to_noncontacts_only_key") as SwitchPreference).setChecked(false)
            }
        }
    }

    /**
     * Keys are compared with the prefix added, so only this screen's keys trigger work. Turning
     * read-out or TTS-only on starts a TTS check, and turning either off does nothing. Any change
     * to a contacts switch, on or off, asks for the contacts permission if it is missing. Turning
     * an ignore-numbers switch on shows a warning snackbar on the activity's content view.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        Logger.debug(TAG, "onSharedPreferenceChanged key=$key")

        // TTS was turned on
        if ((keyPrefix + "read_out_key").equals(key)) {
            if (sharedPreferences!!.getBoolean(key, false)) {
                checkTtsData(checkTtsReadLauncher)
            }
        } else if ((keyPrefix + "tts_only_no_reepond_key").equals(key)) {
            if (sharedPreferences!!.getBoolean(key, false)) {
                checkTtsData(checkTtsOnlyLauncher)
            }
        } else if ((keyPrefix + "respond_to_contacts_only_key").equals(key)) {
            requestContactsPermission(PERMISSION_CONTCATS_CALL_ID)
        } else if ((keyPrefix + "respond_to_noncontacts_only_key").equals(key)) {
            requestContactsPermission(PERMISSION_NONCONTATS_CALL_ID)
        } else if ((keyPrefix + "ignore_long_numbers_key").equals(key)) {
            if (sharedPreferences!!.getBoolean(key, false)) {
                Snackbar.make(requireActivity().findViewById<View>(android.R.id.content)!!, R.string.ignore_numbers_warning, Snackbar.LENGTH_LONG).show()
            }
        } else if ((keyPrefix + "ignore_short_numbers_key").equals(key)) {
            if (sharedPreferences!!.getBoolean(key, false)) {
                Snackbar.make(requireActivity().findViewById<View>(android.R.id.content)!!, R.string.ignore_numbers_warning, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        Logger.debug(TAG, "onCreatePreferences rootKey=" + rootKey)
        // Device-protected storage keeps these values readable before the user unlocks the device.
        preferenceManager.setStorageDeviceProtected()
        preferences = CallsAutoresponderApplication.getAppPreferences(requireContext())
        // rootKey must become the prefix before the screen is built, because every key is created
        // with it.
        if (rootKey != null) {
            keyPrefix = rootKey
        }
        // The order matters: the screen is built, its preferences are found and then hidden, and
        // only after that is the listener registered, so writes made during setup reach no change
        // callback.
        preferenceScreen = createPreferenceScreen()
        bindPreferences()
        updateVisibility()
        preferences?.registerOnSharedPreferenceChangeListener(this)
    }
}
