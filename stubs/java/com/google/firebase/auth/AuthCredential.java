// Stand-in for Firebase Auth's AuthCredential: holds the Google ID token (and access token) it
// was made from.
package com.google.firebase.auth;

/**
 * A concrete class in this stub, while Firebase's AuthCredential is abstract.
 */
public class AuthCredential {
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
