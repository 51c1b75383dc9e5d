/*
 * Keeps the shared board arrays, the shot and arrow fields and the camera that the game code reads
 * and writes, and acts as the GLSurfaceView renderer. GLSurfaceView calls onSurfaceCreated, then
 * onSurfaceChanged, then onDrawFrame on its GL thread. The first builds the per-pixel program from
 * two raw text resources, the second sets the viewport and a projection sized to the screen, and
 * the third clears the frame. The view matrix is rebuilt whenever updateEye changes the camera.
 */
package com.evvabex.carrom3d;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds the board's state and the camera that GameEngine, GameController and the players work on,
 * and builds the per-pixel program that TuteRenderer draws the finger with.
 *
 * Stand-in: the drawing of the board, the pieces and the guiding arrows is not part of this
 * renderer; onDrawFrame only clears the frame. The camera (mViewMatrix, mProjectionMatrix) is
 * computed for real, since touches are mapped through it.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
	final Context mActivityContext;

	// Board state: 0 striker, 1 Queen, 2-10 whites, 11-19 blacks. presents is 4 on the board,
	// 3 to 1 while falling into a pocket and 0 once pocketed.
	float[] xposPieces = new float[20];
	float[] yposPieces = new float[20];
	int[] presents = new int[20];
	/**
	 * zRaised[0] is set while AutoPlayer slides the striker over a piece.
	 */
	boolean[] zRaised = new boolean[20];

	// Shooting and the guiding arrows
	boolean shootingMode, readyToShoot, aboutToCancel, arrowReady;
	boolean showArcs, showArrows = true;
	float arcAngle;
	/**
	 * The pull vector, which points opposite to the shot's direction.
	 */
	float shootingX, shootingY;
	float[] arrowX = new float[16];
	float[] arrowY = new float[16];
	float[] arrowAngle = new float[16];
	float[] arrowLen = new float[16];
	int arrowCount;
	float arrowWidth = 0.01f, arrowHeadWidth = 0.03f;
	float crossX1, crossY1, crossX2, crossY2, crossAngle;

	// Camera: xangle tilts (0 looks straight down), yangle turns around the board's centre, scale
	// brings the eye nearer, eyedisp slides the board sideways under the eye (world x), so a
	// board point at x = -eyedisp comes to the middle. (0, upY, upZ) is the up vector before the
	// rotations: upZ -1 puts board y up on the screen (player 0), +1 board -y (player 1).
	float xangle, yangle, scale, eyedisp;
	boolean rotateXFirst;
	float upY, upZ;

	int screenWidth, screenHeight;

	float[] mModelMatrix = new float[16];
	float[] mViewMatrix = new float[16];
	float[] mProjectionMatrix = new float[16];
	float[] mMVPMatrix = new float[16];

	int mProgramHandle;
	int mMVPMatrixHandle, mMVMatrixHandle, mTextureUniformHandle;
	int mPositionHandle, mTextureCoordinateHandle;

	// At scale 1 the eye is 2.5 above the board. Tilted 30 degrees, the board's near edge comes
	// about 0.55 nearer the eye, so the shorter side of the screen spans the board (+-0.9) at that
	// depth with a margin of 10 percent. The near plane lies well inside the nearest the board
	// comes at the highest zoom and tilt (about 0.65 from the eye).
	static final float EYE_DISTANCE = 2.5f;
	/**
	 * 0.99 / 1.95, about 0.508: the half extent of the view at distance 1 from the eye.
	 */
	static final float VIEW_HALF = 0.9f * 1.1f / (EYE_DISTANCE - 0.55f);
	static final float NEAR = 0.2f, FAR = 20;

	public GameRenderer(final Context activityContext) {
		mActivityContext = activityContext;
		initView();
	}

	/**
	 * Player 0's start view: tilted 30 degrees toward its baseline, not turned, not moved.
	 */
	void initView() {
		xangle = -30;
		yangle = 0;
		scale = 1;
		eyedisp = 0;
		rotateXFirst = true;
		upY = 0;
		upZ = -1;
		// Zero deltas only rebuild the view matrix from the values just set.
		updateEye(0, 0, 0, 0);
	}

	/**
	 * Adds the deltas and rebuilds the view matrix. The eye looks straight down from
	 * EYE_DISTANCE / scale at world x = -eyedisp; the board is tilted by xangle about x and turned
	 * by yangle about y (in the other order when rotateXFirst is false) before that.
	 */
	void updateEye(float dYangle, float dXangle, float dScale, float dEyedisp) {
		// Deltas accumulate with no bounds applied here.
		yangle += dYangle;
		xangle += dXangle;
		scale += dScale;
		eyedisp += dEyedisp;

		float[] view = new float[16];
		// The eye sits at (-eyedisp, 2.5 / scale, 0) and looks straight down the y axis, so the up
		// vector must lie off that axis; with upY 0 it points along z. Example: scale 2 puts the
		// eye 1.25 above the board.
		Matrix.setLookAtM(view, 0, -eyedisp, EYE_DISTANCE / scale, 0, -eyedisp, 0, 0, 0, upY, upZ);
		// rotateM multiplies on the right, so the call made last acts first on board points. With
		// rotateXFirst, the board is turned by yangle in its own plane and then tilted by xangle.
		if (rotateXFirst) {
			Matrix.rotateM(view, 0, xangle, 1, 0, 0);
			Matrix.rotateM(view, 0, yangle, 0, 1, 0);
		} else {
			Matrix.rotateM(view, 0, yangle, 0, 1, 0);
			Matrix.rotateM(view, 0, xangle, 1, 0, 0);
		}
		// The matrix is swapped in whole, never written in place, so a reader holding the old
		// array still sees a complete matrix.
		mViewMatrix = view;
	}

	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);
		// Depth testing makes nearer surfaces hide farther ones regardless of draw order.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, readRaw(R.raw.per_pixel_vertex_shader));
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, readRaw(R.raw.per_pixel_fragment_shader));
		mProgramHandle = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgramHandle, vertexShader);
		GLES20.glAttachShader(mProgramHandle, fragmentShader);
		// Attribute locations must be bound before linking to take effect; a_Position gets 0 and
		// a_TexCoordinate gets 1.
		GLES20.glBindAttribLocation(mProgramHandle, 0, "a_Position");
		GLES20.glBindAttribLocation(mProgramHandle, 1, "a_TexCoordinate");
		GLES20.glLinkProgram(mProgramHandle);
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		screenWidth = width;
		screenHeight = height;
		GLES20.glViewport(0, 0, width, height);

		// The shorter side of the screen spans VIEW_HALF each way at distance 1 from the eye.
		float ratio = (float) width / height;
		float halfX = VIEW_HALF, halfY = VIEW_HALF;
		// Example: a 1080 x 1920 portrait screen gives ratio 0.5625, halfX 0.508 and halfY 0.903;
		// landscape swaps them.
		if (ratio < 1) halfY = VIEW_HALF / ratio;
		else halfX = VIEW_HALF * ratio;
		// frustumM takes the edges at the near plane, so each half extent is scaled by NEAR to
		// keep VIEW_HALF at distance 1.
		Matrix.frustumM(mProjectionMatrix, 0, -halfX * NEAR, halfX * NEAR, -halfY * NEAR, halfY * NEAR,
				NEAR, FAR);
	}

	@Override
	public void onDrawFrame(GL10 glUnused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}

	String readRaw(int resourceId) {
		StringBuilder body = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					mActivityContext.getResources().openRawResource(resourceId)));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line ends; putting them back keeps a // comment in the shader
				// source from swallowing the lines after it.
				body.append(line).append('\n');
			}
			reader.close();
		} catch (Exception e) {
		}
		// After a read failure, whatever was read so far is returned.
		return body.toString();
	}

	static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
