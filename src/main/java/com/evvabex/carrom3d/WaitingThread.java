/*
 * Counts down a wait of at most 60 seconds on a background thread. Once a second it posts the
 * remaining time to textView on the UI thread. It stops early when done is set. After the loop it
 * clears the activity's waiting state if it is still the current waiting thread. On a timeout it
 * also resets the network players and reloads the spinners. Finally it dismisses dialog, so dialog
 * has to be set before the thread gets that far.
 */
package com.evvabex.carrom3d;

import android.app.AlertDialog;
import android.widget.TextView;

class WaitingThread extends Thread {
	WaitingThread(GameSelectorActivity activity, TextView textView,
			String name, String remoteIp, String model) {
		this.activity = activity;
		this.textView = textView;
		this.name = name;
		this.remoteIp = remoteIp;
		this.model = model;
		this.done = false;
	}

	GameSelectorActivity activity;
	TextView textView;
	String name;
	String remoteIp;
	String model;
	boolean done;
	AlertDialog dialog;

	public void run() {
		long currentTime = System.currentTimeMillis();
		long stopTime = currentTime + 60000;
		long millis = stopTime - currentTime;
		// The loop ends once less than a full second is left: 999 ms divided by 1000 gives 0.
		while (millis / 1000 > 0 && !done) {
			millis = stopTime - System.currentTimeMillis();
			// Recomputed before each update, so the first message already reads 59, since slightly
			// less than 60000 ms remain.
			long time = (millis / 1000);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String location = activity.getRemoteLocationString(
							remoteIp, model);
					textView.setText("Waiting " + time + " more seconds for "
							+ name + location);
				}
			});
			try {
				// An interrupt only cuts this sleep short. The loop keeps running until done is
				// set or time runs out.
				sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		// A wait that a newer one replaced leaves the newer one's state alone.
		if (activity.waitingThread == this) activity.networkWaitingState = false;
		try {
			// This runs only on a timeout. A wait that ended through done leaves the network
			// players and spinners unchanged.
			if (!done) {
				activity.resetNetworkPlayers();
				// The spinners are views, so they are reloaded on the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.loadSpinners();
					}
				});
			}
		} catch (Exception e) {
		}
		dialog.dismiss();
	}
}
