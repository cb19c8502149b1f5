/*
 * Runs a screen where the user enters an email and an unlock code to activate a keyword license,
 * and lists the subscriptions they hold in a table. An unlock click checks both fields, shows a
 * progress view and passes them to BillingHandler. The handler's BillingUpdatesListener callbacks
 * hide the progress, may play a 1.5-second animation, and then show a result dialog. Pressing OK
 * there, or receiving the local "purchase finished" broadcast, asks the view model to reload
 * subscriptions. The view model's observer then rebuilds the table. Coroutines run on the main
 * thread under a Job that onCreate creates.
 */
package com.zalneren.callsautoresponder.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.binding.InsertKeywordCodeBinding
import app.billing.model.KeywordBillingData
import common.emailIntent
import app.billing.model.FormatUtil
import common.formatTimestamp
import common.linkIntent
import common.setupEmailLink
import common.setupLink
import com.zalneren.callsautoresponder.billing.BillingHandler
import com.zalneren.callsautoresponder.billing.BillingResponseCode
import com.zalneren.callsautoresponder.screen.viewmodel.KeywordBillingViewModel
import com.zalneren.marketlib.BillingUpdatesListener
import com.zalneren.marketlib.Purchase
import com.zalneren.marketlib.PurchasesResult
import com.zalneren.marketlib.SkuDetails
import com.zalneren.web.keywordsmsautoreply.R
import logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The activity is its own billing listener and its own coroutine scope, so each launch in a
 * callback runs inside this activity's job.
 */
class InsertKeywordCode : AppCompatActivity(), BillingUpdatesListener,
    CoroutineScope {
    companion object {
        private const val TAG = "InsertKeywordCode"
    }

    private lateinit var binding: InsertKeywordCodeBinding
    private val viewModel: KeywordBillingViewModel by viewModels()

    /**
     * Created in onCreate and released in onDestroy; it stays null before onCreate, which is why
     * every use goes through a safe call.
     */
    private var billingHandler: BillingHandler? = null

    /**
     * Alternating row colors, resolved once in onCreate and read by showSubscriptions.
     */
    private var selectedBg = 0
    private var selectedLightBg = 0

    protected lateinit var job: Job
    /**
     * Combines the job with Dispatchers.Main, so launched blocks can change views and suspend in
     * delay without freezing the UI; job must be set before the first launch.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.log(TAG, "onCreate")
        // Assigned first, so the callbacks never launch against an uninitialized lateinit job.
        job = Job()
        binding = InsertKeywordCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)



        selectedLightBg = resources.getColor(R.color.selected_light_bg)
        selectedBg = resources.getColor(R.color.selected_bg)
        billingHandler = BillingHandler(this, this, this)

        // Any local broadcast with this action triggers reloadPurchases; the registration is
        // undone in onDestroy.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                purchaseReceiver,
                IntentFilter("com.zalneren.service.purchase.finished")
            )

        setupToolbar()

        setupLink(this, binding.textInfoView, R.string.upgrade_info_link, R.string.visit, R.string.parner_subscription_link)

        setupEmailLink(this, binding.textContactEmail, R.string.unlick_info_email_contact, R.string.partner_email, R.string.partner_email)

        binding.unlockButton.setOnClickListener { onUnlockClicked(it) }

        // The observer is tied to this activity's lifecycle and redraws the whole table on every
        // emitted list.
        viewModel.getSubscriptions().observe(this) { onSubscriptionsUpdated(it) }
    }

    override fun onBillingClientSetupFinished() {

    }

    override fun onBillingSkuDetailsReceived() {
    }

    /**
     * Returns nothing; the reloaded list reaches the screen only through the observer set in
     * onCreate.
     */
    private fun reloadPurchases() {
        viewModel.loadSubscriptions()
    }

    override fun onDestroy() {
        // Releases the billing handler and unregisters the receiver before super.onDestroy, so no
        // broadcast can reload into a destroyed screen.
        billingHandler?.destroy()
        LocalBroadcastManager
            .getInstance(this)
            .unregisterReceiver(purchaseReceiver)
        super.onDestroy()
    }



    override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) {
    }

    override fun onSkuDetailsResponse(
        responseCode: Int,
        requestType: String?,
        skuDetails: List<SkuDetails>?
    ) {
    }

    override fun onQueryPurchasesFinished(purchasesResult: PurchasesResult?) {

    }

    override fun onConsumeFinished(purchaseToken: String?, result: Int) {

    }

    /**
     * A property initialized during construction, so the object already exists when onCreate
     * registers it and onDestroy unregisters the same instance.
     */
    private val purchaseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.log(TAG, "PurchaseHandlerReceiver.onReceive")
            reloadPurchases()
        }
    }

    override fun onPurchaseCanceled(resultCode: Int, extraData: String?) {


    }

    /**
     * Hides the progress, plays the error animation, waits 1.5 s so it can finish, hides it, then
     * shows a warning dialog built from errorCode.
     */
    override fun onPurchaseError(token: String?, errorCode: Int, extraData: String?) {
        launch {
            binding.activationProgress.visibility = View.GONE

            startAnimation(binding.errorAnimatedView)

            delay(1500L)

            binding.errorAnimatedView.visibility = View.GONE

            showResultDialog(false, errorCode)
        }
    }

    /**
     * Same sequence as the error path, using the success animation and BillingResponseCode.OK,
     * which gives the info title and the success message.
     */
    override fun onPurchaseFinishedSucessfully(token: String?) {
        launch {
            binding.activationProgress.visibility = View.GONE

            startAnimation(binding.myAnimatedView)

            delay(1500L)

            binding.myAnimatedView.visibility = View.GONE

            showResultDialog(true, BillingResponseCode.OK)
        }
    }

    /**
     * Shows the dialog at once, with no animation or delay, using the success title and the
     * already-owned message.
     */
    override fun onPurchaseOwened(purchaseId: String?) {
        binding.activationProgress.visibility = View.GONE

        showResultDialog(true, BillingResponseCode.ITEM_ALREADY_OWNED_ERROR)
    }

    /**
     * Maps a billing code to a message string; any code not listed, GENERAL_ERROR included, falls
     * through to the general error text.
     */
    private fun resolveErrorMessage(errorCode: Int): Int {
        when (errorCode) {
            BillingResponseCode.OK -> return R.string.initialize_license_successfully
            BillingResponseCode.ITEM_UNAVAILABLE_ERROR -> return R.string.initialize_item_unavailable
            BillingResponseCode.DEVELOPER_ERROR -> return R.string.initialize_developer_error
            BillingResponseCode.INTERNAL_SERVER_ERROR -> return R.string.initialize_server_error
            BillingResponseCode.ITEM_ALREADY_OWNED_ERROR -> return R.string.initialize_item_already_owned
            BillingResponseCode.ITEM_EXPIRED_ERROR -> return R.string.initialize_item_expired
            BillingResponseCode.ITEM_CHANGE_OWNER_WARNING -> return R.string.initialize_item_change_owner
            BillingResponseCode.ITEM_CHANGE_DEVICE_WARNING -> return R.string.initialize_item_change_device
            BillingResponseCode.NETWORK_ERROR -> return R.string.initialize_network_error
            else -> return R.string.initialise_general_error
        }
    }

    /**
     * These three codes get an "email us" button in the result dialog.
     */
    private fun isServerFailure(errorCode: Int): Boolean {
        return errorCode == BillingResponseCode.GENERAL_ERROR
                || errorCode == BillingResponseCode.DEVELOPER_ERROR
                || errorCode == BillingResponseCode.INTERNAL_SERVER_ERROR
    }

    /**
     * Only an expired item gets the "buy" button.
     */
    private fun isItemExpired(errorCode: Int): Boolean {
        return errorCode == BillingResponseCode.ITEM_EXPIRED_ERROR
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)

        supportActionBar?.title = resources.getString(R.string.unlock_keyword)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val upArrow = binding.toolbar.navigationIcon
        upArrow?.setTint(resources.getColor(R.color.white))
    }

    /**
     * Up navigation closes the screen, and the item is still passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onUnlockClicked(view: View) {

        Logger.log(TAG, "unlock onClick")

        // The email is checked before the code, so if both are empty only the email warning
        // appears.
        if (TextUtils.isEmpty(binding.userEmail.text.toString())) {
            showWarningDialog(R.string.email_must_be_filled)
        } else if (TextUtils.isEmpty(binding.unlockCode.text.toString())) {
            showWarningDialog(R.string.license_must_be_filled)
        } else {
            // Hides the keyboard before the progress view is shown so it does not cover it.
            binding.unlockCode.hideKeyboard()

            binding.activationProgress.visibility = View.VISIBLE

            billingHandler?.initiateLisencePurchaseFlow(
                binding.userEmail.text.toString(),
                binding.unlockCode.text.toString()
            )
        }
    }

    private fun onSubscriptionsUpdated(subscriptions: List<KeywordBillingData>) {
        Logger.log(TAG, "update UI")

        showSubscriptions(
            subscriptions,
            binding.subscriptionsTable,
            binding.emptyList
        )

    }

    /**
     * The title follows the success flag and the message follows the code. For example,
     * onPurchaseError with ITEM_EXPIRED_ERROR gives the warning title, the expired message and a
     * buy button.
     */
    private fun showResultDialog(success: Boolean, errorCode: Int) {
        Logger.log(TAG, "showResultDialog $success $errorCode")

        val titleDialogResId = if (success) { R.string.info_title} else { R.string.warning }

        val messageResId = resolveErrorMessage(errorCode)

        val builder = AlertDialog.Builder(this)

        builder
            .setTitle(titleDialogResId)
            .setMessage(messageResId)
            .setPositiveButton(
                R.string.btn_ok
            ) { dialog, _ ->
                onResultPositiveClick(dialog)
            }

        // For server-type failures, this negative button opens an email intent to the partner
        // address and then closes the dialog.
        if (isServerFailure(errorCode)) {
            builder.setNegativeButton(
                R.string.btn_email_us
            ) { dialog, _ ->
                val emailIntent = emailIntent(this, R.string.partner_email)

                startActivity(emailIntent)

                dialog.cancel()
            }
        }

        // For an expired item, this negative button opens the subscription link so the user can
        // buy again.
        if (isItemExpired(errorCode)) {
            builder.setNegativeButton(
                R.string.btn_buy
            ) { dialog, _ ->

                val openStoreIntent = linkIntent(this, R.string.parner_subscription_link)

                this.startActivity(openStoreIntent)

                dialog.cancel()
            }
        }

        val dialog = builder.create()

        dialog.show()
    }

    /**
     * Reloads subscriptions before closing, so a newly activated license appears in the table.
     */
    private fun onResultPositiveClick(dialog: DialogInterface) {
        reloadPurchases()

        dialog.cancel()
    }

    /**
     * Used only for input checks; it just shows the message and closes on OK, with no reload.
     */
    private fun showWarningDialog(messageResId: Int) {
        val builder = AlertDialog.Builder(this)

        builder.setTitle(R.string.warning_title)
            .setMessage(messageResId)
            .setPositiveButton(
                R.string.btn_ok
            ) { dialog, _ ->
                dialog.cancel()
            }

        val dialog = builder.create()

        dialog.show()
    }

    /**
     * Declared as a member extension, so it can be called only inside this activity. It uses the
     * view's window token to close the soft keyboard.
     */
    fun View.hideKeyboard() {
        (this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(windowToken, 0)
    }

    // add a cell to the new table row
    @Synchronized
    protected fun addCell(tr: TableRow, background: Int, text: String?) {
        // Each cell fills the row width with a 3-pixel margin; the background gap between cells
        // gives a grid look.
        val params = TableRow.LayoutParams(
            TableRow.LayoutParams.FILL_PARENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(3, 3, 3, 3)
        val textView = TextView(this)
        textView.setBackgroundColor(background)
        textView.setPadding(20, 10, 10, 10)
        textView.layoutParams = params
        textView.text = text
        tr.addView(textView)
    }

    /**
     * Builds one row with two cells, the formatted keyword count and the formatted timestamp, and
     * inserts it at rowPosition in the table.
     */
    @Synchronized
    private fun addSubscriptionRow(table: TableLayout, rowPosition: Int, subscription :KeywordBillingData, bgColor: Int) {
        val tr = TableRow(this)
        tr.layoutParams =
            TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT)

        val keywordsCount = FormatUtil.formatCount(this, subscription.count)
        addCell(tr, bgColor, keywordsCount)

        val secondsToDisplay = formatTimestamp(this, subscription.timestamp)
        addCell(tr, bgColor, secondsToDisplay)

        table.addView(tr, rowPosition)
    }

    /**
     * Makes the view visible and starts its drawable if it is a compat or framework animated
     * vector; any other drawable is only shown.
     */
    private fun startAnimation(imageView: ImageView) {
        imageView.visibility = View.VISIBLE

        val animation = imageView.drawable

        when (animation) {
            is AnimatedVectorDrawableCompat -> animation.start()

            is AnimatedVectorDrawable -> animation.start()
        }
    }

    /**
     * Keeps the first child, the header row, and removes the rest. For example, 5 children means
     * removing 4 views starting at index 1; with 0 or 1 children nothing changes.
     */
    @Synchronized
    private fun clearRows(table: TableLayout) {
        // clear the screen of existing rows
        var num_rows = table.childCount

        if (num_rows > 1) {
            table.removeViews(1, num_rows - 1)
        }
    }

    /**
     * Always clears the old rows first, so each call redraws the table from scratch instead of
     * adding to it.
     */
    @Synchronized
    protected fun showSubscriptions(list: List<KeywordBillingData>, table: TableLayout, emptyRow: TextView) {

        clearRows(table)

        // An empty list shows the placeholder text under the header instead of any rows.
        if (list.isEmpty()) {
            emptyRow.visibility = View.VISIBLE
        } else {// data to populate the table
            emptyRow.visibility = View.GONE

            // Starts at 1 so the first data row goes right below the header. Odd rows get
            // selectedBg and even rows selectedLightBg, so three items are colored dark, light,
            // dark.
            var rowCounter = 1

            for (item in list) {
                val bg = if ((rowCounter % 2 == 0)) selectedLightBg else selectedBg
                addSubscriptionRow(table, rowCounter, item, bg)

                if ("lemiweb.keyword.lifetime" == item.sku) {
                }

                rowCounter++
            }

        }

    }
}
