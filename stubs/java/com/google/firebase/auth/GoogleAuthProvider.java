// Stand-in for Firebase Auth's GoogleAuthProvider: makes a credential from Google sign-in tokens.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {}

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken, accessToken);
    }
}
