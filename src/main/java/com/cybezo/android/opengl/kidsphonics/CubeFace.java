package com.cybezo.android.opengl.kidsphonics;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.cybezo.android.opengl.Texture;

import javax.microedition.khronos.opengles.GL10;

/**
 * One side of a Cube: its bitmap and the texture made from it.
 */
public class CubeFace extends Texture {

    private Bitmap bitmap = null;

    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    /**
     * Needs the GL context, so it runs on the render thread. A side cleared by Cube.clear has no
     * bitmap and keeps the texture it had.
     */
    public void remakeTexture(GL10 gl){
        if(bitmap!=null){
            remake(bitmap, gl);
        }
    }

    public RectF getTextureImageArea(){
        return getImageArea();
    }

    public void deleteTexture(GL10 gl){
        delete(gl);
    }
}
