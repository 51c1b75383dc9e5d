/*
 * Shows a dialog with a volume slider and a mute checkbox. The slider reads and sets the system
 * music-stream volume directly, and the checkbox writes the muted flag into the GameConfig passed
 * in. Nothing is saved here, so the caller must save that config.
 */
package com.evvabex.carrom3d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

public class SoundSettings {
	View customView;
	AlertDialog dialog;
	Activity activity;
	GameConfig gameConfig;

	@SuppressLint("InflateParams")
	public SoundSettings(Activity activity, GameConfig gameConfig){
		this.activity = activity;
		this.gameConfig = gameConfig;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		customView = activity.getLayoutInflater().inflate(R.layout.dialog_sound_settings, null);
		builder.setView(customView);
		
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		dialog = builder.create();
	}
	
	public void show() {
		dialog.show();		

		// The button exists only once the dialog is shown, which is why it is styled after show().
		Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
		if(b != null) b.setBackgroundResource(R.drawable.dialog_button);

		// Hardware volume keys now adjust the music stream, the same stream the slider controls.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initVolumeControl();
			
		CheckBox muteBox = (CheckBox)customView.findViewById(R.id.checkBox1);
		// The checkbox state is taken from the config on each show(), so it matches the current
		// flag even when the dialog is reopened.
		muteBox.setChecked(gameConfig.muted);
		muteBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				gameConfig.muted = isChecked;
			}
		});
	}

	// SOUND CONTROL BEGINS...
	private SeekBar volumeSeekbar = null;
	private AudioManager audioManager = null;

	/**
	 * Sets the slider range to the stream's maximum and its position to the current volume, then
	 * attaches the listener, so setting the start position does not change the volume; any
	 * exception is printed and leaves the slider unconnected.
	 */
	private void initVolumeControl() {
		try {
			volumeSeekbar = (SeekBar) customView.findViewById(R.id.seekBar1);
			audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

			volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    			// The flags value 0 changes the volume without showing the system volume panel
	    			// or playing a feedback sound.
	    			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			});
		} catch (Exception e) { e.printStackTrace(); }
	}	
}
