package com.cybezo.android.opengl.utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL limits and the native-order buffers that GL reads arrays from.
 */
public class Utility {

    private static int maximumTextureSize = 0;

    /**
     * Called when a surface is created, so GetMaximumTextureSize needs no GL.
     */
    public static void ReadMaximumTextureSize(GL10 gl){
        final int[] size = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, size, 0);
        maximumTextureSize = size[0];
    }

    public static int GetMaximumTextureSize(){
        return maximumTextureSize;
    }

    public static FloatBuffer GetFastFloatBuffer(int floats){
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * The rows one after another, the whole list repeated; {{0,0,1}} repeated 6 times gives one
     * normal for each of 6 vertices.
     */
    public static FloatBuffer ToFastFloatBuffer(int repeat, float[][] rows){
        int floats = 0;
        for(float[] row : rows){
            floats += row.length;
        }
        final FloatBuffer buffer = GetFastFloatBuffer(floats * repeat);
        for(int i=0; i<repeat; i++){
            for(float[] row : rows){
                buffer.put(row);
            }
        }
        buffer.position(0);
        return buffer;
    }

    public static FloatBuffer ToFastFloatBuffer(float[] values){
        return ToFastFloatBuffer(1, new float[][] { values });
    }
}
