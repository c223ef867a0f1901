/*
 * Shows a rate-the-app dialog unless the user has opted out or postponed it within the last three
 * days. showIfAllowed reads the "apprater" preferences and opens the dialog only when it may. It
 * passes its own editor to the dialog. Each button writes its choice through that editor and calls
 * apply. "Never" and "Yes" set dontshowagain, which stops all later prompts. "Later" stores the
 * current time in date_remindme.
 */
package cz.melletro.flowerchecker;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateAppPrompt {


    public static void showIfAllowed(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("apprater", 0);
        if (!preferences.getBoolean("dontshowagain", false)) {
            final SharedPreferences.Editor editor = preferences.edit();
            final long launch_date = preferences.getLong("date_remindme", 0);

            // A date of 0 means the user never postponed. 3 * 86400000 is 259,200,000 ms, three
            // days, and fits in an int. So a postponement at time T allows the dialog again only
            // once now passes T + 259,200,000.
            if (launch_date == 0 || launch_date + 3 * 86400000 < System.currentTimeMillis()) {
                showRatingDialog(context, editor);
            }
            // Nothing has been put at this point, so this apply writes no changes; the buttons
            // reuse the editor and call apply themselves.
            editor.apply();
        }
    }

    private static void showRatingDialog(final Context context, final SharedPreferences.Editor editor) {
        Utils.logAction(context, "rater", "showed");

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder
                .setNegativeButton(R.string.rater_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            Utils.logAction(context, "rater", "no");
                            editor.apply();
                        }
                        dialog.cancel();
                    }
                })
                .setNeutralButton(R.string.rater_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Storing now starts a new three-day wait before the next prompt.
                        editor.putLong("date_remindme", System.currentTimeMillis());
                        editor.apply();

                        Utils.logAction(context, "rater", "later");
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.rater_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.apply();
                        }

                        try {
                            // The market scheme is handled by an installed store app; with none,
                            // the exception below is swallowed and the tap still counts as "play".
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No store app opens the link; the prompt just closes.
                        }
                        Utils.logAction(context, "rater", "play");
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(R.string.rater_title);

        // Dismissing with back or an outside tap runs no button handler and writes nothing, so the
        // prompt can appear again on the next call.
        alertDialog.setCancelable(true);
        alertDialog.setMessage(context.getString(R.string.rater_text));
        alertDialog.show();
    }
}
