package com.cybezo.android.opengl;

/**
 * A light of a GLStage: RGBA colours and a position (w 1 for a point, 0 for a direction).
 */
public class GLStageLight {

    final float[] ambient;
    final float[] diffuse;
    final float[] specular;
    final float[] position;

    public GLStageLight(float[] ambient, float[] diffuse, float[] specular, float[] position){
        this.ambient  = ambient;
        this.diffuse  = diffuse;
        this.specular = specular;
        this.position = position;
    }
}
