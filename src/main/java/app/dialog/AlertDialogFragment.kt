/*
 * Shows a configurable alert dialog whose whole setup travels in the fragment arguments, written
 * by the companion factory methods and read back in onCreateDialog. That setup covers an optional
 * title, a message given as a resource or as a string, up to three buttons and an optional
 * checkbox view. Each button click forwards requestId, and for positive and neutral clicks the
 * custom checkbox state too, to the listener set through setListener, then dismisses the dialog.
 * The don't-show-again checkbox bypasses the listener and writes its state straight into
 * SettingsHandler.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.billing.model.SettingsHandler
import app.listeners.DialogClickListener
import logging.Logger
import com.zalneren.web.keywordsmsautoreply.R

class AlertDialogFragment : DialogFragment() {


    /**
     * Receives the button callbacks, and when null the buttons only dismiss. It is held only by
     * this instance and is not in the arguments, so it must be set again on any new instance.
     */
    private var listener: DialogClickListener? = null
    /**
     * Caller-chosen id echoed back in every callback so that one listener can tell several dialogs
     * apart.
     */
    private var requestId = 0
    /**
     * Tracks only the custom checkbox added for checkbox_text_id, while the don't-show-again
     * checkbox never changes it.
     */
    private var checked = false

    /**
     * Sets up the "don't show again" checkbox, which stores its state under [dontShowSettings].
     */
    private fun setupCheckBox(dontShowSettings: String, view: View) {
        // The !! throws if the inflated view lacks R.id.checkbox, and both the plain checkbox
        // layout and the scrolling layout pass through here.
        val checkBox = view.findViewById<CheckBox>(R.id.checkbox)!!
        checkBox.setText(R.string.dont_show_again)
        // Saves on every toggle, so the choice is stored even when the dialog is cancelled without
        // pressing any button.
        checkBox.setOnCheckedChangeListener { _, isChecked: Boolean ->

            val settingsHandler = SettingsHandler.getInstance(activity)
            settingsHandler.saveBoolean(dontShowSettings, isChecked, true)
        }
    }

    /**
     * Builds the dialog from the arguments set by the companion factory methods.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Absent arguments read as 0, which the > 0 checks below treat as "not set". For example,
        // newInstance with positiveBtnId = null never writes positive_btn_id, so positiveBtnId is
        // 0 and no positive button is added.
        requestId = arguments?.getInt("id") ?: 0
        val titleId = arguments?.getInt("title_id") ?: 0
        val messageId = arguments?.getInt("message_id") ?: 0
        // Holds the "message" string argument written only by newInstanceWithMessage, and is null
        // for dialogs built with newInstance.
        val positiveStr = arguments?.getString("message")
        val positiveBtnId = arguments?.getInt("positive_btn_id") ?: 0
        val negativeBtnId = arguments?.getInt("negative_btn_id") ?: 0
        val neutraleBtnId = arguments?.getInt("neutrale_btn_id") ?: 0
        val checkboxTextId = arguments?.getInt("checkbox_text_id") ?: 0
        val dontShowAgain = arguments?.getBoolean("dont_show_again", false) ?: false
        val scrollText = arguments?.getBoolean("scroll_text", false) ?: false
        val dontShowAgainSettings = arguments?.getString("dont_show_again_settings") ?: ""

        val builder = AlertDialog.Builder(requireActivity())

        if (titleId > 0) {
            builder.setTitle(titleId)
        }

        // The scrolling layout shows the message in its own TextView and always wires up the
        // don't-show-again checkbox, whether or not dontShowAgain was requested.
        if (scrollText) {
            val view = layoutInflater.inflate(R.layout.scrollable_with_checkbox_text_layout, null)
            val textMessage = view.findViewById<TextView>(R.id.text_message)!!
            if (messageId > 0) {
                textMessage.setText(messageId)
            }
            // Set after the resource message, so a non-empty string wins when both are present.
            if (!positiveStr.isNullOrEmpty()) {
                textMessage.setText(positiveStr)
            }
            setupCheckBox(dontShowAgainSettings, view)
            builder.setView(view)
        } else {
            if (messageId > 0) {
                builder.setMessage(messageId)
            }

            if (!positiveStr.isNullOrEmpty()) {
                builder.setMessage(positiveStr)
            }
        }

        // The click lambdas read requestId and checked when the button is pressed, so they report
        // the checkbox state at that moment.
        if (positiveBtnId > 0) {
            builder.setPositiveButton(positiveBtnId) { _, _ ->
                Logger.info(TAG, "click on positive button")
                if (listener != null) {
                    listener!!.doPositiveClick(requestId, checked)
                }
                dismiss()
            }
        }

        if (negativeBtnId > 0) {
            builder.setNegativeButton(negativeBtnId) { _, _ ->
                Logger.info(TAG, "click on negative button")
                // The negative callback receives no checkbox state, unlike the positive and
                // neutral ones.
                listener?.doNegativeClick(requestId)
                dismiss()
            }
        }

        if (neutraleBtnId > 0) {
            builder.setNeutralButton(neutraleBtnId) { _, _ ->
                Logger.info(TAG, "click on neutrale button")
                listener?.doNeutralClick(requestId, checked)
                dismiss()
            }
        }

        // Skipped for scrollText because that layout already carries the checkbox.
        if (dontShowAgain && !scrollText) {
            val view = layoutInflater.inflate(R.layout.checkbox, null)
            setupCheckBox(dontShowAgainSettings, view)
            builder.setView(view)
        }

        // Builder.setView keeps only the last view, so a custom checkbox here replaces the
        // don't-show-again view or the scrolling layout set above.
        if (checkboxTextId > 0) {
            val view = layoutInflater.inflate(R.layout.checkbox, null)
            val checkBox = view.findViewById<CheckBox>(R.id.checkbox)!!
            checkBox.setText(checkboxTextId)
            checkBox.setOnCheckedChangeListener { _, isChecked: Boolean ->
                checked = isChecked
            }
            builder.setView(view)
        }
        return builder.create()
    }

    /**
     * Drops the listener reference so the dialog no longer points at its caller once it is
     * destroyed.
     */
    override fun onDestroy() {
        listener = null
        super.onDestroy()
    }

    /**
     * Commits a plain add transaction instead of calling super.show. As with any commit, this
     * throws if the manager has already saved its state.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commit()
    }

    /**
     * Returns this so that a factory call and setListener can be chained in one expression.
     */
    fun setListener(listener: DialogClickListener?): AlertDialogFragment {
        this.listener = listener
        return this
    }

    companion object {
        private const val TAG: String = "AlertDialogFragment"

        /**
         * Convenience wrappers that forward to newInstance, where a null button id leaves that
         * button out.
         */
        fun newInstanceWithPositive(
            id: Int,
            titleId: Int,
            messageId: Int,
            positiveBtnId: Int?
        ): AlertDialogFragment {
            return newInstance(id, titleId, messageId, positiveBtnId)
        }

        fun newInstanceWithNegative(
            id: Int,
            titleId: Int,
            messageId: Int,
            positiveBtnId: Int?,
            negativeBtnId: Int?
        ): AlertDialogFragment {
            return newInstance(id, titleId, messageId, positiveBtnId, negativeBtnId)
        }

        fun newInstanceWithNeutral(
            id: Int,
            titleId: Int,
            messageId: Int,
            positiveBtnId: Int?,
            negativeBtnId: Int?,
            neutraleBtnId: Int?
        ): AlertDialogFragment {
            return newInstance(
                id,
                titleId,
                messageId,
                positiveBtnId,
                negativeBtnId,
                neutraleBtnId
            )
        }

        /**
         * Writes each setting into the arguments Bundle, so the setup survives re-creation of the
         * fragment. Null optional ids are not written at all, and onCreateDialog later reads them
         * as 0.
         */
        @JvmOverloads
        fun newInstance(
            id: Int,
            titleId: Int,
            messageId: Int,
            positiveBtnId: Int? = null,
            negativeBtnId: Int? = null,
            neutraleBtnId: Int? = null,
            checkboxTextId: Int? = null,
            dontShowAgainSettings: String? = null,
            dontShowAgain: Boolean = false,
            scrollText: Boolean = false
        ): AlertDialogFragment {
            val fragment = AlertDialogFragment()

            val args = Bundle()
            args.putInt("id", id)
            args.putInt("title_id", titleId)
            args.putInt("message_id", messageId)
            if (positiveBtnId != null) {
                args.putInt("positive_btn_id", positiveBtnId)
            }
            if (negativeBtnId != null) {
                args.putInt("negative_btn_id", negativeBtnId)
            }
            if (neutraleBtnId != null) {
                args.putInt("neutrale_btn_id", neutraleBtnId)
            }
            if (checkboxTextId != null) {
                args.putInt("checkbox_text_id", checkboxTextId)
            }
            if (dontShowAgainSettings != null) {
                args.putString("dont_show_again_settings", dontShowAgainSettings)
            }

            args.putBoolean("dont_show_again", dontShowAgain)
            args.putBoolean("scroll_text", scrollText)

            // Arguments must be attached before the fragment is added, since onCreateDialog reads
            // them.
            fragment.arguments = args
            return fragment
        }


        /**
         * Message-string variants of the wrappers above, forwarding to newInstanceWithMessage.
         */
        fun newInstanceWithMessagePositive(
            id: Int,
            titleId: Int,
            message: String,
            positiveBtnId: Int?
        ): AlertDialogFragment {
            return newInstanceWithMessage(id, titleId, message, positiveBtnId)
        }

        fun newInstanceWithMessageNegative(
            id: Int,
            titleId: Int,
            message: String,
            positiveBtnId: Int?,
            negativeBtnId: Int?
        ): AlertDialogFragment {
            return newInstanceWithMessage(id, titleId, message, positiveBtnId, negativeBtnId)
        }

        fun newInstanceWithMessageNeutral(
            id: Int,
            titleId: Int,
            message: String,
            positiveBtnId: Int?,
            negativeBtnId: Int?,
            neutraleBtnId: Int?,
            checkboxTextId: Int?
        ): AlertDialogFragment {
            return newInstanceWithMessage(
                id,
                titleId,
                message,
                positiveBtnId,
                negativeBtnId,
                neutraleBtnId,
                checkboxTextId
            )
        }

        /**
         * Mirrors newInstance but stores a literal "message" string in place of message_id, so the
         * message id reads as 0 and only the string is shown.
         */
        @JvmOverloads
        fun newInstanceWithMessage(
            id: Int,
            titleId: Int,
            message: String,
            positiveBtnId: Int? = null,
            negativeBtnId: Int? = null,
            neutraleBtnId: Int? = null,
            checkboxTextId: Int? = null,
            dontShowAgainSettings: String? = null,
            dontShowAgain: Boolean = false,
            scrollText: Boolean = false
        ): AlertDialogFragment {
            val fragment = AlertDialogFragment()

            val args = Bundle()
            args.putInt("id", id)
            args.putInt("title_id", titleId)
            args.putString("message", message)
            if (positiveBtnId != null) {
                args.putInt("positive_btn_id", positiveBtnId)
            }
            if (negativeBtnId != null) {
                args.putInt("negative_btn_id", negativeBtnId)
            }
            if (neutraleBtnId != null) {
                args.putInt("neutrale_btn_id", neutraleBtnId)
            }
            if (checkboxTextId != null) {
                args.putInt("checkbox_text_id", checkboxTextId)
            }
            if (dontShowAgainSettings != null) {
                args.putString("dont_show_again_settings", dontShowAgainSettings)
            }

            args.putBoolean("dont_show_again", dontShowAgain)
            args.putBoolean("scroll_text", scrollText)

            fragment.arguments = args
            return fragment
        }
    }
}
