/*
 * Creates one GL texture name, decodes a drawable resource into a bitmap, uploads it as level 0 of
 * that 2D texture, and frees the bitmap. The GLES20 calls act on the current GL context, so
 * callers must run this on the thread that owns that context.
 */
package com.evvabex.carrom3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Uploads drawables as GL textures.
 */
class TextureHelper {
	/**
	 * Decodes the drawable at its own size and uploads it as a 2D texture; returns its handle.
	 */
	static int loadTexture(Context context, int resourceId) {
		final int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false skips density scaling, so a 256 by 256 image stays 256 by 256 on any
		// screen.
		options.inScaled = false;
		final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		// A non-mipmap min filter is needed because only level 0 is uploaded; the default min
		// filter expects mipmaps and would leave the texture incomplete.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// texImage2D has already copied the pixels into GL, so the bitmap can be freed at once.
		bitmap.recycle();

		return textureHandle[0];
	}
}
