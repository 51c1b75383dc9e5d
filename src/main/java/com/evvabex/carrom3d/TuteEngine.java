/*
 * Plays the tutorial scenes on a GameEngine it creates in automatic mode, sharing the activity's
 * renderer. Steps 0 to 2 pick a prepare method, which resets the pieces and places piece 0 and the
 * finger, and a play method, which starts a Tutor thread. From step 1 onward, play also starts a
 * GameController thread and registers it on the engine. stop must run before the next prepare and
 * play, because it ends and joins both threads. The camera methods slide renderer.eyedisp frame by
 * frame with 20 ms sleeps and block the thread that calls them.
 */
package com.evvabex.carrom3d;

public class TuteEngine {
	TuteActivity activity;
	Tutor tutor;
	GameController controller;
	TuteRenderer renderer;
	GameEngine gameEngine;
	/**
	 * Step 0, 1 or 2 selects a scene, and any other value falls through to the fourth scene.
	 */
	int step = 0;
	
	final static float FINGER_REST_HEIGHT = 0.2f; 
	final static float FINGER_REST_DIST = -0.3f;
	final static float FINGER_TOUCH_HEIGHT = 0.05f;
	final static float FINGER_TOUCH_DIST = -0.14f;
	/**
	 * The eye slides this far in total, 2/15 (about 0.133) per frame.
	 */
	float CAMERA_DIST = 2;
	
	TuteEngine(TuteActivity activity, SoundThread soundThread) {
		this.activity = activity;
		this.renderer = activity.renderer;
		this.gameEngine = new GameEngine(null, renderer, 0, null, null, soundThread);
		this.step = 0;
	}
	
	void start() {
		gameEngine.initBeforeLoad(true);
		gameEngine.automatic = true;
		renderer.updateEye(0, 0, 0, 0);
		gameEngine.notPlayed = false;
		prepare();
		play();
	}
	
	void prepare() {
		if(step == 0) {
			prepareStep1();
		}
		else if(step == 1) {
			prepareStep2();
		}
		else if(step == 2) {
			prepareStep3();
		}
		else {
			prepareStep4();
		}
	}
	
	void play() {
		// The renderer's aiming flags are cleared before any thread starts, so a replay never
		// begins with aiming state left over from the previous run.
		renderer.shootingMode = false;
		renderer.readyToShoot = false;
		gameEngine.diskMoving = true;
		renderer.aboutToCancel = false;
		renderer.arrowReady = false;
		renderer.finger2 = false;
		if(step == 0) {
			playStep1();
		}
		else if(step == 1) {
			playStep2();
		}
		else if(step == 2) {
			playStep3();
		}
		else {
			playStep4();
		}
	}
	
	void prepareStep1() {
		gameEngine.resetPieces();
		renderer.xposPieces[0] = 0.2715f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep1() {
		// The first scene runs the Tutor alone, with no controller.
		controller = null;
		tutor = new Tutor(this);
		tutor.start();
	}
	
	void prepareStep2() {
		gameEngine.resetPieces();
		renderer.xposPieces[0] = 0.362f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep2() {
		controller = new GameController(gameEngine);
		gameEngine.controller = controller;
		controller.start();
		
		tutor = new Tutor(this);
		tutor.start();
	}
	
	void prepareStep3() {
		gameEngine.resetPieces();
		renderer.xposPieces[0] = 0.362f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep3() {
		controller = new GameController(gameEngine);
		gameEngine.controller = controller;
		controller.start();
		
		tutor = new Tutor(this);
		tutor.start();
	}
	
	void prepareStep4() {
		gameEngine.resetPieces();
		renderer.xposPieces[0] = -0.362f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep4() {
		controller = new GameController(gameEngine);
		gameEngine.controller = controller;
		controller.start();
		
		tutor = new Tutor(this);
		tutor.start();
	}

	/**
	 * Each thread is told to finish and then joined, so it has exited before its field is cleared.
	 * The controller is taken from gameEngine because play registers it there. Both references end
	 * up null, so calling stop twice does nothing the second time.
	 */
	void stop() {
		if(tutor != null) {
			if(tutor != null) {
				tutor.done();
				try {
					tutor.join();
				}
				catch(Exception e) {}
			}
		}
		tutor = null;
		
		controller = gameEngine.controller;
		if(controller != null) {
			controller.done();
			try {
				controller.join();
			}
			catch(Exception e) {}
		}
		controller = null;
		gameEngine.controller = null;
	}

	void resetFinger(float xoffset) {
		// For step 0, x = -0.3 + 0.2715 = -0.0285, y = -0.919, and z becomes 0.11 + 0.05 = 0.16 in
		// positionFinger.
		positionFinger(FINGER_REST_DIST + xoffset, -0.919f, FINGER_TOUCH_HEIGHT);
	}
	
	void positionFinger(float x, float y, float z) {
		renderer.fingerX = x;
		renderer.fingerY = y;
		renderer.fingerZ = 0.11f + z;
	}

	/**
	 * eyedisp rises from 0 to 2 in 15 frames, then jumps to -2 + 2/15 (about -1.867), so
	 * resetCameraForward can carry on from the far side in 14 more frames. It ends by snapping to
	 * exactly 0, which cancels float drift.
	 */
	public void moveCameraForward() {
		renderer.eyedisp = 0;
		for(int i = 0; i < 15; i++) {
			renderer.eyedisp += CAMERA_DIST/15;
			renderer.updateEye(0, 0, 0, 0);
			sleepMe(1);
		}
		renderer.eyedisp = -CAMERA_DIST + CAMERA_DIST/15;
		renderer.updateEye(0, 0, 0, 0);
	}

	public void resetCameraForward() {
		renderer.eyedisp = -CAMERA_DIST + CAMERA_DIST/15;
		for(int i = 0; i < 14; i++) {
			renderer.eyedisp += CAMERA_DIST/15;
			renderer.updateEye(0, 0, 0, 0);
			sleepMe(1);
		}
		renderer.eyedisp = 0;
		renderer.updateEye(0, 0, 0, 0);
	}
	
	/**
	 * Mirrors the forward sweep: eyedisp falls to -2, jumps to about +1.867, and
	 * resetCameraBackward brings it down to exactly 0.
	 */
	public void moveCameraBackward() {
		renderer.eyedisp = 0;
		for(int i = 0; i < 15; i++) {
			renderer.eyedisp -= CAMERA_DIST/15;
			renderer.updateEye(0, 0, 0, 0);
			sleepMe(1);
		}
		renderer.eyedisp = CAMERA_DIST - CAMERA_DIST/15;
		renderer.updateEye(0, 0, 0, 0);
	}

	public void resetCameraBackward() {
		renderer.eyedisp = CAMERA_DIST - CAMERA_DIST/15;
		for(int i = 0; i < 14; i++) {
			renderer.eyedisp -= CAMERA_DIST/15;
			renderer.updateEye(0, 0, 0, 0);
			sleepMe(1);
		}
		renderer.eyedisp = 0;
		renderer.updateEye(0, 0, 0, 0);
	}

	void sleepMe(int steps) {
		try {
			// Each step is 20 ms, and an interrupted sleep just ends early.
			Thread.sleep(steps * 20);
		}
		catch(Exception e) {}
	}
}
