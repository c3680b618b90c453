/*
 * Drives a six-faced image cube that the user spins by touch and that can animate a flip to show a
 * new front image. Touch events given to onTouch pass through a TouchListener that calls back into
 * this class, which turns moves into rotation on a CubeMorph and releases into a snap to the
 * nearest face. draw, run each frame with the GL context, uploads any marked textures, advances
 * the forward or backward switch, applies the morph transform and draws the ImageCube. Face
 * bitmaps are staged in CubeFace objects and only uploaded once a face is marked, so image changes
 * appear on a later draw.
 */
package com.cybezo.android.opengl.kidsphonics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.cybezo.android.event.TouchHandler;
import com.cybezo.android.event.TouchListener;
import com.cybezo.android.opengl.GLStage;
import com.cybezo.android.opengl.shape.ImageCube;

import javax.microedition.khronos.opengles.GL10;

public class Cube implements TouchHandler {

  ///////////
 // CONST -------------------------------------------------------------------
///////////

    public static final int FRONT  = 0;
    public static final int BACK   = 1;
    public static final int LEFT   = 2;
    public static final int RIGHT  = 3;
    public static final int TOP    = 4;
    public static final int BOTTOM = 5;

    /**
     * Value of dirtyFace when no single face is waiting for upload.
     */
    private static final int NONE = -1;

    /**
     * Added to the rotation once per frame, not scaled by frame time; going from 0 to 0.5 takes 15
     * frames.
     */
    private static final float SPEED = .035f;

  //////////
 // DATA --------------------------------------------------------------------
//////////

    private CubeFace[] faces = null;
    private ImageCube imageCube = null;

    /**
     * Set by switchForward or switchBackward and cleared in draw once both rotation axes are at
     * their targets.
     */
    private boolean switchingForward  = false;
    private boolean switchingBackward = false;

    /**
     * dirtyFace asks draw to upload one face; dirty asks it to upload all six and restore the
     * logo.
     */
    private int dirtyFace = NONE;
    private boolean dirty;
    private Bitmap logo;

    private CubeMorph morph = null;
    private TouchListener touchListener = null;
    /**
     * True from touchDown to touchUp; it gates rotation and the snap on release.
     */
    private boolean touched = false;

    private boolean positioned;
    /**
     * Position saved by position so that resetPosition can undo zoomIn.
     */
    private float translateX = 0, translateY = 0, translateZ = 0;

  //////////////
 // NON-GLOBJ -----------------------------------------------------------------
//////////////
    public Cube(int diameter){
        faces = new CubeFace[6];
        for(int i=0; i<6; i++){
            faces[i] = new CubeFace();
        }

        imageCube = new ImageCube(diameter);
        // Lighting and depth testing are switched on for the cube's own draw.
        imageCube.setExtraFlags(GLStage.LIGHTING | GLStage.DEPTH_TEST);
        
        morph = new CubeMorph();
        // While this listener's glView is null its callbacks run directly inside onTouch.
        touchListener = new TouchListener(this);
    }

    public void setListener(CubeListener listener){
        morph.setListener(listener);
    }
    
    /**
     * Only stages the bitmap; the texture changes when draw remakes this face.
     */
    public void setImage(int face, Bitmap image){
        faces[face].setBitmap(image);
    }

    /**
     * Top and bottom are also used as staging faces by the switches, and a dirty pass puts the
     * logo back on them.
     */
    public void setLogo(Bitmap bitmap){
        logo = bitmap;
        setImage(TOP   , logo);
        setImage(BOTTOM, logo);
    }

    public void dirty(){
        dirty = true;
    }

    public void switchForward(){
        // The front image is copied to the top, and the forward switch turns rotateY toward 0.5 to
        // bring the top into view.
        setImage(TOP, faces[FRONT].getBitmap());
        dirtyFace = TOP;
        switchingForward = true;
    }

    public void switchBackward(){
        final Bitmap image = faces[FRONT].getBitmap();
        // The bottom gets the front image turned 180 degrees before the cube tips toward rotateY
        // -0.5.
        setImage(BOTTOM, rotate(image));
        dirtyFace = BOTTOM;

        switchingBackward = true;
    }

    public boolean isSwitching(){
        // dirty is included so callers also wait for the frame that uploads the textures after a
        // switch.
        return switchingBackward || switchingForward || dirty;
    }

    public void setFacingSide(int side){
        morph.setFacingSide(side);
    }

    public int getFacingSide(){
        return morph.getFacingSide();
    }

    /**
     * Places the cube at (x, y) and pulls it back so that it fits the screen.
     */
    public void position(GLStage context, int x, int y){
        morph.translateX = x;
        morph.translateY = y;
        // Depth is near times width in portrait or height in landscape, less half the cube size;
        // near 2, width 480 and size 200 give 860.
        morph.translateZ =
            (context.near * (context.portraitNotLandscape?context.width:context.height)) -
            (imageCube.getSize()/2f);
        translateX = morph.translateX;
        translateY = morph.translateY;
        translateZ = morph.translateZ;
        // The listener divides its pixel deltas by these dimensions.
        touchListener.setScreenDimensions(context.width, context.height);
        positioned = true;
    }

    public void resetPosition(){
        if(positioned){
            morph.translateX = translateX;
            morph.translateY = translateY;
            morph.translateZ = translateZ;
        }
    }

    public void draw(GL10 gl){
        // The staged face is uploaded first so the new image is already on it when the switch
        // rotation starts.
        if(dirtyFace!=NONE){
            remakeTexture(gl, dirtyFace);
            dirtyFace = NONE;
        }

        boolean done_flip_x = false;
        boolean done_flip_y = false;
        if(switchingForward){
            morph.rotateY += SPEED;
            if(morph.rotateY>=.5f){
                morph.rotateY =.5f;
                done_flip_y = true;
            }
        }
        if(switchingBackward){
            morph.rotateY -= SPEED;
            if(morph.rotateY<=-.5f){
                morph.rotateY =-.5f;
                done_flip_y = true;
            }
        }
        if(switchingForward || switchingBackward){
            // X eases to 0 from either side while Y tips, so a sideways offset straightens out; at
            // exactly 0 the else branch adds SPEED and clamps back at once, reporting done.
            if(morph.rotateX>0){
                morph.rotateX -= SPEED;
                if(morph.rotateX<=0){
                    morph.rotateX =0;
                    done_flip_x = true;
                }
            } else {
                morph.rotateX += SPEED;
                if(morph.rotateX>=0){
                    morph.rotateX =0;
                    done_flip_x = true;
                }
            }
        }
        // All six faces are uploaded, then top and bottom are set back to the logo and uploaded
        // again, replacing the image staged by a switch.
        if(dirty){
            for(int side_id=0; side_id<6; side_id++){
                remakeTexture(gl, side_id);
            }
            setImage(TOP   , logo);
            setImage(BOTTOM, logo);
            remakeTexture(gl, TOP   );
            remakeTexture(gl, BOTTOM);
            dirty = false;
        }

        // The matrix is reset each frame so the morph transforms do not build up.
        gl.glLoadIdentity();
        morph.morph(gl);
        imageCube.draw(gl);

        // The done flags are worked out again each frame, and a clamped axis clamps and reports
        // done on every later frame, so this runs on the first frame both are held; it resets
        // rotation to FRONT and asks for a full upload.
        if(done_flip_x && done_flip_y){
            switchingForward = false;
            switchingBackward = false;
            dirty = true;
            setFacingSide(FRONT);
            if(morph.getListener()!=null){
                morph.getListener().cubeFaceChanged(FRONT);
            }
        }

    }

    /**
     * Uploads the face's bitmap, then gives the ImageCube the new texture pointer and the crop
     * rectangle of the image area.
     */
    private void remakeTexture(GL10 gl, int side){
        faces[side].remakeTexture(gl);
        imageCube.setTexturePointer(side, faces[side].getTexturePointer());
        imageCube.setCropping(side, faces[side].getTextureImageArea());
    }

    /**
     * Releases each face's texture through CubeFace; uploads happen only in draw when a face or
     * the whole cube is marked.
     */
    public void remakeTextures(GL10 gl){
        for(int i=0; i<6; i++){
            faces[i].deleteTexture(gl);
        }
    }

  ///////////////////
 // TOUCHEVENTHOOK ------------------------------------------------------------
///////////////////

    /**
     * @returns true if a touchUp has not happened.
     * This is NOT the standard definition of consumed.
     */
    public boolean onTouch(MotionEvent event){
        // touched is read before dispatch, so the ACTION_UP that clears it still returns true.
        final boolean consumed = touched;
        // No view is passed; none of this class's callbacks use it.
        touchListener.onTouch(null, event);
        return consumed || touched;
    }

    public void touchDown(View view, float x, float y) {
        touched = true;
    }

    public void touchMove(View view, float dx, float dy, float dxFromDown, float dyFromDown) {
        if(touched){
            // Screen fractions go straight into rotation units, where a side face is 0.5 and BACK
            // is 1, so a swipe across the full width turns the cube to its back.
            morph.rotate(dx, dy);
        }
    }

    public void touchUp(View view, float x, float y, final float dxFromDown, final float dyFromDown, float rateX, float rateY, final boolean click, final long downTime) {
        if(touched){
            morph.snapTo();
        }
        // The click is reported on every non-drag release.
        if(click){
            morph.notifyCubeClicked();
        }
        touched = false;
    }

    public void multitouchMove(View view, float distanceChange){
    }

    public void longTouch(View view){
    }

    /**
     * Leaves the cube just off a face and marks all textures for upload.
     */
    public void semiRotate(){
        morph.semiRotate();
        dirty = true;
    }

    /**
     * Makes a new bitmap of the same size and config; the canvas turns 180 degrees about the
     * centre, so drawing at identity lands the image upside down.
     */
    private Bitmap rotate(Bitmap image){
        final Bitmap result = Bitmap.createBitmap(
            image.getWidth(),
            image.getHeight(),
            image.getConfig()
        );
        final Canvas canvas = new Canvas(result);
        canvas.rotate(180, image.getWidth()/2, image.getHeight()/2);
        canvas.drawBitmap(image, new Matrix(), null);
        return result;
    }

    /**
     * Clears the staged bitmaps only; textures already uploaded stay until their faces are remade.
     */
    public void clear(){
        setImage(FRONT, null);
        setImage(BACK, null);
        setImage(LEFT, null);
        setImage(RIGHT, null);
        setImage(TOP, null);
        setImage(BOTTOM, null);
    }

    public void snapTo(){
        morph.snapTo();
    }

    public void zoomIn(){
        // Moves the cube down by half its size and brings it closer: a depth of 860 becomes 645.
        // Repeated calls compound until resetPosition.
        morph.translateY -= (imageCube.getSize()/2f);
        morph.translateZ *= .75;
    }
}
