/*
 * Gives the game-screen tests their shared setup and input. It reports an OpenGL ES 2.0 device,
 * stores a two-human configuration through CarromDbAdapter and GameConfig, builds GameActivity,
 * and calls the renderer's surface callbacks at 480×800 itself. Touches are given in board
 * coordinates: screenOf projects a board point through the renderer's projection and view
 * matrices, touch sends one MotionEvent at that pixel to the frame layout, and tap, doubleTap,
 * drag and shoot are built from it. waitFor idles the main looper in 10 ms real-time steps, so the
 * game's own threads run while a test waits.
 */
package com.evvabex.carrom3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps for tests of the game screen: a device with OpenGL ES 2.0, the game launched with
 * two human seats and its surface created (the test plays the GL thread), bounded waits, and
 * touches at the screen position of a board point.
 */
final class GameTestSupport {
	/**
	 * The size passed to onSurfaceChanged; screenOf reads the size the renderer stored instead.
	 */
	static final int WIDTH = 480, HEIGHT = 800;

	static void giveGlEs2() {
		Context context = RuntimeEnvironment.getApplication();
		ConfigurationInfo info = new ConfigurationInfo();
		// OpenGL ES version 2.0, encoded with the major version in the high 16 bits.
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setDeviceConfigurationInfo(info);
	}

	/** Stores the settings as the main menu would: human players Asha (white) and Ravi (black). */
	static void storeTwoHumans() {
		// open() returns the adapter itself; it is closed once the settings are saved.
		CarromDbAdapter db = new CarromDbAdapter(RuntimeEnvironment.getApplication()).open();
		GameConfig config = new GameConfig(db);
		config.loadConfigs();
		config.addPlayer("Asha", 0);
		config.addPlayer("Ravi", 0);
		// Seat 0 takes the first stored player and seat 1 the second.
		config.player[0] = 0;
		config.player[1] = 1;
		// Clears the first-run flag before the settings are saved.
		config.veryFirstTime = false;
		config.saveConfigs();
		db.close();
	}

	/** Launches GameActivity for two humans and plays the GL thread's surface calls. */
	static ActivityController<GameActivity> launchGame() {
		// The GL version and the stored settings must be in place before setup(), because the
		// activity's creation reads them.
		giveGlEs2();
		storeTwoHumans();
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		// Null GL10 and EGLConfig are passed; the test calls these callbacks itself.
		controller.get().gameRenderer.onSurfaceCreated(null, null);
		controller.get().gameRenderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		return controller;
	}

	/** Idles the main looper until the condition holds; false after timeoutMs. */
	static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		// Real time: the looper's clock stands still while the test waits.
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			// Runs the main-thread tasks posted so far before each check, so UI updates are seen.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and reports the condition as not met.
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Lets the game's threads run for ms, idling the main looper meanwhile. */
	static void pause(long ms) {
		// The condition is never true, so this always runs for the full ms.
		waitFor(() -> false, ms);
	}

	/** The screen position {x, y} (y down) of board point (bx, by) on the board plane. */
	static float[] screenOf(GameRenderer renderer, float bx, float by) {
		float[] pv = new float[16], clip = new float[4];
		Matrix.multiplyMM(pv, 0, renderer.mProjectionMatrix, 0, renderer.mViewMatrix, 0);
		// Board point (bx, by) becomes the world point (bx, 0.11, -by): board y runs along
		// negative z, at a fixed height of 0.11.
		Matrix.multiplyMV(clip, 0, pv, 0, new float[] { bx, 0.11f, -by, 1 }, 0);
		// The perspective divide gives normalized coordinates from -1 to 1.
		float ndcX = clip[0] / clip[3], ndcY = clip[1] / clip[3];
		// Normalized coordinates are scaled to pixels with y flipped so that 0 is the top edge;
		// ndcX 0 gives x 240 at a width of 480.
		return new float[] { (ndcX + 1) / 2 * renderer.screenWidth,
				renderer.screenHeight - (ndcY + 1) / 2 * renderer.screenHeight };
	}

	/** Sends one touch event at board point (bx, by) to the game's frame, where it listens. */
	static void touch(GameActivity activity, int action, float bx, float by) {
		float[] at = screenOf(activity.gameRenderer, bx, by);
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, which is enough for the game's single-pointer
		// handling.
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
		activity.findViewById(R.id.frameLayout).dispatchTouchEvent(event);
		// The event goes back to the pool after dispatch, so it must not be used afterwards.
		event.recycle();
	}

	/** A press and release at board point (bx, by). */
	static void tap(GameActivity activity, float bx, float by) {
		touch(activity, MotionEvent.ACTION_DOWN, bx, by);
		touch(activity, MotionEvent.ACTION_UP, bx, by);
	}

	static void doubleTap(GameActivity activity, float bx, float by) {
		tap(activity, bx, by);
		// 60 ms between the two taps, well inside any double-tap window the game could use.
		pause(60);
		tap(activity, bx, by);
	}

	/**
	 * Presses at (x0, y0), moves in steps two frames apart to (x1, y1), and releases. Taking longer
	 * than 500 ms, it never counts as a tap.
	 */
	static void drag(GameActivity activity, float x0, float y0, float x1, float y1, int steps) {
		touch(activity, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= steps; i++) {
			// 40 ms per step; with 12 steps and the 60 ms before the release, a drag lasts about
			// 540 ms.
			pause(40);
			touch(activity, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
		}
		pause(60);
		touch(activity, MotionEvent.ACTION_UP, x1, y1);
	}

	/**
	 * Double-taps the striker into shooting mode, pulls it back by pull away from board point
	 * (tx, ty), releases, and waits until the turn is over or the game is finished.
	 */
	static void shoot(GameActivity activity, float tx, float ty, float pull) {
		GameRenderer renderer = activity.gameRenderer;
		GameEngine engine = activity.engine;
		// The striker's current board position, where the double tap and the drag start.
		float sx = renderer.xposPieces[0], sy = renderer.yposPieces[0];
		float len = (float) Math.hypot(tx - sx, ty - sy);
		// The pull point lies `pull` away from the striker, opposite the target: from (-0.543,
		// -0.619) toward (-0.837, -0.837) with pull 0.18, it is about (-0.398, -0.512).
		float px = sx - (tx - sx) / len * pull, py = sy - (ty - sy) / len * pull;
		doubleTap(activity, sx, sy);
		// Results of these waits are ignored; the caller's own assertions catch a shot that never
		// happened.
		waitFor(() -> renderer.shootingMode, 2000);
		drag(activity, sx, sy, px, py, 8);
		waitFor(() -> engine.piecesMoving, 3000);
		// Also returns once gameFinished is nonzero, so a winning shot does not wait the full 20
		// s.
		waitFor(() -> !engine.piecesMoving || engine.gameFinished != 0, 20000);
		pause(100);
	}

	static void clickView(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs the work the click posted, so its effects are visible on return.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
