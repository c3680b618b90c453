package com.cybezo.android.opengl.shape;

import android.graphics.RectF;

import com.cybezo.android.opengl.GLStage;
import com.cybezo.android.opengl.utility.Utility;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A cube centred on the origin with a lit, textured image on each side. Sides are numbered front,
 * back, left, right, top, bottom, and each image stands upright when GLMorph turns its side to the
 * front.
 */
public class ImageCube {

    /**
     * Per side, the corners bottom left, bottom right, top right and top left as seen from the
     * front once the side is turned there, for a cube of size 2.
     */
    private static final float[][][] CORNERS = {
        { {-1,-1, 1}, { 1,-1, 1}, { 1, 1, 1}, {-1, 1, 1} }, // front
        { { 1,-1,-1}, {-1,-1,-1}, {-1, 1,-1}, { 1, 1,-1} }, // back
        { {-1,-1,-1}, {-1,-1, 1}, {-1, 1, 1}, {-1, 1,-1} }, // left
        { { 1,-1, 1}, { 1,-1,-1}, { 1, 1,-1}, { 1, 1, 1} }, // right
        { {-1, 1, 1}, { 1, 1, 1}, { 1, 1,-1}, {-1, 1,-1} }, // top
        { { 1,-1, 1}, {-1,-1, 1}, {-1,-1,-1}, { 1,-1,-1} }, // bottom
    };
    private static final float[][] NORMALS = {
        {0,0,1}, {0,0,-1}, {-1,0,0}, {1,0,0}, {0,1,0}, {0,-1,0}
    };

    private int size = 0;
    private int extraFlags = 0;
    private int[] texturePointers = new int[6];
    private FloatBuffer[] vertices = new FloatBuffer[6];
    private FloatBuffer[] normals = new FloatBuffer[6];
    private FloatBuffer[] textureCoordinates = new FloatBuffer[6];

    public ImageCube(int diameter){
        size = diameter;
        final float half = diameter * .5f;
        for(int side=0; side<6; side++){
            final float[][] corners = new float[4][3];
            for(int corner=0; corner<4; corner++){
                for(int axis=0; axis<3; axis++){
                    corners[corner][axis] = CORNERS[side][corner][axis] * half;
                }
            }
            vertices[side] = Utility.ToFastFloatBuffer(1, corners);
            normals[side] = Utility.ToFastFloatBuffer(4, new float[][] { NORMALS[side] });
            setCropping(side, new RectF(0, 0, 1, 1));
        }
    }

    /**
     *  @see GLStage.SetOptions()
     */
    public void setExtraFlags(int flags){
        extraFlags = flags;
    }

    public int getSize(){
        return size;
    }

    public void setTexturePointer(int side, int pointer){
        texturePointers[side] = pointer;
    }

    /**
     * The part of the texture shown on the side, (0,0) upper left and (1,1) lower right.
     */
    public void setCropping(int side, RectF area){
        textureCoordinates[side] = Utility.ToFastFloatBuffer(new float[] {
                area.left , area.bottom,
                area.right, area.bottom,
                area.right, area.top   ,
                area.left , area.top   ,
        });
    }

    public void draw(GL10 gl){
        GLStage.SetOptions(gl, extraFlags | GLStage.VERTEX_ARRAY | GLStage.NORMAL_ARRAY | GLStage.TEXTURE);
        for(int side=0; side<6; side++){
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texturePointers[side]);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices[side]);
            gl.glNormalPointer(GL10.GL_FLOAT, 0, normals[side]);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates[side]);
            // Two triangles fanned from the bottom left corner.
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        }
    }
}
