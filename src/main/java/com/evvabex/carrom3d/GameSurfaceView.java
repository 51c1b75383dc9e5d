/*
 * A GLSurfaceView that layout inflation creates through the two-argument constructor, which passes
 * the XML attributes straight to GLSurfaceView.
 */
package com.evvabex.carrom3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL view of the game and tutorial layouts (id gl_surface_view).
 */
public class GameSurfaceView extends GLSurfaceView {
	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
