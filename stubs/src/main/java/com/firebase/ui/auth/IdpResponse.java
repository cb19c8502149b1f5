/*
 * Stand-in for FirebaseUI Auth's com.firebase.ui.auth.IdpResponse (com.firebaseui:firebase-ui-auth).
 * The result intent of a sign-in carries the response under EXTRA_IDP_RESPONSE (the provider id);
 * without it (a cancelled sign-in, or no intent at all) there is no response, as in FirebaseUI.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public final class IdpResponse {
    public static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private final String providerType;

    private IdpResponse(String providerType) {
        this.providerType = providerType;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_IDP_RESPONSE)) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_IDP_RESPONSE));
    }

    public String getProviderType() {
        return providerType;
    }

    @Override
    public String toString() {
        return "IdpResponse{providerType=" + providerType + "}";
    }
}
