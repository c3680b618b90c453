/*
 * Keeps the cube's rotation and animates it to rest on a face. The inherited rotation fields use
 * units where FRONT is 0, a side face 0.5 and BACK 1; rotate adds touch drags to them, snapTo
 * picks the nearest face and records a start and a target, and morph, called each frame, eases
 * toward the target, then fixes the facing side and tells the listener if it changed. While a snap
 * is running, rotate and snapTo are ignored.
 */
package com.cybezo.android.opengl.kidsphonics;

import com.cybezo.android.opengl.GLMorph;
import com.cybezo.android.opengl.utility.FrameClock;

import javax.microedition.khronos.opengles.GL10;

public class CubeMorph extends GLMorph {
    /**
     * Snap progress per millisecond of frame time: 0.008 finishes a snap in 125 ms.
     */
    private static final float SNAP_MILLI_INCREMENT = .008f;

    private CubeListener listener = null;

    /**
     * side is the resting face; toSide is the target of the running snap.
     */
    private int side   = 0;
    private int toSide = 0;

    private float fromX = 0;
    private float   toX = 0;
    private float fromY = 0;
    private float   toY = 0;
    private float   toZ = 0;

    /**
     * When set, the snap also drives postRotateY from 0 to 1 alongside the other axes.
     */
    private boolean postYRotate = false;

    /**
     * 1 or more means idle; snapTo sets 0 to start a snap.
     */
    private float snapPercent = 1f;

    public CubeListener getListener(){
        return listener;
    }

    public void setListener(CubeListener listener){
        this.listener = listener;
    }

    public void setFacingSide(int side){
        // Each face has fixed rotations; BOTTOM pairs X 1 with Y -0.5. rotateZ and postRotateY are
        // cleared as well so nothing from a snap is left over.
        this.side = side;
        switch(side){
            case Cube.FRONT:
                this.rotateX = 0f;
                this.rotateY = 0f;
                break;
            case Cube.BACK:
                this.rotateX = 1f;
                this.rotateY = 0f;
                break;
            case Cube.LEFT:
                this.rotateX = 0.5f;
                this.rotateY = 0f;
                break;
            case Cube.RIGHT:
                this.rotateX = -.5f;
                this.rotateY = 0f;
                break;
            case Cube.TOP:
                this.rotateX = 0f;
                this.rotateY = 0.5f;
                break;
            case Cube.BOTTOM:
                this.rotateX = 1.f;
                this.rotateY = -.5f;
                break;
        }
        rotateZ = 0;
        postRotateY = 0;
    }

    public int getFacingSide(){
        return side;
    }

    public void rotate(float dx, float dy){
        if(snapPercent<1) return; // currently snapping
    
        rotateX += dx;
        rotateY += dy;

        normalizeRotation();
    }

    public void snapTo(){
        if(snapPercent<1) return; // currently snapping

        toSide = calculateFacingSide();

        fromX = rotateX;
        fromY = rotateY;
          toX = round(rotateX);
          toY = round(rotateY);
          toZ = 0;

        postYRotate = false;

        // TOP ends at X 0; BOTTOM ends at X -1 or 1 by the sign of the start, so a start of -0.3
        // goes to -1.
        if(toSide==Cube.TOP || toSide==Cube.BOTTOM){
            toX = 0;
            if(toSide==Cube.BOTTOM){
                toX = fromX<0?-1:1;
            }
        } else if(Math.abs(fromY)>.5){
            if(toSide==Cube.BACK || toSide==Cube.FRONT){
                toZ = 1f;
            } else {
                postYRotate = true;
            }
        }

        snapPercent = 0;
    }

    private int calculateFacingSide(){
        // rotateY within 0.5 counts as upright: beyond 0.25 it picks top or bottom, otherwise X
        // picks the side; rotateY 0.1 with rotateX 0.8 gives BACK, with rotateX -0.3 gives RIGHT.
        final boolean touching_top_or_bottom = Math.abs(rotateY)<=.5;
        if(touching_top_or_bottom){
            if(rotateY>.25){
                return Cube.TOP;
            } else if(rotateY<-.25){
                return Cube.BOTTOM;
            } else {
                if(Math.abs(rotateX)>.75){
                    return Cube.BACK;
                } else {
                    if(rotateX>.25){
                        return Cube.LEFT;
                    } else if(rotateX<-.25){
                        return Cube.RIGHT;
                    } else {
                        return Cube.FRONT;
                    }
                }
            }
        } else {
            // upside down: front and back swap, as do left and right
            if(rotateY>0 && rotateY<.75){
                return Cube.TOP;
            } else if(rotateY<0 && rotateY>-.75){
                return Cube.BOTTOM;
            } else {
                // Upside down the X choices swap: rotateY 0.9 with rotateX 0.1 gives BACK.
                if(Math.abs(rotateX)>.75){
                    return Cube.FRONT;
                } else {
                    if(rotateX>.25){
                        return Cube.RIGHT;
                    } else if(rotateX<-.25){
                        return Cube.LEFT;
                    } else {
                        return Cube.BACK;
                    }
                }
            }
        }
    }

    public void morph(GL10 gl){
        if(snapPercent<1){
            // With 16 ms frames each step adds 0.128, so a snap takes about eight frames.
            snapPercent += SNAP_MILLI_INCREMENT * FrameClock.MillisDelta;
            if(snapPercent<1){
                // Squaring eases in, slow at first: halfway through the time the cube has covered
                // a quarter of the way.
                final float squared = snapPercent*snapPercent;
                rotateX = (toX*squared) + (fromX*(1-squared));
                rotateY = (toY*squared) + (fromY*(1-squared));
                if(postYRotate){
                    postRotateY = snapPercent;
                }
                // Roll grows from 0 to toZ rather than from a start value.
                rotateZ = toZ*squared;
            } else {
                // On completion the listener is called only if the face changed, and setFacingSide
                // puts the exact rotations of the target face in place.
                if(toSide!=side && listener!=null){
                    listener.cubeFaceChanged(toSide);
                }
                setFacingSide(toSide);
            }
        }

        super.morph(gl);
    }

    public void semiRotate(){
        setFacingSide(Cube.FRONT);
        // side -1 matches no face, so the next finished snap reports a change whatever its target.
        side = -1;
        // 0.251 is just past the 0.25 limit, so with rotateY near 0 calculateFacingSide picks
        // LEFT.
        rotateX = .251f;
    }

    public void notifyCubeClicked(){
        // Needs a listener to be set; it passes the current side, which is -1 right after
        // semiRotate.
        getListener().cubeClicked(getFacingSide());
    }
}
