package com.evvabex.carrom3d;

import static com.evvabex.carrom3d.GameTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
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
		pause(200);
	}

	@After
	public void close() {
		game.pause().stop().destroy();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Seen from behind the player's baseline: it lies lower and wider on screen than the far one,
	 * its left end (board x = own for both players) on the left; touches map back exactly.
	 */
	void assertSeenFrom(int player) {
		float own = player == 0 ? -0.619f : 0.619f;
		float[] ownLeft = screenOf(r, own, own), ownRight = screenOf(r, -own, own);
		float[] farLeft = screenOf(r, own, -own), farRight = screenOf(r, -own, -own);
		assertTrue(ownRight[0] - ownLeft[0] > farRight[0] - farLeft[0] + 50);
		assertTrue(ownLeft[1] > farLeft[1] + 100);
		for (float[] q : new float[][] { { 0.3f, own }, { -0.6f, 0.4f }, { 0.8f, -0.8f } }) {
			float[] at = screenOf(r, q[0], q[1]);
			e.getWorldCoords(at[0], at[1]);
			assertEquals(q[0], e.rayX, 1e-4);
			assertEquals(q[1], e.rayY, 1e-4);
		}
	}

	@Test
	public void twoHumansPlayByTouch() {
		assertEquals("Asha", text(R.id.player1Label));
		assertEquals("Ravi", text(R.id.player2Label));
		assertSeenFrom(0);

		// A black piece left on the baseline: the dragged striker rises over it and, released
		// there, settles on a free spot beside it.
		r.xposPieces[11] = 0.25f;
		r.yposPieces[11] = -0.619f;
		drag(a, 0, -0.619f, 0.6f, -0.619f, 15);
		assertTrue(waitFor(() -> r.xposPieces[0] == 0.543f, 2000));
		pause(600);
		touch(a, MotionEvent.ACTION_DOWN, 0.543f, -0.619f);
		for (float x = 0.533f; r.xposPieces[0] > 0.3f && x > 0; x -= 0.01f) {
			pause(40);
			touch(a, MotionEvent.ACTION_MOVE, x, -0.619f);
		}
		pause(60);
		assertTrue(r.zRaised[0]);
		touch(a, MotionEvent.ACTION_UP, 0.3f, -0.619f);
		assertTrue(waitFor(() -> !r.zRaised[0] && Math.abs(r.xposPieces[0] - 0.25f) >= 0.108f, 2000));

		// A tap beside the baseline places the striker there.
		pause(600);
		tap(a, -0.3f, -0.66f);
		assertTrue(waitFor(() -> Math.abs(r.xposPieces[0] + 0.3f) < 1e-4, 2000));

		// Double tap, pull back (the arrows show), release: a break that misses costs an attempt.
		pause(600);
		tap(a, -0.3f, -0.619f);
		pause(60);
		tap(a, -0.3f, -0.619f);
		assertTrue(waitFor(() -> r.shootingMode, 2000));
		touch(a, MotionEvent.ACTION_DOWN, -0.3f, -0.619f);
		for (int i = 1; i <= 8; i++) {
			pause(40);
			touch(a, MotionEvent.ACTION_MOVE, -0.3f, -0.619f - 0.04f * i);
		}
		assertTrue(waitFor(() -> r.arrowReady && r.arrowCount > 0 && r.showArrows, 2000));
		touch(a, MotionEvent.ACTION_UP, -0.3f, -0.939f);
		assertTrue(waitFor(() -> e.piecesMoving, 2000));
		assertTrue(waitFor(() -> !e.piecesMoving, 20000));
		assertEquals("Retry the break. 2 attempts left.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, e.currentPlayer);

		// A break into the pieces moves them; nothing falls, so the turn and the view pass to Ravi.
		float x2 = r.xposPieces[2], y2 = r.yposPieces[2];
		shoot(a, 0, 0, 0.45f);
		assertTrue(r.xposPieces[2] != x2 || r.yposPieces[2] != y2);
		assertFalse(e.notPlayed);
		assertEquals(1, e.currentPlayer);
		assertEquals("0", text(R.id.player1Whites));
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageRightArrow).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.imageLeftArrow).getVisibility());
		assertSeenFrom(1);
	}

	void pinch(float span0, float span1) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].y = 300;
		}
		View frame = a.findViewById(R.id.frameLayout);
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240 - span0 / 2, 300, 0));
		for (int s = 0; s <= 24; s++) {
			float span = span0 + (span1 - span0) * s / 24;
			pc[0].x = 240 - span / 2;
			pc[1].x = 240 + span / 2;
			int action = s == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * s, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			pause(40);
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_POINTER_UP
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, pc[0].x, 300, 0));
		pause(100);
	}

	@Test
	public void cameraByTouch() {
		// Before the break, a drag in the ring round the centre turns the pieces about it.
		float x2 = r.xposPieces[2], y2 = r.yposPieces[2];
		drag(a, 0.3f, 0, 0.3f, 0.2f, 12);
		pause(100);
		assertTrue(r.arcAngle != 0 && r.xposPieces[2] != x2);
		assertEquals(Math.hypot(x2, y2), Math.hypot(r.xposPieces[2], r.yposPieces[2]), 1e-4);

		// A double tap zooms in on the tapped point, a second one zooms out.
		pause(600);
		tap(a, 0.4f, 0.4f);
		pause(60);
		tap(a, 0.4f, 0.4f);
		assertTrue(waitFor(() -> r.scale == 1.4f && e.boardDoubleTapState == 0, 2000));
		assertEquals(WIDTH / 2, screenOf(r, 0.4f, 0.4f)[0], 60);
		pause(600);
		tap(a, 0.4f, 0.4f);
		pause(60);
		tap(a, 0.4f, 0.4f);
		assertTrue(waitFor(() -> r.scale == 1.0f && r.eyedisp == 0, 2000));

		// Dragging up tilts, sideways turns, from the middle slides the board.
		pause(600);
		drag(a, 0.5f, 0.4f, 0.5f, 0.8f, 12);
		pause(100);
		assertTrue(r.xangle < -30 && r.xangle >= -80);
		pause(600);
		drag(a, 0.4f, 0.4f, 0.8f, 0.4f, 12);
		pause(100);
		assertTrue(r.yangle != 0 && Math.abs(r.yangle) <= 35);
		pause(600);
		drag(a, 0, 0, 0.15f, 0, 12);
		pause(100);
		assertTrue(r.eyedisp != 0);

		// Pinching zooms, no further than 1.6 and 0.8.
		pinch(200, 460);
		assertEquals(1.6f, r.scale, 1e-4);
		pinch(460, 200);
		assertEquals(0.8f, r.scale, 1e-4);
	}
}
