/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served here): the user a
 * test signed in through the FirebaseAuth stand-in.
 */
package com.google.firebase.auth;

public final class FirebaseUser {
    private final String displayName;

    FirebaseUser(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
