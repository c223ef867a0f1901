/*
 * Exercises the push messaging service, the periodic updater and the notifications they post. push
 * turns alternating keys and values into a RemoteMessage and hands it to a newly set-up
 * FlowerCheckerFirebaseMessagingService; tap replays a notification's content intent into
 * MainActivity. resolvedAndUnresolved gives two pending requests different outcomes on the
 * service, so a test can tell which ones a sync fetched. Boot and package-replaced broadcasts are
 * addressed to the app's own package, and the AlarmManager shadow is then inspected.
 */
package cz.melletro.flowerchecker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import cz.melletro.flowerchecker.storage.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, the periodical updater and the notifications they post. */
@RunWith(RobolectricTestRunner.class)
public class PushAndUpdatesTest extends AppTestBase {

    /**
     * Keys sit at even indexes and values at odd ones. push("sync", "all") adds the single entry
     * sync=all, and an odd number of arguments makes the last key read past the end of the array.
     */
    private void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app");
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.setupService(FlowerCheckerFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads EXTRA_TITLE; a notification without a title makes toString fail on null.
     */
    private String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Opens the app as a tap on the notification does. */
    private void tap(Notification notification) {
        // The intent saved in the PendingIntent either launches a new activity or, when one is
        // running, arrives through newIntent as it would on a device.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        if (activity == null) {
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            activity = controller.get();
        } else {
            controller.newIntent(intent);
        }
        idle();
    }

    /** Two pending requests of the signed-in user: the service resolves the first and not the second. */
    private Request[] resolvedAndUnresolved() throws Exception {
        // The first request is resolved and the second is unresolved with a reason. Locally both
        // stay pending until a sync fetches them.
        signIn();
        Request[] requests = {pending("First"), pending("Second")};
        service.resolve(requests[0].getAccessHash(), "Acer", "{}", 50, "Eva", "", "");
        service.unresolve(requests[1].getAccessHash(), "Too dark.");
        return requests;
    }

    @Test
    public void syncPushRefreshesTheNamedRequestAndPostsItsNotification() throws Exception {
        Request[] requests = resolvedAndUnresolved();
        Request named = requests[0];
        Request other = requests[1];
        // Only the request named by its server id is fetched, so the other keeps state 1.
        push("sync", "resolved", "request_id", String.valueOf(named.getServerId()));
        waitFor(() -> stored(named.getId()).getState() == 2);
        assertEquals(1, stored(other.getId()).getState());
        // The notification id is the local request id.
        Notification posted = shadowOf(notifications()).getNotification(named.getId());
        assertEquals(context.getString(R.string.notification_request_resolved), title(posted));

        tap(posted);
        assertTrue(current() instanceof RequestDetailFragment);
        assertEquals(named, activity.getCurrentRequest());
        // Opening the request from its notification cancels that notification.
        assertNull(shadowOf(notifications()).getNotification(named.getId()));
    }

    @Test
    public void syncPushWithoutIdRefreshesAllAndASummaryOpensHome() throws Exception {
        Request[] requests = resolvedAndUnresolved();
        Request first = requests[0];
        Request second = requests[1];
        // Without an id, both requests are refreshed to their own states, 2 and 5. A summary is
        // posted under tag "request_updated" with id 0.
        push("sync", "all");
        waitFor(() -> stored(first.getId()).getState() == 2 && stored(second.getId()).getState() == 5);
        waitFor(() -> shadowOf(notifications()).getNotification("request_updated", 0) != null);
        assertEquals(context.getString(R.string.notification_request_unresolved), title(shadowOf(notifications()).getNotification(second.getId())));
        Notification summary = shadowOf(notifications()).getNotification("request_updated", 0);
        assertEquals(context.getString(R.string.notification_requests_updated), title(summary));
        // A message on the first request posts again; the summary does not count itself.
        service.botanistMessage(first.getAccessHash(), "Eva", "A maple, surely.");
        push("sync", "chat", "request_id", String.valueOf(first.getServerId()));
        waitFor(() -> title(shadowOf(notifications()).getNotification(first.getId())).equals(context.getString(R.string.notification_request_message)));
        summary = shadowOf(notifications()).getNotification("request_updated", 0);
        // The chat notification replaces the first request's notification under the same id, so
        // the count stays 2 and does not become 3.
        assertEquals(String.format(context.getString(R.string.notification_requests_updated_body), 2),
                summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(summary);
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void botanistMessagePushPostsTheChatNotification() throws Exception {
        signIn();
        Request request = pending("Chat");
        service.botanistMessage(request.getAccessHash(), "Eva", "Is it in the sun?");
        push("sync", "chat", "request_id", String.valueOf(request.getServerId()));
        waitFor(() -> shadowOf(notifications()).getNotification(request.getId()) != null);
        assertEquals(context.getString(R.string.notification_request_message), title(shadowOf(notifications()).getNotification(request.getId())));
    }

    @Test
    public void otherSyncTypeChangesNothing() throws Exception {
        signIn();
        Request request = pending("Unchanged");
        service.resolve(request.getAccessHash(), "Acer", "{}", 50, "Eva", "", "");
        push("sync", "settings");
        // A fixed wait followed by idle gives any background work time to finish; an unknown sync
        // type leaves state 1 and posts nothing.
        Thread.sleep(300);
        idle();
        assertEquals(1, stored(request.getId()).getState());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void campaignPushStoresItAndItsNotificationOpensTheCredits() throws Exception {
        signIn();
        // until is in seconds, one hour ahead, and is stored in milliseconds: 5000 seconds would
        // be kept as 5000000.
        long until = System.currentTimeMillis() / 1000 + 3600;
        push("campaign", "spring", "products", "3_credits_spring,7_credits_spring", "until", String.valueOf(until),
                "image", service.baseUrl() + "spring.png", "notification_title", "Spring sale", "notification_message", "Credits for less");
        assertEquals(until * 1000, context.getSharedPreferences("campaign", Context.MODE_PRIVATE).getLong("until", 0));
        // The campaign notification uses id 0 with no tag.
        Notification posted = shadowOf(notifications()).getNotification(0);
        assertEquals("Spring sale", title(posted));

        tap(posted);
        assertTrue(current() instanceof CreditsFragment);
        // productIds is private, so it is read by reflection. The comma-separated value has become
        // a list of two ids.
        Field products = CreditsFragment.class.getDeclaredField("productIds");
        products.setAccessible(true);
        assertEquals(Arrays.asList("3_credits_spring", "7_credits_spring"), products.get(current()));
    }

    @Test
    public void newTokenIsStoredAndSentWithTheUser() throws Exception {
        signIn();
        // The token is written to preferences at once; deviceIDSent turns true only after it has
        // reached the service.
        Robolectric.setupService(FlowerCheckerFirebaseMessagingService.class).onNewToken("token-7");
        assertEquals("token-7", context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("deviceID", null));
        waitFor(() -> context.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("deviceIDSent", false));
        assertEquals("token-7", service.deviceId(USER));
    }

    @Test
    public void bootSchedulesUpdatesEveryFourHoursAndEachRunRefreshes() throws Exception {
        signIn();
        // commit writes synchronously, so the id is stored before the boot broadcast starts an
        // update.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("deviceID", "device-1").commit();
        Request request = pending("Boot");
        service.resolve(request.getAccessHash(), "Acer", "{}", 50, "Eva", "", "");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        idle();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // Four hours in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
        assertEquals(4 * 60 * 60 * 1000L, alarms.get(0).getIntervalMs());
        // The boot also runs an update, which fetches the resolved request and sends the stored
        // device id.
        waitFor(() -> stored(request.getId()).getState() == 2);
        waitFor(() -> "device-1".equals(service.deviceId(USER)));
    }

    @Test
    public void cancelledUpdatesAreScheduledAgain() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PeriodicalUpdater updater = new PeriodicalUpdater();
        // Setting the alarm, cancelling it and setting it again shows that ensureScheduled sets a
        // new alarm after a cancel.
        updater.ensureScheduled(context);
        updater.cancelAlarm(context);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        updater.ensureScheduled(context);
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void packageReplacedSetsTheAlarmAgain() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        idle();
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertNotNull(first);
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        idle();
        // A second broadcast replaces the alarm instead of adding one: there is still one alarm,
        // and it is a different object.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertTrue(shadowOf(alarmManager).peekNextScheduledAlarm() != first);
    }
}
