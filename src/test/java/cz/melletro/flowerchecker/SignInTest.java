/*
 * Drives the app's sign-in paths under Robolectric: the first-start intro with its login slide, a
 * cancelled or failed account choice, changing the account from the settings screen, and reopening
 * the intro from the drawer. No real account chooser runs. chooserAnswers takes the sign-in
 * request the activity started from its shadow and feeds back a result intent built by account(),
 * whose ID token FlowerService.idToken makes from the same email and name. openIntro passes
 * control from the main activity to an IntroActivity built from the intent the main activity
 * started, and the first-start test hands the intro's result back the other way by hand.
 */
package cz.melletro.flowerchecker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.ServerError;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

import cz.melletro.flowerchecker.storage.Request;
import flowerservice.FlowerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google sign-in (the chooser's result is the host's part, delivered here), the intro and the account change. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {
    /**
     * Set by openIntro. The intro runs under its own controller, so tests that open it pause, stop
     * and destroy it through this field before they end.
     */
    private ActivityController<IntroActivity> introController;

    /** What the account chooser hands back for a signed-in Google account. */
    private static Intent account(String email, String name) {
        // The token is built from the same email and name the account carries; the other arguments
        // are fixed test values.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", FlowerService.idToken(email, name), email, name,
                null, null, null, 9999999999L, "1", new HashSet<>());
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** Answers the sign-in that the activity started (request code 4). */
    private static void chooserAnswers(Activity activity, int resultCode, Intent data) {
        // Takes the next started-for-result intent not yet consumed; the asserts fail if there is
        // none or if it was not the sign-in, such as the intro with code 0.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(signIn);
        assertEquals(4, signIn.requestCode);
        // receiveResult hands the result to the activity's onActivityResult, as a returning
        // chooser would.
        shadowOf(activity).receiveResult(signIn.intent, resultCode, data);
        idle();
    }

    private IntroActivity openIntro() {
        // The main activity must already have started the intro for result with request code 0.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        // The main activity is paused and stopped as it would be under a covering activity, and
        // the intro is built from the very intent that was started, so its extras reach it.
        controller.pause().stop();
        introController = Robolectric.buildActivity(IntroActivity.class, started.intent).setup();
        idle();
        return introController.get();
    }

    private static void next(IntroActivity intro) {
        intro.findViewById(R.id.next).performClick();
        idle();
    }

    private static int page(IntroActivity intro) {
        return ((ViewPager) intro.findViewById(R.id.appintro_pager)).getCurrentItem();
    }

    private String header() {
        return ((TextView) ((NavigationView) view(R.id.nav_view)).getHeaderView(0).findViewById(R.id.accountEmailView)).getText().toString();
    }

    @Test
    public void firstStartSignsInOnTheIntroAndOpensHome() {
        // Clearing this preference makes startMain act as a first start, which openIntro relies on
        // to find the intro started.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("firstStart2").commit();
        startMain();
        IntroActivity intro = openIntro();
        next(intro);
        // The first press moves from index 0 to the login slide at index 1.
        assertEquals(1, page(intro));
        // With no account signed in, the login slide refuses to move on: the page stays at 1, a
        // snackbar shows, and a sign-in request is left started for chooserAnswers below.
        next(intro);
        assertEquals(1, page(intro));
        assertTrue(intro.findViewById(com.google.android.material.R.id.snackbar_text) != null);

        chooserAnswers(intro, Activity.RESULT_OK, account("bob@example.org", "Bob"));
        // Once sign-in completes the slide moves to index 2 by itself, so the test waits for it
        // instead of pressing next; the email is then stored as userID.
        waitFor(() -> page(intro) == 2);
        assertEquals("bob@example.org", context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("userID", null));
        // The three presses must end with done, which finishes the intro.
        next(intro);
        next(intro);
        next(intro);
        assertTrue(intro.isFinishing());

        // The intro's end is replayed on the main controller. receiveResult finds the request code
        // by matching this intent against the one the activity started, so the intent must name
        // IntroActivity in the same way.
        introController.pause().stop().destroy();
        controller.restart();
        shadowOf(activity).receiveResult(new Intent(activity, IntroActivity.class), Activity.RESULT_CANCELED, null);
        controller.resume().postResume();
        idle();
        assertTrue(current() instanceof HomeFragment);
        // The drawer header shows the account as the email followed by the name in brackets.
        assertEquals("bob@example.org (Bob)", header());
    }

    @Test
    public void cancelledSignInStaysOnTheLoginSlideAndAsksAgain() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("firstStart2").commit();
        startMain();
        IntroActivity intro = openIntro();
        next(intro);
        next(intro);
        // A cancelled choice leaves the slide at 1 and stores no userID.
        chooserAnswers(intro, Activity.RESULT_CANCELED, null);
        assertEquals(1, page(intro));
        assertFalse(context.getSharedPreferences("user", Context.MODE_PRIVATE).contains("userID"));
        // Pressing next again stays on the login slide and starts a fresh sign-in request.
        next(intro);
        assertEquals(1, page(intro));
        assertNotNull(shadowOf(intro).getNextStartedActivityForResult());
        introController.pause().stop().destroy();
    }

    @Test
    public void failedVerificationShowsAuthFailAndCloses() {
        // With firstStart2 left as it is, the main activity starts the sign-in with code 4 itself,
        // which chooserAnswers asserts.
        startMain();
        // With the service failing, the chosen account is not verified, so the activity shows
        // auth_fail and finishes.
        service.setFailing(true);
        chooserAnswers(activity, Activity.RESULT_OK, account("bob@example.org", "Bob"));
        waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.auth_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountChangeInSettingsSignsInAgainAndFetches() throws Exception {
        signIn();
        http("api/verify/" + FlowerService.idToken("bob@example.org", "Bob"), null);
        service.setHerbariumLink("bob@example.org", "https://herbarium.example/bob");
        // The request is resolved on the service side beforehand, so the fetch after the new
        // sign-in should move its stored state to 2.
        Request request = pending("Lily?");
        service.resolve(request.getAccessHash(), "Lilium", "{}", 60, "Eva", "", "");
        startMain();
        activity.navigateTo(R.id.nav_setting);
        idle();
        SettingsFragment settings = (SettingsFragment) current();
        // The click shows a snackbar and starts a sign-in for result on the main activity, which
        // chooserAnswers consumes below.
        settings.findPreference("email").performClick();
        idle();
        assertNotNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));

        chooserAnswers(activity, Activity.RESULT_OK, account("bob@example.org", "Bob"));
        // Each effect of the new sign-in arrives asynchronously: the preference summary, the
        // herbarium drawer entry for the link set above, and the stored request's state.
        waitFor(() -> "bob@example.org".equals(String.valueOf(settings.findPreference("email").getSummary())));
        waitFor(() -> ((NavigationView) view(R.id.nav_view)).getMenu().findItem(R.id.nav_herbarium).isVisible());
        waitFor(() -> stored(request.getId()).getState() == 2);
        assertEquals("bob@example.org (Bob)", header());
    }

    @Test
    public void failedAccountChangeInSettingsEndsTheProgress() throws Exception {
        signIn();
        startMain();
        // The startup progress must be over first, so the final GONE check shows that the failed
        // change ended its own progress.
        waitFor(() -> view(R.id.activity_indicator).getVisibility() == View.GONE);
        activity.navigateTo(R.id.nav_setting);
        idle();
        ((SettingsFragment) current()).findPreference("email").performClick();
        idle();
        service.setFailing(true);
        chooserAnswers(activity, Activity.RESULT_OK, account("bob@example.org", "Bob"));
        // The failure is reported after the screen has been updated.
        waitFor(() -> ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.throwable instanceof ServerError));
        // Unlike a failed first sign-in, a failed change keeps the activity open.
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, view(R.id.activity_indicator).getVisibility());
    }

    @Test
    public void drawerIntroEntryOpensTheIntroAgain() throws Exception {
        signIn();
        startMain();
        // The drawer entry starts the intro with request code 0, as openIntro asserts.
        activity.onNavigationItemSelected(((NavigationView) view(R.id.nav_view)).getMenu().findItem(R.id.nav_intro));
        IntroActivity intro = openIntro();
        // Opened from the drawer, the intro has four slides.
        assertEquals(4, ((ViewPager) intro.findViewById(R.id.appintro_pager)).getAdapter().getCount());
        introController.pause().stop().destroy();
    }
}
