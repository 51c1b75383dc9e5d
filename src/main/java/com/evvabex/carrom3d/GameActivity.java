/*
 * Runs one board of a carrom game: it sets up the OpenGL surface and the overlay views, starts a
 * GameEngine with its renderer, sound thread and database adapters, and forwards touches from the
 * frame to the engine. When the config marks a network game, a background thread connects as host
 * or client over TCP or Bluetooth RFCOMM, checks a shared token, then exchanges numbered string
 * messages that feed engine.networkPlayer. onResume builds all of this and onPause takes it down:
 * sockets are flagged done and closed, the engine is stopped, and the DB handles are closed. The
 * UI-thread helpers let the socket thread show toasts, dialogs and score updates.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class GameActivity extends Activity {

	/**
	 * Offset added to gameConfig.startingPort on both the listening and the connecting side, so
	 * both ends meet on the same port; for example, a starting port of 5000 gives 5002.
	 */
	static final int PORT_DIFF = 2;

	ImageView rightArrowView;
	ImageView leftArrowView;
	ImageView redView2;
	ImageView redView1;
	TextView blackScoreView;
	TextView whiteScoreView;
	TextView player1Label;
	TextView player2Label;

	private GameSurfaceView mGLSurfaceView;
	GameEngine engine;
	GameRenderer gameRenderer;
	ScaleGestureDetector scaleGestureDetector;
	ScoreBoardDbAdapter scoreDbAdapter = null;
	CarromDbAdapter dbAdapter = null;
	/**
	 * True only after onResume has built the engine, sound thread and sockets; onPause reads it to
	 * decide whether there is more to tear down than the DB handle.
	 */
	boolean thingsLoaded;
	Random generator;
	GameConfig gameConfig = null;
	SoundThread soundThread;

	ServerSocket serverSocket = null;
	Socket socket = null;
	BluetoothServerSocket btserverSocket = null;
	BluetoothSocket btsocket = null;
	/**
	 * Stop flag for every socket loop; each retry and read loop checks it, and onPause sets it
	 * before closeSockets so the loops end instead of reconnecting.
	 */
	boolean doneSockets = false;
	Thread socketThread = null;
	AlertDialog myProgressDialog;

	ObjectInputStream inputStream = null;
	ObjectOutputStream outputStream = null;
	/**
	 * Cleared while the host is sending its board dump to a newly joined client and set again once
	 * the send completes.
	 */
	boolean controllerReadyToGo = true;
	Button hideShowButton;
	Button restartButton;
	Button newButton;
	Button quickButton;
	Button tuteButton;
	Button soundButton;
	Button viewButton;
	RelativeLayout buttonLayout;
	RelativeLayout player1Score;
	RelativeLayout player2Score;
	/**
	 * True while the settings buttons are shown; the back key and the hide/show button read it to
	 * close the panel first.
	 */
	boolean hideShowStatus = false;

	/**
	 * Counts messages in both directions on one connection: sendOutMessage and recieveInMessage
	 * each add one, so the two ends keep equal counts as long as they stay in step.
	 */
	int msgCounter = 0;
	/**
	 * While the results box is up, frame touches are swallowed and the hide/show button does
	 * nothing.
	 */
	boolean showResults = false;

	/**
	 * Binds the overlay views and sets the surface up for ES 2.0 only when the device reports it;
	 * reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means 2.0. The
	 * config asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil, with a
	 * translucent holder. Without ES 2.0 no renderer or touch listener is attached, and onResume
	 * shows the error dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_game);

		mGLSurfaceView = (GameSurfaceView) findViewById(R.id.gl_surface_view);

		whiteScoreView = (TextView) findViewById(R.id.player1Whites);
		blackScoreView = (TextView) findViewById(R.id.player2Blacks);

		redView1 = (ImageView) findViewById(R.id.image1Red);
		redView2 = (ImageView) findViewById(R.id.image2Red);
		leftArrowView = (ImageView) findViewById(R.id.imageLeftArrow);
		rightArrowView = (ImageView) findViewById(R.id.imageRightArrow);
		
		player1Label = (TextView) findViewById(R.id.player1Label);
		player2Label = (TextView) findViewById(R.id.player2Label);

		// Check if the system supports OpenGL ES 2.0.
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo = activityManager
				.getDeviceConfigurationInfo();
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

		if (supportsEs2) {
			// Request an OpenGL ES 2.0 compatible context.
			mGLSurfaceView.setEGLContextClientVersion(2);
			mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

			gameRenderer = new GameRenderer(this);
			mGLSurfaceView.setRenderer(gameRenderer);

			FrameLayout layout = (FrameLayout) findViewById(R.id.frameLayout);
			layout.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true from this listener keeps the frame receiving the move and up
					// events of a gesture after its down event.
					return onFrameTouchEvent(event);
				}
			});

		}
	}

	/**
	 * Rebuilds everything onPause tore down. The DB must open before GameConfig, because the
	 * config loads from it. On a device without ES 2.0, or on the very first launch, which
	 * redirects to the quick tutorial, thingsLoaded stays false and no engine is made. Otherwise
	 * the engine is created after the sound thread and config it takes, and startSockets comes
	 * last because it reads engine.networkPlayer.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showResults = false;
		initPrimaryButtons();
		hideResultsBox();

		// must initialize the database first thing
		dbAdapter = new CarromDbAdapter(this);
		dbAdapter.open();

		gameConfig = new GameConfig(dbAdapter);
		gameConfig.loadConfigs();

		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo = activityManager
				.getDeviceConfigurationInfo();
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

		if (supportsEs2 == false) {
			// graphics card does not support the required OpenGl ES2 version
			showGraphicsError();
			thingsLoaded = false;
		} else if (gameConfig.veryFirstTime) {
			gameConfig.veryFirstTime = false;
			thingsLoaded = false;
			Intent i = new Intent(this, QuickTuteActivity.class);
			startActivity(i);

		} else {
			// start the remaining DB operations

			scoreDbAdapter = new ScoreBoardDbAdapter(this);
			scoreDbAdapter.open();

			hideShowStatus = false;
			thingsLoaded = true;
			mGLSurfaceView.onResume();
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_FULLSCREEN);
			scaleGestureDetector = new ScaleGestureDetector(this,
					new GameScaleGuestureListener(this));

			initPlayerLabels();

			initButtons();

			// Seeded from the clock; used only for the random back-off between connection retries.
			generator = new Random(System.currentTimeMillis());

			soundThread = new SoundThread(this, gameConfig);

			controllerReadyToGo = true;

			engine = new GameEngine(this, gameRenderer, getResources()
					.getDisplayMetrics().density, dbAdapter, gameConfig,
					soundThread);

			engine.start();

			doneSockets = false;
			msgCounter = 0;

			startSockets();

			// Ads fix
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Only in landscape does the holder get a minimum height of 30 dp, for example 60 px
			// at density 2.
			if (dm.widthPixels > dm.heightPixels) {
				LinearLayout adViewHolder = (LinearLayout) findViewById(R.id.adViewHolder);
				adViewHolder.setMinimumHeight((int) (dm.density * 30));
			}

		}
	}

	/**
	 * saveConfigs relies on onResume having already created gameConfig. In the full path,
	 * doneSockets is raised before closeSockets, so that socket loops woken by the close see the
	 * flag and exit rather than retry. The engine is then stopped and dropped before the DB
	 * handles it was given are closed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		//first thing to do
		gameConfig.saveConfigs();

		if (!thingsLoaded) {

			// make sure DB handles are closed
			if (dbAdapter != null)
				dbAdapter.close();
			dbAdapter = null;
			return;
		}

		mGLSurfaceView.onPause();

		doneSockets = true;

		soundThread.done = true;

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		closeSockets();

		engine.stop();
		engine = null;
		soundThread.release();

		// make sure DB handles are closed
		if (dbAdapter != null)
			dbAdapter.close();
		dbAdapter = null;

		if (scoreDbAdapter != null)
			scoreDbAdapter.close();
		scoreDbAdapter = null;
	}

	/**
	 * Hides the dark overlay and the results scroll view and re-enables frame touches; any
	 * exception from invalidate is ignored.
	 */
	void hideResultsBox() {

		showResults = false;

		// invalidate the views so that they refresh properly
		RelativeLayout overlayLayout;
		ScrollView resultLayout;
		overlayLayout = (RelativeLayout) findViewById(R.id.overlay_layout);
		overlayLayout.setVisibility(View.INVISIBLE);
		resultLayout = (ScrollView) findViewById(R.id.result_layout);
		resultLayout.setVisibility(View.INVISIBLE);
		try {
			overlayLayout.invalidate();
			resultLayout.invalidate();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the overlay and results view, blocks frame touches through showResults, and collapses
	 * the button panel so it cannot sit over the results.
	 */
	void showResultsBox() {

		showResults = true;

		RelativeLayout overlayLayout;
		ScrollView resultLayout;
		overlayLayout = (RelativeLayout) findViewById(R.id.overlay_layout);
		overlayLayout.setVisibility(View.VISIBLE);
		resultLayout = (ScrollView) findViewById(R.id.result_layout);
		resultLayout.setVisibility(View.VISIBLE);

		hideButtons();

		try {
			overlayLayout.invalidate();
			resultLayout.invalidate();
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the next game with the players swapped. In a network game it tells the peer which
	 * seat is remote: index 0 if player 0 is the network type, otherwise 1, sent as "20#0" or
	 * "20#1". A failed send closes the sockets, which makes the socket thread reconnect.
	 */
	public void onClickNextGame(View v) {
		engine.unsavePieces();

		engine.swapPlayers();
		int networkPlayer = 1;
		if (engine.gameConfig.getPlayerType(0) == GameEngine.NETWORK_PLAYER_TYPE)
			networkPlayer = 0;

		engine.activity.initPlayerLabels();
		engine.start();

		System.gc();
		
		if (engine.gameConfig.isPlayingNetwok) {
			ObjectOutputStream objectOutputStream = engine.activity.outputStream;

			// system can take some time to get these
			// variables set in unusual cases
			if (objectOutputStream != null) {
				try {
					engine.activity.sendOutMessage("20#" + networkPlayer);
				} catch (Exception e) {
					// message send must have failed rather badly. Close the sockets.
					engine.activity.closeSockets();
				}
			}
		}

		hideResultsBox();
		
	}

	/**
	 * Goes through engine.activity, so it needs a live engine.
	 */
	public void onClickNewBoard(View v) {
		engine.activity.onClickNew(v);
	}

	/**
	 * Shown from onResume when ES 2.0 is missing; the Close button only dismisses the dialog.
	 */
	void showGraphicsError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Unable to load the graphics in the game. "
				+ "Please retry restartintg the app. "
				+ "We apologize for the inconvenience!");
		builder.setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		// to set button background image
		Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (b != null)
			b.setBackgroundResource(R.drawable.dialog_button);
	}

	/**
	 * Always consumes the event. While results show, touches do nothing. A single pointer, or any
	 * pointer count once the renderer is ready to shoot, sends down/up/move for pointer index 0.
	 * With exactly two pointers, ready and not automatic, the second pointer is tracked as index
	 * 1. With more than two pointers while ready, pointer 1 is released without shooting (last
	 * argument false) and the event goes to pinch zoom. When the renderer is not ready or play is
	 * automatic, a multi-touch releases pointer 0 without shooting and zooms instead.
	 */
	public boolean onFrameTouchEvent(MotionEvent motionEvent) {
		try {
			if(showResults) return true;
			
			
			if (motionEvent.getPointerCount() == 1
					|| gameRenderer.readyToShoot) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
					engine.onDown(motionEvent.getX(), motionEvent.getY());
				if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					engine.onUp(motionEvent.getX(), motionEvent.getY(), 0, true);
				if (motionEvent.getPointerCount() <= 2
						&& motionEvent.getAction() == MotionEvent.ACTION_MOVE)
					engine.onMove(motionEvent.getX(), motionEvent.getY(), 0);
			}

			if (gameRenderer.readyToShoot
					&& motionEvent.getPointerCount() == 2 && !engine.automatic) {
				final int action = motionEvent.getAction();
				final int actionCode = action & MotionEvent.ACTION_MASK;
				if (actionCode == MotionEvent.ACTION_POINTER_DOWN
						&& motionEvent.getActionIndex() == 1)
					engine.onDown(motionEvent.getX(1), motionEvent.getY(1));
				if (actionCode == MotionEvent.ACTION_POINTER_UP)
					engine.onUp(motionEvent.getX(1), motionEvent.getY(1), 1,
							true);
				if (actionCode == MotionEvent.ACTION_MOVE)
					engine.onMove(motionEvent.getX(1), motionEvent.getY(1), 1);
			} else if ((gameRenderer.readyToShoot && !engine.automatic)
					|| motionEvent.getPointerCount() <= 1) {
				if (gameRenderer.readyToShoot
						&& motionEvent.getPointerCount() > 2) {
					engine.onUp(motionEvent.getX(), motionEvent.getY(), 1,
							false);
					scaleGestureDetector.onTouchEvent(motionEvent);
				}
			} else {
				engine.onUp(motionEvent.getX(), motionEvent.getY(), 0, false);
				scaleGestureDetector.onTouchEvent(motionEvent);
			}

		} catch (Exception e) {
			// getX()/getY() can throw when the pointer data is not as expected
		}
		return true;
	}

	/**
	 * Falls back to "Player1"/"Player2" when no name is stored and cuts longer names to 7
	 * characters, so "Champion1" shows as "Champio".
	 */
	void initPlayerLabels() {
		 String name = gameConfig.getPlayerName(0);
		 if(name == null) name = "Player1";
		 else if(name.length() > 7) name = name.substring(0, 7);
		 player1Label.setText(name);
		 name = gameConfig.getPlayerName(1);
		 if(name == null) name = "Player2";
		 else if(name.length() > 7) name = name.substring(0, 7);
		 player2Label.setText(name);				
	}

	
	
	/**
	 * Must run before any hideButtons or showButton call, since those use these references without
	 * null checks; onResume calls it first.
	 */
	void initPrimaryButtons() {
		// set reference to buttons
		hideShowButton = (Button) findViewById(R.id.button_hide_show);
		restartButton = (Button) findViewById(R.id.button_restart);
		newButton = (Button) findViewById(R.id.button_new);
		quickButton = (Button) findViewById(R.id.button_quick);
		tuteButton = (Button) findViewById(R.id.button_tutorial);
		soundButton = (Button) findViewById(R.id.button_sound);
		viewButton = (Button) findViewById(R.id.button_view);
		buttonLayout = (RelativeLayout) findViewById(R.id.button_layout);
		player1Score = (RelativeLayout) findViewById(R.id.player1_score);
		player2Score = (RelativeLayout) findViewById(R.id.player2_score);

		hideButtons();
	}

	/**
	 * Applies the stored orientation lock, scoreboard mode and arrow setting to the fresh views
	 * and engine.
	 */
	void initButtons() {
		setInitialOrientationLock();
		setScoreboardShowHide();
		setArrowShowHide();
	}

	/**
	 * The first back press closes an open button panel. The next one cancels aiming if a human is
	 * in shooting mode, no cancel is pending and no pieces are moving. Only after that does the
	 * activity close.
	 */
	@Override
	public void onBackPressed() {
		
		// this overrides the default behaviour of the back button.
		// if buttons area is open close the area instead of just moving back
		try {
			if (hideShowStatus)
				hideButtons();
			else if (engine != null && engine.renderer != null
					&& engine.controller != null
					&& engine.renderer.shootingMode && !engine.automatic
					&& !engine.renderer.aboutToCancel && !engine.piecesMoving) {
				engine.renderer.shootingMode = false;
			} else
				super.onBackPressed();
		} catch (Exception e) {
			//in case engine is null, let us focus at least on getting the function done
			super.onBackPressed();
		}
	}

	/**
	 * Leaves the hide/show button itself visible and switches its text to the show label.
	 */
	void hideButtons() {
		restartButton.setVisibility(Button.INVISIBLE);
		newButton.setVisibility(Button.INVISIBLE);
		quickButton.setVisibility(Button.INVISIBLE);
		tuteButton.setVisibility(Button.INVISIBLE);
		soundButton.setVisibility(Button.INVISIBLE);
		viewButton.setVisibility(Button.INVISIBLE);

		try {
			hideShowButton
					.setText(getResources().getString(R.string.show_text));
		} catch (Exception e) {
		}
		hideShowStatus = false;
	}

	void showButton() {
		restartButton.setVisibility(Button.VISIBLE);
		newButton.setVisibility(Button.VISIBLE);
		quickButton.setVisibility(Button.VISIBLE);
		tuteButton.setVisibility(Button.VISIBLE);
		soundButton.setVisibility(Button.VISIBLE);
		viewButton.setVisibility(Button.VISIBLE);

		try {
			hideShowButton
					.setText(getResources().getString(R.string.hide_text));
		} catch (Exception e) {
		}
		hideShowStatus = true;
	}

	/**
	 * Toggles the settings panel, except while the results box is shown.
	 */
	public void onClickHideShow(View v) {
		if(showResults) return;
		
		if (hideShowStatus)
			hideButtons();
		else
			showButton();
	}

	/**
	 * Offered only for local games, because a network peer would not follow a local restart; the
	 * engine's pieces are unsaved and the engine started over.
	 */
	public void onClickRestart(View v) {
		try {
			if (gameConfig.isPlayingNetwok) {
				showToast("You can not restart a network game.");
			} else {
				hideButtons();
				engine.unsaveStop();
				engine.start();
				System.gc();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the saved board and resets gameId to -1. A network peer is told with "30#NULL" before
	 * the activity finishes, and finish runs even when the earlier steps throw.
	 */
	public void onClickNew(View v) {
		try {
			engine.unsavePieces();
			gameConfig.gameId = -1;
			if (engine.gameConfig.isPlayingNetwok) {
				ObjectOutputStream objectOutputStream = engine.activity.outputStream;

				if (objectOutputStream != null) {
					try {
						engine.activity.sendOutMessage("30#NULL");
					} catch (Exception e) {
						// message send must have failed rather badly. Close the sockets.
						engine.activity.closeSockets();
					}
				}

			}
		} catch (Exception e) {
		}

		// must do this at the end.
		try {
			finish();
		} catch (Exception e) {
		}
	}

	/**
	 * Locks to the current sensor orientation when locking is on, and stores that orientation in
	 * the config so setInitialOrientationLock can restore it on the next resume.
	 */
	void setOrientationLock() {

		if (gameConfig.lockOrientation == false)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else {
			int ornt = getResources().getConfiguration().orientation;
			if (ornt == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

			// updating the stored value when the button is pressed
			gameConfig.orientationValue = ornt;

		}
	}

	/**
	 * Restores the lock from the stored orientationValue rather than from the current orientation;
	 * any value other than landscape locks to portrait.
	 */
	void setInitialOrientationLock() {
		if (gameConfig.lockOrientation == false)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else {
			if (gameConfig.orientationValue == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	/**
	 * hideScoreboard 1 hides both panels; 2 shrinks them to 38 dp with the name labels hidden; any
	 * other value gives 70 dp panels with the labels shown. At density 2 that is 76 px or 140 px.
	 * Height is set on the layout params, so requestLayout is needed for the new height to take
	 * effect.
	 */
	void setScoreboardShowHide() {
		try {
			if (gameConfig.hideScoreboard == 1) {
				player1Score.setVisibility(View.INVISIBLE);
				player2Score.setVisibility(View.INVISIBLE);
			} else if(gameConfig.hideScoreboard == 2){
				// the layout height is changed rather than adjusting the visibility
				DisplayMetrics dm = getResources().getDisplayMetrics();
				int panelHeightPixels = (int) (38 * dm.density);

				// make panels shorter. these attributes can be accessed
				// directly only through layout access
				// rather than the view access
				player1Score.getLayoutParams().height = panelHeightPixels;
				player2Score.getLayoutParams().height = panelHeightPixels;

				player1Score.setVisibility(View.VISIBLE);
				player2Score.setVisibility(View.VISIBLE);

				// hide the child views
				TextView label1 = (TextView) findViewById(R.id.player1Label);
				TextView label2 = (TextView) findViewById(R.id.player2Label);

				label1.setVisibility(View.INVISIBLE);
				label2.setVisibility(View.INVISIBLE);
				
				//hack
				player1Score.requestLayout();
				player2Score.requestLayout();
				label1.invalidate();
				label2.invalidate();

			}
			else{
				// the layout height is changed rather than adjusting the visibility
				DisplayMetrics dm = getResources().getDisplayMetrics();
				int panelHeightPixels = (int) (70 * dm.density);

				// restore the full panel height. these attributes can be accessed
				// directly only through layout access
				// rather than the view access
				player1Score.getLayoutParams().height = panelHeightPixels;
				player2Score.getLayoutParams().height = panelHeightPixels;

				player1Score.setVisibility(View.VISIBLE);
				player2Score.setVisibility(View.VISIBLE);

				// show the child views
				TextView label1 = (TextView) findViewById(R.id.player1Label);
				TextView label2 = (TextView) findViewById(R.id.player2Label);

				label1.setVisibility(View.VISIBLE);
				label2.setVisibility(View.VISIBLE);
				
				//hack
				player1Score.requestLayout();
				player2Score.requestLayout();
				label1.invalidate();
				label2.invalidate();				
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The renderer only exists once the engine does, so this does nothing during the first call in
	 * onResume, which runs before the engine is built.
	 */
	void setArrowShowHide() {
		if (engine != null && engine.renderer != null)
			engine.renderer.showArrows = !gameConfig.hideArrow;
	}

	public void onClickSound(View v) {
		SoundSettings dlg = new SoundSettings(this, gameConfig);
		dlg.show();

		hideButtons();
	}

	public void onClickView(View v) {
		ViewSettings dlg = new ViewSettings(this, gameConfig, engine, this);
		dlg.show();

		hideButtons();
	}

	public void onClickTutorial(View v) {
		// do not hide the buttons here
		Intent i = new Intent(this, TuteActivity.class);
		startActivity(i);
	}

	public void onClickQuick(View v) {
		// do not hide the buttons here
		Intent i = new Intent(this, QuickTuteActivity.class);
		startActivity(i);
	}

	/**
	 * For callers off the UI thread, such as the engine; updateScorePanel touches views and must
	 * run on the UI thread.
	 */
	void updateScorePanelIndirect() {
		// calling it on the UI thread only
		GameActivity activity1 = this;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					activity1.updateScorePanel();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * A positive due count is shown struck through in place of the pocketed count; for example,
	 * dueWhites 2 shows "2" crossed out, and at 0 it shows pocketedWhites plainly. redPotState 3
	 * shows the red beside player 1 and 13 beside player 2; any other value hides both. The arrow
	 * and the highlighted panel background follow currentPlayer, with player index 1 on the right.
	 */
	void updateScorePanel() {
		if (engine.dueWhites > 0) {
			whiteScoreView.setText(engine.dueWhites + "");
			whiteScoreView.setPaintFlags(whiteScoreView.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			whiteScoreView.setText(engine.pocketedWhites + "");
			whiteScoreView.setPaintFlags(whiteScoreView.getPaintFlags()
					& (~Paint.STRIKE_THRU_TEXT_FLAG));
		}
		if (engine.dueBlacks > 0) {
			blackScoreView.setText(engine.dueBlacks + "");
			blackScoreView.setPaintFlags(blackScoreView.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			blackScoreView.setText(engine.pocketedBlacks + "");
			blackScoreView.setPaintFlags(blackScoreView.getPaintFlags()
					& (~Paint.STRIKE_THRU_TEXT_FLAG));
		}

		// red pot state 3 shows the red at player 1, 13 at player 2
		if (engine.redPotState == 3)
			redView1.setVisibility(View.VISIBLE);
		else if (engine.redPotState == 13)
			redView1.setVisibility(View.INVISIBLE);
		else 
			redView1.setVisibility(View.INVISIBLE);

		if (engine.redPotState == 3)
			redView2.setVisibility(View.INVISIBLE);
		else if (engine.redPotState == 13)
			redView2.setVisibility(View.VISIBLE);
		else 
			redView2.setVisibility(View.INVISIBLE);

		if (engine.currentPlayer == 1) {
			leftArrowView.setVisibility(View.INVISIBLE);
			rightArrowView.setVisibility(View.VISIBLE);
			player1Score.setBackgroundResource(R.drawable.white_scores);
			player2Score.setBackgroundResource(R.drawable.hblack_scores);
		} else {
			leftArrowView.setVisibility(View.VISIBLE);
			rightArrowView.setVisibility(View.INVISIBLE);
			player1Score.setBackgroundResource(R.drawable.hwhite_scores);
			player2Score.setBackgroundResource(R.drawable.black_scores);

		}
	}

	/**
	 * Does nothing unless a network game is configured and the engine has a networkPlayer; the
	 * host role runs the accept loop and the other role runs the connect loop.
	 */
	void startSockets() {
		if (gameConfig.isPlayingNetwok && engine.networkPlayer != null) {
			serverSocket = null;
			socket = null;
			btserverSocket = null;
			btsocket = null;

			doneSockets = false;

			if (gameConfig.isNetwokHost)
				startServerLoop();
			else
				startClientLoop();
		}
	}

	/**
	 * Waits 100 to 1099 ms, since nextInt(1000) gives 0 to 999, so that retries from both ends do
	 * not keep colliding.
	 */
	void sleepRandomeTime() {

		int timeout = generator.nextInt(1000) + 100;

		// sleep for a random time to let the jam clear
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
		}
	}

	void showToast(final String toast) {
		// calling it on the UI thread only
		final Activity activity1 = this;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Toast.makeText(activity1, toast, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * Shown when the network peer is gone; its only button discards the saved board, resets gameId
	 * to -1 and closes the board.
	 */
	void showNetworkClosedDialog() {
		// calling it on the UI thread only
		final GameActivity activity1 = this;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity1);
					builder.setMessage("The network player has left the board...");
					builder.setPositiveButton(R.string.new_board,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									try {
										activity1.engine.unsavePieces();
										gameConfig.gameId = -1;
									} catch (Exception e1) {
									}
									// must do this at the end.
									try {
										activity1.finish();
									} catch (Exception e1) {
									}
								}
							});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();

					// to set button background image
					Button b = alertDialog
							.getButton(DialogInterface.BUTTON_POSITIVE);
					if (b != null)
						b.setBackgroundResource(R.drawable.dialog_button);
				} catch (Exception e) {
				}
			}
		});
	}

	void showToastLong(final String toast) {
		// calling it on the UI thread only
		final Activity activity1 = this;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Toast.makeText(activity1, toast, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Retries until a client connects or doneSockets is set, pausing a random time after each
	 * failure. The listening socket is closed right after the first accept, so only one client is
	 * taken per connection round. A blocked accept ends with an IOException when closeSockets
	 * closes serverSocket.
	 */
	void getServerSocket() {

		serverSocket = null;
		socket = null;

		while (doneSockets == false) {
			try {
				serverSocket = new ServerSocket(
						gameConfig.startingPort + PORT_DIFF);
			} catch (Exception e) {
				showToast("Failed in establishing the connection.");
				closeSockets();
				sleepRandomeTime();
				continue;
			}
			try {
				socket = serverSocket.accept();
				serverSocket.close();
			} catch (IOException e) {
				closeSockets();
				sleepRandomeTime();
				continue;
			}
			break;
		}
	}

	/**
	 * Returns with no socket when there is no adapter or Bluetooth is off; the caller then finds
	 * btsocket null and retries after a pause. Otherwise it listens on the fixed service UUID and
	 * keeps only the first accepted connection.
	 */
	void getBTServerSocket() {

		btserverSocket = null;
		btsocket = null;
		BluetoothAdapter mBluetoothAdapter = null;
		BluetoothServerSocket tmp = null;

		while (doneSockets == false) {
			try {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter == null) {
					return;
				}

				if (!mBluetoothAdapter.isEnabled()) {
					showToast("Make sure bluetooth is turned on while playing in bluetooth network.");
					return;
				}

				// Always true by this point, given the two early returns above.
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					String mConnectionUUID = "DBA92C97-4107-4344-90A2-054AE7FE950C";
					try {
						UUID serviceUuid = UUID.fromString(mConnectionUUID);
						tmp = mBluetoothAdapter
								.listenUsingRfcommWithServiceRecord(
										"carromthreed", serviceUuid);
					} catch (IOException e) {
						// Handled below as a failed connection: a toast, then another pass.
						throw e;
					}
					btserverSocket = tmp;
				}
			} catch (Exception e) {
				showToast("Failed in establishing the connection.");
				closeSockets();
				sleepRandomeTime();
				continue;
			}
			try {
				btsocket = btserverSocket.accept();
				btserverSocket.close();
			} catch (IOException e) {
				closeSockets();
				sleepRandomeTime();
				continue;
			}
			break;
		}
	}

	/**
	 * Keeps trying remoteIp on startingPort plus PORT_DIFF, for example 5002 for a starting port
	 * of 5000, until it connects or doneSockets is set, with the waiting dialog shown meanwhile.
	 */
	void getClientSocket() {

		socket = null;
		showProgressDialog();

		while (doneSockets == false) {
			try {
				socket = new Socket(gameConfig.remoteIp, gameConfig.startingPort
						+ PORT_DIFF);
			} catch (Exception e) {
				sleepRandomeTime();
				continue;
			}
			break;
		}
		hideProgressDialog();
	}

	/**
	 * Finds the paired device whose address equals gameConfig.remoteIp. It opens an RFCOMM socket
	 * to the shared service UUID and, if that throws, calls createRfcommSocket(1) by reflection.
	 * Any failure from the socket creation or connect leads to a random pause and another try. It
	 * returns early when Bluetooth is missing or off, or when the device is no longer paired.
	 */
	void getBTClientSocket() {
		btsocket = null;
		showProgressDialog();


		while (doneSockets == false) {
			try {
				BluetoothDevice mmDevice = null;
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				if (mBluetoothAdapter == null) {
					return;
				}

				if (!mBluetoothAdapter.isEnabled()) {
					showToast("Make sure bluetooth is turned on while playing in bluetooth network.");
					return;
				}

				// the remote address is stored in remoteIp for bluetooth games
				Set<BluetoothDevice> paired = mBluetoothAdapter
						.getBondedDevices();
				if (paired.size() > 0) {
					for (BluetoothDevice device : paired) {
						if (device.getAddress()
								.equals(gameConfig.remoteIp)) {
							mmDevice = device;
							break;
						}
					}
				}

				if (mmDevice == null) {
					showToast("The remote bluetooth device is no longer paired to your device.");
					// no devices
					return;
				}

				String mConnectionUUID = "DBA92C97-4107-4344-90A2-054AE7FE950C";
				try {
					UUID serviceUuid = UUID.fromString(mConnectionUUID);
					btsocket = mmDevice
							.createRfcommSocketToServiceRecord(serviceUuid);
				} catch (Exception e) {
					try // fallback method
					{
						Method m = mmDevice.getClass().getMethod(
								"createRfcommSocket", new Class[] { int.class });
						btsocket = (BluetoothSocket) m.invoke(mmDevice, 1);
					} catch (Exception e1) {
						sleepRandomeTime();
						continue;
					}

				}

				// Cancel discovery because it will slow down the connection
				mBluetoothAdapter.cancelDiscovery();

				try {
					// Connect the device through the socket. This will block
					// until it succeeds or throws an exception
					btsocket.connect();
				} catch (IOException connectException) {
					// Unable to connect; close the socket and get out
					try {
						btsocket.close();
					} catch (IOException closeException) {
					}
					closeSockets();
					sleepRandomeTime();
					continue;
				}

			} catch (Exception e) {
				sleepRandomeTime();
				continue;
			}
			break;
		}
		hideProgressDialog();
	}

	// the game protocol only exchanges strings, so no class is resolved
	private static ObjectInputStream openMessageInputStream(InputStream in)
			throws IOException {
		// A String read by readObject is not passed to resolveClass, so plain strings still come
		// through. Any serialized object or proxy fails with InvalidClassException, which the read
		// loops treat like a lost connection.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException(desc.getName(),
						"unexpected class in stream");
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy",
						"unexpected class in stream");
			}
		};
	}

	/**
	 * Returns true on failure. The output stream is created and flushed before the input stream
	 * because the ObjectInputStream constructor blocks until it reads the peer's stream header; if
	 * both ends built input first, each would wait forever.
	 */
	boolean getStreamsFromSocket() {
		boolean failed = false;
		if (gameConfig.useBluetooth) {
			if (btsocket == null)
				failed = true;
			else {
				try {
					outputStream = new ObjectOutputStream(
							btsocket.getOutputStream());
					outputStream.flush();
					inputStream = openMessageInputStream(
							btsocket.getInputStream());
				} catch (IOException e) {
					failed = true;
				}
			}
		} else {
			if (socket == null)
				failed = true;
			else {
				try {
					outputStream = new ObjectOutputStream(
							socket.getOutputStream());
					outputStream.flush();
					inputStream = openMessageInputStream(socket.getInputStream());
				} catch (IOException e) {
					failed = true;
				}
			}
		}
		return failed;
	}

	/**
	 * Host thread, one pass per client connection. A pass shows the waiting dialog, accepts a
	 * socket, opens streams and requires "token|" plus the configured networkToken as the first
	 * object. It then waits until no shot is in progress and pieces are still, resets the counter
	 * and queue, and sends the board dump. Messages are then read until one fails, after which the
	 * sockets are closed and the outer loop accepts again. Every failure before that point closes,
	 * pauses and restarts the pass.
	 */
	void startServerLoop() {
		socketThread = new Thread() {
			public void run() {
				try {
					while (doneSockets == false) {
						showProgressDialog();
						if (gameConfig.useBluetooth)
							getBTServerSocket();
						else
							getServerSocket();

						boolean failed = getStreamsFromSocket();
						if (failed) {
							// connection failed
							closeSockets();
							sleepRandomeTime();
							continue;
						}

						try {

							// check the token sent by the client
							String msg = (String) inputStream.readObject();

							// The limit of 2 keeps a token containing '|' whole; "token|abc"
							// splits into "token" and "abc".
							String array[] = msg.split("\\|", 2);
							if (array.length != 2
									|| !"token".equals(array[0])
									|| !gameConfig.networkToken.equals(array[1])) {
								// connection failed
								closeSockets();
								sleepRandomeTime();
								continue;
							}

						} catch (Exception e) {
							// connection failed
							closeSockets();
							sleepRandomeTime();
							continue;
						}

						engine.networkPlayer.resetQueue();
						// Polls until the engine is idle, so the dump describes a settled board
						// rather than one in motion.
						while (engine.shootingProgress
								|| (engine.controller != null && engine.piecesMoving)) {
							sleepRandomeTime();
						}

						msgCounter = 0;

						engine.networkPlayer.resetQueue();

						controllerReadyToGo = false;
						String dmp = engine.remoteDump();
						try {
							sendOutMessage(dmp);
						} catch (Exception e) {
							// connection failed.
							closeSockets();
							sleepRandomeTime();
							continue;
						}

						controllerReadyToGo = true;

						hideProgressDialog();

						while (doneSockets == false) {
							try {
								// An exact "ignore" is only an unnumbered string; numbered pings
								// arrive as "n|ignore" and are counted inside recieveInMessage.
								String inString = (String) inputStream
										.readObject();

								// use this to ignore messages
								if (!"ignore".equals(inString))
									recieveInMessage(inString);

							} catch (Exception e) {
								// connection failed
								closeSockets();
								sleepRandomeTime();
								break;
							}
						}

					}
				} catch (Exception e) {
				}
			}
		};

		socketThread.start();
	}

	/**
	 * Prefixes the message with the next count: with msgCounter at 4, "20#1" goes out as "5|20#1".
	 * It is synchronized on the activity, like recieveInMessage and closeSockets, so UI-thread
	 * sends and the socket thread's reads cannot interleave their counter updates. Write errors
	 * are passed on to the caller.
	 */
	public synchronized void sendOutMessage(String msg) throws Exception {

		try {

			++msgCounter;
			String newmsg = msgCounter + "|" + msg;

			// Send message to socket
			outputStream.writeObject(newmsg);
			outputStream.flush();

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Accepts only the message numbered one past the shared count. With msgCounter at 5, "6|x" is
	 * handled and the count becomes 6, while "8|x" throws, and the read loop then drops and
	 * redials the connection. A number 0 first clears the networkPlayer queue and is then checked
	 * like any other. Only the text between the first and second '|' reaches processInput.
	 */
	public synchronized void recieveInMessage(String msg) throws Exception {
		try {

			String mypair[] = msg.split("\\|");
			int comingNum = Integer.parseInt(mypair[0]);

			// there is no easy way to assure perfect clearing from the outside
			// at this time.
			if (comingNum == 0)
				engine.networkPlayer.resetQueue();

			if (comingNum != msgCounter + 1) {
				throw new RuntimeException();
			}

			// A ping ("ignore") only counts: queued, it would fill the queue during a long turn.
			if (!"ignore".equals(mypair[1]))
				engine.networkPlayer.processInput(mypair[1]);
			++msgCounter;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Client thread: connect, open streams, then send the token as a plain string. Because it
	 * bypasses sendOutMessage, the token is not counted, and msgCounter is reset to 0 afterwards.
	 * The thread then reads numbered messages until one fails, closes, pauses and connects again.
	 */
	void startClientLoop() {
		socketThread = new Thread() {
			public void run() {
				try {
					while (doneSockets == false) {
						// make a connection
						if (gameConfig.useBluetooth)
							getBTClientSocket();
						else
							getClientSocket();

						// get streams to the socket
						boolean failed = getStreamsFromSocket();
						if (failed) {
							// connection failed
							closeSockets();
							sleepRandomeTime();
							continue;
						}


						// Send the token to the server for verification
						try {
							outputStream.writeObject("token|"
									+ gameConfig.networkToken);
						} catch (Exception e) {
							// connection failed
							closeSockets();
							sleepRandomeTime();
							continue;
						}

						msgCounter = 0;
						engine.networkPlayer.resetQueue();

						while (doneSockets == false) {
							try {
								String inobj = (String) inputStream.readObject();
								recieveInMessage(inobj);

							} catch (Exception e) {
								// close socket and reconnect
								closeSockets();
								sleepRandomeTime();
								break;
							}
						}

					}
				} catch (Exception e) {
				}
			}
		};
		socketThread.start();
	}

	/**
	 * Client-only ping sent as a counted "ignore" message, so a dead connection shows up as a
	 * failed write. A null output stream means no usable connection, so the sockets are closed.
	 */
	public void pingServer() {

		if (gameConfig.isPlayingNetwok && gameConfig.isNetwokHost == false) {
			ObjectOutputStream objectOutputStream = engine.activity.outputStream;

			// system can take some time to get these
			// variables set in unusual cases
			if (objectOutputStream == null) {
				engine.activity.closeSockets();
			}

			if (objectOutputStream != null) {
				try {
					// the host ignores this message
					engine.activity.sendOutMessage("ignore");
				} catch (Exception e) {
					// message send must have failed rather badly. Close the
					// sockets.
					engine.activity.closeSockets();
				}
			}
		}
	}

	/**
	 * Each handle is set to null only after a successful close, and only the socket of the
	 * configured transport, Bluetooth or TCP, is closed.
	 */
	synchronized void closeSockets() {
		// A host still waiting for its client is stopped too, and its port or service freed.
		try {
			if (serverSocket != null) serverSocket.close();
			if (btserverSocket != null) btserverSocket.close();
		} catch (IOException e) {
		}
		if (inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
			} catch (IOException e) {
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
				outputStream = null;
			} catch (IOException e) {
			}
		}
		if (gameConfig.useBluetooth) {
			if (btsocket != null) {
				try {
					btsocket.close();
					btsocket = null;
				} catch (IOException e) {
				}
			}
		} else {
			if (socket != null) {
				try {
					socket.close();
					socket = null;
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Dismisses any earlier waiting dialog first so only one is ever shown. The text depends on
	 * the host or client role. Cancel discards the saved board and finishes, which reaches onPause
	 * and stops the socket loops. The builder is given engine.activity as its context, so this
	 * needs a live engine.
	 */
	public void showProgressDialog() {
		// calling this on the UI thread only
		final GameActivity activity1 = GameActivity.this;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (myProgressDialog != null) {
						try {
							myProgressDialog.dismiss();
						} catch (Exception e) {
						}
					}

					String msg = "Waiting for network player to connect...";
					if(gameConfig.isNetwokHost == false) msg = "Connecting to the network game host...";
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity1.engine.activity);

					LayoutInflater inflater = getLayoutInflater();
					View dlgView = inflater.inflate(R.layout.dialog_waiting,
							null);
					builder.setView(dlgView);
					TextView txtView = (TextView) (dlgView
							.findViewById(R.id.wating_message));
					txtView.setText(msg);

					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									activity1.engine.unsavePieces();
									// must do this at the end.
									activity1.engine.activity.finish();
								}
							});

					myProgressDialog = builder.create();
					myProgressDialog.show();
					// to set button background image
					Button b = myProgressDialog
							.getButton(DialogInterface.BUTTON_POSITIVE);
					if (b != null)
						b.setBackgroundResource(R.drawable.dialog_button);

					b = myProgressDialog
							.getButton(DialogInterface.BUTTON_NEGATIVE);
					if (b != null)
						b.setBackgroundResource(R.drawable.dialog_button);

				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Posted through runOnUiThread like showProgressDialog, so when both are called from the
	 * socket thread they run in call order and the dismiss follows the show.
	 */
	public void hideProgressDialog() {
		// calling this on the UI thread only
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (myProgressDialog != null) {
						myProgressDialog.dismiss();
						myProgressDialog = null;
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
