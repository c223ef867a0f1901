/*
 * Drives the drawer menu through onNavigationItemSelected and navigateTo, checking the intents
 * each action starts, the About page, the back-button chain and the rating dialog. The rating
 * tests restart MainActivity repeatedly against the same preferences and request database. The
 * dialog appears when the home screen starts, and the user's choice is remembered in the apprater
 * preferences.
 */
package cz.melletro.flowerchecker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.melletro.flowerchecker.storage.Request;
import cz.melletro.flowerchecker.storage.RequestDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's actions, About, back, and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAboutRaterTest extends AppTestBase {

    private MenuItem item(int id) {
        return ((NavigationView) view(R.id.nav_view)).getMenu().findItem(id);
    }

    private void assertSupportMail() {
        // The mail is wrapped in a chooser, with the real intent under EXTRA_INTENT;
        // getNextStartedActivity also removes it from the queue.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(USER));
        // The subject carries the email, and the body carries the email followed by the name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(USER + " Ann"));
    }

    @Test
    public void supportMailFromTheDrawerAndFromAbout() throws Exception {
        signIn();
        startMain();
        activity.onNavigationItemSelected(item(R.id.nav_support));
        assertSupportMail();
        // The drawer's intent was consumed above, so the next check sees the one from About's
        // button.
        activity.navigateTo(R.id.nav_about);
        idle();
        view(R.id.support_button).performClick();
        assertSupportMail();
    }

    @Test
    public void herbariumShowsOnceTheServiceGivesALink() throws Exception {
        signIn();
        startMain();
        // Waits for the start-up fetch, which gives no herbarium link, so the item is still
        // hidden.
        waitFor(() -> view(R.id.activity_indicator).getVisibility() == View.GONE);
        assertFalse(item(R.id.nav_herbarium).isVisible());
        service.setHerbariumLink(USER, "https://herbarium.example/ann");
        // A fresh fetch picks up the link and shows the item. Selecting it opens the link as
        // given.
        activity.refreshFromServer(null);
        waitFor(() -> item(R.id.nav_herbarium).isVisible());
        activity.onNavigationItemSelected(item(R.id.nav_herbarium));
        assertEquals("https://herbarium.example/ann", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsTheVersionAndTwentyTapsUnlockDeveloperSettings() throws Exception {
        signIn();
        startMain();
        activity.navigateTo(R.id.nav_setting);
        idle();
        assertFalse(((SettingsFragment) current()).findPreference("developer").isVisible());
        activity.navigateTo(R.id.nav_about);
        idle();
        assertTrue(((TextView) view(R.id.about_text)).getText().toString().contains("Version: 1.0"));
        // Nineteen taps leave the developer preference hidden. After coming back, twenty taps show
        // it together with server_url, the setting the tests use to reach the service.
        for (int i = 0; i < 19; i++) view(R.id.secret_button).performClick();
        activity.navigateTo(R.id.nav_setting);
        idle();
        assertFalse(((SettingsFragment) current()).findPreference("developer").isVisible());
        activity.navigateTo(R.id.nav_about);
        idle();
        for (int i = 0; i < 20; i++) view(R.id.secret_button).performClick();
        activity.navigateTo(R.id.nav_setting);
        idle();
        SettingsFragment settings = (SettingsFragment) current();
        assertTrue(settings.findPreference("developer").isVisible());
        assertTrue(settings.findPreference("server_url").isVisible());
    }

    @Test
    public void aboutLinksOpenTheirPages() throws Exception {
        signIn();
        startMain();
        activity.navigateTo(R.id.nav_about);
        idle();
        view(R.id.facebook).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/"));
        view(R.id.google).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://plus.google.com/"));
    }

    @Test
    public void backClosesDrawerThenPreviewThenGoesHomeThenLeaves() throws Exception {
        signIn();
        pending("Back?");
        startMain();
        openFromHome(0);
        ((View) view(R.id.image).getParent()).performClick();
        assertEquals(View.VISIBLE, view(R.id.imagePreview).getVisibility());
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        // With animate false the drawer opens at once, so no slide is pending.
        drawer.openDrawer(Gravity.START, false);
        java.util.List<Integer> drawerStates = new java.util.ArrayList<>();
        // Registered after opening, so it records only the state changes the back press causes.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                drawerStates.add(state);
            }
        });
        activity.onBackPressed();
        // The drawer took this back and slides closed (the slide is not drawn here, so the test ends it).
        assertEquals(java.util.Arrays.asList(DrawerLayout.STATE_SETTLING), drawerStates);
        assertEquals(View.VISIBLE, view(R.id.imagePreview).getVisibility());
        // Each further back press undoes one layer. With the drawer closed, back hides the
        // preview, then leaves the request for home, then finishes the activity.
        drawer.closeDrawer(Gravity.START, false);
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.imagePreview).getVisibility());
        assertTrue(current() instanceof RequestDetailFragment);
        activity.onBackPressed();
        // Returning home is a fragment change, which runs only when the looper idles.
        idle();
        assertTrue(current() instanceof HomeFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void acceptedRequest() throws Exception {
        Request request = draft("Accepted");
        // The request is created now, so no other stored request is newer.
        request.setState(3);
        request.setCreated(System.currentTimeMillis());
        RequestDatabase db = new RequestDatabase(context);
        db.updateRequest(request);
        db.close();
    }

    private AlertDialog raterOnHome() {
        startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog with the rater title counts; any other latest dialog, or none,
        // gives null.
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getTitle().toString().equals(context.getString(R.string.rater_title)) ? dialog : null;
    }

    private void restart() {
        idle();
        // Destroys the activity so the next startMain builds a new one, and resets the shadow so
        // an earlier rater isn't reported again.
        controller.pause().stop().destroy();
        ShadowAlertDialog.reset();
    }

    @Test
    public void raterShowsForAnAcceptedNewestRequestUntilNeverOrYes() throws Exception {
        signIn();
        Request draft = draft("Not accepted");
        // A draft that isn't accepted brings no rating prompt.
        assertNull(raterOnHome());
        restart();
        RequestDatabase db = new RequestDatabase(context);
        db.deleteRequest(draft);
        db.close();
        acceptedRequest();
        // Negative means never: the next start shows nothing until the apprater preferences are
        // cleared.
        raterOnHome().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        restart();
        assertNull(raterOnHome());
        restart();
        context.getSharedPreferences("apprater", 0).edit().clear().commit();
        raterOnHome().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Yes opens the store page for the app, and, as the final start shows, stops the prompt
        // for good.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=cz.melletro.flowerchecker"));
        restart();
        assertNull(raterOnHome());
    }

    @Test
    public void raterYesWithoutAStoreAppJustCloses() throws Exception {
        signIn();
        acceptedRequest();
        // checkActivities makes startActivity throw when nothing resolves the intent, as on a
        // device with no store app.
        shadowOf(context).checkActivities(true);
        AlertDialog dialog = raterOnHome();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Even then, the choice is saved as dontshowagain.
        assertTrue(context.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
    }

    @Test
    public void raterLaterWaitsThreeDays() throws Exception {
        signIn();
        acceptedRequest();
        raterOnHome().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        restart();
        assertNull(raterOnHome());
        restart();
        context.getSharedPreferences("apprater", 0).edit()
                .putLong("date_remindme", System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L - 1000).commit();
        assertTrue(raterOnHome() != null);
    }
}
