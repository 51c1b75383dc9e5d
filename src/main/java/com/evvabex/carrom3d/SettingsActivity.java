package com.evvabex.carrom3d;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SettingsActivity extends Activity {
	CarromDbAdapter dbAdapter;
	GameConfig gameConfig; 
	PlayerManagerDialog playerManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	}
	
	@Override
	protected void onResume() {
		// The adapter is opened on every resume and closed on every pause. The config is loaded
		// once and moved to each new adapter, so a dialog left open over a pause still writes
		// into the config that is saved. The player dialog is rebuilt each time.
		super.onResume();
		dbAdapter = new CarromDbAdapter(this);
		dbAdapter.open();

		if (gameConfig == null) {
			gameConfig = new GameConfig(dbAdapter);
			gameConfig.loadConfigs();
		}
		gameConfig.dbAdapter = dbAdapter;
        
        playerManager = new PlayerManagerDialog(this, gameConfig);	        		
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	playerManager.hide();
    	// Config is saved before the adapter it was built on is closed.
    	gameConfig.saveConfigs();
    	if (dbAdapter != null) {
    		dbAdapter.close();
    	}
    }

	public void onClickBack(View view) {
		finish();
	}
	
	public void onClickPorts(View view) {
		PortSettings portSettings = new PortSettings(this, gameConfig);
    	portSettings.show();
	}

	public void onClickManagePlayers(View view) {
    	playerManager.show();
	}
	
	public void onClickSound(View view) {
		SoundSettings soundSettings = new SoundSettings(this, gameConfig);
    	soundSettings.show();
	}

	public void onClickView(View view) {
    	ViewSettings viewSettings = new ViewSettings(this, gameConfig, null, null);
    	viewSettings.show();
	}
}
