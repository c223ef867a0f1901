// Stand-in for Firebase Auth's AuthResult: the result of a completed sign-in.
package com.google.firebase.auth;

/**
 * A class here, while Firebase's AuthResult is an interface.
 */
public class AuthResult {
    AuthResult() {}
}
