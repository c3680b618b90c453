/*
 * Handles GL texture names: NewTexture makes one, LoadLinearFilteredTexture binds it and fills its
 * image from a bitmap, and DeleteTexture frees it. Each call needs the GL context current on the
 * calling thread.
 */
package com.cybezo.android.opengl.utility;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.cybezo.android.utility.BitmapUtility;

import javax.microedition.khronos.opengles.GL10;

/**
 * Texture names and uploads.
 */
public class TextureUtility {

    public static int NewTexture(GL10 gl){
        final int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        return names[0];
    }

    /**
     * Uploads the bitmap as the pointer's level 0 image, linearly filtered and clamped at the
     * edges; recycle releases the bitmap afterwards.
     */
    public static void LoadLinearFilteredTexture(GL10 gl, Bitmap bitmap, int pointer, boolean recycle){
        // Binds first because glTexParameterf and texImage2D act on whichever texture is bound.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, pointer);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // GL has copied the pixels by this point, so the bitmap can be recycled.
        if(recycle){
            BitmapUtility.Release(bitmap);
        }
    }

    public static void DeleteTexture(GL10 gl, int pointer){
        gl.glDeleteTextures(1, new int[] { pointer }, 0);
    }
}
