/*
 * Counts app launches in the "apprater" SharedPreferences and, once both the launch count and the
 * days since the first recorded launch reach their thresholds, shows a three-button rating dialog.
 * app_launched reads and updates the counters, then passes the same Editor to showRateDialog. The
 * dialog's buttons write the outcome through that Editor: "Rate now" and "No, thanks" set the flag
 * that stops all counting, and "Later" zeroes the count.
 */
package com.evvabex.carrom3d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;

/**
 * Asks the user to rate the app once it has been used for a few days and a few launches.
 */
class AppRater {
	// Both must be reached: 3 days since the first launch and 7 launches (again after "Later").
	final static int DAYS_UNTIL_PROMPT = 3;
	final static int LAUNCHES_UNTIL_PROMPT = 7;

	final static String PREFS = "apprater";

	static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		// Once the flag is set, launches are no longer counted and nothing is written.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);

		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch is stored yet, so the first counted launch stamps the current
		// time. The stamp is never moved later, so after "Later" the day condition is already met.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		editor.commit();

		// Example: the 7th launch on day 4 prompts, while a 7th launch on day 2 waits for a later
		// launch after day 3. The 1000L makes the product a long, 259,200,000 ms for 3 days.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L) {
			showRateDialog(context, editor);
		}
	}

	static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Rate Carrom 3D");
		builder.setMessage("If you enjoy playing Carrom 3D, please take a moment to rate it. "
				+ "Thanks for your support!");
		builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The flag is committed before leaving for the store page, so the prompt stays off
				// even if the user never comes back.
				editor.putBoolean("dontshowagain", true).commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
			}
		});
		// Later starts the launch count again, so the question comes back after as many launches.
		builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				editor.putLong("launch_count", 0).commit();
			}
		});
		builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				editor.putBoolean("dontshowagain", true).commit();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

		// getButton finds the buttons only after show() has created them, so this loop comes last;
		// the null check skips a button that was not set.
		for (int which : new int[] { Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEUTRAL, Dialog.BUTTON_NEGATIVE }) {
			Button b = dialog.getButton(which);
			if (b != null) b.setBackgroundResource(R.drawable.dialog_button);
		}
	}
}
