/*
 * Runs the game loop as a thread that ticks every SLEEP_TIME (20 ms) until done() or a finished
 * game. Each tick turns the touch state left in the engine into camera moves, piece rotation,
 * striker sliding or aiming, then steps a 2D physics model of 20 round pieces: index 0 is the
 * striker, 1 the queen, 2 to 10 whites and 11 to 19 blacks. Positions live in the renderer's
 * arrays and speeds in the engine's arrays, both shared by reference; each tick writes trial
 * values into the newpos/newspeed buffers, resolves collisions, then walls and friction, and
 * copies the result back. Once everything stops after a shot it waits some ticks, applies the
 * pocket, queen and penalty rules, changes turn and animates the camera and striker for the next
 * player. Network games also get throttled state messages.
 */
package com.evvabex.carrom3d;

import android.util.FloatMath;

import java.io.ObjectOutputStream;

/**
 * Blocking calls such as the camera, striker and piece-return animations run inside this thread
 * and sleep tick by tick, so game physics pauses while any of them plays.
 */
public class GameController extends Thread {
	/**
	 * Set once the aim pull has left the 0.045 dead zone during this drag. After that, coming back
	 * inside the dead zone arms a cancel cross instead of doing nothing.
	 */
	boolean diskEscapedThreashold = false;
	/**
	 * Longest aim vector seen during the current drag; readyCross draws the cancel cross along its
	 * reversed direction.
	 */
	float lastHighShootingX = 0;
	float lastHighShootingY = 0;
	/**
	 * Friction is a fixed amount taken off a piece's speed magnitude every tick in applyFriction
	 * and readyArrows; the striker uses the smaller value.
	 */
	final float DISK_FRICTION = 0.001f;
	final float PIECES_FRICTION = 0.0018f;
	/**
	 * Energy, in squared-speed units, lost on each collision; used as the constant term of the
	 * collision quadratic and in the energy rescale.
	 */
	final float HIT_ENERGY_LOSS = 0.00001f;
	final float BORDER_ENERGY_LOSS_SQR = 0.01f;
	/**
	 * 0.034906585 rad is 2 degrees: each rotate gesture event turns pieces 2 to 19 by this much
	 * about the board centre.
	 */
	final float PIECES_ROTATE_ANGLE = 0.034906585f;
	/**
	 * Converts the aim vector to a launch speed per tick. A full pull of 0.375 minus the 0.045
	 * dead zone gives 0.33, times 0.33 gives about 0.109 per tick.
	 */
	static final float SHOOT_DIST_SPEED_FACTOR = 0.33f;
	final float MIN_SPEED_AT_HOLE = 0.0036f;
	/**
	 * Tick counts between periodic network sends; the ping interval starts at this value and
	 * doubles in sendToNetwork.
	 */
	final int NETWORK_SEND_LIMIT = 50;
	final int NETWORK_PING_SEND_LIMIT = 50;
	/**
	 * Ticks counted since the last state send and the last ping; reset by sendShotToNetwork and by
	 * each send.
	 */
	int networkCounter = 0;
	int networkPingCounter = 0;
	/**
	 * Change flags raised by local input and cleared by sendToNetwork, which sends at most one
	 * kind per slot in the order rotation, striker, aim.
	 */
	boolean nt_rotatedPieces = false;
	boolean nt_diskMoved = false;
	boolean nt_shootingMoved = false;
	/**
	 * Table-top mode as last applied, so the loop reacts only when the setting changes.
	 */
	boolean trackTableTop = false;
	/**
	 * fixCamera value last applied; a difference from the engine's value triggers a camera save
	 * and re-transition.
	 */
	boolean trackFixedCamera;
	int network_ping_send_limit = NETWORK_PING_SEND_LIMIT;
	static final int SLEEP_TIME = 20;
	/**
	 * Relative weight alpha of the striker in collisionHandling; ordinary pieces use 1.
	 */
	static final float WEIGHT_FACTOR = 0.4f;
	/**
	 * In/out scratch for findPlaceToDisk: the wanted striker spot goes in, the free spot found
	 * comes out; placeDisk and adjustPlayerChange read the result.
	 */
	float currentDiskxpos=0, currentDiskypos=0;
	/**
	 * View index the saved camera was last restored for; -1 forces adjustPlayerChange to restore.
	 */
	int lastCameraChangedDir = -1;

	/**
	 * Results of findangles, read straight after each call.
	 */
	float costheta = 1.0f, sintheta = 0;
	/**
	 * Arrow buffers that readyArrows fills and then swaps with the renderer's; 16 slots match its
	 * segment limit.
	 */
	float[] arrowX = new float[16];
	float[] arrowY = new float[16];
	float[] arrowAngle = new float[16];
	float[] arrowLen = new float[16];

	GameEngine engine;
	GameRenderer renderer;
	/**
	 * speedx and speedy are the engine's own arrays; the new* arrays are per-tick trial values for
	 * all 20 pieces.
	 */
	float[] speedx, speedy, newspeedx, newspeedy, newposx, newposy;
	float[] lastPlayedDiskPosx, lastPlayedDiskPosy;
	/**
	 * Saved camera per view index, shared with the engine and written each time a view is left.
	 */
	float[] lastPlayedCameraAnglex, lastPlayedCameraAngley, lastPlayedCameraScale, lastPlayedCameraDisp;
	boolean[] lastPlayedCameraRatateXFirst;
	float[] lastPlayedCameraUpZ, lastPlayedCameraUpY;

	/**
	 * Piece indices ordered by distance from the striker for collisionHandling, with their squared
	 * distances; slot 0 stays the striker.
	 */
	int[] sortedItems;
	float[] sortedDists;

	/**
	 * Volatile so done() called from another thread is seen by the main loop and every animation
	 * loop that tests !done.
	 */
	volatile boolean done;

	/**
	 * Takes references, not copies, to the engine's and renderer's arrays, so both sides see every
	 * write; construct only after the engine has its renderer and arrays.
	 */
	GameController(GameEngine engine) {
		this.engine = engine;
		this.renderer = engine.renderer;
		this.speedx = engine.speedx;
		this.speedy = engine.speedy;
		newspeedx = new float[20];
		newspeedy = new float[20];
		newposx = new float[20];
		newposy = new float[20];
		this.lastPlayedDiskPosx = engine.lastPlayedDiskPosx;
		this.lastPlayedDiskPosy = engine.lastPlayedDiskPosy;
		this.lastPlayedCameraAnglex = engine.lastPlayedCameraAnglex;
		this.lastPlayedCameraAngley = engine.lastPlayedCameraAngley;
		this.lastPlayedCameraScale = engine.lastPlayedCameraScale;
		this.lastPlayedCameraDisp = engine.lastPlayedCameraDisp;

		lastPlayedCameraRatateXFirst = new boolean[4];
		lastPlayedCameraUpZ = new float[4];
		lastPlayedCameraUpY = new float[4];

		sortedItems = new int[20];
		// Slot 0 is never touched by the sort in collisionHandling, so the striker is always the
		// first item checked.
		sortedItems[0] = 0;
		sortedDists = new float[20];
		sortedDists[0] = 0;

		done = false;
	}

	/**
	 * Only raises the flag; the loop ends at its next check, running animations stop at their next
	 * step and sleepMe stops sleeping.
	 */
	public void done() {
		done = true;
	}

	/**
	 * Sets up per-game state, then repeats one tick: camera mode changes, touch handling, tap
	 * placement, pocket detection, trial move, collisions, stop detection, delayed turn change,
	 * mode toggle and network send.
	 */
	public void run() {
		int i, diskMoveMultiplier = 1;
		long currentTime, lastDiskChanged = 0;
		boolean changingPlayer = false, tableTop;
		// After motion stops the turn change fires when the counter passes 22; counting the tick
		// that found the stop, that is about 23 ticks or 460 ms.
		int changingPlayerIndex = 0, changingPlayerLimit = 22;

		// Seed the trial positions so pieces that never move in the first tick still hold valid
		// values.
		for (i=0;i<20;i++) {
			newposx[i] = renderer.xposPieces[i];
			newposy[i] = renderer.yposPieces[i];
			renderer.zRaised[i] = false;
		}
		// For the two-sided layouts, views 0 and 1 use opposite up vectors along Z so each player
		// sees the board from their own side.
		if (engine.playerCount != 4) {
			lastPlayedCameraRatateXFirst[0] = true;
			lastPlayedCameraUpZ[0] = -1;
			lastPlayedCameraUpY[0] = 0;
			lastPlayedCameraRatateXFirst[1] = true;
			lastPlayedCameraUpZ[1] = 1;
			lastPlayedCameraUpY[1] = 0;
		}
		renderer.aboutToCancel = false;
		// The striker's last landed spot starts from the current player's saved position.
		engine.lastLandedDiskX = lastPlayedDiskPosx[engine.currentPlayer];
		engine.lastLandedDiskY = lastPlayedDiskPosy[engine.currentPlayer];
		lastCameraChangedDir = -1;
		trackFixedCamera = engine.fixCamera;
		// First-time call without transition: only fixes the xangle sign and restores the saved
		// camera for the starting view.
		adjustPlayerChange(false, true);
		boolean diskJustMoved = false;
		diskEscapedThreashold = false;
		renderer.arrowReady = false;
		lastHighShootingX = 0;
		lastHighShootingY = 0;
		networkCounter = 0;
		networkPingCounter = 0;
		network_ping_send_limit = NETWORK_PING_SEND_LIMIT;
		nt_rotatedPieces = false;
		nt_diskMoved = false;
		nt_shootingMoved = false;

		// Initialised to the current setting so that an already active table-top mode is applied
		// once here and not seen as a toggle inside the loop.
		trackTableTop = (engine.activity != null && engine.gameConfig != null && engine.gameConfig.tableTop);
		if (trackTableTop)
			setTableTop(false);

		while (!done && engine.gameFinished == 0) {
			if (engine.notPlayed && !renderer.showArcs && engine.playerTypes[0] == 0) {
				// Activate the Arcs so that Breaking can be played
				renderer.showArcs  = true;
			}
			if (!engine.notPlayed && renderer.showArcs) {
				// Deactivate the Arcs as Breaking completed
				renderer.showArcs  = false;
			}
	
			if (engine.gameConfig != null && engine.gameConfig.isPlayingNetwok) {
				// In a network game no frame runs until the activity signals it is ready.
				if (!engine.activity.controllerReadyToGo) {
					// Not ready for the network game yet: no frame runs until it is
					sleepMe(SLEEP_TIME);
					continue;
				}
			}

			tableTop = (engine.activity != null && engine.gameConfig != null && engine.gameConfig.tableTop);
			boolean adjustViewChange = false;
			int tableTopCameraView = -1;
			// Switching table top on fixes the camera to the current player, animates xangle to
			// flat and zeroes both saved x angles so later restores stay flat.
			if (tableTop && !trackTableTop && engine.activity != null && engine.gameConfig != null) {
				// Turned On the Table Top Mode - Adjust Camera for this
				engine.gameConfig.frontPlayer = engine.currentPlayer;
				engine.fixCameraSide = engine.currentPlayer;
				engine.fixCamera = true;
				trackTableTop = tableTop;
				adjustViewChange = true;
				setTableTop(true);
				lastPlayedCameraAnglex[0] = 0;
				lastPlayedCameraAnglex[1] = 0;
			} else if (!tableTop && trackTableTop && engine.activity != null && engine.gameConfig != null) {
				// Turned Off the Table Top Mode - Adjust Camera for this
				engine.fixCamera = engine.gameConfig.cameraFixability;
				tableTopCameraView = engine.fixCameraSide;
				if (engine.playerTypes[0] == 0
				 && engine.playerTypes[1] == 0)
					engine.fixCamera = false;
				else if (engine.playerTypes[1] == 0)
					engine.fixCameraSide = 1;
				else
					engine.fixCameraSide = 0;
				trackTableTop = tableTop;
				lastPlayedCameraAnglex[0] = -30;
				lastPlayedCameraAnglex[1] = 30;

				// If the view stays the same the tilt is animated back to -30 or 30 here; if it
				// changes, the block below handles it with a full view change.
				int currentLocalView = engine.currentPlayer;
				if (engine.fixCamera) currentLocalView = engine.fixCameraSide;
				if (tableTopCameraView == currentLocalView)
					// No View Change - Restore View with Transition
					if (tableTopCameraView == 0) unsetTableTop(true, -30);
					else unsetTableTop(true, 30);
				else			
					// View Changed - adjust view without transition later
					adjustViewChange = true;
			}

			// On a fixed-camera toggle or a forced view change, the current camera is saved under
			// the view just left (the table-top view when leaving that mode) and
			// adjustPlayerChange moves to the new view.
			if (trackFixedCamera != engine.fixCamera || adjustViewChange) {
				int currentView = engine.currentPlayer;
				if (trackFixedCamera) currentView = engine.fixCameraSide;
				if (tableTopCameraView != -1) currentView = tableTopCameraView;
				// Marking the old view here makes adjustPlayerChange restore the saved camera only
				// when the new view differs from it.
				lastCameraChangedDir = currentView;

				// Save The current view angles of the gameplay
				lastPlayedCameraAnglex[currentView] = renderer.xangle;
				lastPlayedCameraAngley[currentView] = renderer.yangle;
				lastPlayedCameraScale[currentView] = renderer.scale;
				lastPlayedCameraDisp[currentView] = renderer.eyedisp;

				trackFixedCamera = engine.fixCamera;
				adjustPlayerChange(true, true);
			}
			// The save above may have stored the flat table-top tilt, so the saved x angles are
			// pinned back to -30 and 30.
			if (tableTopCameraView != -1) {
				lastPlayedCameraAnglex[0] = -30;
				lastPlayedCameraAnglex[1] = 30;
			}

			// Skip the Touch stuff while a local shot is in progress
			if (!engine.shootingProgress || engine.automatic || engine.activity == null) {
				if (engine.boardDoubleTapState == 3) {
					// User did Double Tap - Animate Zoom In/ Out based on Touch Point
					animateScale();
				}
	
				if (engine.moving && (engine.diffX != 0 || engine.diffY != 0)) {
					if (engine.rotateTouched && !engine.automatic) {
						float angle = 0;
						// Each event gives one fixed 2-degree step, whatever the drag length.
						// Vertical drags use diffY, flipped right of the middle; horizontal drags
						// use diffX, flipped in the upper half of the screen, so the motion reads
						// as turning around the screen centre.
						if (Math.abs(engine.diffY) >= Math.abs(engine.diffX)) {
							if (engine.rightFromMiddle) engine.diffY = -engine.diffY;
							if (engine.diffY > 0) angle = PIECES_ROTATE_ANGLE;
							else if (engine.diffY < 0) angle = -PIECES_ROTATE_ANGLE;
						} else {
							if (engine.currentY < renderer.screenHeight/2.0f) engine.diffX = -engine.diffX;
							if (engine.diffX > 0) angle = PIECES_ROTATE_ANGLE;
							else if (engine.diffX < 0) angle = -PIECES_ROTATE_ANGLE;
						}
	
						float ox, oy, len, cosa, sina, cosb, sinb, cosab, sinab;
						// Rotates each piece about the origin by angle addition: cos(a+b) = cos b
						// cos a - sin b sin a, keeping its radius. The striker and queen are not
						// turned. Example: (0.1, 0) turned 2 degrees becomes about (0.09994,
						// 0.00349).
						for (i=2;i<20;i++) {
							ox = renderer.xposPieces[i];
							oy = renderer.yposPieces[i];
							len = FloatMath.sqrt(ox*ox + oy*oy);
							cosa = ox/len;
							sina = oy/len;
							cosb = FloatMath.cos(angle);
							sinb = FloatMath.sin(angle);
							cosab = cosb*cosa-sinb*sina;
							sinab = sinb*cosa+cosb*sina;
							renderer.xposPieces[i] = len * cosab;
							renderer.yposPieces[i] = len * sinab;
						}
						// 57.295776 degrees per radian keeps the drawn arcs turning with the
						// pieces.
						renderer.arcAngle += 57.295776f * angle;
						// The delta is consumed and the start rebased, so the next event measures
						// only new movement.
						engine.diffX = engine.diffY = 0;
						engine.startX = engine.currentX;
						engine.startY = engine.currentY;
						nt_rotatedPieces = true;
					} else {
						int xdiff=0, ydiff=0;
						float eyediff = 0;
	
						// View 0 camera: vertical drags tilt xangle by 3 within -80..0, horizontal
						// drags pan yangle by 2 within -35..35, and middle-button drags shift
						// eyedisp by 0.05 within -0.7..0.7. Tilt is locked in table-top mode.
						if (!trackFixedCamera && engine.currentPlayer == 0
							|| trackFixedCamera && engine.fixCameraSide == 0) {
							if (Math.abs(engine.diffY) >= Math.abs(engine.diffX)) {
								if (!tableTop) {
									if (engine.diffY < 0 && renderer.xangle > -80) xdiff-=3;
									else if (engine.diffY > 0 && renderer.xangle < 0) xdiff+=3;
								}
							} else {
								if (!engine.middleTouched) {
									if (engine.currentY < renderer.screenHeight/2.0f) engine.diffX = -engine.diffX;
									if (engine.diffX > 0 && renderer.yangle < 35) ydiff+=2;
									else if (engine.diffX < 0 && renderer.yangle > -35) ydiff-=2;
								} else {
									// Middle Button Eye Center Move
									if (engine.diffX > 0 && renderer.eyedisp < 0.7) eyediff += 0.05;
									else if (engine.diffX < 0 && renderer.eyedisp > -0.7) eyediff -= 0.05;
								}
							}
						} else if (!trackFixedCamera && engine.currentPlayer == 1
							|| trackFixedCamera && engine.fixCameraSide == 1 && engine.playerCount == 2) {
							// View 1 mirrors view 0: tilt runs within 0..80 with opposite signs
							// and the middle-button eye shift is reversed. In fixed-camera mode it
							// applies only with two players; other views change nothing.
							if (Math.abs(engine.diffY) >= Math.abs(engine.diffX)) {
								if (!tableTop) {
									if (engine.diffY < 0 && renderer.xangle < 80) xdiff+=3;
									else if (engine.diffY > 0 && renderer.xangle > 0) xdiff-=3;
								}
							} else {
								if (!engine.middleTouched) {
									if (engine.currentY < renderer.screenHeight/2.0f) engine.diffX = -engine.diffX;
									if (engine.diffX > 0 && renderer.yangle < 35) ydiff+=2;
									else if (engine.diffX < 0 && renderer.yangle > -35) ydiff-=2;
								} else {
									// Middle Button Eye Center Move
									if (engine.diffX < 0 && renderer.eyedisp < 0.7) eyediff += 0.05;
									else if (engine.diffX > 0 && renderer.eyedisp > -0.7) eyediff -= 0.05;
								}
							}
						}
						// updateEye takes deltas in the order y angle, x angle, scale, eye
						// displacement.
						renderer.updateEye(ydiff, xdiff, 0, eyediff);
						engine.diffX = engine.diffY = 0;
	
						engine.startX = engine.currentX;
						engine.startY = engine.currentY;
					}
				}
				if (engine.scaling) {
					float scalediff = 0;
	
					// Each pinch event steps the scale by 0.05 within 0.8..1.6. scaleFactor is
					// reset so one event gives one step. The limits are tested half a step inside,
					// since summed float steps land just below 1.6 (or above 0.8) and one more
					// step would pass them.
					if (engine.scaleFactor > 1 ) {
						if (renderer.scale < 1.575f) scalediff = 0.05f;
					} else if (engine.scaleFactor < 1 ) {
						if (renderer.scale > 0.825f) scalediff = -0.05f;
					}
	
					engine.scaleFactor = 1;
					renderer.updateEye(0, 0, scalediff, 0);
				}
	
				// Copied once so every test below in this tick uses the same values.
				float diskCurrentX = engine.diskCurrentX;
				float diskCurrentY = engine.diskCurrentY;
				float diskStartX = engine.diskStartX;
				float diskStartY = engine.diskStartY;
	
				// Automatic players are asked to plan on every tick while no shot is running.
				if (!engine.shootingProgress && engine.autoPlayers[engine.currentPlayer] != null) {
					engine.autoPlayers[engine.currentPlayer].strategize();
				}
	
				if (renderer.shootingMode) {
					//
					// Drag & Shoot Mode
					//
					if (engine.diskMoving) {
						// Once the cancel cross is armed, further drags are ignored until release.
						if (!renderer.aboutToCancel) {
							float dist;
							boolean diskXChanged=false, diskYChanged=false;
							float shootingX = renderer.shootingX;
							float shootingY = renderer.shootingY;
							if (!engine.automatic) {
								// Single-finger aim: each axis is updated only when the drag moved
								// past 0.01 and that axis is still under 0.375 in that direction.
								// The aim is 0.75 of the drag, so a drag of 0.2 to the right gives
								// shootingX 0.15.
								if (!engine.moving && !engine.scaling) {
									if (diskCurrentX-diskStartX > 0.01 && shootingX < 0.375f) {
										shootingX = (diskCurrentX-diskStartX) * 0.75f;
										diskXChanged = true;
									} else if (diskCurrentX-diskStartX < -0.01 && shootingX > -0.375f) {
										shootingX = (diskCurrentX-diskStartX) * 0.75f;
										diskXChanged = true;
									}

									if (diskCurrentY-diskStartY > 0.01 && shootingY < 0.375f) {
										shootingY = (diskCurrentY-diskStartY) * 0.75f;
										diskYChanged = true;
									} else if (diskCurrentY-diskStartY < -0.01 && shootingY > -0.375f) {
										shootingY = (diskCurrentY-diskStartY) * 0.75f;
										diskYChanged = true;
									}
								} else {
									// During a move or pinch gesture the aim follows the drag
									// fully and is pulled back onto a circle of radius 0.375
									// (0.140625 is 0.375 squared).
									shootingX = (diskCurrentX-diskStartX) * 0.75f;
									shootingY = (diskCurrentY-diskStartY) * 0.75f;
									dist = shootingX*shootingX + shootingY*shootingY;
									if (!(dist < 0.140625f)) {
										dist = FloatMath.sqrt(dist);
										shootingX = 0.375f*shootingX/dist;
										shootingY = 0.375f*shootingY/dist;
									}
									renderer.shootingX = shootingX;
									diskXChanged = diskYChanged = true;
								}
							}
							// Automatic players set the aim directly, so it is re-clamped to 0.375
							// and the arrows rebuilt every tick. Inside the 0.045 dead zone the
							// cross is armed only if the pull left the zone earlier; outside it
							// the longest pull is recorded.
							if (diskXChanged || diskYChanged || engine.automatic) {
								if (diskMoveMultiplier < 8) diskMoveMultiplier += 2;	// Tricky Speed Control
								dist = FloatMath.sqrt(shootingX*shootingX + shootingY*shootingY);
								if (dist > 0.375f) {
									shootingX = 0.375f*shootingX/dist;
									shootingY = 0.375f*shootingY/dist;
								}
								renderer.shootingX = shootingX;
								renderer.shootingY = shootingY;
								readyArrows();
								renderer.readyToShoot = true;
								if (dist < 0.045f) {
									if (diskEscapedThreashold) {
										renderer.aboutToCancel = readyCross();
									} else renderer.aboutToCancel = false;
								} else {
									renderer.aboutToCancel = false;
									diskEscapedThreashold = true;
									if (dist*dist > lastHighShootingX*lastHighShootingX + lastHighShootingY*lastHighShootingY) {
										lastHighShootingX = shootingX;
										lastHighShootingY = shootingY;
									}
								}
								nt_shootingMoved = true;
							}
						}
					} else if (renderer.readyToShoot) {
						// On release the arrows are rebuilt once more; a pull outside the dead
						// zone shoots, a pull inside leaves shooting mode.
						readyArrows();
						float dist = FloatMath.sqrt(renderer.shootingX*renderer.shootingX +renderer.shootingY* renderer.shootingY);
						if (dist >= 0.045f) {
							// Sent before the aim is changed below, so the remote side gets the
							// pre-shot striker position and aim.
							sendShotToNetwork();

							// The dead zone is taken off the pull length: 0.375 becomes 0.33,
							// giving a speed of 0.33 x 0.33, about 0.109 per tick, opposite the
							// pull.
							renderer.shootingX = renderer.shootingX - renderer.shootingX * 0.045f / dist;
							renderer.shootingY = renderer.shootingY - renderer.shootingY * 0.045f / dist;
	
							speedx[0] = -renderer.shootingX * SHOOT_DIST_SPEED_FACTOR;
							speedy[0] = -renderer.shootingY * SHOOT_DIST_SPEED_FACTOR;
	
							// Launch the STRIKER Piece
							float speed = FloatMath.sqrt(speedx[0]*speedx[0] + speedy[0]*speedy[0]);
							// Animates the drawn aim point back toward the striker one speed step
							// per tick, sleeping the fraction left for the last step. With pull
							// 0.33 and speed 0.109: 0.33, 0.221, 0.112, 0.003, then a 0.6 ms
							// sleep.
							if (speed != 0) {
								engine.soundThread.playD(speed);
								while (!done) {
									float pos = FloatMath.sqrt(renderer.shootingX*renderer.shootingX +renderer.shootingY* renderer.shootingY);
									if (pos - speed < 0) {
										float sleep_time = SLEEP_TIME * pos / speed;
										sleepMe((long) sleep_time);
										break;
									}
									sleepMe(SLEEP_TIME);
									renderer.shootingX += speedx[0];
									renderer.shootingY += speedy[0];
								}
	
								// The striker's launch spot is saved so this player starts from it
								// next turn.
								engine.shootingProgress = true;
								lastPlayedDiskPosx[engine.currentPlayer] = renderer.xposPieces[0];
								lastPlayedDiskPosy[engine.currentPlayer] = renderer.yposPieces[0];
								engine.piecesMoving = true;
							}
						} else {
  							renderer.shootingMode = false;
						}
						// Aim state is reset on both outcomes; strokeHitSomewhere is cleared so
						// the break check sees only this shot.
						renderer.readyToShoot = false;
						renderer.arrowReady = false;
						renderer.shootingX = 0;
						renderer.shootingY = 0;
						lastHighShootingX = 0;
						lastHighShootingY = 0;
						diskMoveMultiplier = 1;
						renderer.aboutToCancel = false;
						diskEscapedThreashold = false;
						engine.strokeHitSomewhere = false;
					} else if (renderer.aboutToCancel) {
						renderer.readyToShoot = false;
						renderer.arrowReady = false;
						renderer.shootingX = 0;
						renderer.shootingY = 0;
						lastHighShootingX = 0;
						lastHighShootingY = 0;
						diskMoveMultiplier = 1;
						renderer.aboutToCancel = false;
						diskEscapedThreashold = false;
						engine.piecesMoving = false;
					}
				} else {
					//
					// Normal Disk Movement Mode
					//
					if (engine.diskMoving && !engine.automatic) {
						// Sliding only exists for two players. diskMoveMultiplier speeds up
						// repeated x moves: 1, 3, 5, 7, 9. Below 8 each move nudges x by 0.001
						// times the multiplier and needs a drag of 0.01 divided by it; at 9 x
						// follows 1.8 times the drag. x is clamped to -0.543..0.543.
						currentTime = System.currentTimeMillis();
						boolean diskXChanged=false, diskYChanged=false;
	
						float xpos = renderer.xposPieces[0];
						float ypos = renderer.yposPieces[0];
	
						if (engine.playerCount == 2) {
							if (diskCurrentX-diskStartX > 0.01 / diskMoveMultiplier && xpos < 0.543f) {
								if (diskMoveMultiplier >= 8) xpos += 1.8f * (diskCurrentX-diskStartX);
								else xpos += 0.001 * diskMoveMultiplier;
								if (xpos > 0.543f) xpos = 0.543f;
								diskXChanged = true;
							} else if (diskCurrentX-diskStartX < -0.01/diskMoveMultiplier && xpos > -0.543f) {
								if (diskMoveMultiplier >= 8) xpos += 1.8f * (diskCurrentX-diskStartX);
								else xpos -= 0.001*diskMoveMultiplier;
								if (xpos < -0.543f) xpos = -0.543f;
								diskXChanged = true;
							}
						}

						if (diskXChanged) {
							// The drag start is rebased only after a move, so small drags add up
							// until they pass the threshold.
							engine.diskStartX = diskCurrentX;
							if (diskMoveMultiplier < 8) diskMoveMultiplier += 2;	// Tricky Speed Control
							lastDiskChanged = currentTime;
						}
	
						// y moves by 0.001 within the player's baseline band, -0.64..-0.599 for
						// player 0 and 0.599..0.64 for player 1; each y move halves the
						// multiplier, 9 to 4 to 2 to 1.
						if (engine.playerCount == 2) {
							if (engine.currentPlayer == 0) {
								if (diskCurrentY-diskStartY > 0.01 && ypos < -0.59900004f) {
									ypos += 0.001;
									diskYChanged = true;
								} else if (diskCurrentY-diskStartY < -0.01 && ypos > -0.64000005f) {
									ypos -= 0.001;
									diskYChanged = true;
								}
							} else {
								if (diskCurrentY-diskStartY < -0.01 && ypos > 0.59900004f) {
									ypos -= 0.001;
									diskYChanged = true;
								} else if (diskCurrentY-diskStartY > 0.01 && ypos < 0.64000005f) {
									ypos += 0.001;
									diskYChanged = true;
								} 
							}
						}

						if (diskYChanged) {
							engine.diskStartY = diskCurrentY;
							if (diskMoveMultiplier > 1) diskMoveMultiplier /= 2;
							lastDiskChanged = currentTime;
						}
	
						// 0.108 is the striker radius 0.063 plus a piece radius 0.045. A blocked
						// spot is still shown, raised, but lastLanded keeps the last free one.
						if (diskXChanged || diskYChanged) {
							// Make Sure It Won't Overlap with another piece
							float radius = 0.10800001f;
							radius *= radius;	// Compare squared distances
							boolean better = true;
							for (i=1;i<20;i++) {
								if (renderer.presents[i] != 4) continue;
								if (distsq(xpos, ypos,
										renderer.xposPieces[i], renderer.yposPieces[i])< radius) {
									better = false;
									break;
								}
							}
							if (!better) {
								// Can't Move There
								renderer.zRaised[0] = true;
							} else {
								renderer.zRaised[0] = false;
								engine.lastLandedDiskX = xpos;
								engine.lastLandedDiskY = ypos;
							}
							renderer.xposPieces[0] = xpos;
							renderer.yposPieces[0] = ypos;
							nt_diskMoved = true;
						}
						// 500 ms with no move drops the slide speed back to the slowest.
						if (currentTime - lastDiskChanged > 500) diskMoveMultiplier = 1;	// Reset speed Adjustment
						diskJustMoved = true;
					} else {
						diskMoveMultiplier = 1;	// Reset speed Adjustment
					}
					// On release the striker is snapped to the nearest free spot along its line.
					if (!engine.diskMoving && diskJustMoved) {
						diskJustMoved = false;
						renderer.zRaised[0] = false;
	
						currentDiskxpos = renderer.xposPieces[0];
						currentDiskypos = renderer.yposPieces[0];
						findPlaceToDisk();
						engine.lastLandedDiskX = currentDiskxpos;
						engine.lastLandedDiskY = currentDiskypos;
	
						renderer.xposPieces[0] = engine.lastLandedDiskX;
						renderer.yposPieces[0] = engine.lastLandedDiskY;
						nt_diskMoved = true;
					}
				}
			}		// Touch State Detection Part End
	
			// A tap is accepted only in the current player's half: |x| under 0.606 and |y| between
			// 0.4415 and 0.7975 on their side. x comes from the tap, y stays, then the striker
			// slides to a free spot.
			if (!engine.automatic && engine.placingDisk && !renderer.shootingMode) {
	
				boolean placeIt = false;
				float diskxBorder = 0.606f;
				float upBorder = 0.44150004f;
				float downBorder = 0.7975001f;
	
				if (engine.playerCount != 4
					&& engine.currentPlayer == 1
					&& engine.placingDiskx > -diskxBorder && engine.placingDiskx < diskxBorder
					&& engine.placingDisky > upBorder && engine.placingDisky < downBorder) {
					// Good Place To Place Disk
					placeIt = true;
				} else if (engine.playerCount != 4
					&& engine.currentPlayer == 0
					&& engine.placingDiskx > -diskxBorder && engine.placingDiskx < diskxBorder
					&& engine.placingDisky < -upBorder && engine.placingDisky > -downBorder) {
					// Good Place To Place Disk
					placeIt = true;
				}
				if (placeIt) {
					currentDiskxpos = engine.placingDiskx;
					currentDiskypos = renderer.yposPieces[0];
					placeDisk();
					nt_diskMoved = true;
				}
			}		// Place Disk State Completed
			// Consumed every tick, so a rejected or skipped tap is not kept for later.
			engine.placingDisk = false;
	
	
			// ****************************************
			// Physics Implementation Starting Here
			// ****************************************
	
	
			boolean stillFalling = false;
			// presents holds 4 for a piece on the board, 0 for a pocketed one and 3..1 for the
			// ticks of its drop animation.
			for (i=0;i<20;i++) {
				if (renderer.presents[i] == 0) continue;

				if (renderer.presents[i] < 4) {
					// Simulate Drop Effect
					stillFalling = true;
					renderer.presents[i]--;
				} else {
					// 0.00099225 is 0.0315 squared: a piece whose centre comes within 0.0315 of
					// the hole centre (±0.837, ±0.837) in its quadrant falls in.
					float maxDistSq = 0.00099225f;
					float px = renderer.xposPieces[i];
					float py = renderer.yposPieces[i];
					float hx,hy;
					if (px >= 0) hx = 0.83699995f;
					else hx = -0.83699995f;
					if (py >= 0) hy = 0.83699995f;
					else hy = -0.83699995f;
					if (hx != 0 && hy != 0 && distsq(hx, hy, px, py) < maxDistSq) {
						float speed = FloatMath.sqrt(engine.speedx[i]*engine.speedx[i] + engine.speedy[i]*engine.speedy[i]);
						if (i == 0)
							engine.soundThread.playDhole(speed);
						else
							engine.soundThread.playPhole(speed);

						// The piece is snapped to the hole and stopped, and its countdown starts;
						// three more ticks bring presents to 0.
						stillFalling = true;
						renderer.presents[i]--;
						renderer.xposPieces[i] = hx;
						renderer.yposPieces[i] = hy;
						engine.speedx[i] = engine.speedy[i] = 0;

						// The queen keeps the turn and marks redPotState 1; a white keeps it only
						// for player 0, a black only for player 1, but both are always counted.
						if (engine.playerCount != 4) {
							// Count the pieces pocketed this turn
							if (i == 1 && engine.redPotState == 0) {
								// Queen is pocketed
								engine.changeTurn = false;
								engine.redPotState = 1;
							} else if (i >= 2 && i <= 10) {
								if (engine.currentPlayer == 0) engine.changeTurn = false;
								engine.currentTurnWhites++;
								engine.pocketedWhites++;
								engine.updateScorePanel();
							} else if (i >= 11 && i < 20) {
								if (engine.currentPlayer == 1) engine.changeTurn = false;
								engine.currentTurnBlacks++;
								engine.pocketedBlacks++;
								engine.updateScorePanel();
							}
						}
					}
				}
			}

			//
			// Simulate Move
			//
			boolean mayCollide = false;
			// Trial step: present pieces with speed advance by one speed step; all others are
			// copied unchanged. Any moving piece above index 1 counts as the stroke having hit
			// something.
			for (i=0;i<20;i++) {
				if (renderer.presents[i] != 4) {
					newposx[i] = renderer.xposPieces[i];
					newposy[i] = renderer.yposPieces[i];
					newspeedx[i] = speedx[i];
					newspeedy[i] = speedy[i];
				} else if (speedx[i] == 0 && speedy[i] == 0) {
					newposx[i] = renderer.xposPieces[i];
					newposy[i] = renderer.yposPieces[i];
					newspeedx[i] = speedx[i];
					newspeedy[i] = speedy[i];
				} else {
					newposx[i] = renderer.xposPieces[i] + speedx[i];
					newposy[i] = renderer.yposPieces[i] + speedy[i];
					newspeedx[i] = speedx[i];
					newspeedy[i] = speedy[i];
					if (i > 1) engine.strokeHitSomewhere = true;
					mayCollide = true;
				}
			}

			// Collisions adjust the trial arrays first; then finishspeedup applies walls and
			// friction and writes back only pieces that still have speed.
			if (mayCollide) {
				collisionHandling();	// See below
	
				for (i=0;i<20;i++) {
					if (newspeedx[i] != 0 || newspeedy[i] != 0)
						finishspeedup(i);	// See below
				}
			}

			boolean movingAnything = false;
			float newspeedi;
			// Motion continues while any piece is faster than 0.001 or still in its drop
			// animation.
			if (stillFalling || mayCollide) {
				for (i=0;i<20;i++) {
					newspeedi = FloatMath.sqrt(newspeedx[i]*newspeedx[i]+newspeedy[i]*newspeedy[i]);
					if (newspeedi > 0.001 || renderer.presents[i] != 0 && renderer.presents[i] != 4)
						movingAnything = true;
				}
			}
	
			if (!movingAnything) {
				// The first still tick after a shot zeroes every speed and starts the turn-change
				// countdown.
				if (engine.shootingProgress) {
					if (!changingPlayer) {
						changingPlayer = true;
						changingPlayerIndex = 0;
						for (i=0;i<20;i++) {
							newspeedx[i] = speedx[i] = 0;
							newspeedy[i] = speedy[i] = 0;
						}
					}
				}
				// While idle in a two-sided game the striker is held inside the current player's
				// baseline band and -0.543..0.543 in x.
				if (!engine.shootingProgress && !changingPlayer && !engine.automatic && engine.playerCount != 4) {
					// On 2 Players, Keep The Disk In Its Own Ground
					if (engine.currentPlayer == 0) {
						if (renderer.yposPieces[0] < -0.64000005f)
							renderer.yposPieces[0] = -0.64000005f;
						else if (renderer.yposPieces[0] > -0.59900004f) renderer.yposPieces[0] = -0.59900004f;
					} else {
						if (renderer.yposPieces[0] > 0.64000005f)
							renderer.yposPieces[0] = 0.64000005f;
						else if (renderer.yposPieces[0] < 0.59900004f) renderer.yposPieces[0] = 0.59900004f;
					}
					if (renderer.xposPieces[0] > 0.543f) {
						renderer.xposPieces[0] = 0.543f;
					} else if (renderer.xposPieces[0] < -0.543f) {
						renderer.xposPieces[0] = -0.543f;
					}
				}
			}
	
			// Turn change, run once per shot after the countdown.
			if (changingPlayer && ++changingPlayerIndex > changingPlayerLimit) {
				// Wait Few Jiffies After Completing Moves
				changingPlayer = false;
				engine.shootingProgress = false;
				renderer.showArcs = false;
				int playerIndex = engine.currentPlayer;
				int currentView = playerIndex;
				if (trackFixedCamera) currentView = engine.fixCameraSide;
				// The camera of the view just used is saved so it is restored the next time that
				// view comes back.
				lastPlayedCameraAnglex[currentView] = renderer.xangle;
				lastPlayedCameraAngley[currentView] = renderer.yangle;
				lastPlayedCameraScale[currentView] = renderer.scale;
				lastPlayedCameraDisp[currentView] = renderer.eyedisp;
	
				// A pocketed striker is a foul; a queen pocketed in the same shot is returned.
				boolean penalties = (renderer.presents[0] < 4);	// Pocketed Striker
				if (penalties) {
					engine.showToast("Penalizing for pocketing the striker.");
					checkPenalties(playerIndex);	// See Below
					if (engine.redPotState == 1) {
						replacePiece(1);	// See Below
						engine.redPotState = 0;
					}
				}
				// Queen cover: redPotState 1 (pocketed this shot) or 2 (one follow-up allowed)
				// becomes covered, 3 for player 0 and 13 for player 1, when that player pocketed
				// their own colour this turn.
				if ((engine.redPotState == 1 || engine.redPotState == 2) && engine.playerCount != 4) {
					if (playerIndex == 0 && engine.currentTurnWhites > 0) {
						engine.redPotState = 3;
						engine.showToast("Queen is covered.");
					} else if (playerIndex == 1 && engine.currentTurnBlacks > 0) {
						engine.redPotState = 13;
						engine.showToast("Queen is covered.");
					}
				}
				if (playerIndex == 0 && engine.currentTurnBlacks > 0
					&& engine.currentTurnWhites == 0) {
					engine.showToast("Pockected opposite piece" + (engine.currentTurnBlacks > 1 ? "s" : "") + ".");
				} else if (playerIndex == 1 && engine.currentTurnBlacks == 0
					&& engine.currentTurnWhites > 0) {
					engine.showToast("Pockected opposite piece" + (engine.currentTurnWhites > 1 ? "s" : "") + ".");
				}

				if (engine.activity != null) {
					engine.updateScorePanel();
					// finishGame counts pieces from presents, so it must run after the queen
					// return above; a decided game ends the thread here.
					finishGame();	// See Below
					if (engine.gameFinished != 0) {
						engine.recordGameFinished();
						engine.showGameFinished(false);
						done = true;	// Stop This Loop Immediately as Game Over
						return;
					}
	
					// State 2 means the follow-up shot missed, so the queen goes back. Trace:
					// queen pocketed with no white gives 1, changed to 2 here; the turn was kept,
					// and if the next shot pockets no white it stays 2, returns here and resets to
					// 0.
					if (engine.redPotState == 2) {
						// Queen was not covered - put it back
						replacePiece(1);	// See Below
						engine.redPotState = 0;
					} else if (engine.redPotState == 1) {
						engine.redPotState = 2;
						String piece = "white";
						if (playerIndex == 1) piece = "black";
						engine.showToast("Pocket a " + piece + " piece to cover the Queen in this shot.");
					}

					// Due pieces from fouls are returned before the score is shown.
					performPenalties();	// See Below
					engine.updateScorePanel();
	
					// During the break, a shot that moved no piece beyond the queen uses up one
					// attempt and keeps the turn while attempts remain.
					if (engine.notPlayed && !engine.strokeHitSomewhere) {
						engine.breakAtempts--;
						if (engine.breakAtempts > 0) {
							engine.changeTurn = false;
							engine.showToast("Retry the break. " + engine.breakAtempts
									+ " attempt" + (engine.breakAtempts>1 ? "s" : "") + " left.");
						} else {
							engine.notPlayed = false;
						}
					}
					if (engine.strokeHitSomewhere) {
						engine.notPlayed = false;
					}
	
					if (engine.changeTurn) {
						// Turns pass in order modulo playerCount.
						engine.currentPlayer = (playerIndex+1)%engine.playerCount;
					}
				}
	
				// The striker always comes back on the board, pocketed or not.
				renderer.presents[0] = 4;
				engine.doubleTapState = 0;
				renderer.shootingMode = false;
				adjustPlayerChange(true, false);
				// Reset only after adjustPlayerChange, which reads changeTurn to decide whether to
				// turn the camera.
				engine.changeTurn = true;	// Reset After Player Change
				engine.currentTurnWhites = 0; engine.currentTurnBlacks = 0;
				// Update Player State in AutoPlayers
				if (engine.activity != null) {
					engine.updateAutoPlayerChange();
				}
				// Every automatic player forgets its plan for the new turn.
				for (i=0;i<engine.playerCount;i++) {
					if (engine.autoPlayers[i] != null) engine.autoPlayers[i].reset();
				}
				engine.piecesMoving = false;
			}
	
	  		// A double tap toggles between sliding and aiming and clears any aim.
	  		if (engine.doubleTapState == 3) {
	  			// Double tap toggles the Drag & Shoot Mode
	  			renderer.shootingMode = !renderer.shootingMode;
  				engine.doubleTapState = 0;
				diskMoveMultiplier = 1;
				renderer.shootingX = 0;
				renderer.shootingY = 0;
			}
  
  			// Called every tick; sendToNetwork throttles itself.
  			if (engine.gameConfig != null && engine.gameConfig.isPlayingNetwok) {
  				sendToNetwork();
			}
			sleepMe(SLEEP_TIME);
		}
	}

	/**
	 * Interruptions are swallowed; once done is set it returns at once so animations end quickly.
	 */
	void sleepMe(long time) {
		if (!done) try {
			sleep(time);
		} catch (InterruptedException e) { }
	}

	/**
	 * Searches along x from currentDiskxpos in 0.01 steps, right then left at each offset and
	 * starting with the spot itself, for a place at least 0.108 from every present piece and
	 * outside the two end zones. Only the two-player layout is searched; the result stays in
	 * currentDiskxpos/currentDiskypos.
	 */
	void findPlaceToDisk() {
		boolean failed = true;
		int i, j;
		float[] xs = renderer.xposPieces;
		float[] ys = renderer.yposPieces;
		
		if (currentDiskxpos > 0.543f) currentDiskxpos = 0.543f;
		if (currentDiskxpos < -0.543f) currentDiskxpos = -0.543f;

		float radius = 0.10800001f;
		radius *= radius;	// Compare squared distances
		float cutRadius = 0.09900001f;
		float newxpos, newypos;

		boolean better;
		j = 0;

		// Search outwards on both sides for a free spot
		while (failed) {
			// Example: starting at x 0, offsets grow until 0.55, where both sides pass ±0.543 and
			// the position is left as clamped.
			float offset = 0.01f*j;

			if (engine.playerCount == 2) {
				if (currentDiskxpos+offset > 0.543f && currentDiskxpos-offset < -0.543f)
					return;
				// Move Right Side
				newxpos = currentDiskxpos+offset;
				newypos = currentDiskypos;
				better = true;
				// The end zones reject x between -0.523 and -0.444 (-0.543 + 0.099) and between
				// 0.444 and 0.523; x 0.48 is refused.
				boolean cut = ( newxpos > -0.5229999828338623 && newxpos < -0.543f+cutRadius
						|| newxpos < 0.5229999828338623 && newxpos > 0.543f-cutRadius);
				if (newxpos < 0.543f && !cut) {
					for (i=1;i<20;i++) {
						if (renderer.presents[i] != 4) continue;
						if (distsq(newxpos, newypos, xs[i], ys[i]) < radius) {
							better = false;
							break;
						}
					}
					if (better) {
						currentDiskxpos = newxpos;
						currentDiskypos = newypos;
						return;
					}
				}
	
				// Move Left Side
				newxpos = currentDiskxpos-offset;
				newypos = currentDiskypos;
				better = true;
				cut = ( newxpos > -0.5229999828338623 && newxpos < -0.543f+cutRadius
						|| newxpos < 0.5229999828338623 && newxpos > 0.543f-cutRadius);
				if (newxpos > -0.543f && !cut) {
					for (i=1;i<20;i++) {
						if (renderer.presents[i] != 4) continue;
						if (distsq(newxpos, newypos, xs[i], ys[i]) < radius) {
							better = false;
							break;
						}
					}
					if (better) {
						currentDiskxpos = newxpos;
						currentDiskypos = newypos;
						return;
					}
				}
			}

			j++;
		}
	}

	//
	// Move Camera Steady
	void adjustPlayerChange(boolean transition, boolean firstTime) {
		// Moves the camera and striker to the current player's view. With transition it finds the
		// player's saved striker spot and animates both over 20 ticks (about 400 ms); the camera
		// turns only when changeTurn is set and the view differs. Finally it restores the saved
		// camera.
		int currentView = engine.currentPlayer;
		if (trackFixedCamera) currentView = engine.fixCameraSide;

		// Keeps saved tilts in their sign convention: view 0 negative, view 1 positive.
		if (lastPlayedCameraAnglex[0] > 0) lastPlayedCameraAnglex[0] = -lastPlayedCameraAnglex[0];
		if (lastPlayedCameraAnglex[1] < 0) lastPlayedCameraAnglex[1] = -lastPlayedCameraAnglex[1];

		if (transition) {
			currentDiskxpos = lastPlayedDiskPosx[engine.currentPlayer];
			currentDiskypos = lastPlayedDiskPosy[engine.currentPlayer];

			// Move Disk From Old To New
			findPlaceToDisk();
			int totalSteps = 20;
			if (engine.playerCount == 2) {
				// The yangle step swings the camera half a turn: current 10 and saved 0 give (180
				// - 10 + 0) / 20 = 8.5 degrees per step. The x tilt target is the negated saved
				// tilt, the other side's sign.
				float yangleDiff = (180 - renderer.yangle
						+ lastPlayedCameraAngley[currentView]) / totalSteps;
				float xangleDiff = (-lastPlayedCameraAnglex[currentView] - renderer.xangle)
						/ totalSteps;
				float scaleDiff = (lastPlayedCameraScale[currentView] - renderer.scale)
						/ totalSteps;
				float eyeDiff = (-lastPlayedCameraDisp[currentView] - renderer.eyedisp)
						/ totalSteps;

				float xposdiff = (currentDiskxpos - renderer.xposPieces[0]) / totalSteps;
				float yposdiff = (currentDiskypos - renderer.yposPieces[0]) / totalSteps;

				// The striker is shown raised while sliding, except on the first call where it
				// does not move.
				if (!firstTime) renderer.zRaised[0] = true;
				for (int i = 0; i < totalSteps && !done; i++) {
					if (engine.changeTurn && lastCameraChangedDir != currentView)
						renderer.updateEye(yangleDiff, xangleDiff, scaleDiff, eyeDiff);
					if (!firstTime) {
						renderer.xposPieces[0] += xposdiff;
						renderer.yposPieces[0] += yposdiff;
					}
					sleepMe(SLEEP_TIME);
				}
			}

			if (!firstTime) {
				renderer.xposPieces[0] = currentDiskxpos;
				renderer.yposPieces[0] = currentDiskypos;
				renderer.zRaised[0] = false;
			}

			engine.lastLandedDiskX = currentDiskxpos;
			engine.lastLandedDiskY = currentDiskypos;
		}

		// Makes the current tilt sign match the view before any restore.
		if (currentView == 0 && renderer.xangle > 0) {
			renderer.xangle = -renderer.xangle;
			renderer.updateEye(0, 0, 0, 0);
		} else if (currentView == 1 && renderer.xangle < 0) {
			renderer.xangle = -renderer.xangle;
			renderer.updateEye(0, 0, 0, 0);
		}

		// Restores the whole saved camera, snapping away the small drift left by the stepped
		// animation.
		if (lastCameraChangedDir != currentView) {
			// Restore Camera Angle
			renderer.xangle = lastPlayedCameraAnglex[currentView];
			renderer.yangle = lastPlayedCameraAngley[currentView];
			renderer.scale = lastPlayedCameraScale[currentView];
			renderer.eyedisp = lastPlayedCameraDisp[currentView];
			renderer.rotateXFirst = lastPlayedCameraRatateXFirst[currentView];
			renderer.upZ = lastPlayedCameraUpZ[currentView];
			renderer.upY = lastPlayedCameraUpY[currentView];	
			renderer.updateEye(0, 0, 0, 0);
			lastCameraChangedDir = currentView;
		}
	}

	/**
	 * Tilts the camera to flat over 20 ticks, then sets xangle to exactly 0 to remove rounding
	 * left by the steps.
	 */
	void setTableTop(boolean transition) {
		if (transition) {
			int totalSteps = 20;
			float xangleDiff = (0 - renderer.xangle) / totalSteps;
	
			int i;
			for (i = 0; i < totalSteps && !done; i++) {
				renderer.updateEye(0, xangleDiff, 0, 0);
				sleepMe(SLEEP_TIME);
			}
		}

		renderer.xangle = 0;
		renderer.updateEye(0, 0, 0, 0);
	}

	/**
	 * Adds resetAngle / 20 per tick starting from the flat table-top tilt, then sets the exact
	 * angle.
	 */
	void unsetTableTop(boolean transition, float resetAngle) {
		if (transition) {
			int totalSteps = 20;
			float xangleDiff = resetAngle / totalSteps;

			int i;
			for (i = 0; i < totalSteps && !done; i++) {
				renderer.updateEye(0, xangleDiff, 0, 0);
				sleepMe(SLEEP_TIME);
			}
		}
		renderer.xangle = resetAngle;
		renderer.updateEye(0, 0, 0, 0);
	}

	/**
	 * Reflects a piece off the walls, applies friction and commits its trial state. The wall line
	 * is 0.9 minus the radius: 0.855 for pieces, 0.837 for the striker. Example: x 0.87 against
	 * 0.855 becomes 0.84, and speed 0.05 becomes -0.04, as the reversed speed is nudged 0.01
	 * toward the centre.
	 */
	void finishspeedup(int i) {
		// Adjust Collision with Borders and Friction
		float wallSpeed = 0;
		float radius = 0.045f;
		if (i == 0) radius = 0.063f;
		float boundry = 0.9f - radius;

		boolean hitBoundry = false;

		if (newposx[i] > boundry) {
			newposx[i] = boundry - (newposx[i] - boundry);
			newspeedx[i] = -newspeedx[i]+0.01f;
			wallSpeed = -newspeedx[i];
			hitBoundry = true;
		} else if (newposx[i] < -boundry) {
			newposx[i] = -boundry + (-boundry - newposx[i]);
			newspeedx[i] = -newspeedx[i]-0.01f;
			wallSpeed = newspeedx[i];
			hitBoundry = true;
		}
		if (newposy[i] > boundry) {
			newposy[i] = boundry - (newposy[i] - boundry);
			newspeedy[i] = -newspeedy[i]+0.01f;
			wallSpeed = -newspeedy[i];
			hitBoundry = true;
		} else if (newposy[i] < -boundry) {
			newposy[i] = -boundry + (-boundry - newposy[i]);
			newspeedy[i] = -newspeedy[i]-0.01f;
			wallSpeed = newspeedy[i];
			hitBoundry = true;
		}

		if (hitBoundry) {
			// Pieces in their drop animation make no wall sound.
			if (renderer.presents[i] == 4) {
				if (i == 0)
					engine.soundThread.playDwall(wallSpeed);
				else
					engine.soundThread.playPwall(wallSpeed);
			}
		}

		applyFriction(i);

		speedx[i] = newspeedx[i];
		speedy[i] = newspeedy[i];
		renderer.xposPieces[i] = newposx[i];
		renderer.yposPieces[i] = newposy[i];
		return;
	}

	/**
	 * Takes a fixed friction off the speed magnitude, keeping direction. A piece at 0.01 per tick
	 * drops to 0.0082, factor 0.82; the striker loses 0.001 per tick, so a 0.109 launch stops in
	 * about 108 ticks with no hits. Below 0.001 the piece stops.
	 */
	void applyFriction(int i) {
		float fricspeedi;
		float friction = PIECES_FRICTION;
		if (i == 0) friction = DISK_FRICTION;
		float newspeedi = FloatMath.sqrt(newspeedx[i]* newspeedx[i]
		                + newspeedy[i] * newspeedy[i]);
		fricspeedi = newspeedi - friction;
		float fricfactor;
		if (fricspeedi <= 0) fricfactor = 0;
		else fricfactor = fricspeedi / newspeedi;
		newspeedx[i] *= fricfactor;
		newspeedy[i] *= fricfactor;
		if (FloatMath.sqrt(newspeedx[i]* newspeedx[i]
	    		+ newspeedy[i] * newspeedy[i]) < 0.001) {
			// Too slow - stop the piece
			newspeedx[i] = 0;
			newspeedy[i] = 0;
		}
	}

	/**
	 * Sorts pieces by distance from the striker, then runs up to 20 passes over every pair in that
	 * order, resolving each pair that overlaps (centres within 0.09, or 0.108 with the striker)
	 * while moving relative to each other. Passes stop early when one finds nothing. Also plays
	 * one combined hit sound.
	 */
	void collisionHandling() {
		int i,j,k,s,t,cur;
		float nposxi, nposyi, r, p, q, a, b, c, bsq4ac;
		float mustdist, dist, distsq, u2, u2x, u2y, v2x, v2y;
		float cosbeta, n, alpha, innerRadius, ijx, ijy, ij, speedi, speedj;
		float px, py, rx, ry, cosalpha, sinalpha, bt;
		float btposxi, btposyi, btposxj, btposyj;
		float v1x, v1y, v1;
		float halfChordSq;
		float hitEnergyLoss;
		float soundSpeed = 0;
		int soundCount = 0;

		boolean foundSomething = true;
		for (i = 1; i < 20; i++) {
			if (renderer.presents[i] != 4) {
				// Absent pieces get distance 10, more than any board distance, so they sort last.
				sortedDists[i] = 10.f;
			} else {
				sortedDists[i] = distsq(newposx[i], newposy[i],
				 	newposx[0], newposy[0]);
			}
			sortedItems[i] = i;
		}
		// Sort According to distance from Disk
		for (i = 2; i < 20; i++) {
			cur = sortedItems[i];
			dist = sortedDists[i];
			// Insertion sort over slots 1..19; j never reaches 0, so the striker keeps slot 0.
			for (j = i - 1; j > 0 && sortedDists[j] > dist; j--) {
				sortedDists[j + 1] = sortedDists[j];
				sortedItems[j + 1] = sortedItems[j];
			}
			if (++j != i) {
				sortedDists[j] = dist;
				sortedItems[j] = cur;
			}
		}

		// Repeat until no more collisions are found
		for (k = 0; k < 20 && foundSomething; k++) {
			foundSomething = false;
			hitEnergyLoss = HIT_ENERGY_LOSS;
			for (s = 0; s < 20; s++) {
				i = sortedItems[s];
				if (renderer.presents[i] != 4)
					continue;
				innerRadius = 0.045f;
				alpha = 1.0f;	// weight of piece
				// The striker is 1.4 times a piece's radius (0.063) with weight 0.4.
				if (i == 0) {
					innerRadius = innerRadius * 1.4f;
					alpha = WEIGHT_FACTOR;
				}
				for (t = s + 1; t < 20; t++) {
					j = sortedItems[t];
					if (renderer.presents[j] != 4)
						continue;
					mustdist = innerRadius + 0.045f;
					distsq = distsq(newposx[i],
							newposy[i], newposx[j],
							newposy[j]);
					if (distsq > mustdist * mustdist)
						continue;
					// Relative Motion
					if (i != 0) {
						// For two pieces, the one at rest becomes j so the moving one is i; the
						// striker always stays i.
						if (newspeedx[i] == 0
								&& newspeedy[i] == 0) {
							// Let the moving piece be i
							cur = i;
							i = j;
							j = cur;
						}
					}
					// Relative velocity of i in j's frame; pairs with none are skipped as they
					// cannot be closing.
					v1x = newspeedx[i] - newspeedx[j];
					v1y = newspeedy[i] - newspeedy[j];
					if (v1x == 0 && v1y == 0)
						continue;
					v1 = FloatMath.sqrt(v1x * v1x + v1y
							* v1y);
					foundSomething = true;
					px = newposx[j] - newposx[i];
					py = newposy[j] - newposy[i];
					p = FloatMath.sqrt(px * px + py * py);
					if (p > 0) {
						// findangles gives the angle between the line i to j and the reversed
						// relative velocity.
						findangles(px, py, -v1x, -v1y);
						cosalpha = costheta;
						sinalpha = sintheta;
					} else {
						// Centered Colliding
						cosalpha = 1.0f;
						sinalpha = 0f;
					}
					// r is how far i must go back along its relative velocity so the centres are
					// exactly q apart. Head-on with centres 0.08 apart: cosalpha is -1, so r =
					// -0.08 + 0.09 = 0.01. cosbeta is the cosine of the hit angle, 1 head-on.
					q = mustdist;
					halfChordSq = q * q - p * p * sinalpha * sinalpha;
					// Distance to move back along the relative velocity to the touching point
					r = p * cosalpha + FloatMath.sqrt(halfChordSq);
					rx = r * v1x / v1;
					ry = r * v1y / v1;
					cosbeta = FloatMath.sqrt(q * q - p * p
						 	* sinalpha * sinalpha) / q;
					// Find New Positions
					nposxi = newposx[i] - rx;
					nposyi = newposy[i] - ry;
					// Solve for the speed given to j
					a = alpha * alpha + alpha;
					b = -2.0f * alpha * v1 * cosbeta;
					c = hitEnergyLoss;
					bsq4ac = b*b - 4*a*c;
					if (bsq4ac > 0)
						bsq4ac = FloatMath.sqrt(bsq4ac);
					else
						bsq4ac = 0;
					// The larger root is used; a negative discriminant is treated as zero.
					u2 = (-b + bsq4ac) / (2 * a);
					ijx = newposx[j] - nposxi;
					ijy = newposy[j] - nposyi;
					ij = FloatMath.sqrt(ijx * ijx + ijy
							* ijy);
					u2x = u2 * ijx / ij;
					u2y = u2 * ijy / ij;
					v2x = -alpha * u2x + v1x;
					v2y = -alpha * u2y + v1y;
					// bt is the part of this tick to rewind, at most one tick: both pieces go back
					// bt along their old speeds and forward bt along the new ones.
					bt = r / v1;
					if (bt > 1) {
						bt = 1;
					}
					// Only hits with relative speed above 0.01 and one piece above 0.01 make
					// sound; the strongest head-on component sets the volume.
					if (v1 > 0.01) {
						speedi = FloatMath
								.sqrt(newspeedx[i]
										* newspeedx[i]
										+ newspeedy[i]
	      								* newspeedy[i]);
						speedj = FloatMath
	      						.sqrt(newspeedx[j]
	      								* newspeedx[j]
	      								+ newspeedy[j]
	      								* newspeedy[j]);
						if (speedi > 0.01 || speedj > 0.01) {
							soundCount++;
							float newSoundSpeed = v1 * cosbeta;
							if (soundSpeed < newSoundSpeed)
								soundSpeed = newSoundSpeed;
						}
					}

					btposxi = newposx[i] - newspeedx[i] * bt;
					btposyi = newposy[i] - newspeedy[i] * bt;
					btposxj = newposx[j] - newspeedx[j] * bt;
					btposyj = newposy[j] - newspeedy[j] * bt;
					float oldspeedxj = newspeedx[j];
					float oldspeedyj = newspeedy[j];
					float oldspeedxi = newspeedx[i];
					float oldspeedyi = newspeedy[i];
					// New speeds are moved back to the table frame by adding j's old velocity.
					float newspeedxi = v2x + oldspeedxj;
					float newspeedyi = v2y + oldspeedyj;
					float newspeedxj = u2x + oldspeedxj;
					float newspeedyj = u2y + oldspeedyj;
					// Scale the new speeds to the expected energy
					float a_energy = oldspeedxi * oldspeedxi
							+ oldspeedyi * oldspeedyi
							+ (oldspeedxj * oldspeedxj + oldspeedyj
									* oldspeedyj)
							* alpha - hitEnergyLoss;
					float b_energy = newspeedxi * newspeedxi
							+ newspeedyi * newspeedyi
							+ (newspeedxj * newspeedxj + newspeedyj
									* newspeedyj) * alpha;
					// Both speeds are scaled by one factor so weighted energy (j weighted by
					// alpha) equals the old total minus the loss; if nothing is left both stop.
					if (a_energy <= 0) {
						newspeedx[i] = newspeedx[j] = 0;
						newspeedy[i] = newspeedy[j] = 0;
					} else if (b_energy != 0) {
						n = a_energy / b_energy;
						n = FloatMath.sqrt(n);
						newspeedx[i] = newspeedxi * n;
						newspeedy[i] = newspeedyi * n;
						newspeedx[j] = newspeedxj * n;
						newspeedy[j] = newspeedyj * n;
					}
					newposx[i] = newspeedx[i] * bt + btposxi;
					newposy[i] = newspeedy[i] * bt + btposyi;
					newposx[j] = newspeedx[j] * bt + btposxj;
					newposy[j] = newspeedy[j] * bt + btposyj;
				}
			}
		}
		if (soundCount > 0) {
			if (soundCount > 4) soundCount = 4;
			// Integer division: one to three sounding hits give factor 1, four or more give 2.
			float factor = (soundCount - 1)/ 3 + 1;
			engine.soundThread.playDpiece(soundSpeed, factor);
		}

		return;
	}

	float distsq(float x1, float y1, float x2, float y2) {
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}
	float dist(float x1, float y1, float x2, float y2) {
		return FloatMath.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}
	/**
	 * Cosine and signed sine of the angle from a1 to a2, from the dot and cross products over both
	 * lengths; results go to the costheta and sintheta fields.
	 */
	void findangles(float a1x, float a1y, float a2x, float a2y) {
		float s1 = FloatMath.sqrt(a1x*a1x+a1y*a1y);
		float s2 = FloatMath.sqrt(a2x*a2x+a2y*a2y);
		costheta = (a1x*a2x+a1y*a2y)/(s1*s2);
		sintheta = (a1x*a2y-a2x*a1y)/(s1*s2);
	}
	/**
	 * Predicts the striker's path for the current aim, with the same launch speed, wall bounce and
	 * friction as a real shot but ignoring pieces. Each wall hit ends one arrow segment, and a
	 * final segment ends where the path stops. Each segment's start is stored rotated by minus its
	 * angle, so rotating it by arrowAngle gives the start back.
	 */
	void readyArrows() {
		float currentX, currentY, xspeed, yspeed, newspeedi;
		float cost, sint, cosalpha, sinalpha;
		float dispX, dispY;
		float endX = 0, endY = 0, dist, costheta, sintheta;
		int count=0;
		float friction = DISK_FRICTION;
		float radius = 0.063f;
		float boundry = 0.9f - radius;
		float fricspeedi, fricfactor, disp;
		boolean dirChanged, zeroChanged;

		float shootingDist = FloatMath.sqrt(renderer.shootingX*renderer.shootingX
				+renderer.shootingY* renderer.shootingY);
		// The negated test is also true for NaN, so a broken aim hides the arrows.
		if (!(shootingDist >= 0.045f)) {
			renderer.arrowReady = false;
			return;
		}

		currentX = renderer.xposPieces[0];
		currentY = renderer.yposPieces[0];
		dispX = currentX;
		dispY = currentY;
		// Same dead-zone subtraction and speed factor as the real launch.
		float adjustedShootingX = renderer.shootingX - renderer.shootingX * 0.045f / shootingDist;
		float adjustedShootingY = renderer.shootingY - renderer.shootingY * 0.045f / shootingDist;
		xspeed = -adjustedShootingX * SHOOT_DIST_SPEED_FACTOR;
		yspeed = -adjustedShootingY * SHOOT_DIST_SPEED_FACTOR;

		// Simulate the striker path, one arrow per wall bounce
		while (xspeed != 0 || yspeed != 0) {
			// Path points are integer ticks, while each arrow end is where the line crosses the
			// wall.
			dispX += xspeed;
			dispY += yspeed;
			dirChanged = false;
			zeroChanged = false;

			// Example: from (0, 0) to (0.9, 0.3) crosses x 0.837 at y 0.3 x 0.837 / 0.9 = 0.279.
			if (dispX > boundry) {
				endX = boundry;
				if (dispX == currentX) {
					endY = currentY;
					zeroChanged = true;
				} else {
					endY = (dispY-currentY)*(endX-currentX)/(dispX-currentX) + currentY;
				}
				dirChanged = true;
				// Reflect off the border
				dispX = boundry - (dispX - boundry);
				// Same reflection and 0.01 inward nudge as finishspeedup, so the arrows follow the
				// real bounce.
				xspeed = -xspeed+0.01f;
			} else if (dispX < -boundry) {
				endX = -boundry;
				if (dispX == currentX) {
					endY = currentY;
					zeroChanged = true;
				} else {
					endY = (dispY-currentY)*(endX-currentX)/(dispX-currentX) + currentY;
				}
				dirChanged = true;
				dispX = -boundry + (-boundry - dispX);
				xspeed = -xspeed-0.01f;
			}
			if (dispY > boundry) {
				endY = boundry;
				if (dispY == currentY) {
					endX = currentX;
					zeroChanged = true;
				} else {
					endX = (dispX-currentX)*(endY-currentY)/(dispY-currentY) + currentX;
				}
				dirChanged = true;
				dispY = boundry - (dispY - boundry);
				yspeed = -yspeed+0.01f;
			} else if (dispY < -boundry) {
				endY = -boundry;
				if (dispY == currentY) {
					endX = currentX;
					zeroChanged = true;
				} else {
					endX = (dispX-currentX)*(endY-currentY)/(dispY-currentY) + currentX;
				}
				dirChanged = true;
				dispY = -boundry + (-boundry - dispY);
				yspeed = -yspeed-0.01f;
			}
			newspeedi = FloatMath.sqrt(xspeed*xspeed+yspeed*yspeed);
			fricspeedi = newspeedi - friction;
			if (fricspeedi <= 0) fricfactor = 0;
			else fricfactor = fricspeedi / newspeedi;
			xspeed *= fricfactor;
			yspeed *= fricfactor;
			// The path ends when both speed components are under 0.0001.
			if (Math.abs(xspeed)<0.0001 && Math.abs(yspeed)<0.0001) {
				xspeed = yspeed = 0;
			}
			// Segments are recorded only at wall hits, and not when the crossing has no slope to
			// interpolate.
			if (!dirChanged || zeroChanged) continue;

			disp = FloatMath.sqrt(distsq(currentX, currentY, endX, endY));
			if (disp == 0) continue;
			arrowLen[count] = disp;
			// The first arrow starts at the striker's edge: its length drops by the radius and its
			// start moves 0.9 radius along the path.
			if (count == 0) arrowLen[count] -= radius;

			cost = (endX-currentX)/disp;
			sint = (endY-currentY)/disp;
			arrowAngle[count] = (float) (Math.acos(cost)*180f/Math.PI);
			if (sint < 0) arrowAngle[count] = -arrowAngle[count];

			if (count == 0) {	// Arrow Striker Neck Correction
				currentX += radius*cost*0.9f;
				currentY += radius*sint*0.9f;
			}
			// Find cosalpha, sinalpha centered at AB
			// A(currentX, currentY), B(0,0)
			// alpha = beta - gama
			dist = FloatMath.sqrt(currentX*currentX+currentY*currentY);
			costheta = currentX/dist;
			sintheta = currentY/dist;
			// cos alpha = cos beta.cos gama + sin beta.sin gama
			cosalpha = costheta*cost + sintheta*sint;
			// sin alpha = sin beta.cos gama - cos beta.sin gama
			sinalpha = sintheta*cost - costheta*sint;
			arrowX[count] = dist*cosalpha;
			arrowY[count] = dist*sinalpha;
			count++;
			currentX = endX;
			currentY = endY;
			// At most 16 wall segments; the final segment is added only while fewer than 15 exist.
			if (count > 15) break;
		}
		// Add final arrow
		endX = dispX;
		endY = dispY;
		disp = FloatMath.sqrt(distsq(currentX, currentY, endX, endY));
		// The final arrow is shortened by the arrow head width so the head ends at the stopping
		// point.
		if (disp != 0 && count < 15) {
			arrowLen[count] = disp - renderer.arrowHeadWidth;
			if (count == 0) arrowLen[count] -= radius;

			cost = (endX-currentX)/disp;
			sint = (endY-currentY)/disp;
			arrowAngle[count] = (float) (Math.acos(cost)*180f/Math.PI);
			if (sint < 0) arrowAngle[count] = -arrowAngle[count];

			if (count == 0) {	// Arrow Striker Neck Correction
				currentX += radius*cost*0.9f;
				currentY += radius*sint*0.9f;
			}
			dist = FloatMath.sqrt(currentX*currentX+currentY*currentY);
			costheta = currentX/dist;
			sintheta = currentY/dist;
			cosalpha = costheta*cost + sintheta*sint;
			sinalpha = sintheta*cost - costheta*sint;
			arrowX[count] = dist*cosalpha;
			arrowY[count] = dist*sinalpha;
			count++;
		}

		// Swap the arrow buffers with the renderer
		float[] tmparrowX = renderer.arrowX;
		float[] tmparrowY = renderer.arrowY;
		float[] tmparrowAngle = renderer.arrowAngle;
		float[] tmparrowLen = renderer.arrowLen;
		renderer.arrowX = arrowX;
		renderer.arrowY = arrowY;
		renderer.arrowAngle = arrowAngle;
		renderer.arrowLen = arrowLen;
		renderer.arrowCount = count;
		arrowX = tmparrowX;
		arrowY = tmparrowY;
		arrowAngle = tmparrowAngle;
		arrowLen = tmparrowLen;
		renderer.arrowReady = true;
	}

	/**
	 * Places the cancel cross 0.2 from the striker in the shot direction, the reverse of the
	 * longest pull. Returns false, leaving the cross unarmed, when no pull was recorded.
	 */
	boolean readyCross() {
		float len = FloatMath.sqrt(lastHighShootingX*lastHighShootingX + lastHighShootingY*lastHighShootingY);
		if (len < 0.001) return false;

		float cost = -lastHighShootingX/len;
		float sint = -lastHighShootingY/len;
		float currentX, currentY, dist;
		float angle1;
		float cost1, sint1;
		float cost2, sint2;
		float costhetad, sinthetad;
		float cosalpha, sinalpha;
		float cscale = 0.2f;

		currentX = renderer.xposPieces[0];
		currentY = renderer.yposPieces[0];
		angle1 = (float) (Math.acos(cost)*180f/Math.PI);
		if (sint < 0) angle1 = -angle1;

		currentX += cscale*cost;
		currentY += cscale*sint;

		// The two cross lines at +-45 degrees
		cost1 = 0.707f*(cost - sint); sint1 = 0.707f*(sint + cost);
		cost2 = sint1; sint2 = -cost1;

		// Find cosalpha, sinalpha centered at AB
		// A(currentX, currentY), B(0,0)
		// alpha = beta - gama
		dist = FloatMath.sqrt(currentX*currentX+currentY*currentY);
		costhetad = currentX/dist;
		sinthetad = currentY/dist;
		// cos alpha = cos beta.cos gama + sin beta.sin gama
		cosalpha = costhetad*cost1 + sinthetad*sint1;
		// sin alpha = sin beta.cos gama - cos beta.sin gama
		sinalpha = sinthetad*cost1 - costhetad*sint1;
		renderer.crossX1 = dist*cosalpha;
		renderer.crossY1 = dist*sinalpha;

		cosalpha = costhetad*cost2 + sinthetad*sint2;
		sinalpha = sinthetad*cost2 - costhetad*sint2;
		renderer.crossX2 = dist*cosalpha;
		renderer.crossY2 = dist*sinalpha;

		renderer.crossAngle = angle1;
		return true;
	}

	/**
	 * Finds a free spot, then slides the raised striker there over 10 ticks (about 200 ms) and
	 * sets the exact position.
	 */
	void placeDisk() {
		findPlaceToDisk();

		int i, totalSteps = 10;
		float xposdiff = (currentDiskxpos - renderer.xposPieces[0])/totalSteps,
				yposdiff = (currentDiskypos - renderer.yposPieces[0])/totalSteps;

		renderer.zRaised[0] = true;

		for (i=0;i<totalSteps && !done;i++) {
			renderer.xposPieces[0] += xposdiff;
			renderer.yposPieces[0] += yposdiff;
			sleepMe(SLEEP_TIME);
		}

		renderer.zRaised[0] = false;
		engine.lastLandedDiskX = currentDiskxpos;
		engine.lastLandedDiskY = currentDiskypos;

		renderer.xposPieces[0] = engine.lastLandedDiskX;
		renderer.yposPieces[0] = engine.lastLandedDiskY;
		return;
	}

	//
	// This is only for pieces except the disk
	void replacePiece(int piece) {
		// Find a free place, starting at the center
		boolean found = false;
		// Returns a pocketed piece to the board at the first spot at least 0.09 from every other
		// present piece: the centre first, then rings 0.01125 apart up to 0.9 with 20 points 18
		// degrees apart, falling back to the centre. It then animates the rise and slide.
		int i;
		float px = 0, py = 0;
		float radius, angle;
		float[] xs = renderer.xposPieces;
		float[] ys = renderer.yposPieces;

		// 0.0081 is 0.09 squared, two piece radii.
		float checkRadiusSq = 0.0081f;
		boolean centreFree = true;
		for (i=0;i<20;i++) {
			if (i == piece || renderer.presents[i] != 4) continue;
			if (distsq(px, py, xs[i], ys[i]) < checkRadiusSq) {
				centreFree = false;
				break;
			}
		}
		if (centreFree) found = true;

		radius = 0.01125f;
		// The first ring, radius 0.01125, tests 20 points; each ring stops at its first free
		// point.
		while (!found && radius < 0.90000004f) {
			angle = 0;
			for (i=0;i<20 && !found;i++) {
				px = radius*FloatMath.cos(angle);
				py = radius*FloatMath.sin(angle);
				found = true;
				int j;
				for (j=0;j<20;j++) {
					if (j == piece || renderer.presents[j] != 4) continue;
					if (distsq(px, py, xs[j], ys[j]) < checkRadiusSq) {
						found = false;
						break;
					}
				}
				if (!found) angle = (float) (angle+2*Math.PI/20);
			}
			radius += 0.01125f;
		}
		if (!found) {
			px = 0;
			py = 0;
		}

		if (!done) {
			// Reverses the drop animation one step per tick; a fully pocketed piece takes 4 ticks.
			while (renderer.presents[piece] < 4) {
				renderer.presents[piece]++;
				sleepMe(SLEEP_TIME);
			}

			renderer.zRaised[piece] = true;
			sleepMe(SLEEP_TIME);

			float xdiff, ydiff;
			int totalSteps = 20;
			xdiff = (px - xs[piece])/totalSteps;
			ydiff = (py - ys[piece])/totalSteps;
			for (i=0;i<totalSteps;i++) {
				xs[piece] += xdiff;
				ys[piece] += ydiff;
				sleepMe(SLEEP_TIME);
			}
		}
		// The final state is written even when done skipped the animation; newpos is set too so
		// the next trial step starts here.
		renderer.presents[piece] = 4;
		xs[piece] = px;
		ys[piece] = py;
		newposx[piece] = px;
		newposy[piece] = py;
		renderer.zRaised[piece] = false;
	}

	/**
	 * A striker foul costs one piece plus every own piece pocketed this turn: player 0 pocketing
	 * the striker and 2 whites owes 3 whites.
	 */
	void checkPenalties(int lastPlayer) {
		if (engine.playerCount != 4) {
			if (lastPlayer == 0) {
				engine.dueWhites += (1+engine.currentTurnWhites);
			} else {
				engine.dueBlacks += (1+engine.currentTurnBlacks);
			}
		}
	}

	void performPenalties() {
		// Put back the due pieces one by one
		int i;
		// Only pocketed pieces of the colour can come back; if fewer are pocketed than owed, the
		// rest stays due for later turns.
		for (i=2;i<=10 && engine.dueWhites > 0;i++) {
			if (renderer.presents[i] != 0) continue;
			replacePiece(i);
			engine.dueWhites--;
			if (engine.pocketedWhites > 0) engine.pocketedWhites--;
			engine.updateScorePanel();
		}
		for (i=11;i<20 && engine.dueBlacks > 0;i++) {
			if (renderer.presents[i] != 0) continue;
			replacePiece(i);
			engine.dueBlacks--;
			if (engine.pocketedBlacks > 0) engine.pocketedBlacks--;
			engine.updateScorePanel();
		}
	}

	/**
	 * Toggles zoom: above 1.2 it returns to 1.0 centred, otherwise it zooms to 1.4 with the eye
	 * moved opposite the tap x, clamped to ±0.7, over 20 ticks. Clearing boardDoubleTapState makes
	 * it run once per double tap.
	 */
	private void animateScale() {
		// Do The Scale Transitions
		int totalSteps = 20, i;
		float scalediff, eyediff, eyeDisp, targetScale;
		boolean scaleIn = false;

		if (renderer.scale > 1.2f) targetScale = 1.0f;
		else {
			targetScale = 1.4f;
			scaleIn = true;
		}

		if (scaleIn) {
			eyeDisp = -engine.boardTapx;
			if (eyeDisp > 0.7f) eyeDisp = 0.7f;
			if (eyeDisp < -0.7f) eyeDisp = -0.7f;
		} else eyeDisp = 0;

		scalediff = (targetScale - renderer.scale)/totalSteps;
		eyediff = (eyeDisp - renderer.eyedisp)/totalSteps;

		for (i=0;i<totalSteps && !done;i++) {
			renderer.updateEye(0, 0, scalediff, eyediff);
			sleepMe(SLEEP_TIME);
		}
		renderer.scale = targetScale;
		renderer.eyedisp = eyeDisp;
		renderer.updateEye(0, 0, 0, 0);
		engine.boardDoubleTapState = 0;
	}

	/**
	 * Counts pocketed pieces from presents, so pieces returned as penalties are not counted. For
	 * shooter 0, all blacks gone means black wins; all whites gone means white wins only with the
	 * queen covered (redPotState 3 or more), else black. Player 1 mirrors this.
	 */
	private void finishGame() {
		// gameFinished: 1 = white wins, 2 = black wins
		int pocketedWhites = 0;
		int pocketedBlacks = 0;
		int i;
		for (i = 2; i <= 10; i++) {
			if (engine.renderer.presents[i] == 0)
				pocketedWhites++;
		}
		for (i = 11; i < 20; i++) {
			if (engine.renderer.presents[i] == 0)
				pocketedBlacks++;
		}

		if (engine.playerCount != 4) {
			if (engine.currentPlayer == 0) {
				if (pocketedBlacks == 9) {
					engine.gameFinished = 2;
					return;
				}
				if (pocketedWhites == 9) {
					if (engine.redPotState >= 3)
						engine.gameFinished = 1;
					else
						engine.gameFinished = 2;
					return;
				}
			} else if (engine.currentPlayer == 1) {
				if (pocketedWhites == 9) {
					engine.gameFinished = 1;
					return;
				}
				if (pocketedBlacks == 9) {
					if (engine.redPotState >= 3)
						engine.gameFinished = 2;
					else
						engine.gameFinished = 1;
					return;
				}
			}
		}
	}

	/**
	 * Sent only for locally played shots: tag, striker x and y, aim x and y with eight decimals,
	 * then the engine dump. The counters are reset so the next periodic send waits a full
	 * interval. A send failure closes the sockets.
	 */
	void sendShotToNetwork() {
		if (engine.gameConfig == null || !engine.gameConfig.isPlayingNetwok
		|| engine.playerTypes[engine.currentPlayer] == GameEngine.NETWORK_PLAYER_TYPE) return;
		
		networkCounter = 0;
		networkPingCounter = 0;
		String pieces = "10";	// Shot with drag distance
		pieces += "#" + String.format("%.8f", renderer.xposPieces[0]);
		pieces += "," + String.format("%.8f", renderer.yposPieces[0]);
		pieces += "," + String.format("%.8f", renderer.shootingX);
		pieces += "," + String.format("%.8f", renderer.shootingY);
		pieces += "#" + engine.remoteDump();
		ObjectOutputStream stream = engine.activity.outputStream;
		if (stream != null) try {
			engine.activity.sendOutMessage(pieces);
		} catch (Exception ee) {
			engine.activity.closeSockets();
		}
	}

	/**
	 * Pings start at intervals of 51 ticks, about 1 s, and the limit doubles 50, 100, 200, 400,
	 * then stays. During the remote player's turn only pings are sent. Otherwise one state message
	 * goes out every 51st tick, in order: piece 19's position after a rotation, the striker
	 * position, the aim. A ping is sent only when no state message was.
	 */
	void sendToNetwork() {
		String pieces = null;
		boolean sendPing = false;
		if (networkPingCounter < network_ping_send_limit) {
			networkPingCounter++;
		} else {
			networkPingCounter = 0;
			if (network_ping_send_limit < NETWORK_PING_SEND_LIMIT*8)
				network_ping_send_limit = network_ping_send_limit << 1;
			sendPing = true;
		}

		if (engine.playerTypes[engine.currentPlayer] == GameEngine.NETWORK_PLAYER_TYPE) {
			if (sendPing)
				engine.activity.pingServer();
			return;
		}

		if (networkCounter < NETWORK_SEND_LIMIT) {
			networkCounter++;
			if (sendPing)
				engine.activity.pingServer();
			
			return;
		}
		networkCounter = 0;

		if (nt_rotatedPieces) {
			pieces = "1";		// Pieces rotated
			pieces += "#" + String.format("%.8f", renderer.xposPieces[19]);
			pieces += "," + String.format("%.8f", renderer.yposPieces[19]);
			nt_rotatedPieces = false;
		} else if (nt_diskMoved) {
			pieces = "2";		// Disk moved
			pieces += "#" + String.format("%.8f", renderer.xposPieces[0]);
			pieces += "," + String.format("%.8f", renderer.yposPieces[0]);
			nt_diskMoved = false;
		} else if (nt_shootingMoved) {
			pieces = "3";		// Aiming data
			pieces += "#" + String.format("%.8f", renderer.shootingX);
			pieces += "," + String.format("%.8f", renderer.shootingY);
			nt_shootingMoved = false;
		}
		if (pieces != null) {
			ObjectOutputStream stream = engine.activity.outputStream;
			if (stream != null) try {
				engine.activity.sendOutMessage(pieces);
			} catch (Exception ee) {
				engine.activity.closeSockets();
			}
		} else if (sendPing) {
			engine.activity.pingServer();
		}
	}

}
