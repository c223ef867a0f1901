package cz.melletro.flowerchecker;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Keeping the controller in a field lets teardown destroy the activity even when an
        // assertion failed.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void signedInUserStartsWithoutTheChooserOnHomeWithWelcomeAndAccount() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("firstStart2", false).commit();
        // These three user keys alone make the start a signed-in one; nothing is sent to a server
        // to set them.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("userID", "ann@example.org").putString("userEmail", "ann@example.org")
                .putString("userName", "Ann").commit();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work that setup posted to the main looper before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();

        // No activity was started for a result, so no chooser was shown.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_screen).getVisibility());
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("1", ((TextView) header.findViewById(R.id.credit_count)).getText().toString());
        assertEquals(activity.getString(R.string.credits_singular), ((TextView) header.findViewById(R.id.credit_s)).getText().toString());
        // The header joins email and name as email (name).
        assertEquals("ann@example.org (Ann)", ((TextView) header.findViewById(R.id.accountEmailView)).getText().toString());
    }
}
