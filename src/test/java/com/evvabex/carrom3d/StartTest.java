/*
 * Checks the first launch of the main menu on an empty install. Building GameSelectorActivity
 * shows a name dialog, and a blank name is refused with a toast while the dialog stays open. A
 * second try with a real name then fills both player spinners.
 */
package com.evvabex.carrom3d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the launcher opens the main menu, which on a fresh install asks for a player's name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void freshStartAsksForANameThenFillsTheSpinners() {
		GameSelectorActivity menu = Robolectric.buildActivity(GameSelectorActivity.class).setup().get();
		// setup() takes the activity through create, start and resume, so the name question is
		// already the latest AlertDialog Robolectric has recorded.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText name = ask.findViewById(R.id.username);

		// Two spaces count as empty, so the dialog stays up and is reused for the second attempt
		// below.
		name.setText("  ");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks queued on the main looper, so the toast and the spinner refresh have
		// happened before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Name should be non-empty.", ShadowToast.getTextOfLatestToast());

		name.setText("Asha");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner white = menu.findViewById(R.id.player1_spinner);
		Spinner black = menu.findViewById(R.id.player2_spinner);
		assertEquals("Asha", white.getSelectedItem());
		// The second seat defaults to the easy CPU player.
		assertEquals("CPU : Easy", black.getSelectedItem());
		System.out.println("Main menu: " + white.getSelectedItem() + " (white) against "
				+ black.getSelectedItem() + " (black); " + white.getCount() + " choices each.");
	}
}
