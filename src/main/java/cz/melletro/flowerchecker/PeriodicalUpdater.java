/*
 * Keeps a repeating alarm that broadcasts to this receiver and refreshes data on each broadcast.
 * Each broadcast first makes sure the alarm exists, cancelling and rescheduling it after an app
 * update. It then refreshes the active requests and, when a user id is stored, the user record.
 * Scheduling, cancelling and checking all build the same explicit intent with request code 0, so
 * they all match one pending intent.
 */
package cz.melletro.flowerchecker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cz.melletro.flowerchecker.storage.RequestDatabase;

public class PeriodicalUpdater extends BroadcastReceiver {

    private void scheduleUpdates(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, PeriodicalUpdater.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Twelve hours divided by three gives four hours, or 14,400,000 ms, which fits in an int.
        int repeatInterval = (int) (AlarmManager.INTERVAL_HALF_DAY / 3);
        // The first trigger is the current time, so the alarm fires right away and then about
        // every four hours. RTC_WAKEUP wakes the device.
        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                repeatInterval,
                pendingIntent);
    }

    private void runUpdate(Context context) {
        AppUtils.logEvent(context, "automatic", "update");

        RequestDatabase db = new RequestDatabase(context);
        FlowerApiClient server = new FlowerApiClient(context);

        server.refreshRequests(db.getActiveRequests());

        SharedPreferences sharedPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // The key may exist with a null value, so the id is checked again before fetching.
        boolean isLoggedIn = sharedPrefs.contains("userID");
        if (isLoggedIn) {
            String userId = sharedPrefs.getString("userID", null);
            if (userId != null) {
                server.fetchUser(userId);
            }
        }

        db.close();
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, PeriodicalUpdater.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Without this the pending intent lives on and isAlarmScheduled still finds it.
        pendingIntent.cancel();
    }

    /**
     * An existing pending intent serves as the sign that the alarm is scheduled.
     */
    public boolean isAlarmScheduled(Context context) {
        // With FLAG_NO_CREATE, null is returned when no matching pending intent exists
        Intent intent = new Intent(context, PeriodicalUpdater.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    public void ensureScheduled(Context context) {
        if (!isAlarmScheduled(context))
            scheduleUpdates(context);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // After the app is replaced, the alarm is cancelled and set again from scratch.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Reschedule the alarm after the app has been replaced
            cancelAlarm(context);
            scheduleUpdates(context);
        }
        // For any other broadcast, including the alarm itself, the alarm is scheduled only if it
        // is missing.
        if (!isAlarmScheduled(context))
            ensureScheduled(context);

        // The update runs on every broadcast, including the package-replaced one.
        runUpdate(context);
    }
}
