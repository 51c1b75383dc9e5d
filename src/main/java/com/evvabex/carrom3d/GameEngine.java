/*
 * Holds the state of a carrom match: piece positions, speeds and presence flags kept in the
 * renderer's arrays, turn and scoring counters, seat types and each seat's camera view. start()
 * stops any running GameController thread, resets state with initBeforeLoad, restores a saved
 * board with loadPieces, builds a new controller, applies the configuration with initAfterLoad and
 * then starts the thread. stop() and unsaveStop() join the thread before saving or clearing the
 * board. The touch callbacks turn screen points into board coordinates through getWorldCoords and
 * unproject, and leave their results in flag and coordinate fields. savePieces and loadPieces
 * store the board as one comma-separated string under a single database key, remoteDump and
 * remoteRestoe exchange a smaller set of fields, and recordGameFinished and showGameFinished
 * report a result to the score database and the UI thread.
 */
package com.evvabex.carrom3d;

import android.opengl.Matrix;
import android.util.Log;

import java.util.Date;

public class GameEngine {
	
	/**
	 * Cosine and sine of 30 degrees, which resetPieces uses to place pieces on a hexagonal grid
	 * whose directions are 60 degrees apart.
	 */
	static final float COS30 = 0.8660254f;
	static final float SIN30 = 0.5f;
	
	GameActivity activity;
	
	GameRenderer renderer;
	CarromDbAdapter dbAdapter;
	float density;
	
	/**
	 * Velocity of each of the 20 pieces, indexed like the renderer's position arrays: 0 is the
	 * disk hit-tested in onDown, 2-10 are counted as whites and 11-19 as blacks. After a restore,
	 * initAfterLoad reads them to decide whether pieces are still moving.
	 */
	float[] speedx;	
	float[] speedy;
	
	GameController controller;
	
	int currentPlayer = 0;
	int playerCount = 2;	
	
	boolean shootingProgress = false;
	
	boolean changeTurn = true;
	
	int redPotState = 0;
	
	int currentTurnWhites = 0;
	int currentTurnBlacks = 0;
	
	int dueWhites = 0;
	int dueBlacks = 0;
	
	int pocketedWhites = 0;
	int pocketedBlacks = 0;
	
	boolean notPlayed = true;
	static final String DB_PIECES_KEY = "carromPieces";
	
	/**
	 * savePreprocessing writes this position back into piece 0 when a save happens while that
	 * piece is being dragged.
	 */
	float lastLandedDiskX,lastLandedDiskY;
	
	int breakAtempts = 3;
	boolean strokeHitSomewhere = false;
	
	/**
	 * 0 while the game is running; 1 credits the first seat, and any other non-zero value credits
	 * the second (see showGameFinished and recordGameFinished).
	 */
	int gameFinished = 0;
	
	/**
	 * Per-seat arrays (4 seats): the resting spot of piece 0 and the camera angles, scale and
	 * displacement. They are saved and restored with the board.
	 */
	float[] lastPlayedDiskPosx;
	float[] lastPlayedDiskPosy;
	float[] lastPlayedCameraAnglex;
	float[] lastPlayedCameraAngley;
	float[] lastPlayedCameraScale;
	float[] lastPlayedCameraDisp;
	
	boolean automatic = false;
	
	boolean piecesMoving = false;
	
	/**
	 * Per-seat controller: a NetworkPlayer for type 4, an AutoPlayer for types 1-3 and null for
	 * type 0. initAfterLoad fills them, but only when called with config true.
	 */
	CarromPlayer[] autoPlayers;
	int[] playerTypes;
	
	boolean fixCamera = true;
	int fixCameraSide = 0;
	
	ScoreUpadater updator = new ScoreUpadater(this);
	ToastDisplay toastDisplay = new ToastDisplay(this);
	
	boolean moving = false;
	boolean startMoving = false;
	float startX,startY;
	float currentX,currentY;
	float diffX,diffY;
	boolean diskTouched = false;
	boolean diskMoving = false;
	float diskStartX,diskStartY;
	float diskCurrentX,diskCurrentY;
	float diskAbsX,diskAbsY;
	
	/**
	 * Double-tap state for piece 0: 0 idle, 1 after the first press, 2 after a release within 500
	 * ms, 3 after a second press within 500 ms of the first press's timestamp.
	 */
	int doubleTapState = 0;
	long timeStamp = 0;
	
	boolean middleTouched = false;
	boolean rotateTouched = false;
	boolean rightFromMiddle = false;
	
	/**
	 * Double-tap state for the board, with the same steps as doubleTapState; the second press must
	 * also land within a squared distance of 0.1 of the first tap.
	 */
	int boardDoubleTapState = 0;
	long boardTimestap = 0;
	float boardTapx = 0;
	float boardTapy = 0;
	
	/**
	 * Board point of a plain tap, recorded by onUp with placingDisk set.
	 */
	float placingDiskx,placingDisky;
	boolean placingDisk = false;
	
	float scaleFactor = 0;
	boolean scaling = false;
	float lastScaleFactor = 1;
	
	GameFinishDisplay finishDisplay;
	GameConfig gameConfig;
	
	NetworkPlayer networkPlayer;
	
	static final int NETWORK_PLAYER_TYPE = 4;
	
    /**
     * Drag threshold in density-independent units; at density 2 a finger must move more than 6
     * pixels along one axis before onMove treats it as a drag.
     */
    static final int MOUSE_MOVE_LIMIT = 3;
	
    float[] modelMatrix = new float[16];
	float[] invertedMatrix = new float[16];
	float[] transformMatrix = new float[16];
	float[] normalizedInPoint = new float[4];
	float[] outPoint = new float[4];

    /**
     * Scratch vector shared by getWorldCoords and unproject: it carries the screen x, y and depth
     * in and the world point out. After getWorldCoords, rayX and rayY hold board coordinates.
     */
    float rayX = 0;
    float rayY = 0;
    float rayZ = 0;
	
    SoundThread soundThread;
    
	public GameEngine(GameActivity activity,GameRenderer renderer,float density,CarromDbAdapter dbAdapter, GameConfig gameConfig,SoundThread soundThread) {
		this.activity = activity;
		this.renderer = renderer;
		this.density  = density;
		this.dbAdapter = dbAdapter;
		this.gameConfig = gameConfig;
		// Arrays are sized for 20 pieces and 4 seats; the controller is created only in start().
		speedx = new float[20];
		speedy = new float[20];
		finishDisplay = new GameFinishDisplay(this);
		lastPlayedDiskPosx = new float[4];
		lastPlayedDiskPosy = new float[4];
		lastPlayedCameraAnglex  = new float[4];
		lastPlayedCameraAngley  = new float[4];
		lastPlayedCameraScale   = new float[4];
		lastPlayedCameraDisp   = new float[4];
		autoPlayers = new CarromPlayer[4];
		playerTypes = new int[4];
		this.soundThread = soundThread;
	}

	public void start() {
		if(controller!=null){
			controller.done();
			// Waits for the old controller thread to end so that it cannot change state while the
			// state is reset; an interrupt is ignored.
			try {
				controller.join();
			} catch (Exception e) {
			}
		}
		//reset parameters
		scaling = false;
		moving = false;
		// Everything is reset first so that a missing or rejected save still leaves a fresh game;
		// loadPieces then overwrites whatever it finds.
		initBeforeLoad(true);
		loadPieces();
		controller = new GameController(this);
		initAfterLoad(true);
		renderer.updateEye(0, 0, 0, 0);
		controller.start();
	}
	
	void initBeforeLoad(boolean resetView){
		if(resetView)
			renderer.initView();
		initValues();
		currentPlayer = 0;
		shootingProgress = false;
		renderer.shootingMode = false;
		notPlayed = true;
		renderer.showArcs = false;
		changeTurn = true;
		redPotState = 0;
		currentTurnBlacks = 0;
		currentTurnWhites = 0;
		dueBlacks = 0;
		dueWhites = 0;
		placingDisk = false;
		strokeHitSomewhere = false;
		breakAtempts = 3;
		gameFinished = 0;
		renderer.shootingX=0;
		renderer.shootingY=0;
		fixCamera = true;
		piecesMoving = false;
		
		for(int i=0; i<20; i++){
			speedx[i] = 0;
			speedy[i] = 0;
			// Marks every piece as on the board (4); initAfterLoad counts a piece as pocketed when
			// its value is 0.
			renderer.presents[i] = 4;
		}
		// Default resting spots for piece 0 lie on each seat's baseline, 0.619 from the centre; in
		// the two-seat layout the two cameras get opposite tilts of -30 and 30.
		if(playerCount==4){
			lastPlayedDiskPosx[0] = 0;
			lastPlayedDiskPosy[0] = -0.619f;
			lastPlayedDiskPosx[1] = 0.619f;
			lastPlayedDiskPosy[1] = 0;
			lastPlayedDiskPosx[2] = 0;
			lastPlayedDiskPosy[2] = 0.619f;
			lastPlayedDiskPosx[3] = -0.619f;
			lastPlayedDiskPosy[3] = 0;
		}else{
			lastPlayedDiskPosx[0] = 0;
			lastPlayedDiskPosy[0] = -0.619f;
			lastPlayedDiskPosx[1] = 0;
			lastPlayedDiskPosy[1] = 0.619f;
			
			lastPlayedCameraAnglex[0] = -30;
	        lastPlayedCameraAngley[0] = 0;
	        lastPlayedCameraScale[0] = 1;
	        lastPlayedCameraDisp[0] = 0;
	        
	        lastPlayedCameraAnglex[1] = 30;
	        lastPlayedCameraAngley[1] = 0;
	        lastPlayedCameraScale[1] = 1;
	        lastPlayedCameraDisp[1] = 0;
		}
	}

	void initAfterLoad(boolean config){
		// guidingWidth is in thousandths, so 50 gives an arrow width of 0.05.
		renderer.arrowWidth = gameConfig.guidingWidth/1000.0f;
		
		pocketedWhites = 0;
		for(int i=2; i<11; i++){
			if(renderer.presents[i]==0)
				++pocketedWhites;
		}
		pocketedBlacks = 0;
		for(int i=11; i<20; i++){
			if(renderer.presents[i]==0)
				++pocketedBlacks;
		}
		
		// A restored board counts as moving if any on-board piece has a squared speed above 0.001;
		// for example speed (0.03, 0.02) gives 0.0013 and sets piecesMoving.
		for(int i=0; i<20; i++){
			if(renderer.presents[i]==4){
				float speedSquare = speedx[i]*speedx[i]+speedy[i]*speedy[i];
				if(speedSquare>0.001){
					piecesMoving = true;
					break;
				}
			}
		}
		activity.updateScorePanelIndirect();
		
		if(config){
			for(int i=0; i<playerCount; i++){
				playerTypes[i] = gameConfig.getPlayerType(i);
				if(playerTypes[i]==NETWORK_PLAYER_TYPE){
					networkPlayer = new NetworkPlayer(this,i,playerTypes[i]);
					autoPlayers[i] = networkPlayer;
				}else if(playerTypes[i]>0 && playerTypes[i]<4)
					autoPlayers[i] = new AutoPlayer(this, i, playerTypes[i]);
				else
					autoPlayers[i] = null;
			}
			gameConfig.gameInProgress = true;
			updateAutoPlayerChange();
			fixCamera = gameConfig.cameraFixability;
			// With two human seats the camera follows the turns. Otherwise it stays on side 1 when
			// seat 1 is human, and on side 0 in every other case.
			if(playerTypes[0]==0 && playerTypes[1]==0)
				fixCamera = false;
			else if(playerTypes[1]==0)
				fixCameraSide = 1;
			else
				fixCameraSide = 0;
			// Table-top mode always fixes the camera at the front player's side and flattens both
			// seats' tilt to 0.
			if(gameConfig.tableTop){
				fixCamera = true;
				fixCameraSide = gameConfig.frontPlayer; 
				lastPlayedCameraAnglex[0] = 0;
				lastPlayedCameraAnglex[1] = 0;
			}
			if(gameConfig.isPlayingNetwok){
				// In a network game the camera faces the seat that is not the network player.
				if(playerTypes[0]==NETWORK_PLAYER_TYPE) fixCameraSide = 1;
				else if(playerTypes[1]==NETWORK_PLAYER_TYPE) fixCameraSide = 0;
			}
			renderer.showArrows = (gameConfig.hideArrow)?false:true;
		}
		// After the seats are set up: the results name the winner's type, and a finished board
		// must not stay marked as in progress.
		if(gameFinished!=0){
			showGameFinished(false);
		}
	}

	void updateAutoPlayerChange(){
		// Any non-zero seat type, AI or network, makes input automatic; onDown and onMove then
		// stop setting diskTouched and diskMoving from local touches.
		if(playerTypes[currentPlayer]>0) automatic = true;
		else automatic = false;
	}

	public void stop() {		
		if(controller!=null){
			controller.done();
			try {
				controller.join();
			} catch (Exception e) {
			}
		}
		// Runs only after the join, so the controller thread cannot change the board while it is
		// being serialized; start() must build a new controller afterwards.
		savePieces();		
		finishDisplay.hide();		
		controller = null;		
	}
	
	public void unsaveStop(){
		if(controller!=null){
			controller.done();
			try {
				controller.join();
			} catch (Exception e) {
			}
		}
		// Same shutdown as stop(), but writes the cleared marker so the next loadPieces racks a
		// fresh game.
		unsavePieces();		
		finishDisplay.hide();		
		controller = null;
	}

	void initValues() {
		diskTouched = false;
		diskMoving = false;
		doubleTapState = 0;
		timeStamp = 0;
		middleTouched = false;
		rotateTouched = false;
		rightFromMiddle = false;
		boardDoubleTapState = 0;
		boardTimestap = 0;
		boardTapx = 0;
		boardTapy = 0;
		placingDisk = false;
		scaleFactor = 0;
		scaling = false;
		lastScaleFactor = 1;
		breakAtempts = 3;
		strokeHitSomewhere = false;
		gameFinished = 0;
		
		automatic = false;
		piecesMoving = false;
		currentPlayer = 0;
		// Resets playerCount to 2; loadPieces may overwrite it with the saved value.
		playerCount = 2;
		
		renderer.readyToShoot = false;
		renderer.showArrows = true;
	}
	
	public void onDown(float x,float y){
		getWorldCoords(x, y);
		
		// Piece 0 is grabbed when the press lands within a squared distance of 0.031751998 of its
		// centre, unless the board is ready to shoot under local control.
		if(!(renderer.readyToShoot && !automatic) && 
				(rayX-renderer.xposPieces[0])*(rayX-renderer.xposPieces[0])+
				(rayY-renderer.yposPieces[0])*(rayY-renderer.yposPieces[0])<=0.031751998f){
			diskStartX = rayX;
			diskStartY = rayY;
			diskAbsX = x;
			diskAbsY = y;
			if(!automatic)
				diskTouched = true;
			// A second press counts as a double tap only if it comes within 500 ms of the first
			// press; a later press resets the state and, through the next check, starts over as a
			// first press.
			if(doubleTapState==2){
				long curTime = System.currentTimeMillis();
				if(curTime-timeStamp<500)
					doubleTapState = 3;
				else
					doubleTapState = 0;
			}
			if(doubleTapState==0){
				timeStamp = System.currentTimeMillis();
				doubleTapState = 1;
			}
		}else{
			if(boardDoubleTapState==2){
				long curTime = System.currentTimeMillis();
				if(curTime-boardTimestap<500 &&
						(rayX-boardTapx)*(rayX-boardTapx)+(rayY-boardTapy)*(rayY-boardTapy)<0.1)
					boardDoubleTapState = 3;
				else
					boardDoubleTapState = 0;
			}
			if(boardDoubleTapState==0){
				boardTapx = rayX;
				boardTapy = rayY;
				boardTimestap = System.currentTimeMillis();
				boardDoubleTapState = 1;
			}
			// A press that completes a board double tap starts no drag. The rotate ring is only
			// live before the first shot (notPlayed), and its side is chosen by the sign of the
			// board x.
			if(boardDoubleTapState!=3){
				float distFromMiddle = rayX*rayX+rayY*rayY;
				if(distFromMiddle<=0.041006256f){
					middleTouched = true;
				}else if(notPlayed && distFromMiddle<=0.14630626f){
					if(rayX>0)
						rightFromMiddle = true;
					else
						rightFromMiddle = false;
					rotateTouched = true;
				}
				startX = x;
				startY = y;
				startMoving = true;
			}
		}
	}
	
	public void onMove(float x,float y,int pointerIndex){
		
		// Pointer 0 pans while the board is not ready to shoot and pointer 1 once it is, and
		// automatic play accepts either. diffX and diffY are measured from the press, not from the
		// previous move.
		if(((pointerIndex==0 && !renderer.readyToShoot) || (pointerIndex==1 && renderer.readyToShoot) || automatic) && 
				startMoving && (Math.abs(x-startX)>density*MOUSE_MOVE_LIMIT || Math.abs(y-startY)>density*MOUSE_MOVE_LIMIT)){
			diffX = x - startX;
			diffY = y - startY;
			currentX = x;
			currentY = y;
			if(!moving)
				moving = true;
			if(rotateTouched){
				getWorldCoords(x, y);
				if(rayX>0) 
					rightFromMiddle = true;
				else
					rightFromMiddle = false;
			}
		}
		
		// Piece 0 follows only the first pointer; its board position is stored in diskCurrentX and
		// diskCurrentY.
		if(pointerIndex==0 && diskTouched){
			getWorldCoords(x, y);
			diskCurrentX = rayX;
			diskCurrentY = rayY;
			if(!automatic)
				diskMoving = true;
		}
		
	}

	public void onUp(float x, float y,int pointerIndex,boolean up) {
		if(startMoving){
			// A first-pointer press released without a drag, without grabbing piece 0 and outside
			// shooting mode is stored as a placement tap.
			if(pointerIndex==0 && !moving && !diskTouched && !renderer.shootingMode && up){
				getWorldCoords(x, y);
				placingDiskx = rayX;
				placingDisky = rayY;
				placingDisk = true;
			}
			startMoving = false;
			moving = false;
			middleTouched = false;
			rotateTouched = false;
		}
		if(pointerIndex == 0 && diskTouched){
			diskTouched = false;
			diskMoving = false;
			// Piece 0's double-tap state only advances from 1 to 2 when the release comes within
			// 500 ms of the press.
			if(doubleTapState==1){
				long curTime = System.currentTimeMillis();
				if(curTime-timeStamp<500)
					doubleTapState = 2;
				else
					doubleTapState = 0;
			}
		}
		// The board double tap advances the same way, timed from boardTimestap.
		if(boardDoubleTapState==1){
			long curTime = System.currentTimeMillis();
			if(curTime-boardTimestap<500)
				boardDoubleTapState = 2;
			else
				boardDoubleTapState = 0;
		}
	}

	public void startScale() {
		scaleFactor = 1;
		lastScaleFactor = 1;
		scaling = true;
	}
	
	public void onScale(float factor){
		if((lastScaleFactor<1 && factor>1) || (lastScaleFactor>1 && factor<1))
			lastScaleFactor = 1;
		scaleFactor = factor;
		lastScaleFactor = scaleFactor;
	}

	public void stopScale() {
		scaling = false;
	}
	
	void resetPieces(){
		// Racks touching pieces 2*0.045 apart: piece 1 at the centre; an inner ring of six at 0.09
		// alternating white (2, 4, 6) and black (12, 15, 18); whites 3, 5, 7, 8, 9, 10 on the
		// outer hexagon's corners; blacks 11, 13, 14, 16, 17, 19 on its edge midpoints. For
		// example, piece 10 sits at (4*0.045*0.5, 4*0.045*0.866) = (0.09, 0.156).
		float pieceRadius = 0.045f;
		
		// Piece 0 starts on the first seat's baseline, the same spot as lastPlayedDiskPos[0].
		renderer.xposPieces[0] = 0;
		renderer.yposPieces[0] = -0.619f;
		
		renderer.xposPieces[1] = 0;
		renderer.yposPieces[1] = 0;
		
		renderer.xposPieces[2] = 2*pieceRadius;
		renderer.yposPieces[2] = 0;
		
		renderer.xposPieces[3] = 4*pieceRadius;
		renderer.yposPieces[3] = 0;
		
		renderer.xposPieces[4] = -2*pieceRadius*SIN30;
		renderer.yposPieces[4] = 2*pieceRadius*COS30;
		
		renderer.xposPieces[5] = -4*pieceRadius*SIN30;
		renderer.yposPieces[5] = 4*pieceRadius*COS30;
		
		renderer.xposPieces[6] = -2*pieceRadius*SIN30;
		renderer.yposPieces[6] = -2*pieceRadius*COS30;
		
		renderer.xposPieces[7] = -4*pieceRadius*SIN30;
		renderer.yposPieces[7] = -4*pieceRadius*COS30;
		
		renderer.xposPieces[8] = -4*pieceRadius;
		renderer.yposPieces[8] = 0;
		
		renderer.xposPieces[9] = 4*pieceRadius*SIN30;
		renderer.yposPieces[9] = -4*pieceRadius*COS30;
		
		renderer.xposPieces[10] = 4*pieceRadius*SIN30;
		renderer.yposPieces[10] = 4*pieceRadius*COS30;
		
		renderer.xposPieces[11] = 0;
		renderer.yposPieces[11] = 4*pieceRadius*COS30;
		
		renderer.xposPieces[12] = 2*pieceRadius*SIN30;
		renderer.yposPieces[12] = 2*pieceRadius*COS30;
		
		renderer.xposPieces[13] = 3*pieceRadius;
		renderer.yposPieces[13] = 2*pieceRadius*COS30;
		
		renderer.xposPieces[14] = 0;
		renderer.yposPieces[14] = -4*pieceRadius*COS30;

		renderer.xposPieces[15] = 2*pieceRadius*SIN30;
		renderer.yposPieces[15] = -2*pieceRadius*COS30;
		
		renderer.xposPieces[16] = 3*pieceRadius;
		renderer.yposPieces[16] = -2*pieceRadius*COS30;
		
		renderer.xposPieces[17] = -3*pieceRadius;
		renderer.yposPieces[17] = 2*pieceRadius*COS30;
		
		renderer.xposPieces[18] = -2*pieceRadius;
		renderer.yposPieces[18] = 0;
		
		renderer.xposPieces[19] = -3*pieceRadius;
		renderer.yposPieces[19] = -2*pieceRadius*COS30;
	}
	
	void getWorldCoords(float x,float y){
    	// Unprojects the screen point at depth 0 and at depth 1 to get two world points on the
    	// touch ray.
    	rayX = x;
    	rayY = y;
    	rayZ = 0;
    	unproject();
    	float x0 = rayX;
    	float y0 = rayY;
    	float z0 = rayZ;
    	rayX = x;
    	rayY = y;
    	rayZ = 1;
    	unproject();
    	float x1 = rayX;
    	float y1 = rayY;
    	float z1 = rayZ;
    	// intersect the touch ray with the board plane
    	rayY = 0.11f;
    	// The plane is world y = 0.11, and t = (0.11 - y0)/(y1 - y0) is where the ray meets it;
    	// for example y0 = 1 and y1 = -1 give t = 0.445.
    	rayX = x0 + ((rayY-y0)/(y1-y0))*(x1-x0);
    	rayZ = z0 + ((rayY-y0)/(y1-y0))*(z1-z0);
    	// The board's second coordinate is the negated world z, which puts rayX and rayY in the
    	// frame of xposPieces and yposPieces.
    	rayY = -rayZ;
    }
    
    public void unproject(){    	    	
    	float screenWidth = renderer.screenWidth;
    	float screenHeight = renderer.screenHeight;
    	// Screen y grows downward while GL's y grows upward, so it is flipped before normalizing.
    	float openGlTouchY = screenHeight-rayY;
    	
    	// Maps pixels to normalized device coordinates in [-1, 1], so a touch at screenWidth/4
    	// gives -0.5; depth 0..1 maps to -1..1.
    	normalizedInPoint[0] = 2.0f * (rayX) / screenWidth - 1.0f;
        normalizedInPoint[1] = 2.0f * (openGlTouchY) / screenHeight - 1.0f;
        normalizedInPoint[2] = 2.0f * (rayZ)- 1.0f;
        normalizedInPoint[3] = 1.0f;
        Matrix.multiplyMM(transformMatrix, 0, renderer.mViewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(transformMatrix, 0, renderer.mProjectionMatrix, 0, renderer.mViewMatrix, 0);
        // The inverse of projection*view takes the normalized point back into world space.
        Matrix.invertM(invertedMatrix, 0, transformMatrix, 0);
        Matrix.multiplyMV(outPoint, 0, invertedMatrix, 0, normalizedInPoint, 0);
                
        if(outPoint[3] == 0.0) {
        	// A 4th vector of 0 indicates an infinite point, probably means something's wrong
        	Log.e("World coords", "ERROR!");
        }

        // Perspective divide by w.
        rayX = outPoint[0] / outPoint[3];
        rayY = outPoint[1] / outPoint[3];
        rayZ = outPoint[2] / outPoint[3];
    }

	void loadPieces() {
		String temp="";
		try{
			// If the read fails, temp stays empty and the board is racked fresh.
			temp = dbAdapter.getValue(DB_PIECES_KEY);
		}catch(Exception e){			
		}
		// "0" is the marker written by unsavePieces.
		if(temp==null || "".equals(temp) || "0".equals(temp)){
			resetPieces();
			return;
		}
		String[] values = temp.split(",");
		
		// Exactly 139 fields are needed: the leading marker, 40 positions, 40 speeds, 4 turn
		// fields, 16 camera values, notPlayed, 8 disk positions, 20 presence values and 9 rule
		// counters. Any other count racks a fresh board.
		if(values.length!=139){
			resetPieces();
			return;
		}
		// Starts at 1 to skip the leading marker. Fields must be read in exactly savePieces'
		// order; a field that fails to parse throws after earlier fields have already been
		// overwritten.
		int count = 1;
		
		int index = 0;
		while(index<20){
			renderer.xposPieces[index] = Float.parseFloat(values[count++]);
			renderer.yposPieces[index++] = Float.parseFloat(values[count++]);
		}
		
		index = 0;
		while(index<20){
			speedx[index] = Float.parseFloat(values[count++]);
			speedy[index++] = Float.parseFloat(values[count++]);
		}
		
		shootingProgress = "1".equals(values[count++])?true:false;
		currentPlayer = Integer.parseInt(values[count++]);
		playerCount = Integer.parseInt(values[count++]);
		renderer.shootingMode = "1".equals(values[count++])?true:false;
		
		index = 0;
		while(index<4){
			lastPlayedCameraAnglex[index] = Float.parseFloat(values[count++]);
			lastPlayedCameraAngley[index] = Float.parseFloat(values[count++]);
			lastPlayedCameraScale[index] = Float.parseFloat(values[count++]);
			lastPlayedCameraDisp[index++] = Float.parseFloat(values[count++]);		
		}
		
		notPlayed = "1".equals(values[count++])?true:false;
		
		index = 0;
		while(index<4){
			lastPlayedDiskPosx[index] = Float.parseFloat(values[count++]);
			lastPlayedDiskPosy[index++] = Float.parseFloat(values[count++]);		
		}		
		
		index = 0;
		while(index<20){
			renderer.presents[index++] = Integer.parseInt(values[count++]);
		}
		changeTurn = "1".equals(values[count++])?true:false;
		
		redPotState = Integer.parseInt(values[count++]);
		
		currentTurnWhites = Integer.parseInt(values[count++]);
		currentTurnBlacks = Integer.parseInt(values[count++]);
		
		dueWhites = Integer.parseInt(values[count++]);
		dueBlacks = Integer.parseInt(values[count++]);
		
		breakAtempts = Integer.parseInt(values[count++]);
		strokeHitSomewhere = "1".equals(values[count++])?true:false;
		gameFinished = Integer.parseInt(values[count++]);
	}
	
	void savePieces() {
		
		/*
		 * preprocessing
		 */
		savePreprocessing();
		
		// The leading "1" marks a real save, as opposed to the "0" cleared marker.
		String pieces = "1";
		
		int index = 0;
		while(index<20){
			pieces += ","+renderer.xposPieces[index];
			pieces += ","+renderer.yposPieces[index++];
		}
		
		index = 0;
		while(index<20){
			pieces += ","+speedx[index];
			pieces += ","+speedy[index++];
		}
		
		pieces += "," + ((shootingProgress)?"1":"0");
		
		pieces += "," + currentPlayer + "," + playerCount;
		pieces += "," + (renderer.shootingMode?"1":"0");
		
		index = 0;
		while(index<4){			
			pieces += "," + lastPlayedCameraAnglex[index];
			pieces += "," + lastPlayedCameraAngley[index];
			pieces += "," + lastPlayedCameraScale[index];
			pieces += "," + lastPlayedCameraDisp[index++];
		}
		
		pieces += "," + (notPlayed?"1":"0");
		
		index = 0;
		while(index<4){
			pieces += "," + lastPlayedDiskPosx[index];
			pieces += "," + lastPlayedDiskPosy[index++];
		}
		
		index = 0;
		while(index<20){
			pieces += "," + renderer.presents[index++];
		}
		
		pieces += "," + (changeTurn?"1":"0");
		pieces += "," + redPotState;
		
		pieces += "," + currentTurnWhites;
		pieces += "," + currentTurnBlacks;
		
		pieces += "," + dueWhites;
		pieces += "," + dueBlacks;
		
		pieces += "," + breakAtempts;
		pieces += "," + (strokeHitSomewhere?"1":"0");
		pieces += "," + gameFinished;
		
		dbAdapter.addValue(DB_PIECES_KEY, pieces);
	}
	
	void savePreprocessing() {
		// The live camera is stored under the view the controller restores on resume: the current
		// player's, or the fixed side's while the camera is fixed.
		int view = fixCamera ? fixCameraSide : currentPlayer;
		lastPlayedCameraAnglex[view] = renderer.xangle;
        lastPlayedCameraAngley[view] = renderer.yangle;
        lastPlayedCameraScale[view] = renderer.scale;
        lastPlayedCameraDisp[view] = renderer.eyedisp;
		// While piece 0 is being dragged outside shooting mode, its half-dragged position is
		// replaced by the last landed one before saving.
		if(!renderer.shootingMode && diskMoving){
			renderer.xposPieces[0] = lastLandedDiskX;
			renderer.yposPieces[0] = lastLandedDiskY;
		}
	}
	
	void unsavePieces(){		
		dbAdapter.addValue(DB_PIECES_KEY,"0");
		gameConfig.gameInProgress = false;
	}
	
	void updateScorePanel(){
		// Posts the shared ScoreUpadater to the UI thread; nothing is posted while activity is
		// null.
		if(activity!=null)activity.runOnUiThread(updator);
	}
	
	void showToast(String msg){
		toastDisplay.setText(msg);
		if(activity!=null)activity.runOnUiThread(toastDisplay);
	}
	
	void showGameFinished(boolean sameThread){
		String name;
		int type;
		// gameFinished 1 names seat 0 as the winner; any other value names seat 1.
		if(gameFinished == 1){
			name = gameConfig.getPlayerName(0);
			type = playerTypes[0];
		}else{
			name = gameConfig.getPlayerName(1);
			type = playerTypes[1];
		}
		finishDisplay.setWinner(name, type);
		// Callers already on the UI thread pass true and run the display directly; otherwise it is
		// posted.
		if(sameThread)
			finishDisplay.run();
		else
			activity.runOnUiThread(finishDisplay);
		gameConfig.gameInProgress = false;
	}
	
	void swapPlayers() {
		// Swaps the two seats' player ids, series scores and front player together, so each score
		// stays with its player.
		int temp = gameConfig.player[0];
		gameConfig.player[0] = gameConfig.player[1];
		gameConfig.player[1] = temp;
		
		temp = gameConfig.score1;
		gameConfig.score1 = gameConfig.score2;
		gameConfig.score2 = temp;
		if(gameConfig.frontPlayer==0)
			gameConfig.frontPlayer=1;
		else
			gameConfig.frontPlayer=0;
	}
	
	void recordGameFinished(){
		// gameId -1 means no stored series yet, so the series starts from 0-0 before this win is
		// added.
		if(gameConfig.gameId==-1){
			gameConfig.score1 = 0;
			gameConfig.score2 = 0;
		}
		if(gameFinished == 1){
			gameConfig.score1++;
		}else{
			gameConfig.score2++;
		}
		
		String p1 = gameConfig.getPlayerName(0);
		String p2 = gameConfig.getPlayerName(1);
		int s1 = gameConfig.score1;
		int s2 = gameConfig.score2;
		// The higher score and its player are stored first; for example 2-3 is stored as the
		// second player's name with 3, then 2.
		if(s2>s1){
			s1 = gameConfig.score2;
			s2 = gameConfig.score1;
			p1 = gameConfig.getPlayerName(1);
			p2 = gameConfig.getPlayerName(0);
		}
		
		try{
			Date date = new Date();
			// A new series row is created and its id is taken from getMaxId, so later games update
			// that row.
			if(gameConfig.gameId==-1){
				activity.scoreDbAdapter.createEntry(date, date, p1, p2, s1, s2);
				gameConfig.gameId = activity.scoreDbAdapter.getMaxId();				
			}else{
				activity.scoreDbAdapter.updateKey(gameConfig.gameId,date,p1,p2,s1,s2);
			}
		}catch(Exception e){
			showToast("Failed to save the game board record...");
		}
		
		/**for ranking*/
		int t1 = gameConfig.player[0];
		int t2 = gameConfig.player[1];
		// Ranking is updated only when the two seats hold different player ids.
		if(t1!=t2){
			boolean team1WonStatus = false;
			if(gameFinished==1) team1WonStatus = true;
			else if(gameFinished==2) team1WonStatus = false;
			
			// For addGame, redPotState 3 maps to 0, 13 maps to 1 and any other value maps to 2.
			int redPot = 2;
			if(redPotState==3)
				redPot = 0;
			else if(redPotState==13)
				redPot = 1;
			
			gameConfig.addGame(t1, t2, team1WonStatus, redPot);
		}
	}
	
	/*        
	        currentPlayer
	        notPlayed
	        redPotState
	        dueWhites
	        dueBlacks
	        breakAtempts
	        gameFinished
	        positions
	 */
	String remoteDump(){
		// Produces "0#" followed by 67 comma-separated values: 7 rule fields, then 20 triples of
		// x, y and presence.
		String pieces = "0";
		pieces += "#" + currentPlayer;
		pieces += "," + (notPlayed?"1":"0");
		pieces += "," + redPotState;
		pieces += "," + dueWhites;
		pieces += "," + dueBlacks;
		pieces += "," + breakAtempts;
		pieces += "," + gameFinished;

		int index = 0;
		while(index<20){
			pieces += "," + renderer.xposPieces[index];
			pieces += "," + renderer.yposPieces[index];
			pieces += "," + renderer.presents[index++];
		}
		return pieces;
	}
	
	void remoteRestoe(String dump){
		String[] values = dump.split(",");
		// Accepts exactly the 67 values that follow remoteDump's '#', in the same order; any other
		// count leaves the state untouched.
		if(values.length!=7+20*3)
			return;
		int player = Integer.parseInt(values[0]);
		// The seat index is checked against playerCount and playerTypes before any field is
		// overwritten.
		if(player<0 || player>=playerCount || player>=playerTypes.length)
			return;
		// Only these fields are restored; speeds, camera views and the per-turn counters keep
		// their current values.
		int count = 0;
		currentPlayer = Integer.parseInt(values[count++]);
		notPlayed = "1".equals(values[count++])?true:false;
		redPotState = Integer.parseInt(values[count++]);
		dueWhites = Integer.parseInt(values[count++]);
		dueBlacks = Integer.parseInt(values[count++]);
		breakAtempts = Integer.parseInt(values[count++]);
		gameFinished = Integer.parseInt(values[count++]);
		int index = 0;
		while(index<20){
			renderer.xposPieces[index] = Float.parseFloat(values[count++]);
			renderer.yposPieces[index] = Float.parseFloat(values[count++]);
			renderer.presents[index++] = Integer.parseInt(values[count++]);
		}
	}
}
