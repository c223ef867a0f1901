/*
 * Shows a rate-the-app prompt whose three buttons write its state to the "apprater" preferences.
 * showRaterIfNeeded uses "dontshowagain" and the "date_remindme" time to decide whether to build
 * the dialog. The dialog's handlers then set those keys through the same editor, apply them, and
 * log each choice as a "rater" event.
 */
package cz.melletro.flowerchecker;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

    public static void showRaterIfNeeded(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("dontshowagain", false)) {

            SharedPreferences.Editor editor = prefs.edit();
            // This holds the time "later" was pressed, not a first launch; 0 means the prompt was
            // never postponed, so it shows at once.
            long dateFirstLaunch = prefs.getLong("date_remindme", 0);

            // Remind again three days after "later"
            if (  dateFirstLaunch == 0 || (dateFirstLaunch + 3 * 24 * 60 * 60 * 1000L < System.currentTimeMillis()) )
            {
                // Three days is 3*24*60*60*1000 = 259,200,000 ms; if "later" was pressed at time
                // T, the prompt returns only once the current time passes T + 259,200,000.
                showRaterDialog(context, editor);
            }
            // This runs before any button can be pressed, so it saves nothing the dialog sets;
            // each handler applies its own changes.
            editor.apply();
        }
    }

    private static void showRaterDialog(final Context context, final SharedPreferences.Editor editor) {

        AppUtils.logEvent(context, "rater", "showed");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(R.string.rater_never, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    AppUtils.logEvent(context, "rater", "no");
                    editor.apply();
                }
                dialog.cancel();
            }
        });
        builder.setNeutralButton(R.string.rater_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Storing the current time restarts the three-day wait checked in
                // showRaterIfNeeded, while "dontshowagain" stays false.
                editor.putLong("date_remindme", System.currentTimeMillis());
                editor.apply();
                AppUtils.logEvent(context, "rater", "later");
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.rater_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (editor != null) {
                    // dontshowagain is set before the store link is tried, so the prompt never
                    // returns even when no app opens the link.
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                try {
                    context.startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())
                    ));
                } catch (ActivityNotFoundException e) {
                    // No store app opens the link; the prompt just closes.
                }
                AppUtils.logEvent(context, "rater", "play");
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.setTitle(R.string.rater_title);
        alert.setCancelable(true);
        alert.setMessage(context.getString(R.string.rater_text));
        alert.show();
    }
}
