/*
 * Decides whether to ask the user to rate the app in the store, keeping all its timing and
 * counters in Prefs. maybePromptRating records a first-run timestamp once, then shows the dialog
 * only after five hours have passed without a rating and while both the "later" count and the
 * shown count are below 3. The dialog's buttons write back to the same keys: the positive button
 * marks the app as rated, and the negative button bumps the "later" count and restarts the timer.
 */
package com.zenvovio.chathu5;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.Prefs;

public class RatePrompt {

    public static void maybePromptRating(final Context context) {



        // The flag key guards the timestamp so it is written only on the first call and later
        // calls do not reset the wait.
        int firstRunStored = (Prefs.getInt2("rateOnPlayFirstTimeRun", 0));
        if (firstRunStored == 0) {
            Prefs.putInt("rateOnPlayFirstTimeRun", 1);
            Prefs.putLong("rateOnPlayFirstTime", System.currentTimeMillis());
        }
        boolean bRatedOnPlay = (Prefs.getInt2("bRatedOnPlay", 0) == 1);
        int showRateDialogCount = (Prefs.getInt2("ratedDialogShowCount", 0));

        // prompt at most a few times, and only once 5 hours have passed since the first run or the last "later"
        if (System.currentTimeMillis() - Prefs.getLong2("rateOnPlayFirstTime", 0L) > (5 * 60 * 60 * 1000 * 1) && !bRatedOnPlay) {
            // Each actual show increments ratedDialogShowCount, so the dialog can appear at most
            // three times in total, fewer if "later" is pressed three times.
            if (Prefs.getInt2("ratedDialogLATERCount", 0) < 3 && showRateDialogCount < 3)
                showRateDialog(context);
        }

    }



    public static void showRateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Kérlek értékeld az appot!");
        builder.setMessage("Szentelnél néhány másodpercet arra, hogy értékeled az alkalmazást a Play Áruházban?");
        builder.setPositiveButton("Persze!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenvovio.chathu5")));
                } catch (ActivityNotFoundException e) {
                    // no store app on the device: nothing opens, and the prompt still ends below
                }
                Prefs.putInt("bRatedOnPlay", 1);
            }
        });
        builder.setNegativeButton("Talán később.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Prefs.putInt("ratedDialogLATERCount", (Prefs.getInt2("ratedDialogLATERCount", 0)) + 1);
                // Overwriting the first-run time restarts the five-hour wait from this moment.
                Prefs.putLong("rateOnPlayFirstTime", System.currentTimeMillis());
            }
        });

        // Without network the dialog is skipped and the show count stays unchanged, so a later
        // call can offer it again.
        if(CommonUtils.isNetworkAvailable(context)) {
            builder.show();
            Prefs.putInt("ratedDialogShowCount", (Prefs.getInt2("ratedDialogShowCount", 0)) + 1);
        }
    }

}
