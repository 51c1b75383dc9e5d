/*
 * Robolectric tests of the computer opponent. The screen tests save seats and players with
 * saveSeats, start GameActivity through launch, which plays the surface callbacks so the renderer
 * has a size and matrices. They then send touches placed by screen, or poll engine and renderer
 * fields from the test thread with waitFor and timed loops. The rate test builds six engines that
 * share one GameConfig without a database and one SoundThread. Each engine has its own AutoPlayer
 * and GameController thread, and the test stops each controller once its goal is reached.
 */
package com.evvabex.carrom3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The computer opponent, played on the game screen in real time (the GL thread's part played by
 * the test) and, for the pocketing rates, on engines without a screen as the tutorial runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoPlayerTest {
	@Test
	public void humanShootsThenTheCpuAimsShootsAndHandsTheTurnBack() throws Exception {
		// The seats are stored before launch, because GameActivity reads them when it is created;
		// the returned database handle is closed at once.
		saveSeats(-1, -4, null).close();
		ActivityController<GameActivity> launched = launch();
		GameActivity game = launched.get();
		GameEngine engine = game.engine;
		GameRenderer r = game.gameRenderer;
		View frame = game.findViewById(R.id.frameLayout);

		// The human breaks: a double tap on the striker, then a pull straight back and a release.
		float[] striker = screen(r, r.xposPieces[0], r.yposPieces[0]);
		touch(frame, MotionEvent.ACTION_DOWN, striker);
		touch(frame, MotionEvent.ACTION_UP, striker);
		touch(frame, MotionEvent.ACTION_DOWN, striker);
		touch(frame, MotionEvent.ACTION_UP, striker);
		// Waits up to 3 s for shooting mode before dragging; waitFor fails the test if the mode
		// never comes.
		waitFor(() -> r.shootingMode, 3000);
		// 0.4 board units below the striker, pulled back from it; screen turns this board point
		// into pixels.
		float[] back = screen(r, r.xposPieces[0], r.yposPieces[0] - 0.4f);
		touch(frame, MotionEvent.ACTION_DOWN, striker);
		touch(frame, MotionEvent.ACTION_MOVE, back);
		waitFor(() -> r.arrowReady, 3000);
		touch(frame, MotionEvent.ACTION_UP, back);
		waitFor(() -> engine.shootingProgress, 3000);
		// The shot must end with the turn passed to seat 1 in automatic play; the 20 s limit
		// leaves time for the pieces to come to rest.
		waitFor(() -> !engine.shootingProgress && engine.currentPlayer == 1 && engine.automatic, 20000);
		assertTrue(!engine.notPlayed);

		// The CPU slides its striker, aims with the arrows showing and shoots, until the turn
		// comes back to the human.
		float startX = r.xposPieces[0];
		boolean slid = false, aimed = false;
		int shots = 0;
		boolean shooting = false;
		long end = System.currentTimeMillis() + 60000;
		// Samples every 5 ms for up to 60 s while seat 1 holds the turn. slid and aimed latch once
		// true, and shots counts rising edges of shootingProgress, so a shot that spans many
		// samples counts once.
		while (engine.currentPlayer == 1 && System.currentTimeMillis() < end) {
			// A changed striker x outside shooting mode means the CPU slid its striker before
			// aiming.
			if (!r.shootingMode && r.xposPieces[0] != startX) slid = true;
			if (r.shootingMode && r.arrowReady && r.arrowCount > 0) aimed = true;
			if (engine.shootingProgress && !shooting) shots++;
			shooting = engine.shootingProgress;
			Thread.sleep(5);
		}
		// The loop also ends on a timeout, so this check catches a CPU that never gave the turn
		// back.
		assertEquals(0, engine.currentPlayer);
		assertTrue(slid && aimed && shots > 0);
		// Runs the pending UI work so the arrow images match the human's turn.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, game.findViewById(R.id.imageLeftArrow).getVisibility());
		assertEquals(View.INVISIBLE, game.findViewById(R.id.imageRightArrow).getVisibility());
		System.out.println("Human vs CPU Hard: the CPU took " + shots + " shot(s), whites "
				+ engine.pocketedWhites + ", blacks " + engine.pocketedBlacks + ", back to the human.");
		launched.pause().stop().destroy();
	}

	@Test
	public void hardPocketsMostShotsEasyFewerAndEveryLevelBreaks() throws Exception {
		// A bare Activity serves as the context. The same GameConfig, built without a database,
		// and the same SoundThread serve all six engines.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		GameConfig muted = new GameConfig(null);
		SoundThread sound = new SoundThread(host, muted);
		// Engines 0-2 break a full board as white, 3-5 play the blacks of TestCase 5 (four blacks
		// and a white on an open board), at the levels Easy, Medium and Hard.
		GameEngine[] engines = new GameEngine[6];
		float[][] start = new float[3][];
		for (int i = 0; i < 6; i++) {
			// type cycles 1, 2, 3 through the levels and seat is 0 for engines 0-2 and 1 for
			// engines 3-5; for example, i = 4 gives type 2 at seat 1.
			int type = i % 3 + 1, seat = i / 3;
			GameEngine e = new GameEngine(null, new GameRenderer(host), 0, null, muted, sound);
			e.initBeforeLoad(true);
			e.resetPieces();
			if (seat == 1) {
				TestCase.testCase5(e);
				e.currentPlayer = 1;
				// Seat 1's striker is placed at y 0.619 after the test case has set the pieces.
				e.renderer.yposPieces[0] = 0.619f;
				e.notPlayed = false;
			} else start[i] = concat(e.renderer.xposPieces, e.renderer.yposPieces);
			e.automatic = true;
			e.playerTypes[seat] = type;
			AutoPlayer cpu = new AutoPlayer(e, seat, type);
			// A fixed seed makes the AutoPlayer's random choices repeat from run to run.
			cpu.random = new Random(5);
			e.autoPlayers[seat] = cpu;
			e.controller = new GameController(e);
			// Each engine plays on its own controller thread, which the loop below polls and
			// stops.
			e.controller.start();
			engines[i] = e;
		}

		// own holds how many pieces of slots 11-19 are still marked 4, starting at 4 for engines
		// 3-5. The break engines start at 0, and their counts are never used to stop them.
		int[] shots = new int[6], pocketing = new int[6], own = { 0, 0, 0, 4, 4, 4 };
		boolean[] shooting = new boolean[6];
		int running = 6;
		long end = System.currentTimeMillis() + 60000;
		while (running > 0 && System.currentTimeMillis() < end) {
			for (int i = 0; i < 6; i++) {
				GameEngine e = engines[i];
				if (e.controller == null) continue;
				boolean now = e.shootingProgress;
				// A falling edge of shootingProgress ends a shot. A drop in the count of slots
				// 11-19 marked 4, for example from 4 to 3, counts as a pocketing shot.
				if (shooting[i] && !now) {
					shots[i]++;
					int left = 0;
					for (int k = 11; k < 20; k++) if (e.renderer.presents[k] == 4) left++;
					if (left < own[i]) pocketing[i]++;
					own[i] = left;
				}
				shooting[i] = now;
				// Break engines stop after one shot; the others stop once all four of their pieces
				// are gone or after six shots.
				if (i < 3 ? shots[i] == 1 : own[i] == 0 || shots[i] == 6) {
					// done asks the controller to finish and join waits for its thread, so the
					// engine's state is final before it is read; the nulled controller is then
					// skipped.
					e.controller.done();
					e.controller.join();
					e.controller = null;
					running--;
				}
			}
			Thread.sleep(5);
		}
		// All six controllers must have stopped within the 60 s.
		assertEquals(0, running);

		String[] level = { "Easy", "Medium", "Hard" };
		for (int i = 0; i < 3; i++) {
			float[] after = concat(engines[i].renderer.xposPieces, engines[i].renderer.yposPieces);
			int scattered = 0;
			for (int k = 1; k < 20; k++) {
				// A piece counts as scattered if it is no longer marked 4 or moved more than 0.05
				// board units. Index k + 20 holds its y in the joined arrays.
				if (engines[i].renderer.presents[k] != 4 || Math.hypot(after[k] - start[i][k], after[k + 20] - start[i][k + 20]) > 0.05) scattered++;
			}
			System.out.println("CPU " + level[i] + ": the break moved " + scattered + " of 19 pieces; then pocketed on "
					+ pocketing[i + 3] + " of " + shots[i + 3] + " shots.");
			// Every level's break must move at least 10 of the 19 pieces.
			assertTrue(scattered >= 10);
		}
		// Hard must pocket on at least three quarters of its shots, pocketing[5] / shots[5] >= 3/4
		// written without division; 3 of 4 shots passes.
		assertTrue(pocketing[5] * 4 >= shots[5] * 3);
		// Easy's rate must be at most half of Hard's, cross-multiplied to avoid dividing by zero;
		// if Hard pockets 4 of 5, Easy may pocket at most 2 of 5.
		assertTrue(pocketing[3] * shots[5] * 2 <= pocketing[5] * shots[3]);
	}

	@Test
	public void cpuAgainstCpuPlaysToTheEndAndTheGameIsRecorded() throws Exception {
		// Adds the player Deep with type 3 at seat 0; seat 1 gets the same value as in the first
		// test.
		saveSeats(0, -4, "Deep").close();
		ActivityController<GameActivity> launched = launch();
		GameActivity game = launched.get();
		GameEngine engine = game.engine;
		int shots = 0, turns = 0, player = 0;
		boolean shooting = false;
		long end = System.currentTimeMillis() + 150000;
		// Counts shots by rising edges and turns by changes of currentPlayer, until gameFinished
		// becomes nonzero or 150 s pass.
		while (engine.gameFinished == 0 && System.currentTimeMillis() < end) {
			if (engine.shootingProgress && !shooting) shots++;
			if (engine.currentPlayer != player) turns++;
			player = engine.currentPlayer;
			shooting = engine.shootingProgress;
			Thread.sleep(5);
		}
		// turns > 1 means the turn changed at least twice, so both seats played and the turn came
		// back.
		assertTrue(engine.gameFinished != 0 && turns > 1);
		shadowOf(Looper.getMainLooper()).idle();
		// gameFinished 1 names seat 0's player as the winner; any other nonzero value names seat
		// 1.
		String winner = engine.gameFinished == 1 ? "Deep" : "CPU : Hard";
		assertEquals(View.VISIBLE, game.findViewById(R.id.overlay_layout).getVisibility());
		assertEquals(winner + " won the game.", ((TextView) game.findViewById(R.id.textMessage)).getText().toString());
		// Exactly one score row is stored for the finished game.
		assertEquals(1, game.gameConfig.getScores().size());
		System.out.println("CPU Hard against CPU Hard: " + winner + " won after " + shots + " shots, "
				+ turns + " changes of turn.");
		launched.pause().stop().destroy();

		// A fresh records screen reads the stored game; its first row lists the winner as team1,
		// with a score of 1 to 0.
		GameRecordsActivity records = Robolectric.buildActivity(GameRecordsActivity.class).setup().get();
		ScoreLine line = (ScoreLine) records.getListAdapter().getItem(0);
		assertEquals(winner, line.team1);
		assertEquals(1, line.score1);
		assertEquals(0, line.score2);
	}

	@Test
	public void withTheQueenOnTheBoardTheLastPieceWaitsUntilTheQueenIsCovered() throws Exception {
		// A saved game: white (a CPU Hard) to play, with one white, two blacks and the Queen left.
		CarromDbAdapter db = saveSeats(0, -1, "Deep");
		// An engine with this database and no config or sound, used only to build and store a
		// position.
		GameEngine board = new GameEngine(null, new GameRenderer(RuntimeEnvironment.getApplication()), 0, db, null, null);
		board.initBeforeLoad(true);
		board.resetPieces();
		TestCase.testCase1(board);
		board.renderer.xposPieces[2] = 0.6f;
		board.renderer.yposPieces[2] = 0.6f;
		// Piece 2 is moved, and piece 1 goes back on the board at (-0.3, 0.3) with the presents
		// value 4 that on-board pieces carry.
		board.renderer.presents[1] = 4;
		board.renderer.xposPieces[1] = -0.3f;
		board.renderer.yposPieces[1] = 0.3f;
		// redPotState starts at 0 here and must reach 3 by the end of the game.
		board.redPotState = 0;
		board.notPlayed = false;
		// Stores this position for the launched game to load, then closes the database so the
		// activity opens its own.
		board.savePieces();
		db.close();

		ActivityController<GameActivity> launched = launch();
		GameEngine engine = launched.get().engine;
		// Gives the CPU up to 30 s to finish the game from this position.
		waitFor(() -> engine.gameFinished != 0, 30000);
		// Pocketing the last white first would have lost the game.
		assertEquals(1, engine.gameFinished);
		assertEquals(3, engine.redPotState);
		launched.pause().stop().destroy();
	}

	/**
	 * Joins the first 20 x and the first 20 y values into one 40-slot array, with x at 0-19 and y
	 * at 20-39.
	 */
	private static float[] concat(float[] xs, float[] ys) {
		float[] both = new float[40];
		System.arraycopy(xs, 0, both, 0, 20);
		System.arraycopy(ys, 0, both, 20, 20);
		return both;
	}

	private static CarromDbAdapter saveSeats(int white, int black, String named) {
		Context app = RuntimeEnvironment.getApplication();
		ConfigurationInfo gl = new ConfigurationInfo();
		// 0x20000 is OpenGL ES 2.0 in reqGlEsVersion's encoding, reported so that any GLES 2.0
		// check passes.
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		CarromDbAdapter db = new CarromDbAdapter(app).open();
		GameConfig config = new GameConfig(db);
		// Loads the stored config first, so only the fields set below change.
		config.loadConfigs();
		if (named != null) config.addPlayer(named, 3);
		config.player[0] = white;
		config.player[1] = black;
		config.veryFirstTime = false;
		config.saveConfigs();
		// The database is returned still open, and the caller must close it.
		return db;
	}

	private static ActivityController<GameActivity> launch() {
		ActivityController<GameActivity> launched = Robolectric.buildActivity(GameActivity.class).setup();
		// Plays the surface callbacks the GL thread would, with null GL objects and a 480 by 800
		// surface, so the renderer has the size and matrices that screen and touches use.
		launched.get().gameRenderer.onSurfaceCreated(null, null);
		launched.get().gameRenderer.onSurfaceChanged(null, 480, 800);
		return launched;
	}

	/** Where the board point (x, y) shows on the screen: the inverse of GameEngine.getWorldCoords. */
	private static float[] screen(GameRenderer r, float x, float y) {
		float[] pv = new float[16], out = new float[4];
		Matrix.multiplyMM(pv, 0, r.mProjectionMatrix, 0, r.mViewMatrix, 0);
		// Board (x, y) becomes world (x, 0.11, -y), so the board's y runs along negative z at a
		// fixed height.
		Matrix.multiplyMV(out, 0, pv, 0, new float[] { x, 0.11f, -y, 1 }, 0);
		// Divides by w to get device coordinates in -1..1, then scales to pixels with y flipped
		// because screen rows grow downward; device (0, 0) on 480 by 800 is (240, 400).
		return new float[] { (out[0] / out[3] + 1) / 2 * r.screenWidth, r.screenHeight - (out[1] / out[3] + 1) / 2 * r.screenHeight };
	}

	private static void touch(View frame, int action, float[] at) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
		frame.dispatchTouchEvent(event);
		event.recycle();
		// Leaves 60 ms after each event, so successive events reach the view spaced in time as a
		// finger's would.
		Thread.sleep(60);
	}

	/**
	 * Polls every 5 ms until the condition holds or millis pass, then asserts it, so a timeout
	 * fails the test.
	 */
	private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(5);
		assertTrue(condition.getAsBoolean());
	}
}
