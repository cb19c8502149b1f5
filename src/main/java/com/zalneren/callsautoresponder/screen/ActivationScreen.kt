/*
 * Activates the app with a user name and license key. The Activate button hides the form and shows
 * a progress view, then starts a coroutine on the main dispatcher that sends a license-check GET
 * request. Only when that reply reports success does it send a second request, which also carries
 * a per-device UUID. Each Volley request becomes a suspend call through listener classes that
 * resume the waiting continuation with the parsed reply, or with null on any error. A successful
 * save stores the credentials and activation flag, plays a success animation and finishes the
 * screen; any failure plays an error animation and brings the form back.
 */
package com.zalneren.callsautoresponder.screen

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.binding.ActivationBinding
import app.billing.model.SettingsHandler
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalneren.callsautoresponder.CallsAutoresponderApplication
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver
import com.zalneren.callsautoresponder.http.ActivationResponseData
import com.zalneren.callsautoresponder.http.CheckLicenceResponseData
import com.zalneren.callsautoresponder.http.GsonRequest
import com.zalneren.callsautoresponder.http.HttpRequestHandler
import com.zalneren.web.keywordsmsautoreply.R
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ActivationScreen : AppCompatActivity(), CoroutineScope {
    /**
     * Created in onCreate and cancelled in onDestroy; coroutineContext reads it, so launching a
     * coroutine before onCreate would hit an uninitialized lateinit.
     */
    protected lateinit var job: Job

    private lateinit var binding: ActivationBinding

    private var lostPasswordUrl: String? = null
    private var newPurchaseUrl: String? = null

    /**
     * Loaded from settings or generated in onCreate; sendSaveActivationRequest dereferences it
     * with !!, relying on onCreate having set it first.
     */
    private var deviceUuid: String? = null
    private var prefs: SettingsHandler? = null
    
    /**
     * Coroutines started with launch run on the UI thread, so they can change views directly, and
     * they are all children of job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * If no installed app can handle the view intent, the ActivityNotFoundException is only logged
     * and the user sees nothing happen.
     */
    private  fun openWebUrl(url: String){

        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (e: ActivityNotFoundException) {
            Logger.e(TAG, "openWebUrl Exception=" + e.message, e);
        }
    }
    private fun showViews(vararg views: View) {
        for (view in views) {
            view.visibility = View.VISIBLE
        }
    }
    private fun hideViews(vararg views: View) {
        for (view in views) {
            // INVISIBLE keeps each view's layout space, so the screen does not shift when the form
            // and progress views are swapped.
            view.visibility = View.INVISIBLE
        }
    }
    /**
     * The user name and key are read from the input fields at the moment of success, not from the
     * request, so they are whatever the fields held when the reply arrived.
     */
    private suspend fun sucessActivation() {
        hideViews(binding.activateProgress)
        startAnimation(binding.myAnimatedView)
        prefs?.saveString(
            "activation_user",
            binding.userName.getText().toString(),
            false
        )
        prefs?.saveString(
            "serial_key",
            binding.licenseKey.getText().toString(),
            false
        )
        prefs?.saveBoolean(
            "application_activated",
            true,
            false
        )
        prefs?.saveInt("run_status", 3, true)
        // 3 days
        UpdateReceiver.setUpdateAlarm(this, 259200000L, 8)
        // The pause lets the success animation be seen before the activation callback runs and the
        // screen closes; delay suspends without blocking the UI thread.
        delay(1500)
        CallsAutoresponderApplication.onApplicationActivated(this)
        finish()
    }
    private fun startAnimation(view: ImageView) {
        view.visibility = View.VISIBLE
        val drawable = view.drawable

        // Both the support-library and platform animated vector drawables are started; any other
        // drawable is made visible but not animated.
        if (drawable is AnimatedVectorDrawableCompat) {
            (drawable as AnimatedVectorDrawableCompat).start()
        } else if (drawable is AnimatedVectorDrawable) {
            (drawable as AnimatedVectorDrawable).start()
        }
    }
    /**
     * After the error animation, the form and the error description are shown again, but the
     * activation description and warning hidden by onActivateClick stay hidden.
     */
    private suspend fun errorActivation() {
        hideViews(binding.activateProgress)
        startAnimation(binding.errorAnimatedView)

        delay(1500)
        hideViews(binding.errorAnimatedView)

        showViews(binding.activationErrorDescription,
            binding.userNameLayout, binding.licensekeyLayout,  binding.activateButton
            , binding.lostPasswordTextview, binding.newPurchaseTextview)
    }
    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.title = resources.getString(R.string.activation_screen_title)
        }
    }
    /**
     * Hides the keyboard, swaps the form for the progress view, then runs the license check, which
     * chains into the save request on success.
     */
    private fun onActivateClick(view: View) {
        hideKeyboard(this,binding.licenseKey)
        showViews(binding.activateProgress)
        hideViews(binding.activationDescription, binding.activationWarning,
            binding.activationErrorDescription,binding.userNameLayout,  binding.licensekeyLayout,  binding.activateButton
            , binding.lostPasswordTextview, binding.newPurchaseTextview)
        launch {
            checkLisenceRequest()
            Logger.d(TAG, "AFTER sendActivateRequest")
        }
    }
    suspend fun sendSaveActivationRequest() {
        Logger.d(TAG, "sendActivateRequest")
        // The block only builds and enqueues the request; the coroutine stays suspended until one
        // of the two listeners calls resume. The three %s placeholders are filled in order with
        // the encoded user name, the encoded key and the device UUID, which needs no encoding
        // because it is only hex digits and hyphens.
        val response = suspendCoroutine<ActivationResponseData?> { continuation ->
            val httpRequestHandler = HttpRequestHandler.getInstance(this)
            var saveLisenceURL = resources.getString(R.string.save_license_url)
            saveLisenceURL = saveLisenceURL.replaceFirst("%s", Uri.encode(binding.userName.getText().toString()))
            saveLisenceURL = saveLisenceURL.replaceFirst("%s", Uri.encode(binding.licenseKey.getText().toString()))
            saveLisenceURL = saveLisenceURL.replaceFirst("%s", deviceUuid!!)
            val jsObjRequest = GsonRequest(
                saveLisenceURL,
                ActivationResponseData::class.java,
                null,
                ActivationResponseListener(continuation),
                ActivationErrorListener(continuation)
            )
            httpRequestHandler.sendGetRequest(jsObjRequest, "activate")
        }

        Logger.d(TAG, "#### HERE response: $response")

        // here response is available. Update UI
        if (response?.resultCode == 0 || response?.resultCode == 1) {
            sucessActivation()
        } else {
            errorActivation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The job must exist before any launch; the click listeners that start coroutines are only
        // set later in this method.
        job = Job()
        binding = ActivationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        Logger.d(TAG, "onCreate")

        setupToolbar()

        lostPasswordUrl = resources.getString(R.string.lost_you_password_link)
        newPurchaseUrl = resources.getString(R.string.new_purchase_link)

        prefs = SettingsHandler.getInstance(this)
        deviceUuid = prefs?.getString("device_uuid", null)

        // A UUID is generated only when none is stored and is saved immediately, so later visits
        // reuse the same device id.
        if (deviceUuid == null) {
            val uuid = UUID.randomUUID()
            deviceUuid = uuid.toString()
            prefs?.saveString(
                "device_uuid",
                deviceUuid,
                true
            )
        }

        binding.activateButton.setOnClickListener(View.OnClickListener { view -> onActivateClick(view) })
        binding.lostPasswordTextview.setOnClickListener(View.OnClickListener { view -> onLostPasswordClick(view) })
        binding.newPurchaseTextview.setOnClickListener(View.OnClickListener { view -> onNewPurchaseClick(view) })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job makes the delay calls in the success and error paths end with
        // cancellation instead of finishing the screen or changing views after destruction.
        job.cancel()
    }
    suspend fun checkLisenceRequest() {
        Logger.d(TAG, "checkLisenceRequest")
        // Same callback-to-suspend pattern as the save request, with only two placeholders: the
        // encoded user name and key.
        val response = suspendCoroutine<CheckLicenceResponseData?> { continuation ->
            val httpRequestHandler = HttpRequestHandler.getInstance(this)
            var checkLisenceURL = resources.getString(R.string.check_lisence_url)
            checkLisenceURL = checkLisenceURL.replaceFirst("%s", Uri.encode(binding.userName.getText().toString()))
            checkLisenceURL = checkLisenceURL.replaceFirst("%s", Uri.encode(binding.licenseKey.getText().toString()))
            Logger.d(TAG, "licence request")
            val jsObjRequest = GsonRequest(
                checkLisenceURL,
                CheckLicenceResponseData::class.java,
                null,
                CheckLicenceListener(continuation),
                CheckLicenceErrorListener(continuation)
            )
            httpRequestHandler.sendGetRequest(jsObjRequest, "activate")
        }

        Logger.d(TAG, "licence response: $response")
        // here response is available. Update UI
        if (response?.success == true) {
            sendSaveActivationRequest()
        } else {
            errorActivation()
        }
    }
    fun hideKeyboard(context: Context, view: View) {
        var imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        // Flag 0 hides the soft keyboard unconditionally for the window of the given view.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }
    private fun onLostPasswordClick(view: View) {
        lostPasswordUrl?.let { openWebUrl(it) }
    }
    private fun onNewPurchaseClick(view: View) {
        newPurchaseUrl?.let { openWebUrl(it) }
    }
    private class ActivationResponseListener internal constructor(private val continuation: Continuation<ActivationResponseData?>) :
        Response.Listener<ActivationResponseData?> {
        /**
         * The parsed reply, possibly null, resumes the suspended sendSaveActivationRequest.
         */
        override fun onResponse(response: ActivationResponseData?) {
            onActivationResponse(response)
        }

        // here response is received. Resume coroutine context
        fun onActivationResponse(response: ActivationResponseData?) {
            continuation.resume(response)
        }
    }
    private class ActivationErrorListener internal constructor(private val continuation: Continuation<ActivationResponseData?>) :
        Response.ErrorListener {
        /**
         * Any Volley error resumes with null and the error itself is discarded; the caller treats
         * null as a failed activation.
         */
        override fun onErrorResponse(error: VolleyError?) {
            continuation.resume(null)
        }
    }

    //Response of checking licence
    private class CheckLicenceListener internal constructor(private val continuation: Continuation<CheckLicenceResponseData?>) :
        Response.Listener<CheckLicenceResponseData?> {
        /**
         * The parsed license-check reply resumes the suspended checkLisenceRequest.
         */
        override fun onResponse(response: CheckLicenceResponseData?) {
            onLicenceResponse(response)
        }

        // here response is received. Resume coroutine context
        fun onLicenceResponse(response: CheckLicenceResponseData?) {
            continuation.resume(response)
        }
    }
    private class CheckLicenceErrorListener internal constructor(private val continuation: Continuation<CheckLicenceResponseData?>) :
        Response.ErrorListener {
        /**
         * Network or parse errors resume the check with null, which sends the flow to
         * errorActivation.
         */
        override fun onErrorResponse(error: VolleyError?) {
            continuation.resume(null)
        }
    }

    companion object {
        private const val TAG = "ActivationScreen"
    }
}
