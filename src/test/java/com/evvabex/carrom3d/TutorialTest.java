/*
 * Drives the quick tips and the full tutorial under Robolectric, feeding GL callbacks by hand
 * through surface() because no real GL surface exists. The first test follows a fresh install from
 * the game screen into the quick tips, through replay, the end dialog and the three tips, then
 * quits the full tutorial. The tutors animate on their own threads, so results are awaited with
 * waitFor rather than read at once. The second test opens both tutorial screens without giveGlEs2
 * and expects the graphics error and a clean exit.
 */
package com.evvabex.carrom3d;

import static com.evvabex.carrom3d.GameTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The quick tips and the three-tip tutorial, played by the finger on the tutorial's GL view.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	/**
	 * Creates the surface at the shared WIDTH and HEIGHT and draws one frame, so the renderer has
	 * a size before its animations are checked.
	 */
	static <T extends TuteActivity> T surface(ActivityController<T> controller) {
		T tute = controller.get();
		tute.renderer.onSurfaceCreated(null, null);
		tute.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		tute.renderer.onDrawFrame(null);
		return tute;
	}

	static String text(TuteActivity tute, int id) {
		return ((TextView) tute.findViewById(id)).getText().toString();
	}

	@Test
	public void quickTipsOnFirstOpeningThenTheTutorial() {
		// A fresh install: the first opening of the game screen opens the quick tips, once.
		giveGlEs2();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		Intent tips = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(QuickTuteActivity.class.getName(), tips.getComponent().getClassName());
		// A second resume starts nothing, so the tips open only once.
		game.pause().resume();
		assertNull(shadowOf(game.get()).getNextStartedActivity());
		game.pause().stop().destroy();

		// The quick tips: the finger drags the striker, then shoots; the end asks to go to the game.
		ActivityController<QuickTuteActivity> quick = Robolectric.buildActivity(QuickTuteActivity.class, tips).setup();
		QuickTuteActivity tute = surface(quick);
		assertEquals("Quick Tips for Beginners", text(tute, R.id.title_text));
		assertEquals("Drag to move the striker", text(tute, R.id.quick_text));
		float fingerX = tute.renderer.fingerX;
		// The finger animation runs on its own thread, so the test waits until the striker has
		// moved past 0.3.
		assertTrue(waitFor(() -> tute.renderer.xposPieces[0] > 0.3f, 6000));
		assertNotEquals(fingerX, tute.renderer.fingerX);
		// Replay plays them again from the start, with the striker back on the left.
		clickView(tute, R.id.button_prev);
		// Replay resets at once, with the striker back at its start of -0.362.
		assertEquals(-0.362f, tute.renderer.xposPieces[0], 0);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 25000));
		AlertDialog end = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Great!. Now Take me to the Game...", shadowOf(end).getMessage());
		// Declining the offer to go to the game keeps the tutorial, and the quick tips start over
		// from -0.362.
		end.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(waitFor(() -> tute.renderer.xposPieces[0] == -0.362f, 2000));

		// Full Tutorial: the three tips with Next, Previous and More/Less Text. The screen answers
		// while the camera slides to the next tip; the tip's line shows once it plays.
		View line = tute.findViewById(R.id.quick_text);
		clickView(tute, R.id.button_next);
		assertEquals("Tip (1/3) - Preparation", text(tute, R.id.title_text));
		// The tip's line stays hidden while the camera slides, and appears once the tip plays.
		assertEquals(View.INVISIBLE, line.getVisibility());
		clickView(tute, R.id.button_prev);
		assertEquals("There are no previous tutorial.", ShadowToast.getTextOfLatestToast());
		assertTrue(waitFor(() -> line.getVisibility() == View.VISIBLE, 6000));
		clickView(tute, R.id.button_more_text);
		assertEquals(View.VISIBLE, tute.findViewById(R.id.content_text).getVisibility());
		assertEquals(tute.getString(R.string.tip1), text(tute, R.id.content_text));
		assertEquals("Less Text", text(tute, R.id.button_more_text));
		clickView(tute, R.id.button_more_text);
		assertEquals(View.INVISIBLE, tute.findViewById(R.id.content_text).getVisibility());
		clickView(tute, R.id.button_next);
		clickView(tute, R.id.button_next);
		assertEquals("Tip (3/3) - Change View", text(tute, R.id.title_text));
		clickView(tute, R.id.button_prev);
		assertEquals("Tip (2/3) - Shooting", text(tute, R.id.title_text));
		clickView(tute, R.id.button_next);
		// Waits both for the third tip's line and for eyedisp to pass 0.1, which shows the view
		// change is playing.
		assertTrue(waitFor(() -> "Drag from the middle of the board to move it.".equals(text(tute, R.id.quick_text))
				&& tute.renderer.eyedisp > 0.1f, 9000));
		clickView(tute, R.id.button_next);
		// Next past the last tip shows a toast and finishes the screen.
		assertEquals("There are no more tutorials. Continuing to the game", ShadowToast.getTextOfLatestToast());
		assertTrue(tute.isFinishing());
		quick.pause().stop().destroy();

		// Quit leaves the tutorial.
		ActivityController<TuteActivity> full = Robolectric.buildActivity(TuteActivity.class).setup();
		// The first tip only moves the striker: its tutor plays with no game controller.
		assertNull(full.get().tuteEngine.controller);
		// Skip finishes the tutorial at once.
		clickView(surface(full), R.id.button_skip);
		assertTrue(full.get().isFinishing());
		full.pause().stop().destroy();
	}

	@Test
	public void withoutOpenGlEs2TheTutorialShowsTheGraphicsErrorAndCanBeLeft() {
		// No giveGlEs2 here, so opening the tutorial shows the graphics error dialog.
		ActivityController<TuteActivity> full = Robolectric.buildActivity(TuteActivity.class).setup();
		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().startsWith("Unable to load the graphics in the game."));
		// Pausing, resuming and destroying with the error up must not throw; the same holds for
		// the quick tips screen.
		full.pause().resume().pause().stop().destroy();
		Robolectric.buildActivity(QuickTuteActivity.class).setup().pause().stop().destroy();
	}
}
