/*
 * Runs a scripted demonstration on its own thread: a virtual finger, the striker and the camera
 * are animated by writing straight into the shared renderer fields, while captions are posted
 * through engine.activity. run picks one of four scripts from engine.step. Every motion is split
 * into equal per-step increments, with one sleepMe(1) (20 ms) between increments. The script
 * relies on other threads to finish some actions, and waits on engine.gameEngine.piecesMoving,
 * boardDoubleTapState and renderer.aboutToCancel. Calling done() from outside removes every pause,
 * so the rest of the script runs through at once.
 */
package com.evvabex.carrom3d;

class Tutor extends Thread{
	
	TuteEngine engine;
	TuteRenderer renderer;
	/**
	 * Written by done() from another thread and read by sleepMe on this one; volatile makes the
	 * change visible here without locking.
	 */
	volatile boolean done;
	
	Tutor(TuteEngine engine){
		this.engine=engine;
		renderer=engine.renderer;
		done=false;
	}
	
	/**
	 * Step 0 runs doStep1, 1 runs doStep2, 2 runs doStep3, and any other value, negative ones
	 * included, runs doStep4.
	 */
	public void run(){
		if(engine.step==0){
			doStep1();
		}else if(engine.step==1){
			doStep2();
		}else if(engine.step==2){
			doStep3();
		}else{
			doStep4();
		}
	}
	
	
	/**
	 * Demonstrates switching to shooting mode, aiming and shooting, shooting straight from moving
	 * mode, cancelling a shot by retracting it, and toggling the mode back.
	 */
	void doStep2(){
		engine.activity.setQuickMessage("Double tap to change the striker to the 'SHOOTING' mode");
		sleepMe(120);
		doubleTap();
		
		renderer.shootingMode=true;
		liftZ(5);
		engine.activity.setQuickMessage("The striker becomes yellow in 'SHOOTING' mode");
		sleepMe(10);
		liftFinger(20);
		
		sleepMe(10);
		sleepMe(120);
		
		
		engine.activity.setQuickMessage("Aim using the arrow and shoot");
		sleepMe(100);
		touchDisk(20);
		sleepMe(20);
		moveForShooting(0.16875f, -0.3125f, 20);
		sleepMe(30);
		
		
		// Each simulated release sets the same three flags, hovers, moves the finger away, and
		// then waits for the pieces to settle.
		liftZ(5);
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		engine.gameEngine.diskMoving=false;		
		sleepMe(30);
		liftFinger(20);
		sleepMe(20);
		// Polls every 200 ms (10 units of 20 ms) until the game engine reports that no piece is
		// moving.
		while(engine.gameEngine.piecesMoving){
			sleepMe(10);
		}
		sleepMe(10);
		
		engine.activity.setQuickMessage("After a shooting, striker come back to the 'MOVING' mode");
		sleepMe(100);
		touchDisk(20);
		sleepMe(20);
		moveDisk(-0.2715f, 40, true);
		sleepMe(10);
		liftFinger(20);
		sleepMe(20);
		sleepMe(10);
		
		
		engine.activity.setQuickMessage("Aim the second tap to shoot directly from 'MOVING' mode");
		sleepMe(150);
		doubleTap();
		renderer.shootingMode=true;	
		moveForShooting(-0.135f, -0.25f, 20);
		sleepMe(30);
		liftZ(5);
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		engine.gameEngine.diskMoving=false;		
		sleepMe(30);
		liftFinger(20);
		sleepMe(50);
		while(engine.gameEngine.piecesMoving){
			sleepMe(10);
		}
		sleepMe(10);
		
		
		engine.activity.setQuickMessage("Retract the shot to cancel");
		sleepMe(100);
		doubleTap();
		renderer.shootingMode=true;			
		moveForShooting(-0.135f, -0.25f, 20);
		sleepMe(20);
		
		// This drags back by exactly the opposite vector, so the shooting offset returns to
		// roughly zero: 0.135 + (-0.135) in x and -0.25 + 0.25 in y.
		moveForShooting(0.135f, 0.25f, 20);
		sleepMe(20);	
		liftFinger(20);
		
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		engine.gameEngine.diskMoving=false;
		// Waits for other code to clear aboutToCancel, then puts every flag back to the
		// moving-mode state.
		while(renderer.aboutToCancel){
			sleepMe(20);
		}
		renderer.aboutToCancel=false;
		renderer.shootingMode=false;
		renderer.readyToShoot=false;
		engine.gameEngine.diskMoving=true;
		sleepMe(10);
		
		
		engine.activity.setQuickMessage("Double Tap to change the mode");
		sleepMe(100);
		doubleTap();
		liftZ(5);
		sleepMe(10);
		liftFinger(20);
		sleepMe(50);
		engine.activity.setQuickMessage("Double Tap again (or press 'Back' button) to change the mode");
		
		sleepMe(100);
		doubleTap();
		liftZ(5);
		sleepMe(10);
		liftFinger(20);
		engine.activity.setQuickMessage("Back to the 'MOVING' mode");
		sleepMe(50);
		touchDisk(20);
		sleepMe(20);
		moveDisk(0.362f, 40, true);
		sleepMe(20);
		liftFinger(20);
		sleepMe(10);
		sleepMe(50);
		
		engine.activity.setQuickMessage("Press Next to Continue..");
	}
	
	
	/**
	 * Demonstrates board dragging, double-tap zoom, pinch zoom, rotation, tilt, and changing the
	 * view with a second finger while aiming. The finger's starting point is saved so each section
	 * can return to it.
	 */
	void doStep3(){
		float fingerRestX=renderer.fingerX;
		float fingerRestY=renderer.fingerY;
		
		engine.activity.setQuickMessage("Drag from the middle of the board to move it.");
		sleepMe(100);
		moveFinger(0f,0f,0.16f,30);
		sleepMe(20);
		moveCameraBackward(0.3f,40);
		sleepMe(10);
		liftZ(5);
		sleepMe(30);
		putZ(5);
		sleepMe(10);
		moveCameraBackward(0,40);
		liftZ(5);
		moveFinger(fingerRestX,fingerRestY,0.31f,30);
		sleepMe(10);
		
		                                           
		engine.activity.setQuickMessage("Double Tap the board to Zoom In.");
		sleepMe(50);
		moveFinger(-0.5f,-0.3f,0.31f,30);
		sleepMe(20);
		doubleTapBoard();
		// Sets the tap position and state 3, then blocks until other code moves the state on,
		// which means the zoom has been handled.
		engine.gameEngine.boardTapx=-0.5f;
		engine.gameEngine.boardDoubleTapState=3;
		while(engine.gameEngine.boardDoubleTapState==3){
			sleepMe(20);
		}
		sleepMe(10);
		
		engine.activity.setQuickMessage("Double Tap again to Zoom Out.");
		sleepMe(10);
		doubleTapBoard();		
		engine.gameEngine.boardTapx=-0.5f;
		engine.gameEngine.boardDoubleTapState=3;
		while(engine.gameEngine.boardDoubleTapState==3){
			sleepMe(20);
		}
		sleepMe(10);
		
		
		moveFinger(fingerRestX,fingerRestY,0.31f,30);
		
		
		sleepMe(10);
		
		
		moveFinger(fingerRestX,fingerRestY,0.31f,30);
		sleepMe(10);
		// Parks the second finger off to the side at hover height before it is made visible, so it
		// does not appear at a stale position.
		renderer.finger2 = false;
		renderer.finger2X = -1.5f;
		renderer.finger2Y = 0.0f;
		renderer.finger2Z = 0.31f;
		
		
		engine.activity.setQuickMessage("Or just pinch to Zoom In / Out.");
		renderer.finger2 = true;
		sleepMe(50);
		// A zoom of 0 leaves the scale alone, because multiTouchMove only changes the scale for
		// positive values. Only the two fingers move here.
		multiTouchMove(0.1f, -0.2f, -0.2f, -0.1f, 30, 0.0f);
		sleepMe(10);
		multiTouchLift(0.16f, 0.16f,5);
		
		
		sleepMe(5);
		// Pinches out to scale 1.3 over 10 steps. For example, from a scale of 1.0 each step adds
		// 0.03.
		multiTouchMove(0.1f, -0.5f, -0.5f, -0.1f, 10, 1.3f);
		sleepMe(25);
		
		
		sleepMe(30);
		
		
		sleepMe(5);
		multiTouchMove(0.1f, -0.2f, -0.2f, -0.1f, 10, 1.0f);
		sleepMe(25);
		
		
		multiTouchLift(0.31f, 0.31f,5);
		sleepMe(10);
		multiTouchMove(fingerRestX,fingerRestY,-1.5f,0.0f,30,0f);
		renderer.finger2 = false;
		
		
		sleepMe(30);
		engine.activity.setQuickMessage("Drag the board horizontally to rotate.");
		sleepMe(50);
		moveFinger(0.3f,-0.4f,0.31f,30);
		
		
		// Press, drag, release: putZ lowers the finger to touch height 0.16 and liftZ raises it
		// back to 0.31.
		putZ(3);
		rotateBoard(-20f, -0.3f, 40);
		liftZ(3);
		
		
		sleepMe(50);
		
		
		putZ(3);
		rotateBoard(0f, 0.3f, 40);
		sleepMe(10);
		liftZ(3);
		
		
		sleepMe(10);
		moveFinger(fingerRestX,fingerRestY,0.31f,30);
		sleepMe(10);
		
		engine.activity.setQuickMessage("Drag the board vertically to tilt.");
		sleepMe(50);
		moveFinger(-0.5f,-0.1f,0.31f,30);
		
		putZ(3);
		tiltBoard(0f, -0.7f, 30);
		liftZ(3);
		sleepMe(50);
		
		
		putZ(3);
		tiltBoard(-30f, -0.1f, 30);
		sleepMe(10);
		liftZ(3);
		
		
		sleepMe(10);
		moveFinger(fingerRestX,fingerRestY,0.31f,30);
		sleepMe(10);
		
		engine.activity.setQuickMessage("While aiming, use the other finger(s) to change view.");
		sleepMe(50);
		doubleTap();
		renderer.shootingMode=true;				
		moveForShooting(0.135f, -0.25f, 20);
		sleepMe(30);
		
		//first finger keeps aiming while the second changes the view
		renderer.finger2X = -1.5f;
		renderer.finger2Y = 0.0f;
		renderer.finger2Z = 0.31f;
		renderer.finger2 = true;
		// The first finger is sent to its own current position, so only the second finger moves
		// in.
		multiTouchMove(renderer.fingerX, renderer.fingerY, -0.6f, -0.4f, 30, 0.0f);
		
		
		sleepMe(10);
		// Only the second finger presses down. The first one goes to 0.16, which is where a
		// touching finger already is.
		multiTouchLift(0.16f, 0.16f,3);
		rotateBoard2(20f, -0.3f, 40);
		multiTouchLift(0.16f, 0.31f,3);
		
		
		sleepMe(10);
		multiTouchLift(0.16f,0.16f,3);
		rotateBoard2(0f, -0.6f, 40);
		sleepMe(10);
		multiTouchLift(0.16f, 0.31f,3);
		sleepMe(10);
		
		
		sleepMe(50);
		multiTouchLift(0.16f, 0.16f,3);
		sleepMe(10);
		tiltBoard2(0f, -0.8f, 30);
		
		sleepMe(10);
		multiTouchLift(0.16f, 0.31f,3);
		sleepMe(50);
		
		
		multiTouchLift(0.16f, 0.16f,3);
		sleepMe(10);
		tiltBoard2(-30f, -0.4f, 30);
		sleepMe(10);
		multiTouchLift(0.16f, 0.31f,3);
		sleepMe(10);
		// Moves the second finger back to its parking spot before hiding it.
		multiTouchMove(renderer.fingerX,renderer.fingerY,-1.5f,0.0f,30,0f);
		renderer.finger2 = false;
		
		sleepMe(30);
		
		
		liftZ(5);
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		engine.gameEngine.diskMoving=false;		
		sleepMe(30);
		moveFinger(fingerRestX,fingerRestY,0.31f,30);		
		sleepMe(50);
		while(engine.gameEngine.piecesMoving){
			sleepMe(10);
		}
		engine.activity.setQuickMessage("Press Next/Quit to finish..");
	}
	
	
	
	void doStep1(){
		engine.activity.setQuickMessage("Drag to move the striker");
		sleepMe(100);
		touchDisk(20);
		sleepMe(20);
		moveDisk(-0.543f, 40, true);
		sleepMe(10);
		moveDisk(0.543f, 50, true);
		sleepMe(10);
		liftFinger(20);
		sleepMe(30);
		
		
		engine.activity.setQuickMessage("Or Tap the board");
		
		sleepMe(50);
		tapDiskline(0f, 30);
		moveDisk(0f,10,false);
		sleepMe(20);
		liftZ(2);
		
		
		tapDiskline(-0.543f, 30);
		moveDisk(-0.543f,10,false);
		sleepMe(20);
		liftZ(2);
		
		
		tapDiskline(0.2715f, 30);
		moveDisk(0.2715f,10,false);
		sleepMe(20);
		liftFinger(20);
		
		
		engine.activity.setQuickMessage("Press Next to Continue..");	
	}
	
	
	
	/**
	 * Shorter tour: move the striker, switch to shooting mode, aim and shoot. When the activity's
	 * showAlert is set, it finishes by calling showFinishAlert.
	 */
	void doStep4(){
		engine.activity.setQuickMessage("Drag to move the striker");
		sleepMe(100);
		
		touchDisk(20);
		sleepMe(20);
		moveDisk(0.362f, 40, true);
		sleepMe(10);
		liftFinger(20);
		sleepMe(30);
		
		
		engine.activity.setQuickMessage("Double tap to change the striker to the 'SHOOTING' mode");
		
		sleepMe(50);
		
		doubleTap();
		renderer.shootingMode=true;
		liftZ(5);
		sleepMe(20);
		
		
		engine.activity.setQuickMessage("The striker becomes yellow in 'SHOOTING' mode");
		
		liftFinger(20);
		sleepMe(10);
		sleepMe(70);
		
		
		engine.activity.setQuickMessage("Aim using the arrow and shoot");
		
		sleepMe(50);
		
		
		touchDisk(20);
		sleepMe(20);
		moveForShooting(0.16875f, -0.3125f, 20);
		sleepMe(60);
		
		
		liftZ(5);
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		engine.gameEngine.diskMoving=false;		
		sleepMe(30);
		
		
		liftFinger(20);
		sleepMe(20);
		
		
		while(engine.gameEngine.piecesMoving){
			sleepMe(10);
		}
		
		sleepMe(30);
		
		if(engine.activity.showAlert)
			engine.activity.showFinishAlert();
				
	}

	
	/**
	 * Simulates a double tap on the striker: hover, touch, lift, touch. It then flips shootingMode
	 * and clears the aim. Several callers set shootingMode=true right afterwards, which overrides
	 * the flip.
	 */
	void doubleTap(){
		pointToDisk(20);
		sleepMe(10);
		
		touchDisk(5);
		sleepMe(5);
		
		liftZ(5);
		sleepMe(10);
		touchDisk(5);
		
		renderer.shootingMode=!renderer.shootingMode;
		renderer.readyToShoot=false;
		engine.gameEngine.diskMoving=true;
		renderer.aboutToCancel=false;
		
		renderer.shootingX=0;
		renderer.shootingY=0;
		
		sleepMe(5);
	}
	
	
	/**
	 * Two press-and-lift cycles at the finger's current position, with no move in x or y.
	 */
	void doubleTapBoard(){		
		
		sleepMe(10);
		
		putZ(5);		
		sleepMe(5);
		liftZ(5);		
		sleepMe(5);
		putZ(5);		
		sleepMe(5);
		liftZ(5);		
	}
	
	
	/**
	 * Moves the finger and the shooting offset together by the relative vector (x, y). For
	 * example, x=0.16875 over 20 steps adds 0.0084375 per step. There is no final snap, so the end
	 * point is the sum of the increments.
	 */
	void moveForShooting(float x,float y,int steps){
		renderer.shootingMode=true;	
		renderer.readyToShoot=true;
		engine.gameEngine.diskMoving=true;
		renderer.aboutToCancel=false;
		float xdiff = x/steps;
		float ydiff = y/steps;
		for(int i=0; i<steps; i++){
			renderer.fingerX += xdiff;
			renderer.fingerY += ydiff;
			renderer.shootingX += xdiff;
			renderer.shootingY += ydiff;
			sleepMe(1);
		}
	}
	
	
	/**
	 * Aims a touch at height 0.16 on the striker (piece 0), offset in y by FINGER_TOUCH_DIST.
	 */
	void touchDisk(int steps){
		float targetX=renderer.xposPieces[0];
		float targetY=renderer.yposPieces[0] + TuteEngine.FINGER_TOUCH_DIST;
		float targetZ=0.16f;
		moveFinger(targetX, targetY, targetZ, steps);
	}
	
	
	void pointToDisk(int steps){		
		float targetX=renderer.xposPieces[0];
		float targetY=renderer.yposPieces[0] + TuteEngine.FINGER_TOUCH_DIST;
		float targetZ=0.31f;
		moveFinger(targetX, targetY, targetZ, steps);		
	}
	
	
	/**
	 * Touches the striker's line at any x, keeping the same y offset that touchDisk uses.
	 */
	void tapDiskline(float x, int steps){
		float targetX=x;
		float targetY=renderer.yposPieces[0] + TuteEngine.FINGER_TOUCH_DIST;
		float targetZ=0.16f;
		moveFinger(targetX, targetY, targetZ, steps);
	}
	
	
	void liftZ(int steps){
		float targetX=renderer.fingerX;
		float targetY=renderer.fingerY;
		float targetZ=0.31f;
		moveFinger(targetX, targetY, targetZ, steps);		
	}
	
	
	void putZ(int steps){
		float targetX=renderer.fingerX;
		float targetY=renderer.fingerY;
		float targetZ=0.16f;
		moveFinger(targetX, targetY, targetZ, steps);		
	}
	

	/**
	 * Moves away diagonally by FINGER_REST_DIST on both axes and rises to hover height.
	 */
	void liftFinger(int steps){
		float targetX=renderer.fingerX + TuteEngine.FINGER_REST_DIST;
		float targetY=renderer.fingerY + TuteEngine.FINGER_REST_DIST;
		float targetZ=0.31f;
		moveFinger(targetX, targetY, targetZ, steps);		
	}
	
	
	/**
	 * Interpolates linearly and then snaps to the target, so rounding from the increments does not
	 * build up. With 0 steps the float division gives Infinity or NaN, but the loop does not run
	 * and the snap jumps straight to the target. Example: moving x from 0 to 0.3 in 30 steps adds
	 * 0.01 per step and takes about 600 ms.
	 */
	void moveFinger(float targetX, float targetY, float targetZ, int steps){
		float xOffset=(targetX-renderer.fingerX)/steps;
		float yOffset=(targetY-renderer.fingerY)/steps;
		float zOffset=(targetZ-renderer.fingerZ)/steps;
		
		for(int i=0; i<steps; i++){
			renderer.fingerX += xOffset;
			renderer.fingerY += yOffset;
			renderer.fingerZ += zOffset;
			if(steps>0)
				sleepMe(1);
		}
		renderer.fingerX = targetX;
		renderer.fingerY = targetY;
		renderer.fingerZ = targetZ;
	}
	
	
	/**
	 * Slides the striker (piece 0) along x only, and moves the finger too when withFinger is true.
	 */
	void moveDisk(float targetX, int steps, boolean withFinger){
		
		float xOffset=(targetX-renderer.xposPieces[0])/steps;
		
		for(int i=0; i<steps; i++){
			if(withFinger)
				renderer.fingerX += xOffset;
			renderer.xposPieces[0] += xOffset;
			if(steps>0)
				sleepMe(1);
		}
		// snap exactly onto the target after the stepped movement
		if(withFinger)
			renderer.fingerX = targetX;
		renderer.xposPieces[0] = targetX;
	}
	
	/**
	 * One unit is 20 ms, so sleepMe(100) pauses for 2 s. Once done is set it returns immediately.
	 * Interruption is swallowed and only cuts that pause short.
	 */
	void sleepMe(int steps){
		if(!done)
		try{
	    	sleep(steps*20);
	    }catch(Exception e){}
	}

	
	/**
	 * Moves the camera's eyedisp toward place, refreshing the eye after every step. Unlike
	 * moveFinger, it does not snap eyedisp to place at the end.
	 */
	public void moveCameraBackward(float place, int steps){
		float distDiff=(place-renderer.eyedisp)/steps;
		for(int i=0; i<steps; i++){
			renderer.eyedisp += distDiff;
			renderer.updateEye(0f,0f,0f,0f);
			sleepMe(1);
		}
		renderer.updateEye(0f,0f,0f,0f);
	}
	
	
	/**
	 * Rotates the board about the y angle while the finger slides in x. Only the finger is snapped
	 * to its target. The angle ends at the sum of the increments.
	 */
	void rotateBoard(float angle, float targetX, int steps){
		float xOffset=(targetX-renderer.fingerX)/steps;
		float angleDiff=(angle-renderer.yangle)/steps;
		for(int i=0; i<steps; i++){
			renderer.yangle += angleDiff;
			renderer.fingerX += xOffset;
			renderer.updateEye(0f,0f,0f,0f);
			sleepMe(1);
		}
		renderer.fingerX = targetX;
		renderer.updateEye(0f,0f,0f,0f);
	}
	
	
	void tiltBoard(float angle, float targetY, int steps){
		
		float yOffset=(targetY-renderer.fingerY)/steps;
		float angleDiff=(angle-renderer.xangle)/steps;
		for(int i=0; i<steps; i++){
			renderer.xangle += angleDiff;
			renderer.fingerY += yOffset;
			renderer.updateEye(0f,0f,0f,0f);
			sleepMe(1);
		}
		renderer.fingerY = targetY;
		renderer.updateEye(0f,0f,0f,0f);
	}
	

	/**
	 * Same as rotateBoard, but driven by the second finger, so the first finger can stay where it
	 * is aiming.
	 */
	void rotateBoard2(float angle, float targetX, int steps){
		float xOffset=(targetX-renderer.finger2X)/steps;
		float angleDiff=(angle-renderer.yangle)/steps;
		for(int i=0; i<steps; i++){
			renderer.yangle += angleDiff;
			renderer.finger2X += xOffset;
			renderer.updateEye(0f,0f,0f,0f);
			sleepMe(1);
		}
		renderer.finger2X = targetX;
		renderer.updateEye(0f,0f,0f,0f);
	}
	
	
	/**
	 * Same as tiltBoard, but driven by the second finger.
	 */
	void tiltBoard2(float angle, float targetY, int steps){
		float yOffset=(targetY-renderer.finger2Y)/steps;
		float angleDiff=(angle-renderer.xangle)/steps;
		for(int i=0; i<steps; i++){
			renderer.xangle += angleDiff;
			renderer.finger2Y += yOffset;
			renderer.updateEye(0f,0f,0f,0f);
			sleepMe(1);
		}
		renderer.finger2Y = targetY;
		renderer.updateEye(0f,0f,0f,0f);
	}
	
	
	/**
	 * Moves both fingers toward their targets. The scale is interpolated and the eye refreshed
	 * only when withZoom is above zero. Positions are not snapped at the end.
	 */
	void multiTouchMove(float x1, float y1, float x2, float y2, int steps, float withZoom){
		float x1Offset = (x1-renderer.fingerX)/steps;
		float y1Offset = (y1-renderer.fingerY)/steps;
		float x2Offset = (x2-renderer.finger2X)/steps;
		float y2Offset = (y2-renderer.finger2Y)/steps;
		float zoomDiff = (withZoom-renderer.scale)/steps;
		for(int i=0; i<steps; i++){
			renderer.fingerX += x1Offset;
			renderer.fingerY += y1Offset;
			renderer.finger2X += x2Offset;
			renderer.finger2Y += y2Offset;
			if(withZoom > 0){
				renderer.scale += zoomDiff;
				renderer.updateEye(0f,0f,0f,0f);
			}
			sleepMe(1);
		}
	}
	
	/**
	 * Changes only the heights of the two fingers, using separate increments so each finger
	 * reaches its own height.
	 */
	void multiTouchLift(float z1, float z2, int steps){
		float zOffset = (z1-renderer.fingerZ)/steps;
		float z2Offset = (z2-renderer.finger2Z)/steps;
		for(int i=0; i<steps; i++){
			renderer.fingerZ += zOffset;
			renderer.finger2Z += z2Offset;
			sleepMe(1);
		}
	}
	
	
	/**
	 * Stops all further pauses. Loops that wait on game state still run until their condition
	 * changes.
	 */
	void done(){
		done=true;
	}
	
}
