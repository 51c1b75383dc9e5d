/*
 * Draws one or two copies of the finger mesh built by TuteMeshData after GameRenderer's own frame
 * work. The constructor fills the vertex buffers without GL, and onSurfaceCreated loads the three
 * textures once a context exists. onDrawFrame sets a model matrix per finger and calls
 * drawFingerSide then drawFingerTop, which both read that matrix and the handles fetched in
 * onDrawFrame.
 */
package com.evvabex.carrom3d;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TuteRenderer extends GameRenderer
{	
	/** This will be used to pass in the texture. */
	private int mFingerSkinTextureDataHandle, mFingerTopTextureDataHandle, mFingerNailTextureDataHandle;
	/**
	 * Filled by TuteMeshData.initData, hence package access; rewound to position 0 before each
	 * draw.
	 */
	FloatBuffer mSidePositions;
	FloatBuffer mTopPositions;
	FloatBuffer mSideTextureCoordinates;
	FloatBuffer mTopTextureCoordinates;
	
	/**
	 * Initialize the model data.
	 */
	public TuteRenderer(final Context activityContext)
	{
		super(activityContext);
    	// Only CPU-side buffers are built here, so no GL context is needed, unlike the texture
    	// loading in onSurfaceCreated.
    	TuteMeshData.initData(this);
	}
	 
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) 
	{
		super.onSurfaceCreated(glUnused, config);

		// Load the texture
		mFingerSkinTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.finger_skin);
		mFingerTopTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.finger_top);
		mFingerNailTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.finger_nail);			
	}

	@Override
	public void onDrawFrame(GL10 glUnused) 
	{
		super.onDrawFrame(glUnused);
		GLES20.glUseProgram(mProgramHandle);
		// Looked up every frame on the inherited program; both draw helpers read these fields, so
		// they must be set before either is called.
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
		mMVMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVMatrix");
		mTextureUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");
		mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinate");
		
    	// Unit 0 stays active for both fingers, matching the sampler value 0 the draw helpers
    	// upload.
    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    	float scale1 = 0.1f;
		Matrix.setIdentityM(mModelMatrix, 0);
		Matrix.rotateM(mModelMatrix, 0, -90.0f, 0.0f, 1.0f, 0.0f);
		// rotateM, translateM and scaleM each post-multiply, so a vertex is scaled first, then
		// translated, then rotated; at scale 0.1 the 9-unit mesh becomes 0.9 units long.
		Matrix.translateM(mModelMatrix, 0, -fingerY, fingerZ, -fingerX);
		Matrix.scaleM(mModelMatrix, 0, scale1, scale1, scale1);
		drawFingerSide();
		drawFingerTop();
    	if(finger2) {
    		scale1 = 0.1f;
    		Matrix.setIdentityM(mModelMatrix, 0);
    		Matrix.rotateM(mModelMatrix, 0, 180.0f, 0.0f, 1.0f, 0.0f);
    		Matrix.translateM(mModelMatrix, 0, -finger2X, finger2Z, finger2Y);
    		Matrix.scaleM(mModelMatrix, 0, scale1, scale1, scale1);
    		drawFingerSide();
    		drawFingerTop();
    	}
	}
	
	/**
	 * Starting placement of the first finger and, when finger2 is true, of a second one rotated
	 * 180 degrees about y.
	 */
	float fingerX = 0f, fingerY = -0.57f, fingerZ = 0.3f;
	boolean finger2 = false;
	float finger2X = -0.57f, finger2Y = 0.3f, finger2Z = 0f;
	
	private void drawFingerSide() {
		// Rewound because glVertexAttribPointer with a Buffer reads from its current position.
		mSidePositions.position(0);
	       GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
	               0, mSidePositions);        
	       
	       // Enable generic vertex attribute array
	       GLES20.glEnableVertexAttribArray(mPositionHandle);
	       
	       // Bind Texture
	       GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFingerSkinTextureDataHandle);
	       GLES20.glUniform1i(mTextureUniformHandle, 0);		
	       
	       
	       mSideTextureCoordinates.position(0);
	       GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 
	    		   0, mSideTextureCoordinates);
	       GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
	       
	       // Pass in the modelview matrix.
	       Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
	       // mMVPMatrix holds view times model at this point; it must be uploaded as u_MVMatrix
	       // before the next multiply overwrites it with projection times itself.
	       GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
	       
	       // Pass in the combined matrix.
	       Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
	       GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

	       // Draw the finger side
	       GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6 * (TuteMeshData.CIRC_SEGMENTS * TuteMeshData.CIRC_SEGMENTS + 3 * TuteMeshData.CIRC_SEGMENTS));        
	}
	
	private void drawFingerTop() {
		// Pass in the position information		
	       mTopPositions.position(0);
	       GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
	               0, mTopPositions);        
	       
	       // Enable generic vertex attribute array
	       GLES20.glEnableVertexAttribArray(mPositionHandle);
	       
	       GLES20.glUniform1i(mTextureUniformHandle, 0);		
	       
	       
	       mTopTextureCoordinates.position(0);
	       GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 
	    		   0, mTopTextureCoordinates);
	       GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
	       
	       // Pass in the modelview matrix.
	       Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
	       GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
	       
	       // Pass in the combined matrix.
	       Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
	       GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
	       
	       // The first 3*CIRC_SEGMENTS vertices are the nail fan; the next six, from vertex offset
	       // 96, are the top strip, drawn after rebinding to the top texture. Offsets and counts
	       // are in vertices, not floats.
	       GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFingerNailTextureDataHandle);
	       // Draw the FINGER NAIL
	       GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3 * TuteMeshData.CIRC_SEGMENTS);
	       GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFingerTopTextureDataHandle);
	       GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 3 * TuteMeshData.CIRC_SEGMENTS, 6);

	}
}
