/*
 * Exercises persistence through the real screens under Robolectric: the player roster and its
 * scores, the settings dialogs, a board saved mid-game, finished-game records, and the shared
 * database both adapters open. Small helpers drive the UI, and each action is followed by idle()
 * so posted dialogs and toasts exist before assertions read them. Every controller from open() is
 * kept in opened so closeAll can tear it down after each test. Game tests go menu(), then play()
 * or game(), then halt() to stop the controller thread, change engine state, and leave() to return
 * to the menu. stored() re-reads configs from the database, so checks see what was saved rather
 * than in-memory state.
 */
package com.evvabex.carrom3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Saved players and settings, saved boards and score records, tried through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	/**
	 * Short names for the dialog buttons passed to press().
	 */
	static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;
	/**
	 * One application context, so every adapter and activity in a test shares the same databases
	 * and preferences.
	 */
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers still to be torn down; close() removes the ones it shuts early so closeAll does
	 * not destroy them twice.
	 */
	List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void closeAll() { // pausing a game screen stops its controller thread
		for (ActivityController<?> c : opened) {
			// A RuntimeException while tearing down one controller is swallowed, so the loop still
			// reaches the remaining ones.
			try { c.pause().stop().destroy(); } catch (RuntimeException alreadyPaused) {}
		}
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Idles first because the dialog may only be shown by a task the last action posted.
	 */
	static AlertDialog dialog() { idle(); return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

	static void press(AlertDialog d, int which) { d.getButton(which).performClick(); idle(); }

	static <T extends View> T find(Object in, int id) {
		// Activities and dialogs are searched from their window's decor view, and anything else
		// must already be a View (such as a list row). Any other argument fails the cast.
		View root = in instanceof Activity ? ((Activity) in).getWindow().getDecorView()
				: in instanceof Dialog ? ((Dialog) in).getWindow().getDecorView() : (View) in;
		return root.findViewById(id);
	}

	static void click(Object in, int id) { find(in, id).performClick(); idle(); }

	static boolean on(Object in, int id) { return ((CompoundButton) find(in, id)).isChecked(); }

	/** The texts of the views, joined by spaces. */
	static String text(Object in, int... ids) {
		String out = "";
		// The separator depends on out being non-empty, so an empty text in front adds no space
		// before the next one.
		for (int id : ids) out += (out.isEmpty() ? "" : " ") + ((TextView) find(in, id)).getText();
		return out;
	}

	/**
	 * Pops the next started intent, so each call consumes one start; if nothing was started,
	 * getComponent() is called on null and throws.
	 */
	static String started(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

	/**
	 * Builds a fresh row from the adapter with no recycled view, rather than reading a row laid
	 * out on screen.
	 */
	static View row(ListView list, int i) { return list.getAdapter().getView(i, null, list); }

	<T extends Activity> ActivityController<T> open(Class<T> type) {
		ActivityController<T> c = Robolectric.buildActivity(type).setup();
		opened.add(c);
		idle();
		return c;
	}

	void close(Activity a) {
		// Iterates over a copy, because removing from opened inside a loop over opened itself
		// would throw ConcurrentModificationException.
		for (ActivityController<?> c : new ArrayList<ActivityController<?>>(opened))
			if (c.get() == a) { c.pause().stop().destroy(); opened.remove(c); }
		idle();
	}

	/** The menu; on a fresh install it answers the name question with "Asha". */
	ActivityController<GameSelectorActivity> menu() {
		ActivityController<GameSelectorActivity> c = open(GameSelectorActivity.class);
		// The name dialog appears only while no players are stored; later openings in the same
		// test find Asha saved and skip it.
		if (c.get().gameConfig.playerNames.isEmpty()) {
			AlertDialog ask = dialog();
			((TextView) find(ask, R.id.username)).setText("Asha");
			press(ask, YES);
		}
		return c;
	}

	/** After Play or a Yes to resume: the menu pauses and the game screen opens. */
	GameActivity game(ActivityController<GameSelectorActivity> menu) {
		// Each game screen must follow a start request from the menu; the menu is paused by hand,
		// as Android would do before the new screen comes up.
		assertEquals(GameActivity.class.getName(), started(menu.get()));
		menu.pause();
		ConfigurationInfo es2 = new ConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 reports OpenGL
		// ES 2.0 to the game screen.
		es2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(es2);
		ActivityController<GameActivity> c = open(GameActivity.class);
		// On a fresh install the first opening goes to the tutorial instead of loading; a pause
		// and resume stands in for coming back from it.
		if (!c.get().thingsLoaded) { c.pause().resume(); idle(); } // back from the first-run tutorial
		// There is no real GL surface under Robolectric, so the renderer's surface callbacks are
		// called directly with a 480 by 800 size.
		c.get().gameRenderer.onSurfaceCreated(null, null);
		c.get().gameRenderer.onSurfaceChanged(null, 480, 800);
		return c.get();
	}

	/** Menu with Asha (white) against Human, then Play. */
	GameActivity play(ActivityController<GameSelectorActivity> menu) {
		((Spinner) find(menu.get(), R.id.player2_spinner)).setSelection(1);
		idle();
		click(menu.get(), R.id.button_play);
		return game(menu);
	}

	/** Stops the controller thread so a test can set the board as play would leave it. */
	static GameEngine halt(GameActivity g) throws Exception {
		// The controller thread is told to finish and joined for up to 5 seconds, so it no longer
		// races with the fields the test sets.
		g.engine.controller.done();
		g.engine.controller.join(5000);
		return g.engine;
	}

	/** The engine's own finish path, as the controller calls it. */
	static void finish(GameEngine e, int winner, int redPotState) {
		// The numbers are chosen by each caller; their meaning is given in the comments where
		// finish is called.
		e.gameFinished = winner;
		e.redPotState = redPotState;
		e.recordGameFinished();
		e.showGameFinished(false);
		idle();
	}

	void leave(GameActivity g, ActivityController<GameSelectorActivity> menu) {
		close(g);
		// Resuming the menu is what brings up its resume or offer dialog, which the tests then
		// read with dialog().
		menu.resume();
		idle();
	}

	GameConfig stored() {
		// A separate adapter reads back what the screens wrote, not the state an open activity
		// holds in memory.
		CarromDbAdapter db = new CarromDbAdapter(app).open();
		GameConfig config = new GameConfig(db);
		config.loadConfigs();
		db.close();
		return config;
	}

	static String pairs(GameConfig config) {
		String out = "";
		for (ScoreboardEntry e : config.getScores())
			out += e.team1Str + " " + e.wins1 + "(" + e.rwins1 + ")-" + e.wins2 + "(" + e.rwins2 + ") " + e.team2Str + ";";
		return out;
	}

	@Test
	public void playersAreAddedUpdatedAndDeletedWithTheirScores() {
		ActivityController<GameSelectorActivity> menu = menu();
		// The menu is paused before Settings opens, so only one screen is active at a time.
		menu.pause();
		SettingsActivity settings = open(SettingsActivity.class).get();
		settings.gameConfig.addGame(0, -2, true, 0);   // Asha beat CPU : Easy, covering the Queen
		settings.gameConfig.addGame(-4, -1, false, 1); // Human beat CPU : Hard, covering the Queen
		click(settings, R.id.button1);
		PlayerManagerDialog mgr = settings.playerManager;
		// The empty name and the duplicate Asha are both refused with toasts, so only Ben and Cleo
		// join the roster after Asha.
		for (String name : new String[] { "", "Asha", "Ben", "Cleo" }) {
			mgr.playerNameEdit.setText(name);
			// Type index 2 shows as CPU : Medium for Ben, and index 0 is used for the others.
			mgr.playerTypeSpinner.setSelection(name.equals("Ben") ? 2 : 0);
			mgr.buttonAdd.performClick();
			idle();
			if (name.equals("")) assertEquals("Name should be non-empty.", ShadowToast.getTextOfLatestToast());
			if (name.equals("Asha")) assertEquals("Asha player already exists.", ShadowToast.getTextOfLatestToast());
		}
		ListView list = mgr.listView;
		assertEquals("Ben CPU : Medium", text(row(list, 1), R.id.row_player_name, R.id.row_player_type));
		// Position 2 is Cleo; saving over her with a comma in the name shows "Di-Ed" in the row
		// checked below.
		list.performItemClick(null, 2, 2);
		mgr.playerNameEdit.setText("Di,Ed"); // a comma would split the saved settings
		mgr.playerTypeSpinner.setSelection(1);
		mgr.buttonAdd.performClick();
		list.performItemClick(null, 1, 1);
		mgr.buttonDelete.performClick();
		AlertDialog sure = dialog();
		assertEquals("Are you sure you want to delete Ben", shadowOf(sure).getMessage().toString());
		press(sure, YES);
		// Three players less Ben leaves Asha and Di-Ed.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Di-Ed CPU : Easy", text(row(list, 1), R.id.row_player_name, R.id.row_player_type));
		close(settings);

		// Renaming and deleting roster entries leaves the stored pair scores untouched, since
		// neither Ben nor Cleo played.
		assertEquals("Asha 1(1)-0(0) CPU : Easy;Human 1(1)-0(0) CPU : Hard;", pairs(stored()));
		menu.resume();
		idle();
		Spinner white = find(menu.get(), R.id.player1_spinner);
		// Back on the menu, the white spinner lists the renamed Di-Ed right after Asha.
		assertEquals("7 Di-Ed", white.getCount() + " " + white.getItemAtPosition(1));
	}

	/** Port, Bluetooth, mute box, then the view settings: scoreboard, arrows, unlocked, table-top, width. */
	static String shown(Activity settings) {
		// Each button opens a new dialog, and the earlier ones are left open; dialog() always
		// reads the newest.
		click(settings, R.id.button2);
		AlertDialog ports = dialog();
		String out = text(ports, R.id.editPort) + " " + on(ports, R.id.radioButton2);
		click(settings, R.id.button3);
		out += " " + on(dialog(), R.id.checkBox1);
		click(settings, R.id.button4);
		AlertDialog view = dialog();
		return out + " " + text(view, R.id.toggleButton0) + " " + on(view, R.id.toggleButton2) + " "
				+ on(view, R.id.toggleButton3) + " " + on(view, R.id.toggleButton5) + " "
				+ ((SeekBar) find(view, R.id.seekBar1)).getProgress();
	}

	@Test
	public void settingsAreAsTheyWereAfterTheAppIsReopened() {
		GameSelectorActivity menu = menu().get();
		((Spinner) find(menu, R.id.player2_spinner)).setSelection(4); // CPU : Hard
		idle();
		((Spinner) find(menu, R.id.player1_spinner)).setSelection(5); // Network: asks about the machine first
		AlertDialog machine = dialog();
		click(menu, R.id.button_swap_players);
		assertEquals("Swapping players are not allowed with network players.", ShadowToast.getTextOfLatestToast());
		// After No, the swap goes through, so the seats end as CPU : Hard and Asha, which is
		// checked after reopening.
		press(machine, NO);
		click(menu, R.id.button_swap_players);
		close(menu);

		SettingsActivity settings = open(SettingsActivity.class).get();
		// Both passes still see the default "4446 false": 65534 is out of range, so the first save
		// keeps neither the port nor the radio choice, while 65533, the upper bound, is accepted.
		for (String port : new String[] { "65534", "65533" }) {
			click(settings, R.id.button2);
			AlertDialog ports = dialog();
			assertEquals("4446 false", text(ports, R.id.editPort) + " " + on(ports, R.id.radioButton2));
			((TextView) find(ports, R.id.editPort)).setText(port);
			((CompoundButton) find(ports, R.id.radioButton2)).setChecked(true);
			press(ports, YES);
		}
		assertEquals("Port number should be between 1025 and 65533.", ShadowToast.getTextOfLatestToast());
		click(settings, R.id.button3);
		((CompoundButton) find(dialog(), R.id.checkBox1)).setChecked(false);
		click(settings, R.id.button4);
		AlertDialog view = dialog();
		// A click rather than setChecked, so the toggle's own handler runs; its text reads
		// "Hidden" afterwards.
		click(view, R.id.toggleButton0);
		((CompoundButton) find(view, R.id.toggleButton2)).setChecked(false);
		((CompoundButton) find(view, R.id.toggleButton3)).setChecked(false);
		((CompoundButton) find(view, R.id.toggleButton5)).setChecked(true);
		((SeekBar) find(view, R.id.seekBar1)).setProgress(8);
		click(settings, R.id.button_back);
		close(settings);

		// Reopening finds players stored, so menu() skips the name question.
		menu = menu().get();
		assertEquals("CPU : Hard Asha", ((Spinner) find(menu, R.id.player1_spinner)).getSelectedItem() + " "
				+ ((Spinner) find(menu, R.id.player2_spinner)).getSelectedItem());
		// In order: port 65533, radio on, mute box off, scoreboard Hidden, arrows off, unlocked
		// off, table-top on, width 8.
		assertEquals("65533 true false Hidden false false true 8", shown(open(SettingsActivity.class).get()));
	}

	@Test
	public void aBoardLeftMidGameIsResumedOrDropped() throws Exception {
		ActivityController<GameSelectorActivity> menu = menu();
		GameActivity g = play(menu);
		GameEngine e = halt(g);
		GameRenderer r = e.renderer;
		// Three pieces are marked gone and two moved, so the saved board differs from a new one
		// and the comparison after resuming means something.
		r.presents[2] = r.presents[11] = r.presents[12] = 0;
		r.xposPieces[5] = 0.3f;
		r.xposPieces[0] = 0.1f;
		r.yposPieces[0] = 0.619f;
		e.currentPlayer = 1;
		e.notPlayed = false;
		r.xangle = 40; r.yangle = 15; r.scale = 1.2f; r.eyedisp = 0.05f;
		String pieces = Arrays.toString(r.xposPieces) + Arrays.toString(r.yposPieces);
		leave(g, menu);

		AlertDialog resume = dialog();
		assertEquals("Game is in progress. Do you want to resume it?", shadowOf(resume).getMessage().toString());
		press(resume, YES);
		g = game(menu);
		r = g.gameRenderer;
		assertEquals(1, g.engine.currentPlayer);
		assertEquals(pieces, Arrays.toString(r.xposPieces) + Arrays.toString(r.yposPieces));
		assertEquals("1 2", text(g, R.id.player1Whites, R.id.player2Blacks));
		// The camera is restored by the controller thread, so the test polls up to 250 times 20 ms
		// instead of reading it at once.
		for (int i = 0; i < 250 && r.xangle != 40; i++) Thread.sleep(20); // the controller restores the camera
		assertEquals("40.0 15.0 1.2 0.05", r.xangle + " " + r.yangle + " " + r.scale + " " + r.eyedisp);
		leave(g, menu);

		// No drops the saved board, and the next Play starts from defaults: player 0, not yet
		// played, piece 2 present with state 4 at x 0.09.
		press(dialog(), NO);
		click(menu.get(), R.id.button_play);
		g = game(menu);
		assertEquals("0 true 4 0.09", g.engine.currentPlayer + " " + g.engine.notPlayed + " "
				+ g.gameRenderer.presents[2] + " " + g.gameRenderer.xposPieces[2]);
	}

	@Test
	public void finishedGamesAreRecordedForTheBoardAndThePair() throws Exception {
		ActivityController<GameSelectorActivity> menu = menu();
		GameActivity g = play(menu);
		finish(halt(g), 1, 3); // Asha (white) wins, the Queen covered by white
		assertEquals("Asha won the game. Congratulations!!!", text(g, R.id.textMessage));
		// Next game swaps the seats, so the second win for Asha is given as winner 2.
		click(g, R.id.buttonNextGame); // the seats swap: Human is white now
		finish(halt(g), 2, 13);       // Asha (black) wins, the Queen covered by black
		leave(g, menu);

		ScoreBoardDbAdapter records = new ScoreBoardDbAdapter(app).open();
		Cursor rows = records.fetchAllScoresOrdered();
		rows.moveToFirst();
		// One board record holds both games: Asha with 2 and Human with 0 in columns 2, 4, 3 and
		// 5.
		assertEquals("1 Asha 2 Human 0", rows.getCount() + " " + rows.getString(2) + " " + rows.getInt(4)
				+ " " + rows.getString(3) + " " + rows.getInt(5));
		rows.close();
		records.close();
		assertEquals("Asha 2(2)-0(0) Human;", pairs(stored()));

		// Looking at the finished board does not clear it, so the offer comes back after every
		// visit.
		for (int visit = 0; visit < 2; visit++) { // offered again after a look at the finished board
			AlertDialog offer = dialog();
			assertEquals("Do you want to resume the last game board? Results of the board: (2 games) Asha (leads) 2 Human 0",
					text(shadowOf(offer).getView(), R.id.textMessage, R.id.textResults, R.id.playera, R.id.scorea, R.id.playerb, R.id.scoreb));
			press(offer, YES);
			g = game(menu);
			assertEquals("Asha won the game. Congratulations!!!", text(g, R.id.textMessage));
			leave(g, menu);
		}
	}

	@Test
	public void leavingDuringTheCpuTurnKeepsTheFixedCamera() throws Exception {
		// With no spinner changed, the second seat stays CPU : Easy, and Play starts at once.
		ActivityController<GameSelectorActivity> menu = menu(); // Asha against CPU : Easy
		click(menu.get(), R.id.button_play);
		GameEngine e = halt(game(menu));
		e.currentPlayer = 1; // the camera stays on Asha's side
		e.renderer.xangle = -40;
		e.renderer.yangle = 15;
		leave(e.activity, menu);
		press(dialog(), YES);
		GameRenderer r = game(menu).gameRenderer;
		// Polls on the y angle, because the x angle was already -40 before the restore.
		for (int i = 0; i < 250 && r.yangle != 15; i++) Thread.sleep(20);
		assertEquals("-40.0 15.0", r.xangle + " " + r.yangle);
	}

	@Test
	public void theScoresDialogListsPairsAndOpensTheGameRecords() {
		ActivityController<GameSelectorActivity> menu = menu();
		click(menu.get(), R.id.button_scores);
		AlertDialog scores = dialog();
		// With no scores stored, the empty view is shown and the list is hidden.
		assertEquals(View.VISIBLE + " " + View.INVISIBLE, find(scores, R.id.empty).getVisibility() + " " + find(scores, R.id.list).getVisibility());
		press(scores, NO);
		// The menu is paused while the database is written directly, then resumed so it reloads.
		menu.pause();
		GameConfig config = stored();
		config.dbAdapter.open();
		config.addGame(-1, -2, true, 0); // Human beat CPU : Easy, covering the Queen
		// The reversed pair merges into the single Human against CPU : Easy row checked below.
		config.addGame(-2, -1, true, 2); // CPU : Easy beat Human
		config.saveConfigs();
		config.dbAdapter.close();
		ScoreBoardDbAdapter records = new ScoreBoardDbAdapter(app).open();
		// The deprecated Date constructor counts years from 1900 and months from 0.
		records.createEntry(new Date(124, 2, 7), new Date(124, 2, 7), "Asha", "Human", 3, 1);
		records.createEntry(new Date(124, 2, 9), new Date(124, 2, 9), "Human", "CPU : Easy", 1, 1);
		records.close();

		menu.resume();
		click(menu.get(), R.id.button_scores);
		scores = dialog();
		ListView list = find(scores, R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Human 1 (1) 1 (0) CPU : Easy", text(row(list, 0), R.id.team1, R.id.win1, R.id.win2, R.id.team2));
		press(scores, YES);
		assertEquals(GameRecordsActivity.class.getName(), started(menu.get()));
		menu.pause();
		GameRecordsActivity screen = open(GameRecordsActivity.class).get();
		list = screen.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Records are listed newest first, so the later entry is row 0.
		assertEquals("03/09/24 Human (1) CPU : Easy (1)", text(row(list, 0), R.id.textView1, R.id.textView2, R.id.textView3));
		assertEquals("03/07/24 Asha (3) Human (1)", text(row(list, 1), R.id.textView1, R.id.textView2, R.id.textView3));
		click(screen, R.id.button_back);
		// The back button finishes the records screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void eitherAdapterMayCreateTheSharedDatabase() {
		for (int first = 0; first < 2; first++) {
			// The database is deleted before each round, so each opening order starts from
			// nothing.
			app.deleteDatabase("carromthreed");
			ScoreBoardDbAdapter records = new ScoreBoardDbAdapter(app);
			CarromDbAdapter values = new CarromDbAdapter(app);
			if (first == 0) { records.open(); values.open(); } else { values.open(); records.open(); }
			assertNull(values.getValue("carromPieces"));
			values.addValue("carromPieces", "1,2");
			// A second addValue for the same key replaces the first, so getValue returns "0".
			values.addValue("carromPieces", "0");
			records.createEntry(new Date(), new Date(), "Asha", "Human", 1, 0);
			assertEquals("0 1", values.getValue("carromPieces") + " " + records.getMaxId());
			values.close();
			records.close();
		}
	}
}
