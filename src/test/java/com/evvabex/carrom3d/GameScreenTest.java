/*
 * Drives the game screen through Robolectric by sending touches at the screen positions of board
 * points, then checks the fields of the renderer and engine as play goes on. Each test launches
 * the game with two human seats through GameTestSupport.launchGame, keeps handles on the activity,
 * its GameRenderer and its GameEngine, and destroys the activity afterwards. The tests cover
 * striker placement and shots, camera gestures, the panel buttons and dialogs, and scoring rules.
 * Scoring cases are set up by writing piece positions and presence counts straight into the
 * renderer before a shot. The game's own threads move the pieces, so every check waits in a
 * bounded real-time loop instead of expecting an immediate change.
 */
package com.evvabex.carrom3d;

import static com.evvabex.carrom3d.GameTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game screen, played by touch by two humans: Asha (white, player 0) and Ravi (black).
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	/**
	 * Kept so that close() can run the whole lifecycle down to destroy after each test.
	 */
	ActivityController<GameActivity> game;
	GameActivity a;
	GameRenderer r;
	GameEngine e;

	@Before
	public void launch() {
		game = launchGame();
		a = game.get();
		r = a.gameRenderer;
		e = a.engine;
		// Lets the game's threads start and settle before the first touch is sent.
		pause(200);
	}

	@After
	public void close() {
		// Each test ends with its activity destroyed, so the next launch starts from a fresh
		// activity.
		game.pause().stop().destroy();
	}

	/**
	 * Reads the current text of a view; the cast fails if the id does not name a TextView.
	 */
	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Seen from behind the player's baseline: it lies lower and wider on screen than the far one,
	 * its left end (board x = own for both players) on the left; touches map back exactly.
	 */
	void assertSeenFrom(float own) {
		// Corners of the square with half-width |own|: for own = -0.619, ownLeft is board (-0.619,
		// -0.619) and ownRight is (0.619, -0.619), while the far pair sits at y = +0.619.
		float[] ownLeft = screenOf(r, own, own), ownRight = screenOf(r, -own, own);
		float[] farLeft = screenOf(r, own, -own), farRight = screenOf(r, -own, -own);
		// Perspective check: the near baseline must span at least 50 pixels more on screen than
		// the far one.
		assertTrue(ownRight[0] - ownLeft[0] > farRight[0] - farLeft[0] + 50);
		// Screen y grows downward, so the near side must lie at least 100 pixels lower.
		assertTrue(ownLeft[1] > farLeft[1] + 100);
		// Round trip: each board point is projected to pixels, then mapped back by getWorldCoords,
		// and must come back within 1e-4.
		for (float[] q : new float[][] { { 0.3f, own }, { -0.6f, 0.4f }, { 0.8f, -0.8f } }) {
			float[] at = screenOf(r, q[0], q[1]);
			e.getWorldCoords(at[0], at[1]);
			// getWorldCoords gives its result through the engine fields rayX and rayY rather than
			// a return value.
			assertArrayEquals(q, new float[] { e.rayX, e.rayY }, 1e-4f);
		}
	}

	boolean strikerAt(float x) {
		// Piece 0 is the striker, and the game's thread updates its position, so this polls for up
		// to 2 s.
		return waitFor(() -> Math.abs(r.xposPieces[0] - x) < 1e-4, 2000);
	}

	@Test
	public void twoHumansPlayByTouch() {
		assertEquals("Asha", text(R.id.player1Label));
		assertEquals("Ravi", text(R.id.player2Label));
		// Player 0 plays from the baseline at y = -0.619, so the camera must look from that side.
		assertSeenFrom(-0.619f);

		// A drag slides the striker along the baseline up to 0.543. Over a black piece left on
		// the baseline it rises; released there, it settles on a free spot beside it.
		r.xposPieces[11] = 0.25f;
		// Piece 11 is moved onto the striker's baseline so that the striker has to cross it.
		r.yposPieces[11] = -0.619f;
		// The drag aims at x 0.6, past the limit; strikerAt(0.543) shows the position is clamped.
		drag(a, 0, -0.619f, 0.6f, -0.619f, 15);
		assertTrue(strikerAt(0.543f));
		// Keeps this gesture apart in time from the previous one, as the other 600 ms pauses do.
		pause(600);
		touch(a, MotionEvent.ACTION_DOWN, 0.543f, -0.619f);
		// Moves left in 0.01 steps from 0.533 and stops once the striker is at or left of 0.3,
		// about 24 steps, so it passes over the piece at 0.25.
		for (float x = 0.533f; r.xposPieces[0] > 0.3f && x > 0; x -= 0.01f) {
			pause(40);
			touch(a, MotionEvent.ACTION_MOVE, x, -0.619f);
		}
		pause(60);
		// zRaised[0] is the striker lifted above the piece it overlaps.
		assertTrue(r.zRaised[0]);
		touch(a, MotionEvent.ACTION_UP, 0.3f, -0.619f);
		// Released at 0.3, overlapping the piece at 0.25, the striker must come down with its
		// centre at least 0.108 from that piece.
		assertTrue(waitFor(() -> !r.zRaised[0] && Math.abs(r.xposPieces[0] - 0.25f) >= 0.108f, 2000));

		// A tap beside the baseline places the striker there.
		pause(600);
		// y -0.66 lies just off the baseline; the striker still moves to x -0.3 on it.
		tap(a, -0.3f, -0.66f);
		assertTrue(strikerAt(-0.3f));

		// Double tap, pull back (the arrows show), release: a break that misses costs an attempt.
		pause(600);
		// A double tap on the striker enters shooting mode.
		doubleTap(a, -0.3f, -0.619f);
		assertTrue(waitFor(() -> r.shootingMode, 2000));
		touch(a, MotionEvent.ACTION_DOWN, -0.3f, -0.619f);
		// Eight moves 0.04 apart pull the striker 0.32 back, to y -0.939, away from the board.
		for (int i = 1; i <= 8; i++) {
			pause(40);
			touch(a, MotionEvent.ACTION_MOVE, -0.3f, -0.619f - 0.04f * i);
		}
		assertTrue(waitFor(() -> r.arrowReady && r.arrowCount > 0 && r.showArrows, 2000));
		touch(a, MotionEvent.ACTION_UP, -0.3f, -0.939f);
		// Waits first for the shot to start, then up to 20 s for every piece to stop.
		assertTrue(waitFor(() -> e.piecesMoving, 2000) && waitFor(() -> !e.piecesMoving, 20000));
		// A missed break keeps the turn with player 0 and costs one of the attempts.
		assertEquals("Retry the break. 2 attempts left.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, e.currentPlayer);

		// A gentle break into the pieces moves them (too slow for any to reach a pocket), so the
		// break is done and turn and view pass to Ravi.
		shoot(a, 0, 0, 0.25f);
		// notPlayed false means the break has been made.
		assertFalse(e.notPlayed);
		assertEquals(1, e.currentPlayer);
		// The turn arrows show that player 1 is to play.
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageRightArrow).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.imageLeftArrow).getVisibility());
		// The camera now looks from player 1's baseline at y = +0.619.
		assertSeenFrom(0.619f);
	}

	/** Two fingers at screen height 300, their span going from span0 to span1. */
	void pinch(float span0, float span1) {
		// Two pointers: the first keeps the default id 0 and the second gets id 1.
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pp[1].id = 1;
		pc[0].y = pc[1].y = 300;
		View frame = a.findViewById(R.id.frameLayout);
		// The first finger goes down alone at the left end of the starting span, around x 240,
		// half of the 480-pixel width.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240 - span0 / 2, 300, 0));
		for (int s = 0; s <= 25; s++) {
			// The span grows linearly over steps 0 to 24, and step 25 keeps span1 for the lift;
			// for pinch(200, 460), step 12 gives a span of 330.
			float span = span0 + (span1 - span0) * Math.min(s, 24) / 24;
			pc[0].x = 240 - span / 2;
			pc[1].x = 240 + span / 2;
			// Step 0 puts the second finger down and step 25 lifts it; the index shift marks
			// pointer index 1 as the one acting.
			int action = s == 0 ? MotionEvent.ACTION_POINTER_DOWN : s == 25 ? MotionEvent.ACTION_POINTER_UP
					: MotionEvent.ACTION_MOVE;
			if (s == 0 || s == 25)
				action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			// Event times advance 50 ms per step, matching the real pause after each event.
			frame.dispatchTouchEvent(MotionEvent.obtain(0, 50 * s, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			pause(50);
		}
		// The last finger lifts at 1300 ms, after the final two-finger event at 1250 ms.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 1300, MotionEvent.ACTION_UP, pc[0].x, 300, 0));
	}

	@Test
	public void cameraByTouch() {
		// Before the break, a drag in the ring round the centre turns the pieces about it.
		float x2 = r.xposPieces[2], y2 = r.yposPieces[2];
		// The drag runs from (0.3, 0) to (0.3, 0.2), at radius 0.3 or more from the centre, so it
		// turns the pieces instead of moving the camera.
		drag(a, 0.3f, 0, 0.3f, 0.2f, 12);
		pause(100);
		assertTrue(r.arcAngle != 0 && r.xposPieces[2] != x2);
		// A turn about the centre keeps piece 2 at the same distance from the centre.
		assertEquals(Math.hypot(x2, y2), Math.hypot(r.xposPieces[2], r.yposPieces[2]), 1e-4);

		// A double tap zooms in on the tapped point, a second one zooms out.
		pause(600);
		doubleTap(a, 0.4f, 0.4f);
		// The zoom is done when scale is 1.4 and boardDoubleTapState is back to 0.
		assertTrue(waitFor(() -> r.scale == 1.4f && e.boardDoubleTapState == 0, 2000));
		// The tapped point ends up within 20 pixels of the horizontal screen centre, 240.
		assertEquals(WIDTH / 2, screenOf(r, 0.4f, 0.4f)[0], 20);
		pause(600);
		doubleTap(a, 0.4f, 0.4f);
		// The second double tap restores scale 1.0 and clears the slide offset eyedisp.
		assertTrue(waitFor(() -> r.scale == 1.0f && r.eyedisp == 0, 2000));

		// Dragging up tilts, sideways turns, from the middle slides the board.
		pause(600);
		drag(a, 0.5f, 0.4f, 0.5f, 0.8f, 12);
		pause(100);
		// The default tilt is -30 (see the Default check below), so an upward drag tilts further,
		// but never past -80.
		assertTrue(r.xangle < -30 && r.xangle >= -80);
		pause(600);
		drag(a, 0.4f, 0.4f, 0.8f, 0.4f, 12);
		pause(100);
		// A sideways drag turns the view by at most 35 degrees either way.
		assertTrue(r.yangle != 0 && Math.abs(r.yangle) <= 35);
		pause(600);
		// A drag that starts at the board centre slides the view instead of tilting or turning it.
		drag(a, 0, 0, 0.15f, 0, 12);
		pause(100);
		assertTrue(r.eyedisp != 0);

		// Pinching zooms, no further than 1.6 and 0.8.
		pinch(200, 460);
		// Widening from 200 to 460 pixels would zoom further, but scale stops at 1.6.
		assertEquals(1.6f, r.scale, 1e-4);
		pinch(460, 200);
		assertEquals(0.8f, r.scale, 1e-4);
	}

	@Test
	public void gameButtons() {
		View restart = a.findViewById(R.id.button_restart);
		clickView(a, R.id.button_hide_show);
		// Show opens the panel and the button then offers Hide; a second click reverses both.
		assertEquals(View.VISIBLE, restart.getVisibility());
		assertEquals("Hide", text(R.id.button_hide_show));
		clickView(a, R.id.button_hide_show);
		assertEquals(View.INVISIBLE, restart.getVisibility());
		assertEquals("Show", text(R.id.button_hide_show));

		// Restart is refused in a network game; otherwise it sets the board up again.
		tap(a, -0.3f, -0.66f);
		assertTrue(strikerAt(-0.3f));
		// The network flag is set directly so that the refusal can be checked without a
		// connection.
		a.gameConfig.isPlayingNetwok = true;
		clickView(a, R.id.button_restart);
		assertEquals("You can not restart a network game.", ShadowToast.getTextOfLatestToast());
		a.gameConfig.isPlayingNetwok = false;
		clickView(a, R.id.button_restart);
		// A restart puts the striker back at x 0.
		assertTrue(strikerAt(0));

		clickView(a, R.id.button_sound);
		AlertDialog sound = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The mute state is read before the click, so the check holds whichever way it started.
		boolean muted = a.soundThread.gameConfig.muted;
		sound.findViewById(R.id.checkBox1).performClick();
		assertEquals(!muted, a.soundThread.gameConfig.muted);

		// The view settings act on the running game.
		clickView(a, R.id.button_view);
		AlertDialog view = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		view.findViewById(R.id.toggleButton2).performClick();
		// Each toggle in the view dialog takes effect on the running renderer or activity at once.
		assertFalse(r.showArrows);
		view.findViewById(R.id.toggleButton0).performClick();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.player1_score).getVisibility());
		view.findViewById(R.id.toggleButton3).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
		view.findViewById(R.id.toggleButton4).performClick();
		assertEquals("When both players are human players, camera will always be unfixed.",
				ShadowToast.getTextOfLatestToast());
		((SeekBar) view.findViewById(R.id.seekBar1)).setProgress(10);
		// Seek bar progress 10 sets an arrow width of 0.025.
		assertEquals(0.025f, r.arrowWidth, 1e-6);
		view.findViewById(R.id.toggleButton5).performClick();
		// toggleButton5 flattens the camera to a tilt of 0; Default restores the arrows and a tilt
		// of -30.
		assertTrue(waitFor(() -> r.xangle == 0, 2000));
		view.findViewById(R.id.buttonDefault).performClick();
		assertTrue(r.showArrows && waitFor(() -> r.xangle == -30, 2000));

		clickView(a, R.id.button_tutorial);
		// getNextStartedActivity consumes the recorded intent, so the next check sees only the
		// quick tutorial's.
		assertEquals(TuteActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		clickView(a, R.id.button_quick);
		assertEquals(QuickTuteActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Back closes the panel, then leaves shooting mode, then the screen; New drops the board.
		clickView(a, R.id.button_hide_show);
		// The first Back closes the panel opened just above.
		a.onBackPressed();
		doubleTap(a, 0, -0.619f);
		assertTrue(waitFor(() -> r.shootingMode, 2000));
		a.onBackPressed();
		// With shooting mode on, Back leaves that mode and keeps the screen open.
		assertFalse(r.shootingMode || a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
		// The activity is finishing but not destroyed, so New still runs and clears the game
		// state.
		clickView(a, R.id.button_new);
		assertFalse(a.gameConfig.gameInProgress);
		assertEquals(-1, a.gameConfig.gameId);
	}

	/** Setup past the break: piece i between the striker's spot (-0.543, -0.619) and a pocket. */
	void beforeThePocket(int i) {
		// Marks the break as made, so the shot that follows is played under the normal rules.
		e.notPlayed = false;
		// The piece sits 0.2 from the striker spot along the unit vector (-0.803, -0.596), which
		// points toward (-0.837, -0.837), the target the tests aim at.
		r.xposPieces[i] = -0.543f - 0.2f * 0.803f;
		r.yposPieces[i] = -0.619f - 0.2f * 0.596f;
		pause(600);
		// A tap beside the baseline at x -0.543 moves the striker to the spot named above.
		tap(a, -0.543f, -0.66f);
		assertTrue(strikerAt(-0.543f));
	}

	@Test
	public void queenMustBeCoveredAndPocketedStrikerCostsAPiece() {
		beforeThePocket(1);
		// Aimed through piece 1 with pull 0.18: presents[1] drops to 0, and player 0 keeps the
		// turn to cover it.
		shoot(a, -0.837f, -0.837f, 0.18f);
		assertEquals(0, r.presents[1]);
		assertEquals(0, e.currentPlayer);
		assertEquals("Pocket a white piece to cover the Queen in this shot.", ShadowToast.getTextOfLatestToast());

		// Not covered: the Queen comes back, the turn passes.
		shoot(a, -0.543f, 1, 0.3f);
		assertEquals(4, r.presents[1]);
		assertEquals(1, e.currentPlayer);

		pause(600);
		// Player 1's baseline is at y = +0.619, so y 0.66 lies just beside it.
		tap(a, -0.543f, 0.66f);
		assertTrue(strikerAt(-0.543f));
		// A shot toward (-0.837, 0.837), where no piece has been placed, pockets the striker;
		// player 1's black count then reads 1 and the turn goes back to player 0.
		shoot(a, -0.837f, 0.837f, 0.18f);
		assertEquals("Penalizing for pocketing the striker.", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(R.id.player2Blacks));
		assertEquals(0, e.currentPlayer);
	}

	void assertWinner(String results, String score) {
		// showResults becomes true once a game has been decided.
		assertTrue(waitFor(() -> a.showResults, 2000));
		assertEquals("Asha won the game. Congratulations!!!", text(R.id.textMessage));
		assertEquals("Results of the board: " + results, text(R.id.textResults));
		assertEquals("Asha (leads)", text(R.id.playera));
		assertEquals(score, text(R.id.scorea));
	}

	@Test
	public void lastPieceWinsOnlyWithQueenCovered() {
		// Asha pockets her last white after covering the Queen: she wins.
		for (int i = 1; i < 10; i++)
			r.presents[i] = 0;
		// The Queen's state is written straight into the engine, so no earlier shots are needed
		// before the last white is pocketed.
		e.redPotState = 3;
		beforeThePocket(10);
		shoot(a, -0.837f, -0.837f, 0.18f);
		// One game played, and the winner's score is 1.
		assertWinner("(1 game)", "1");

		// Next Game swaps the seats on a new board; Ravi, now white, pockets his last white with
		// the Queen still on the board and loses.
		clickView(a, R.id.buttonNextGame);
		// After Next Game, the former black player takes the first seat.
		assertEquals("Ravi", text(R.id.player1Label));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.result_layout).getVisibility());
		pause(300);
		// The count starts at 2, so piece 1 is still on the board this time.
		for (int i = 2; i < 10; i++)
			r.presents[i] = 0;
		beforeThePocket(10);
		shoot(a, -0.837f, -0.837f, 0.18f);
		// The white player loses by pocketing the last white, so the other player wins again: two
		// games played, score 2.
		assertWinner("(2 games)", "2");

		clickView(a, R.id.buttonNewBoard);
		// New Board finishes the screen and resets gameId to -1.
		assertTrue(a.isFinishing());
		assertEquals(-1, a.gameConfig.gameId);
	}
}
