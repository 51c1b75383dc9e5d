/*
 * Robolectric tests of the rating question shown from the menu. launch builds a fresh
 * GameSelectorActivity whose onCreate counts one launch, daysPass moves the stored first-launch
 * time back, and answer clicks a button and runs the main looper. Each test calls these in order
 * to check at which launch the question appears and what each answer changes afterwards.
 */
package com.evvabex.carrom3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	GameSelectorActivity lastMenu;

	/** Opens the menu (onCreate counts the launch) and returns the rating question, if shown. */
	AlertDialog launch() {
		// Cleared first, so getLatestAlertDialog returns null unless this very launch showed a
		// dialog.
		ShadowAlertDialog.reset();
		lastMenu = Robolectric.buildActivity(GameSelectorActivity.class).create().get();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	void answer(AlertDialog ask, int button) {
		ask.getButton(button).performClick();
		// Runs the work the click posted on the main looper, such as starting the store activity,
		// before the test inspects it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void launches(int n) {
		for (int i = 0; i < n; i++) {
			assertNull("asked at a launch before the limits", launch());
		}
	}

	/** Plays the days passing: the first launch is moved back by that many days. */
	void daysPass(int days) {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppRater.PREFS, Context.MODE_PRIVATE);
		// Shifts the stored time back by days times 86400000 ms, so 3 days is 259200000 ms
		// earlier; the elapsed days grow without touching the clock.
		prefs.edit().putLong("date_firstlaunch", prefs.getLong("date_firstlaunch", 0) - days * 86400000L).commit();
	}

	@Test
	public void asksOnceDaysAndLaunchesPassLaterAsksAgainRateNowOpensTheStore() {
		// Seven quiet launches, then three days pass, so the eighth launch is the first to ask.
		launches(7);
		daysPass(3);
		AlertDialog ask = launch();
		assertNotNull(ask);
		// The neutral answer postpones the question: six more launches pass quietly and the
		// seventh asks again.
		answer(ask, DialogInterface.BUTTON_NEUTRAL);

		launches(6);
		ask = launch();
		assertNotNull(ask);
		answer(ask, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(lastMenu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.evvabex.carrom3d", store.getDataString());

		// After the positive answer the question never returns, even after eight more launches.
		launches(8);
	}

	@Test
	public void noThanksNeverAsksAgain() {
		// Here six launches and four days are enough for the seventh launch to ask.
		launches(6);
		daysPass(4);
		AlertDialog ask = launch();
		answer(ask, DialogInterface.BUTTON_NEGATIVE);
		launches(8);
	}
}
