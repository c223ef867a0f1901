/*
 * Shows the onboarding slides, and inserts a login slide that drives AuthManager when no user id
 * is stored. As the AuthManager callback, each outcome clears the login slide's pageNotified flag
 * and dismisses its snackbar. A successful sign-in also moves the pager one page forward. Sign-in
 * results with request code 4 are forwarded to AuthManager, and auth listening follows onStart and
 * onStop.
 */
package cz.melletro.flowerchecker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class IntroActivity extends AppIntro2 implements AuthManager.AuthCallback {
    private SharedPreferences userPrefs;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private AuthManager authHelper;
    /**
     * Stays null when a user id was already stored, which is why every callback checks it first.
     */
    private IntroSlideFragment loginSlide;

    @Override
    public void onSignInFailed() {
        if (loginSlide != null) {
            loginSlide.pageNotified = false;
            loginSlide.snackbar.dismiss();
        }
    }

    @Override
    public void onSignedIn(String uid, String email, String username) {
        if (loginSlide != null) {
            loginSlide.pageNotified = false;
            loginSlide.snackbar.dismiss();
        }

        // Advances past the login slide, e.g. from page index 1 to 2.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    @Override
    public void onAuthError(Exception e) {
        if (loginSlide != null) {
            loginSlide.pageNotified = false;
            loginSlide.snackbar.dismiss();
        }

        Toast.makeText(this, R.string.auth_fail, Toast.LENGTH_LONG).show();

        // After the toast, the error is also recorded in Crashlytics as a non-fatal.
        crashlytics.recordException(e);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4) { // handle Google Sign In
            authHelper.handleActivityResult(requestCode, resultCode, data);
        }
        // The superclass still receives every result, including forwarded ones.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created before the slides, because the login slide is given this instance.
        authHelper = new AuthManager(this);

        pager.setPagingEnabled(true);
        showSkipButton(false);

        int backgroundColor = getResources().getColor(R.color.intro_background);

        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_1_title), getString(R.string.intro_1_description), R.drawable.intro1, backgroundColor));

        userPrefs = getSharedPreferences("user", MODE_PRIVATE);
        // Only the userID key decides here, while restoreSession also requires userEmail.
        boolean requiresLogin = !userPrefs.contains("userID");

        if (requiresLogin) {
            Log.d("intro", getString(R.string.intro_2_description));
            loginSlide = IntroSlideFragment.newInstance(authHelper, getString(R.string.intro_2_title), Html.fromHtml(getString(R.string.intro_2_description).replaceAll("###", "<br />")), R.drawable.intro2, backgroundColor);
            // The indefinite snackbar, anchored on the next button, stays up until an auth
            // callback dismisses it.
            loginSlide.snackbar = Snackbar.make(findViewById(R.id.next), R.string.auth_toast, Snackbar.LENGTH_INDEFINITE);
            addSlide(loginSlide);
        }

        // The info slides are always added after the optional login slide.
        addSlide(IntroInfoSlideFragment.newInstance(getString(R.string.intro_3_title), getString(R.string.intro_3_description), R.drawable.intro3, backgroundColor));
        addSlide(IntroInfoSlideFragment.newInstance(getString(R.string.intro_4_title), getString(R.string.intro_4_description), R.drawable.intro4, backgroundColor));
        addSlide(IntroInfoSlideFragment.newInstance(getString(R.string.intro_5_title), getString(R.string.intro_5_description), R.drawable.intro5, backgroundColor));
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Closes the intro; the skip button is hidden, so onDonePressed is the path the pager
        // offers.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        authHelper.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        authHelper.stopListening();
    }
}
