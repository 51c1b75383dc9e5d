/*
 * Runs the three-step tutorial screen: an OpenGL ES 2 surface drawn by TuteRenderer, with a title,
 * a long tip text, a short quick text and a More/Less button over it. onCreate sets up the surface
 * only when the device reports ES 2. onResume opens the database, loads the config, creates a
 * SoundThread and a TuteEngine and starts the engine, and onPause tears these down. Next and Prev
 * change the engine's step, refresh the text and run a background thread that stops the engine,
 * sweeps the camera, then prepares and replays the new step. setQuickMessage and showFinishAlert
 * post their work to the UI thread, so other threads can call them.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TuteActivity extends Activity {
	GameSurfaceView mGLSurfaceView;
	TuteRenderer renderer;
	
	TextView titleText;
	TextView contentText;
	TextView quickText;
	Button moreText;
	
	GameConfig gameConfig;
	SoundThread soundThread;
	
	Thread cameraThread;
	
	boolean showText = false;
	
	TuteEngine tuteEngine;
	
	AlertDialog alertDialog = null;
	boolean showAlert = true;
	
	CarromDbAdapter dbAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tute);
		mGLSurfaceView = (GameSurfaceView)findViewById(R.id.gl_surface_view);
    	titleText = (TextView)findViewById(R.id.title_text);
    	contentText = (TextView)findViewById(R.id.content_text);
    	quickText = (TextView)findViewById(R.id.quick_text);
    	moreText = (Button)findViewById(R.id.button_more_text);
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES 2.0 or
		// newer.
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
		if (supportsEs2) {
		    mGLSurfaceView.setEGLContextClientVersion(2);
            // Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
            // stencil; the translucent holder format matches the alpha channel.
            mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
	        mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	        renderer = new TuteRenderer(this);
	        mGLSurfaceView.setRenderer(renderer);  
	        contentText.setMovementMethod(new ScrollingMovementMethod());
		}
	}

	@Override
	protected void onResume() {
		// secondaryOnResume builds tuteEngine and calls super.onResume, so it must run before
		// start(). Without ES 2 it builds no engine, and only the graphics error shows.
		secondaryOnResume();
		if(tuteEngine != null) tuteEngine.start();
	}

	@Override
	protected void onPause() {
    	super.onPause();
    	// Without ES 2 no renderer, engine or sound thread was made, so none is paused or stopped.
        if(tuteEngine != null) mGLSurfaceView.onPause();
        
        if(dbAdapter != null) dbAdapter.close();
        dbAdapter = null;
        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(tuteEngine != null) {
        	tuteEngine.stop();
        	soundThread.done = true;
        	soundThread.release();
        }
        if(alertDialog != null) {
        	// An exception from dismiss is ignored so pause still completes, and the field is
        	// cleared either way.
        	try {
        		alertDialog.dismiss();
        	}
        	catch(Exception e) {}
        	alertDialog = null;
        }
	}
	void secondaryOnResume() {
    	// super.onResume is called here rather than in onResume, so this method has to run exactly
    	// once per resume.
    	super.onResume();
    	// A new adapter opens on each resume and onPause closes it, so each resume and pause pair
    	// owns one open adapter.
    	dbAdapter = new CarromDbAdapter(this);
    	dbAdapter.open();
    	gameConfig = new GameConfig(dbAdapter);
    	gameConfig.loadConfigs();
    	
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
		if(!supportsEs2) {
			showGraphicsError();
		}
		else {
	        mGLSurfaceView.onResume();
	        
			showText = false;
	    	contentText.setVisibility(View.INVISIBLE);
	    	soundThread = new SoundThread(this, gameConfig);
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    	// Dropping any old thread means Next and Prev won't join a thread from an earlier
	    	// session.
	    	cameraThread = null;
	    	// The engine reads activity.renderer in its constructor, so it relies on onCreate
	    	// having made the renderer, and it needs the sound thread made just above.
	    	tuteEngine = new TuteEngine(this, soundThread);
	    	updateContent();
	        updateButtons();
	        DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        int height = dm.heightPixels;
	        try {
		        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)quickText.getLayoutParams();
	        	// A bottom margin of half the screen height lifts the quick text into the upper
	        	// half, for example 960 px on a 1920 px tall screen. If the params aren't
	        	// RelativeLayout params, the cast fails and the margin is skipped.
	        	layout.setMargins(0, 0, 0, height/2);
	        }
	        catch(Exception e) {}
	        
	        // In landscape the adViewHolder layout gets a minimum height of 30 dp, for example 60
	        // px at density 2.0.
	        if(dm.widthPixels > dm.heightPixels) {
	        	LinearLayout linearLayout = (LinearLayout)findViewById(R.id.adViewHolder);
	        	linearLayout.setMinimumHeight((int)(30 * dm.density));
	        }
	        alertDialog = null;
	        showAlert = true;
		}
	}
	void showGraphicsError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Unable to load the graphics in the game. Please retry restartintg the app. We apologize for the inconvenience!");
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   /*
	        	    * Do nothing. Just close the dialog.
	        	    */
	           }
		});
		AlertDialog alert = builder.create();
		alert.show();
		Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		if(b != null) b.setBackgroundResource(R.drawable.dialog_button);
	}
	public void onClickNext(View v) {
		// Steps run 0 to 2, so step 2 is the last one and Next leaves the screen.
		if(tuteEngine.step == 2) {
			showToast("There are no more tutorials. Continuing to the game");
			finish();
		}
		else {
			tuteEngine.step++;
			if(cameraThread != null) {
				try {
					// Waits on the UI thread for the previous sweep to end, so two threads never
					// drive the engine at the same time.
					cameraThread.join();
				}
				catch(InterruptedException e) {}
			}
			updateContent();
			quickText.setVisibility(View.INVISIBLE);
			// This work runs off the UI thread because each camera sweep sleeps about 20 ms per
			// frame, nearly 0.6 s in all. The scene is reset while the camera is slid away, and
			// the quick text comes back through runOnUiThread because views may only be touched
			// there.
			cameraThread = new Thread() {
				public void run() {
					tuteEngine.stop();
					tuteEngine.moveCameraBackward();
					tuteEngine.prepare();
					tuteEngine.resetCameraBackward();
					tuteEngine.play();
					tuteEngine.activity.runOnUiThread(new Runnable() {
						public void run() {
							quickText.setVisibility(View.VISIBLE);
						}
					});
				}
			};
			cameraThread.start();
		}
	}
	
	/**
	 * Mirrors onClickNext, but the step goes down and the camera sweeps forward instead of
	 * backward.
	 */
	public void onClickPrev(View v) {
		if(tuteEngine.step == 0) {
			showToast("There are no previous tutorial.");
		}
		else {
			tuteEngine.step--;
			if(cameraThread != null) {
				try {
					cameraThread.join();
				}
				catch(InterruptedException e) {}
			}
			updateContent();
			quickText.setVisibility(View.INVISIBLE);
			cameraThread = new Thread() {
				public void run() {
					tuteEngine.stop();
					tuteEngine.moveCameraForward();
					tuteEngine.prepare();
					tuteEngine.resetCameraForward();
					tuteEngine.play();
					tuteEngine.activity.runOnUiThread(new Runnable() {
						public void run() {
							quickText.setVisibility(View.VISIBLE);
						}
					});
				}
			};
			cameraThread.start();
		}
	}
	
	public void onClickSkip(View v) {
		finish();
	}
	
	public void onClickReplay(View v) {
		// showAlert is false only while the old run stops and the scene is reset, and it is set
		// back to true before play starts the step again. The finish dialog also calls this
		// method, passing a null view.
		showAlert = false;
		tuteEngine.stop();
		tuteEngine.prepare();
		showAlert = true;
		tuteEngine.play();
	}
	
	public void onClickText(View v) {
		showText = !showText;
		updateButtons();
	}
	
	/**
	 * Only one of the long content and the quick text is visible at a time. The button is anchored
	 * below the content when it is expanded, and below the title otherwise.
	 */
	void updateButtons() {
		if(showText) {
			contentText.setVisibility(View.VISIBLE);
			quickText.setVisibility(View.INVISIBLE);
			moreText.setText("Less Text");
			try {
				RelativeLayout.LayoutParams paramsMore = (RelativeLayout.LayoutParams)moreText.getLayoutParams();
				paramsMore.addRule(RelativeLayout.BELOW, R.id.content_text);
			}
			catch(Exception e) {}
		}
		else {
			contentText.setVisibility(View.INVISIBLE);
			quickText.setVisibility(View.VISIBLE);
			moreText.setText("More Text");
			try {
				RelativeLayout.LayoutParams paramsMore = (RelativeLayout.LayoutParams)moreText.getLayoutParams();
				paramsMore.addRule(RelativeLayout.BELOW, R.id.title_text);
			}
			catch(Exception e) {}
		}
	}
	void setQuickMessage(final String message) {
		// Posting to the UI thread lets background threads call this method; any failure to set
		// the text is ignored.
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					quickText.setText(message);
				}
				catch(Exception e) {}
			}
		});
	}
	void showToast(String toast) {
		Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
	}
	void updateContent() {
		// A step outside 0 to 2 leaves the title as it is and blanks the content, but Next and
		// Prev never move the step past that range.
		String content = "";
		if(tuteEngine.step == 0) {
			titleText.setText("Tip (1/3) - Preparation");
			content = getResources().getString(R.string.tip1);
		}
		else if(tuteEngine.step == 1) {
			titleText.setText("Tip (2/3) - Shooting");
			content = getResources().getString(R.string.tip2);
		}
		else if(tuteEngine.step == 2) {
			titleText.setText("Tip (3/3) - Change View");
			content = getResources().getString(R.string.tip3);
		}
		contentText.setText(content);
	}
	
	void showFinishAlert() {
		// The dialog is built on the UI thread and kept in alertDialog so onPause can dismiss it.
		// Its positive button ends the tutorial and its negative button replays the step. An
		// exception from show is ignored.
		this.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(tuteEngine.activity);
				builder.setMessage("Great!. Now Take me to the Game...");
				builder.setPositiveButton(R.string.togame, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   finish();
			           }
				});
				builder.setNegativeButton(R.string.replay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onClickReplay(null);
					}
				});
				try {
					alertDialog = builder.create();
					alertDialog.show();
					Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					if(b != null) b.setBackgroundResource(R.drawable.dialog_button);
					b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					if(b != null) b.setBackgroundResource(R.drawable.dialog_button);
				}
				catch(Exception e) {}
			}
		});
	}
}
