/*
 * Shows a settings dialog for in-game display options and writes each change straight into the
 * shared GameConfig. The constructor only inflates the layout and builds the dialog. show() opens
 * it, loads the controls from GameConfig, then attaches the listeners. Each handler updates one
 * GameConfig field, passes it on to GameActivity or GameEngine when they are not null, and shows a
 * toast. Both GameActivity and GameEngine may be null, so every call into them is guarded.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

public class ViewSettings {
	GameEngine gameEngine;
	GameConfig gameConfig;
	Activity activity;
	GameActivity gameActivity;
	AlertDialog dialog;
	View customView;

	public ViewSettings(Activity activity, GameConfig gameConfig,
			GameEngine gameEngine, GameActivity gameActivity) {
		this.activity = activity;
		this.gameConfig = gameConfig;
		this.gameEngine = gameEngine;
		this.gameActivity = gameActivity;

		// Built once here and reused by every show(); the views in customView keep their state
		// between openings.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		customView = activity.getLayoutInflater().inflate(
				R.layout.dialog_view_settings, null);
		builder.setView(customView);
		// The listener is empty: closing only dismisses the dialog, because every setting has
		// already been applied as it changed.
		builder.setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});

		dialog = builder.create();
	}

	public void show() {
		dialog.show();
		// An AlertDialog creates its buttons when it is shown, so this lookup must come after
		// dialog.show().
		Button closeButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (closeButton != null)
			closeButton.setBackgroundResource(R.drawable.dialog_button);
		
		// The controls are loaded from GameConfig before any listener is attached here, so on the
		// first show setting their initial state does not run the handlers or their toasts.
		initToggleButtons();
		initAdjustWidth();
		
		final Button scoreboard = (Button) customView
				.findViewById(R.id.toggleButton0);
		final ToggleButton arrows = (ToggleButton) customView
				.findViewById(R.id.toggleButton2);
		final ToggleButton orientation = (ToggleButton) customView
				.findViewById(R.id.toggleButton3);
		final ToggleButton rotation = (ToggleButton) customView
				.findViewById(R.id.toggleButton4);
		final Button buttonDefault = (Button) customView
				.findViewById(R.id.buttonDefault);
		final ToggleButton tableTopMode = (ToggleButton) customView
				.findViewById(R.id.toggleButton5);

		scoreboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickScore(v, scoreboard);
			}
		});
		arrows.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				onClickArrows(view, isChecked);
			}
		});
		orientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				onClickLockUnlock(view, isChecked);
			}
		});
		rotation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				onClickCamera(view, isChecked);
			}
		});
		tableTopMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				onClickTableTop(view, isChecked);
			}
		});
		buttonDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetToDefault();
			}
		});
	}

	/**
	 * Each ToggleButton is checked for the state that the user sees as on. Arrows and orientation
	 * store the opposite flag, so they are set from its negation.
	 */
	void initToggleButtons() {
		final Button scoreboard = (Button) customView
				.findViewById(R.id.toggleButton0);
		final ToggleButton arrows = (ToggleButton) customView
				.findViewById(R.id.toggleButton2);
		final ToggleButton orientation = (ToggleButton) customView
				.findViewById(R.id.toggleButton3);
		final ToggleButton rotation = (ToggleButton) customView
				.findViewById(R.id.toggleButton4);
		final ToggleButton tableTopMode = (ToggleButton) customView
				.findViewById(R.id.toggleButton5);

		if (gameConfig.cameraFixability)
			rotation.setChecked(true);
		else
			rotation.setChecked(false);

		if (gameConfig.lockOrientation)
			orientation.setChecked(false);
		else
			orientation.setChecked(true);

		// hideScoreboard is a three-way mode: 0 shown, 1 hidden, 2 mini. Any other value also
		// shows "Shown".
		if (gameConfig.hideScoreboard == 2)
			scoreboard.setText("Mini");
		else if (gameConfig.hideScoreboard == 1)
			scoreboard.setText("Hidden");
		else
			scoreboard.setText("Shown");

		if (gameConfig.hideArrow)
			arrows.setChecked(false);
		else
			arrows.setChecked(true);

		if (gameConfig.tableTop)
			tableTopMode.setChecked(true);
		else
			tableTopMode.setChecked(false);
	}

	/**
	 * Restores each setting and applies it immediately. Controls whose state changes through
	 * setChecked also run their attached handlers, which can show toasts during a reset.
	 */
	void resetToDefault() {
		gameConfig.hideArrow = false;
		if (gameActivity != null)
			gameActivity.setArrowShowHide();
		gameConfig.hideScoreboard = 0;
		if (gameActivity != null)
			gameActivity.setScoreboardShowHide();
		gameConfig.lockOrientation = false;
		if (gameActivity != null)
			gameActivity.setOrientationLock();
		// The engine only reads fixCamera, so the config value is copied into it here.
		gameConfig.cameraFixability = true;
		if (gameEngine != null)
			gameEngine.fixCamera = gameConfig.cameraFixability;
		gameConfig.tableTop = false;
		SeekBar widthSeekbar= (SeekBar)customView.findViewById(R.id.seekBar1);
		// A width of 20 gives seek bar progress 5. If the listener is attached, that progress
		// change writes 5+15 = 20 back, which keeps the value unchanged.
		gameConfig.guidingWidth = 20;
		widthSeekbar.setProgress(gameConfig.guidingWidth-15);
		adjustGudidingWidthRenderer();
		// Runs last, so the toggles show the values that were just reset.
		initToggleButtons();
	}

	public void onClickArrows(View view, boolean isChecked) {
		// A checked toggle means the arrows are visible, so the stored hide flag is its inverse.
		gameConfig.hideArrow = !isChecked;
		if (gameActivity != null)
			gameActivity.setArrowShowHide();
		if (gameConfig.hideArrow) {
			Toast.makeText(activity,
					"Striker guiding arrows will be hidden in the game view.",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity,
					"Striker guiding arrows will be shown in the game view.",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickScore(View view, Button button) {
		// Each click moves one mode forward and wraps around: 0 to 1, 1 to 2, 2 to 0.
		gameConfig.hideScoreboard = (gameConfig.hideScoreboard + 1) % 3;
		if (gameActivity != null)
			gameActivity.setScoreboardShowHide();
		if (gameConfig.hideScoreboard == 1) {
			button.setText("Hidden");
			Toast.makeText(activity,
					"Scoreboard will be hidden in the game view.",
					Toast.LENGTH_SHORT).show();
		} else if (gameConfig.hideScoreboard == 2) {
			button.setText("Mini");
			Toast.makeText(activity,
					"Mini scoreboard will be shown in the game view.",
					Toast.LENGTH_SHORT).show();
		} else {
			button.setText("Shown");
			Toast.makeText(activity,
					"Scoreboard will be shown in the game view.",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickLockUnlock(View view, boolean isChecked) {
		// Checked means unlocked. The lock is applied after the toast, using the new flag.
		gameConfig.lockOrientation = !isChecked;
		if (gameConfig.lockOrientation) {
			Toast.makeText(activity,
					"The current orientation will be locked for game play.",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity,
					"The orientation will be unlocked for game play.",
					Toast.LENGTH_SHORT).show();
		}
		if (gameActivity != null)
			gameActivity.setOrientationLock();
	}

	public void onClickCamera(View view, boolean isChecked) {
		// When both playerTypes entries are 0, nothing is stored, so cameraFixability and
		// fixCamera stay as they were. Only the explanatory toast appears, even though the
		// toggle's checked state has already flipped.
		if (gameEngine != null && gameEngine.playerTypes[0] == 0
				&& gameEngine.playerTypes[1] == 0) {
			Toast.makeText(activity,
					"When both players are human players, camera will always be unfixed.",
					Toast.LENGTH_SHORT).show();
		} else {
			gameConfig.cameraFixability = isChecked;
			if (gameConfig.cameraFixability) {
				Toast.makeText(activity,
						"The camera will be fixed, when player's turn is changed.",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						activity,
						"The camera will be rotated, when player's turn is changed (when not in table-top mode).",
						Toast.LENGTH_SHORT).show();
			}
			if (gameEngine != null)
				gameEngine.fixCamera = gameConfig.cameraFixability;
		}
	}

	public void onClickTableTop(View view, boolean isChecked) {
		gameConfig.tableTop = isChecked;
		if (gameConfig.tableTop) {
			Toast.makeText(
					activity,
					"Table-top mode allows two players to play from two sides of the board. You can not tilt the board in this mode.",
					Toast.LENGTH_SHORT).show();
		}
		// The front player is set back to 0 whenever the mode changes, whether it is switched on
		// or off.
		gameConfig.frontPlayer = 0;
	}
	
	void adjustGudidingWidthRenderer()
	{
		if (gameActivity != null && gameActivity.gameRenderer != null)
			gameActivity.gameRenderer.arrowWidth = ((float)gameConfig.guidingWidth)/1000;
	}
	
	private void initAdjustWidth() {
		try {
			SeekBar widthSeekbar= (SeekBar)customView.findViewById(R.id.seekBar1);
			// Seek bar progress 0..10 maps to a guiding width of 15..25
			widthSeekbar.setMax(10);
			widthSeekbar.setProgress(gameConfig.guidingWidth-15);
			widthSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Called for programmatic changes as well as user drags, so setProgress in
					// resetToDefault also goes through here.
					gameConfig.guidingWidth = progress+15;
					adjustGudidingWidthRenderer();
				}
			});	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
