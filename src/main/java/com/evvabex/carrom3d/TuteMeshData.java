/*
 * Builds the vertex positions and texture coordinates of a finger-shaped mesh and stores them in a
 * TuteRenderer as direct float buffers. initData sweeps a stretched, cut-off dome for the tip, two
 * tapered long sides and a flat end cap into one array. It puts a fan closing the dome and a flat
 * top strip into another. The write order is the draw order: the renderer draws the second array
 * as 3*CIRC_SEGMENTS fan vertices followed by six strip vertices.
 */
package com.evvabex.carrom3d;

import android.util.FloatMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TuteMeshData
{	
	/**
	 * Sets both sweep counts here and the renderer's glDrawArrays counts; delAlpha and delTheta
	 * below are fixed literals, so changing this changes how far each sweep reaches, not only how
	 * finely it is divided.
	 */
	final static int CIRC_SEGMENTS = 32;
	final static float RADIUS = 1f;
	final static float LENGTH = 9f;
	final static float FINGER_CIRCLE_PORTION = 2f/3;
	
	public static void initData(TuteRenderer r) {
		
		// Twelve floats per quad (six vertices of u, v): 32*32 dome quads plus 32 each for the two
		// long sides and the end cap, 1120 quads in all.
		final float[] SIDE_TEXTURE_COORDINATES = new float[12 * (CIRC_SEGMENTS * CIRC_SEGMENTS + 3 * CIRC_SEGMENTS)];
		final float[] TOP_TEXTURE_COORDINATES = new float[6 * CIRC_SEGMENTS + 12];	
		int count = 0, a = 0, na = 0;
		
		// every side quad (two triangles) uses the same texture coordinates
    	for (int i=0; i<SIDE_TEXTURE_COORDINATES.length; i+=12){
    		SIDE_TEXTURE_COORDINATES[i] = 0f;
    		SIDE_TEXTURE_COORDINATES[i+1] = 1f;
    		SIDE_TEXTURE_COORDINATES[i+2] = 1f;
    		SIDE_TEXTURE_COORDINATES[i+3] = 0f;
    		SIDE_TEXTURE_COORDINATES[i+4] = 0f;
    		SIDE_TEXTURE_COORDINATES[i+5] = 0f;
	    		
    		SIDE_TEXTURE_COORDINATES[i+6] = 0f;
    		SIDE_TEXTURE_COORDINATES[i+7] = 1f;
    		SIDE_TEXTURE_COORDINATES[i+8] = 1f;
    		SIDE_TEXTURE_COORDINATES[i+9] = 1f;
    		SIDE_TEXTURE_COORDINATES[i+10] = 1f;
    		SIDE_TEXTURE_COORDINATES[i+11] = 0f;
    	}  	
		
    	// Eighteen floats per quad (six vertices of x, y, z); 1120 quads give the 6720 vertices
    	// TuteRenderer draws from this array.
    	float[] sidePositionData = new float[18 * (CIRC_SEGMENTS * CIRC_SEGMENTS + 3 * CIRC_SEGMENTS)];
    	// Nine floats per fan triangle, 32 of them, plus 18 for the two top-strip triangles: 306
    	// floats.
    	float[] topPositionData = new float[9 * CIRC_SEGMENTS + 18];
    	
		//FINGER SIDE
		float theta = 1.5707964f;
		// Theta runs 32 steps of delTheta from 90 to about 270 degrees, so cos(theta) is never
		// positive and the dome lies at x <= 0, on the other side of x = 0 from the long sides;
		// alpha runs 32 steps of delAlpha from -90 to about 30 degrees, cutting the dome at height
		// 0.5.
		float delAlpha = 0.06544985f;
		float delTheta = 0.09817477f;
		// ky widens the far end of the sides by 0.2; kx makes the dome 1.4 times as deep along x
		// as it is wide.
		float ky = 0.2f;
		float kx = 1.4f;
		// Left holding the last ring's height and radius, which the top strip reuses, so the strip
		// must be built after this loop.
		float top = 0, topRadius = 0;
		for(int i = 0; i < CIRC_SEGMENTS; i++) {
			// Declared outside the inner loop so that after it they hold the top-ring points the
			// fan triangle needs.
			float x1 = 0, y1 = 0, x4 = 0, y4 = 0;
			float alpha = -1.5707964f;
			for(int j=0; j< CIRC_SEGMENTS; j++) {
				float z1 = RADIUS * FloatMath.sin(alpha);
				float r1 = RADIUS * FloatMath.cos(alpha);
				// One quad between ring alpha (radius r1, height z1) and ring alpha + delAlpha
				// (r2, z2), across meridians theta and theta + delTheta; each vertex is stored as
				// (x, height, -y).
				float x2 = FloatMath.cos(theta) * r1 * kx;
				float y2 = r1 * FloatMath.sin(theta);
				float x3 = FloatMath.cos(theta + delTheta) * r1 * kx;
				float y3 = r1 * FloatMath.sin(theta + delTheta);
				alpha += delAlpha;
				float z2 = RADIUS * FloatMath.sin(alpha);
				float r2 = RADIUS * FloatMath.cos(alpha);
				x1 = FloatMath.cos(theta) * r2 * kx;
				y1 = r2 * FloatMath.sin(theta);
				x4 = FloatMath.cos(theta + delTheta) * r2 * kx;
				y4 = r2 * FloatMath.sin(theta + delTheta);
				
				sidePositionData[na++] = x2;
				sidePositionData[na++] = z1;
				sidePositionData[na++] = -y2;
				sidePositionData[na++] = x4;
				sidePositionData[na++] = z2;
				sidePositionData[na++] = -y4;
				sidePositionData[na++] = x1;
				sidePositionData[na++] = z2;
				sidePositionData[na++] = -y1;
				
				sidePositionData[na++] = x2;
				sidePositionData[na++] = z1;
				sidePositionData[na++] = -y2;
				sidePositionData[na++] = x3;
				sidePositionData[na++] = z1;
				sidePositionData[na++] = -y3;
				sidePositionData[na++] = x4;
				sidePositionData[na++] = z2;
				sidePositionData[na++] = -y4;									
			}
			
			// fan closing the tip at its top height (finger nail)
			top = RADIUS * FloatMath.sin(alpha);
			topRadius = RADIUS * FloatMath.cos(alpha);
			theta += delTheta;
			topPositionData[a++] = 0;
			topPositionData[a++] = top;
			topPositionData[a++] = 0;
			topPositionData[a++] = x1;
			topPositionData[a++] = top;
			topPositionData[a++] = -y1;
			topPositionData[a++] = x4;
			topPositionData[a++] = top;
			topPositionData[a++] = -y4;		
			
			TOP_TEXTURE_COORDINATES[count++] = 0.0f;
			TOP_TEXTURE_COORDINATES[count++] = 1.0f;
			TOP_TEXTURE_COORDINATES[count++] = 1.0f;
			TOP_TEXTURE_COORDINATES[count++] = 0.0f;
			TOP_TEXTURE_COORDINATES[count++] = 0.0f;
			TOP_TEXTURE_COORDINATES[count++] = 0.0f;
		}
		
		// both long sides of the finger
		for(int i=0; i<2; i++) {
			// For i == 0 the strip lies on the positive third axis, radius 1 at x = 0 growing to
			// 1.2 at x = LENGTH while heights stay sin(alpha); i == 1 flips the sign and swaps the
			// ends so the wide edge stays at x = LENGTH.
			float x1 = 0, x2 = 0, x3 = LENGTH, x4 = LENGTH;
			float r1 = -RADIUS;
			float r2 = -RADIUS - ky;
			if(i == 1) {
				x1 = LENGTH;
				x2 = LENGTH;
				x3 = 0;
				x4 = 0;
				r1 = RADIUS + ky;
				r2 = RADIUS;
			}
			float alpha = -1.5707964f;
			for(int j=0; j<CIRC_SEGMENTS; j++) {
				float z1 = RADIUS * FloatMath.sin(alpha);
				float y2 = r1 * FloatMath.cos(alpha);
				float y3 = r2 * FloatMath.cos(alpha);
				alpha += delAlpha;
				float z2 = RADIUS * FloatMath.sin(alpha);
				float y1 = r1 * FloatMath.cos(alpha);
				float y4 = r2 * FloatMath.cos(alpha);
				
				sidePositionData[na++] = x2;
				sidePositionData[na++] = z1;
				sidePositionData[na++] = -y2;
				sidePositionData[na++] = x4;
				sidePositionData[na++] = z2;
				sidePositionData[na++] = -y4;
				sidePositionData[na++] = x1;
				sidePositionData[na++] = z2;
				sidePositionData[na++] = -y1;
				
				sidePositionData[na++] = x2;
				sidePositionData[na++] = z1;
				sidePositionData[na++] = -y2;
				sidePositionData[na++] = x3;
				sidePositionData[na++] = z1;
				sidePositionData[na++] = -y3;
				sidePositionData[na++] = x4;
				sidePositionData[na++] = z2;
				sidePositionData[na++] = -y4;
			}
		}
		
		//FINGER TOP
		float tx1 = 0;
		// Trapezoid at height top, ±topRadius wide at x = 0 and ±(topRadius + ky) at x = LENGTH;
		// with topRadius about 0.866 that is 1.73 across at the dome end and 2.13 at the far end.
		float tx2 = LENGTH;
		float ty1 = -topRadius;
		float ty2 = topRadius;
		float ty3 = -topRadius - ky;
		float ty4 = topRadius + ky;
		topPositionData[a++] = tx1;
		topPositionData[a++] = top;
		topPositionData[a++] = -ty1;
		topPositionData[a++] = tx2;
		topPositionData[a++] = top;
		topPositionData[a++] = -ty4;
		topPositionData[a++] = tx1;
		topPositionData[a++] = top;
		topPositionData[a++] = -ty2;
		
		topPositionData[a++] = tx1;
		topPositionData[a++] = top;
		topPositionData[a++] = -ty1;
		topPositionData[a++] = tx2;
		topPositionData[a++] = top;
		topPositionData[a++] = -ty3;
		topPositionData[a++] = tx2;
		topPositionData[a++] = top;
		topPositionData[a++] = -ty4;
		
		// The corner at third coordinate +topRadius gets (0,1), the one at -topRadius gets (0,0)
		// and the far corners get u = 1, so the texture maps once over the trapezoid.
		TOP_TEXTURE_COORDINATES[count++] = 0f;
		TOP_TEXTURE_COORDINATES[count++] = 1f;
		TOP_TEXTURE_COORDINATES[count++] = 1f;
		TOP_TEXTURE_COORDINATES[count++] = 0f;
		TOP_TEXTURE_COORDINATES[count++] = 0f;
		TOP_TEXTURE_COORDINATES[count++] = 0f;
		TOP_TEXTURE_COORDINATES[count++] = 0f;
		TOP_TEXTURE_COORDINATES[count++] = 1f;
		TOP_TEXTURE_COORDINATES[count++] = 1f;
		TOP_TEXTURE_COORDINATES[count++] = 1f;
		TOP_TEXTURE_COORDINATES[count++] = 1f;
		TOP_TEXTURE_COORDINATES[count++] = 0f;
		
		// closing end of the finger
		float r2 = -RADIUS - ky;
		// End cap at x = LENGTH, stored in the side array so it draws with the skin texture; each
		// row spans the full width ±1.2*cos(alpha) between z1 and z2, closing the wide end of the
		// long sides.
		float alpha = -1.5707964f;
		for(int j=0; j<CIRC_SEGMENTS; j++) {
			// y4 is the width at z1 and y3 the width at z2, as each row's vertices pair them.
			float z1 = RADIUS * FloatMath.sin(alpha);
			float y4 = r2 * FloatMath.cos(alpha);
			alpha += delAlpha;
			float z2 = RADIUS * FloatMath.sin(alpha);
			float y3 = r2 * FloatMath.cos(alpha);
			
			sidePositionData[na++] = LENGTH;
			sidePositionData[na++] = z2;
			sidePositionData[na++] = y3;
			sidePositionData[na++] = LENGTH;
			sidePositionData[na++] = z1;
			sidePositionData[na++] = -y4;
			sidePositionData[na++] = LENGTH;
			sidePositionData[na++] = z1;
			sidePositionData[na++] = y4;
			
			sidePositionData[na++] = LENGTH;
			sidePositionData[na++] = z2;
			sidePositionData[na++] = y3;
			sidePositionData[na++] = LENGTH;
			sidePositionData[na++] = z2;
			sidePositionData[na++] = -y3;
			sidePositionData[na++] = LENGTH;
			sidePositionData[na++] = z1;
			sidePositionData[na++] = -y4;
		}
		
		final int length = sidePositionData.length;
		final int length2 = SIDE_TEXTURE_COORDINATES.length;
		// Four bytes per float in native order so GL reads the floats as written; position(0)
		// after put makes reading start at the first vertex.
		r.mSidePositions = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		r.mSidePositions.put(sidePositionData).position(0);		
		r.mSideTextureCoordinates = ByteBuffer.allocateDirect(length2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		r.mSideTextureCoordinates.put(SIDE_TEXTURE_COORDINATES).position(0);
		
		final int topLength = topPositionData.length;
		final int topLength2 = TOP_TEXTURE_COORDINATES.length;
		r.mTopPositions = ByteBuffer.allocateDirect(topLength * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		r.mTopPositions.put(topPositionData).position(0);
		r.mTopTextureCoordinates = ByteBuffer.allocateDirect(topLength2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		r.mTopTextureCoordinates.put(TOP_TEXTURE_COORDINATES).position(0);
		
	}
	
}
