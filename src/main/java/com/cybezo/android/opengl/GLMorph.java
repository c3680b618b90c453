package com.cybezo.android.opengl;

import javax.microedition.khronos.opengles.GL10;

/**
 * Places and turns a shape. Rotations are in half turns, so 0.5 is a quarter turn: rotateX turns
 * about the vertical axis, rotateY and postRotateY about the horizontal one, rotateZ about the line
 * of sight. translateZ is the distance from the eye.
 */
public class GLMorph {

    public float translateX = 0;
    public float translateY = 0;
    public float translateZ = 0;
    public float rotateX = 0;
    public float rotateY = 0;
    public float rotateZ = 0;
    public float postRotateY = 0;
    public float scaleX = 1;
    public float scaleY = 1;

    /**
     * Multiplies the current matrix; rotateY is applied outside rotateX, so 0.5 on rotateY brings
     * the top to the front whatever rotateX is.
     */
    public void morph(GL10 gl){
        gl.glTranslatef(translateX, translateY, -translateZ);
        gl.glRotatef(rotateZ * 180f, 0, 0, 1);
        gl.glRotatef(rotateY * 180f, 1, 0, 0);
        gl.glRotatef(rotateX * 180f, 0, 1, 0);
        gl.glRotatef(postRotateY * 180f, 1, 0, 0);
        gl.glScalef(scaleX, scaleY, 1);
    }

    /**
     * Brings rotateX and rotateY into -1..1, a whole turn.
     */
    public void normalizeRotation(){
        rotateX = normalize(rotateX);
        rotateY = normalize(rotateY);
    }

    private static float normalize(float rotation){
        while(rotation>1)  rotation -= 2;
        while(rotation<-1) rotation += 2;
        return rotation;
    }

    /**
     * The nearest quarter turn. Example: 0.3 gives 0.5, 0.2 gives 0.
     */
    public float round(float rotation){
        return Math.round(rotation * 2) / 2f;
    }
}
