/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served here). Only the
 * members the app calls are present. Signed out unless a test signs a user in with signIn(name).
 */
package com.google.firebase.auth;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when signed out. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Test hook: signs in a user with this display name. */
    public synchronized void signIn(String displayName) {
        currentUser = new FirebaseUser(displayName);
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
