/*
 * Runs Google sign-in for an activity that implements AuthenticateActivity, exchanges the Google
 * account for a Firebase Auth session, and has Backend verify the Firebase ID token. prepareUser
 * either reports the user details cached in the "user" shared preferences or launches the Google
 * sign-in screen. The host must forward onStart, onStop and onActivityResult so that the auth
 * state listener is attached and request code 4 results arrive here. After a Firebase sign-in, the
 * listener fetches a token and, only while verificationPending is set, passes it to Backend, whose
 * callback onUserVerified clears the flag and reruns prepareUser. Errors go to authFail, and a
 * rejected or cancelled Google result goes to authCanceled.
 */
package cz.melletro.flowerchecker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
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

public class Authenticator implements GoogleApiClient.OnConnectionFailedListener {

    private Context context;
    private GoogleApiClient apiClient;
    private FirebaseAuth firebaseAuth;

    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser currentUser;
    private AuthenticateActivity activity;
    /**
     * Only startSignIn sets this, and only onUserVerified clears it. A session Firebase already
     * holds when the listener is attached therefore triggers no backend verification.
     */
    private boolean verificationPending = false;

    Authenticator(AuthenticateActivity activity) {
        // Both casts require the implementing object to be an Activity, since startSignIn casts it
        // too. enableAutoManage below needs a FragmentActivity, so anything else throws
        // ClassCastException at construction.
        this.context = (Context) activity;
        this.activity = activity;

        initialize();
    }

    private void initialize() {

        // firebaseAuth is still null on the first call, so this guard only stops a second
        // initialization from building another client and listener.
        if (this.firebaseAuth == null) {
            // The requested ID token is what signInWithGoogleAccount turns into a Firebase
            // credential. Without requestIdToken the account would carry no token to exchange.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(context.getString(R.string.web_client_id))
                    .requestEmail()
                    .build();

            this.apiClient = new GoogleApiClient.Builder(this.context)
                    .enableAutoManage(((FragmentActivity) this.context), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            this.firebaseAuth = FirebaseAuth.getInstance();

            this.authStateListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    currentUser = firebaseAuth.getCurrentUser();
                    if (currentUser != null) {
                        // With false, getToken returns the cached token unless it has expired, so
                        // no forced refresh happens on every state change.
                        currentUser.getToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                            @Override
                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                if(task.isSuccessful()) {
                                    if(verificationPending) {
                                        new Backend(context).verifyUser(Authenticator.this, task.getResult().getToken());
                                    }
                                } else {
                                    activity.authFail(task.getException());
                                }
                            }
                        });
                        Utils.logAction(context, "googleAuth", "signed_in");
                    } else {
                        Utils.logAction(context, "googleAuth", "signed_out");
                    }
                }
            };
        }
    }

    public void onStart() {
        if (this.firebaseAuth != null) {
            // Firebase calls a newly added listener once with the current state, so an already
            // signed-in user is handled right after start.
            this.firebaseAuth.addAuthStateListener(this.authStateListener);
        }
    }

    public void onStop() {
        if (this.firebaseAuth != null && this.authStateListener != null) {
            this.firebaseAuth.removeAuthStateListener(this.authStateListener);
        }
    }

    public void onUserVerified(Exception e) {
        verificationPending = false;
        if(e == null) {
            prepareUser();
        } else {
            activity.authFail(new Exception("Backend verification failed.", e));
        }
    }

    public void prepareUser() {
        SharedPreferences userPref = context.getSharedPreferences("user", 0);
        String userID = null;
        String userEmail = null;
        String userName = null;
        // Both the ID and the email keys must exist. userName is optional and may stay null.
        if(userPref.contains("userEmail") && userPref.contains("userID")) {
            userID = userPref.getString("userID", null);
            userEmail = userPref.getString("userEmail", null);
            userName = userPref.getString("userName", null);
            Utils.logAction(context, "user", userID);
        }

        // A stored null for either value also forces a fresh sign-in, not only a missing key.
        if(userID == null || userEmail == null) {
            startSignIn();
        } else {
            activity.authComplete(userID, userEmail, userName);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(context, R.string.google_auth_error, Toast.LENGTH_SHORT).show();
        // The host activity gets no callback here, so a pending sign-in is not failed through
        // authFail.
        Crashlytics.log("Google Play Services error.");
    }

    private void startSignIn() {
        verificationPending = true;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(this.apiClient);
        // 4 is the sign-in request code
        ((Activity) this.activity).startActivityForResult(signInIntent, 4);
    }

    protected void changeAccount() {
        // Signing out of Firebase fires the state listener with no user, which logs signed_out
        // before the new sign-in starts.
        this.firebaseAuth.signOut();
        // The Google sign-out is only attempted on a connected client. Otherwise the account
        // picker may reuse the previous Google account.
        if(this.apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(this.apiClient);
        }
        startSignIn();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // The result can be null when the returned intent carries no sign-in data. This case
            // is reported as a cancel, not a failure.
            if (result != null && result.isSuccess()) {
                Utils.logAction(context, "googleAuth", "success");
                // Google Sign In was successful, authenticate with Firebase
                signInWithGoogleAccount(result.getSignInAccount());
            } else {
                Utils.logAction(context, "googleAuth", "fail");
                // Google Sign In failed, update UI appropriately
                activity.authCanceled();
            }
        }
    }

    private void signInWithGoogleAccount(GoogleSignInAccount acct) {
        // Only the ID token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        this.firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(((Activity) this.activity), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Success needs no handling here, because the auth state listener sees the
                        // new user and continues with token verification.
                        if (!task.isSuccessful()) {
                            activity.authFail(task.getException());
                        }
                    }
                });
    }


    /**
     * Exactly one of these callbacks ends each prepareUser or sign-in attempt, except for a Play
     * Services connection failure, which only shows a toast.
     */
    public interface AuthenticateActivity {
        void authComplete(String userId, String userEmail, String userName);
        void authFail(Exception e);
        void authCanceled();
    }

}
