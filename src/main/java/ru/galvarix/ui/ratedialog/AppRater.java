/*
 * Keeps a launch counter, the launch at which the dialog is next due and a done flag in the
 * private app_rater preferences, and StarBuilder's appLaunched reads and updates these keys on
 * each call. The setters must run before appLaunched, because the dialog is built from the fields
 * at that moment and the button listeners read them when clicked. Ints that are never set stay 0,
 * so with timesToLaunch left at 0 the dialog shows on the first counted launch.
 */
package ru.galvarix.ui.ratedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RatingBar;

/**
 * Asks the user to rate the app. Each appLaunched() counts a launch; the dialog with stars opens
 * on the timesToLaunch-th launch and, after "not now", again every timesToLaunchInterval launches.
 * Enough stars open the store page; any rating ends the asking.
 */
public class AppRater {
    private static final String PREFERENCES = "app_rater";
    private static final String LAUNCHES = "launches";
    /**
     * Launch count at which the dialog is next due; it is absent until the user picks the negative
     * button, and until then getInt falls back to timesToLaunch.
     */
    private static final String NEXT_LAUNCH = "next_launch";
    /**
     * Written by the positive button; once true, appLaunched returns at once and stops counting
     * launches.
     */
    private static final String DONE = "done";

    public static class StarBuilder {
        private final Context context;
        private final String packageName;
        private int minimumNumberOfStars;
        private String notNowButton;
        private String rateButton;
        private int timesToLaunch;
        private int timesToLaunchInterval;
        private String title;
        private String message;

        public StarBuilder(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        public StarBuilder minimumNumberOfStars(int minimumNumberOfStars) {
            this.minimumNumberOfStars = minimumNumberOfStars;
            return this;
        }

        public StarBuilder notNowButton(String notNowButton) {
            this.notNowButton = notNowButton;
            return this;
        }

        public StarBuilder rateButton(String rateButton) {
            this.rateButton = rateButton;
            return this;
        }

        public StarBuilder timesToLaunch(int timesToLaunch) {
            this.timesToLaunch = timesToLaunch;
            return this;
        }

        public StarBuilder timesToLaunchInterval(int timesToLaunchInterval) {
            this.timesToLaunchInterval = timesToLaunchInterval;
            return this;
        }

        public StarBuilder title(String title) {
            this.title = title;
            return this;
        }

        public StarBuilder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Counts this launch and shows the dialog when its launch has come.
         */
        public void appLaunched() {
            final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if (preferences.getBoolean(DONE, false)) {
                return;
            }
            // The count is stored before the due check, so launches are counted even when no
            // dialog shows; apply writes in the background.
            final int launches = preferences.getInt(LAUNCHES, 0) + 1;
            preferences.edit().putInt(LAUNCHES, launches).apply();
            // Example with timesToLaunch 5 and interval 3: launches 1 to 4 return here and launch
            // 5 shows the dialog. After the negative button on launch 5 the next due launch is 8.
            // A dialog dismissed without either button leaves NEXT_LAUNCH unchanged, so it shows
            // again on every later launch.
            if (launches < preferences.getInt(NEXT_LAUNCH, timesToLaunch)) {
                return;
            }
            final RatingBar ratingBar = new RatingBar(context);
            // Step size 1 makes getRating return whole numbers from 0 to 5.
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1);
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(ratingBar)
                    .setPositiveButton(rateButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferences.edit().putBoolean(DONE, true).apply();
                            // Done is stored before the star check, so a low rating also ends the
                            // asking. The float rating is compared with the int minimum: 4 stars
                            // with a minimum of 4 open the store, 3 do not.
                            if (ratingBar.getRating() >= minimumNumberOfStars) {
                                openStore();
                            }
                        }
                    })
                    .setNegativeButton(notNowButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the launch count captured when this dialog was shown, so the
                            // next due launch is counted from that launch.
                            preferences.edit().putInt(NEXT_LAUNCH, launches + timesToLaunchInterval).apply();
                        }
                    })
                    .show();
        }

        private void openStore() {
            // Opens the store page through a market: URI; if no installed app handles it,
            // startActivity throws ActivityNotFoundException.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
    }
}
