/*
 * One draggable choice picture in the GL scene: its texture, picture key, target position and
 * `GLMorph` transform. After `setImage` or `reset`, the second `draw` places the picture at the
 * target x and 1.2 times its stored height, then starts a snap. During the snap the translation
 * eases quadratically toward (x, y) over 500 ms while rotating; after that the picture sits at its
 * target. `moveBy` drags it and cancels any snap. The texture is drawn only after `remakeTexture`
 * and until `hide`.
 */
package com.soltelix.android.phonics;

import android.graphics.Bitmap;

import com.cybezo.android.opengl.DrawableTexture;
import com.cybezo.android.opengl.GLMorph;
import com.cybezo.android.opengl.GLStage;
import com.cybezo.android.opengl.utility.FrameClock;

import javax.microedition.khronos.opengles.GL10;

public class BeginningSoundImage {

    private static final boolean ROTATE_ON_SNAP = true;

    private static final boolean SNAP_ON_SET_IMAGE = true;

    /**
     * Milliseconds, compared against differences of `FrameClock.Millis`.
     */
    private static final float SNAP_TIME = 500;

    private DrawableTexture texture = null;
    private String letter = null;
    /**
     * Draw calls since the last `reset`; counting stops at 2.
     */
    private int draws = 0;
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
    private boolean snapping = false;
    private long snapStartTime = 0;
    private boolean snapLeftNotRight = false;
    private float snapFromX = 0.0f;
    private float snapFromY = 0.0f;
    private GLMorph morph = null;
    private boolean visible;

    public BeginningSoundImage() {
        texture = new DrawableTexture();
        texture.setExtraFlags(GLStage.BLEND);
        morph = new GLMorph();
    }

    public void position(GLStage stage, int x, int y, float scale) {
        this.x = x;
        this.y = y;
        // Depth is `stage.near` times the stage width in portrait, or the stage height in
        // landscape.
        morph.translateZ = stage.near * (stage.portraitNotLandscape ? stage.width : stage.height);
        morph.scaleX = scale;
        morph.scaleY = scale;
    }

    public void setImage(String letter, Bitmap bitmap) {
        this.letter = letter;
        texture.setBitmap(bitmap);
        // Half the bitmap size via shift; for example, 256 becomes 128.
        width = (bitmap.getWidth() >> 1);
        height = (bitmap.getHeight() >> 1);
        if (SNAP_ON_SET_IMAGE) {
            snapping = true;
        }
    }
    
    public String getLetter() {
        return letter;
    }
    
    public void remakeTexture(GL10 gl) {
        texture.remake(gl);
        visible = true;
    }

    public void draw(GL10 gl) {
        gl.glLoadIdentity();
        if (draws < 2) {
            // Fires once, on the second draw after `reset`, and starts the snap from just this
            // start position.
            if (++draws == 2 && SNAP_ON_SET_IMAGE) {
                morph.translateX = x;
                morph.translateY = height * 1.2f;
                snap();
            }
        }
        // Once the snap time has passed, a pending snap is settled at the target, and
        // `moveBy(0,0)` clears the rotation and the snapping flag. Because `moveBy` zeroes
        // `snapStartTime`, later frames take this branch until `snap` runs again.
        if (FrameClock.Millis - snapStartTime > SNAP_TIME) {
            if (snapping) {
                morph.translateX = x;
                morph.translateY = y;
                moveBy(0,0);
            }
            morph.morph(gl);
            if (visible) {
                texture.draw(gl);
            }
        }
        else {
            // Quadratic easing: at 250 ms, 0.5 squares to 0.25, so the picture has covered a
            // quarter of the way. The rotation is twice that fraction, with the X sign chosen at
            // random in `snap`.
            float percent = ((FrameClock.Millis - snapStartTime) / SNAP_TIME);
            percent *= percent;
            morph.translateX = x - snapFromX;
            morph.translateX = snapFromX + (morph.translateX * percent);
            morph.translateY = y - snapFromY;
            morph.translateY = snapFromY + (morph.translateY * percent);
            if (ROTATE_ON_SNAP) {
                percent *= 2.0f;
                morph.rotateX = (snapLeftNotRight ? percent : -percent);
                morph.rotateY = percent;
            }
            morph.morph(gl);
            if (visible) {
                texture.draw(gl);
            }
        }
    }

    /**
     * Uses half of the stored width and height, that is a quarter of the bitmap size. For example,
     * a 200-pixel-wide bitmap is hit within 50 units of `translateX`; the bounds are strict.
     */
    public boolean comprisesPoint(float x, float y) {
        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;
        return (x > (morph.translateX - halfWidth) && x < (morph.translateX + halfWidth)
                && y > (morph.translateY - halfHeight) && y < (morph.translateY + halfHeight));
    }

    public void moveBy(float deltaX, float deltaY) {
        morph.translateX += deltaX;
        morph.translateY += deltaY;
        morph.rotateX = 0;
        morph.rotateY = 0;
        snapping = false;
        snapStartTime = 0;
    }

    public void snap() {
        snapping = true;
        snapStartTime = FrameClock.Millis;
        snapLeftNotRight = Math.random() < 0.5f;
        snapFromX = morph.translateX;
        snapFromY = morph.translateY;
    }

    public void hide() {
        visible = false;
    }

    /**
     * Re-arms the second-draw snap.
     */
    public void reset() {
        draws = 0;
    }
}
