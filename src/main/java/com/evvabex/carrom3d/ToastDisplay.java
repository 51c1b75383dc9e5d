/*
 * Shows the most recently set text as a short toast on the engine's activity, skips null text and
 * ignores any exception.
 */
package com.evvabex.carrom3d;

import android.widget.Toast;

class ToastDisplay implements Runnable {
	GameEngine engine;
	String text;

    public ToastDisplay(GameEngine engine) {
		super();
		this.engine = engine;
	}
    
    public void setText(String text) {
    	this.text = text;
    }
    
    @Override
    public void run() {
    	try {
	        String text = this.text;
	    	if(text != null) Toast.makeText(engine.activity, text, Toast.LENGTH_SHORT).show();
    	} catch(Exception e) {}
    }
}
