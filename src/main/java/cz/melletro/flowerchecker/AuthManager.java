/*
 * Runs Google sign-in into Firebase Auth, confirms the account with the app's backend, and then
 * reports the stored user to the callback. The path runs from restoreSession to startGoogleSignIn.
 * The host activity then passes request code 4 back to handleActivityResult, which calls
 * firebaseAuthWithGoogle. The auth state listener fetches an ID token and, while awaitingBackend
 * is set, sends it to FlowerApiClient.verifyEmail. onBackendVerified then calls restoreSession
 * again, which ends in onSignedIn once the user preferences hold an id and an email. The callback
 * object is also used as Context, Activity and FragmentActivity, so it must be a FragmentActivity.
 */
package cz.melletro.flowerchecker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AuthManager implements GoogleApiClient.OnConnectionFailedListener {

    private Context context;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authListener;
    private GoogleApiClient googleClient;
    private AuthCallback callback;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Set only when an interactive sign-in starts and cleared in onBackendVerified. Ordinary auth
     * state changes therefore do not send the token to the backend again.
     */
    private boolean awaitingBackend = false;
    private FirebaseUser currentUser;

    AuthManager(AuthCallback callback) {
        context = (Context) callback;
        this.callback = callback;
        initialize();
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        // Only the Google ID token is used, with null for the access token. The token is present
        // because initialize requested it with the web client id.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener((Activity)callback, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Success needs no handling here: the new Firebase user fires the auth
                        // state listener, which carries the flow on.
                        if (!task.isSuccessful()) {
                            callback.onAuthError(task.getException());
                        }
                    }
                });
    }

    private void initialize() {
        // The guard makes repeat calls do nothing.
        if (firebaseAuth != null) {
            return;
        }
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        optionsBuilder.requestIdToken(context.getString(R.string.web_client_id));
        optionsBuilder.requestEmail();
        GoogleSignInOptions gso = optionsBuilder.build();

        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(context);
        // Auto-manage ties connecting and disconnecting to the activity's lifecycle and routes
        // unresolved connection errors to onConnectionFailed.
        clientBuilder.enableAutoManage((FragmentActivity)context, this);
        clientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        googleClient = clientBuilder.build();

        firebaseAuth = FirebaseAuth.getInstance();
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                currentUser = firebaseAuth.getCurrentUser();
                if (currentUser != null) {
                    // false reuses the cached token unless it has expired.
                    currentUser.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                // Send token to the backend for verification
                                if (awaitingBackend)
                                    new FlowerApiClient(context).verifyEmail(AuthManager.this, task.getResult().getToken());
                            } else {
                                callback.onAuthError(task.getException());
                            }
                        }
                    });

                    // Logged at once, without waiting for the token request to finish.
                    AppUtils.logEvent(context, "googleAuth", "signed_in");
                } else {
                    AppUtils.logEvent(context, "googleAuth", "signed_out");
                }
            }
        };
    }

    private void startGoogleSignIn() {
        awaitingBackend = true;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
        ((Activity)callback).startActivityForResult(signInIntent, 4);
    }

    /**
     * Firebase sign-out fires the listener with no user, which logs signed_out. A new interactive
     * sign-in then starts at once, so signing out always leads back to the sign-in screen.
     */
    protected void signOut() {
        // Google sign out
        firebaseAuth.signOut();

        if (googleClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleClient);
        }

        startGoogleSignIn();
    }

    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, and resultCode is not read; success comes from the
        // parsed sign-in result.
        if (requestCode == 4) { // Google Sign-In
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (signInResult != null && signInResult.isSuccess()) {
                AppUtils.logEvent(context, "googleAuth", "success");
                GoogleSignInAccount acct = signInResult.getSignInAccount();
                firebaseAuthWithGoogle(acct);
            } else {
                AppUtils.logEvent(context, "googleAuth", "fail");
                callback.onSignInFailed();
            }
        }
    }

    /**
     * Registering makes Firebase report the current auth state to the listener; stopListening must
     * be called to end this.
     */
    public void startListening() {
        if (firebaseAuth != null) {
            firebaseAuth.addAuthStateListener(authListener);
        }
    }

    public void stopListening() {
        if (firebaseAuth != null && authListener != null) {
            firebaseAuth.removeAuthStateListener(authListener);
        }
    }

    /**
     * A null exception means the backend accepted the token.
     */
    public void onBackendVerified(Exception exception) {
        awaitingBackend = false;
        if (exception == null) {
            restoreSession();
        } else {
            callback.onAuthError(new Exception("Backend verification failed.", exception));
        }
    }

    public void restoreSession() {
        String id = null, email = null, username = null;
        SharedPreferences userPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // Both the id and email keys are required. The user name is optional and may reach
        // onSignedIn as null.
        if (userPrefs.contains("userEmail") && userPrefs.contains("userID")) {
            id = userPrefs.getString("userID", null);
            email = userPrefs.getString("userEmail", null);
            username = userPrefs.getString("userName", null);

            AppUtils.logEvent(context, "user", id);
        }

        // A missing id or email starts an interactive sign-in rather than reporting a failure.
        if (id == null || email == null) {
            startGoogleSignIn();
        } else {
            callback.onSignedIn(id, email, username);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only informs the user and logs; no retry is made here.
        Toast.makeText(context, R.string.google_auth_error, Toast.LENGTH_SHORT).show();
        crashlytics.log("Google Play Services error.");
    }

    public interface AuthCallback {
        void onSignInFailed();
        void onSignedIn(String id, String email, String name);
        void onAuthError(Exception e);
    }
}
