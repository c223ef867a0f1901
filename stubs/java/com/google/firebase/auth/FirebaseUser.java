// Stand-in for Firebase Auth's FirebaseUser: a signed-in user whose ID token is the Google ID
// token it signed in with.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String idToken;

    FirebaseUser(String idToken) {
        this.idToken = idToken;
    }

    /**
     * forceRefresh is ignored, whereas Firebase may refresh the token over the network.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
