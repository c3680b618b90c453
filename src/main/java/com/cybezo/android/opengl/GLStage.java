package com.cybezo.android.opengl;

import com.cybezo.android.opengl.utility.Utility;

import javax.microedition.khronos.opengles.GL10;

/**
 * Viewport, perspective and lights of a scene. At the depth near * (portrait ? width : height) the
 * view is exactly width x height world units, so one unit there is one screen pixel. The world
 * origin shows in the middle of the screen.
 */
public class GLStage {

    public static final int DEPTH_TEST    = 0x1;
    public static final int BLEND         = 0x20;
    public static final int VERTEX_ARRAY  = 0x40;
    public static final int NORMAL_ARRAY  = 0x80;
    public static final int TEXTURE       = 0x200;
    public static final int LIGHTING      = 0x400;

    private static final int MAX_LIGHTS = 8;

    /**
     * Distance to the pixel-sized plane, in screen heights (landscape) or widths (portrait).
     */
    public float near = 3f;
    public int width = 1;
    public int height = 1;
    public boolean portraitNotLandscape = false;

    /**
     * How far down the screen the world origin shows, as a fraction of the height.
     */
    protected float originFromTop = .5f;

    private GLStageLight[] lights = new GLStageLight[MAX_LIGHTS];

    public void setLight(int index, GLStageLight light){
        lights[index] = light;
    }

    public void onSurfaceCreated(GL10 gl){
        Utility.ReadMaximumTextureSize(gl);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        for(int i=0; i<MAX_LIGHTS; i++){
            if(lights[i]!=null){
                gl.glEnable(GL10.GL_LIGHT0 + i);
            }
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height){
        this.width  = width;
        this.height = height;
        portraitNotLandscape = height > width;
        gl.glViewport(0, 0, width, height);

        final float depth = near * (portraitNotLandscape?width:height);
        // The frustum is cut at a tenth of that depth, so its sides are a tenth of the view there.
        final float zNear = depth * .1f;
        final float top = height * originFromTop;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustumf(-width * .05f, width * .05f, (top - height) * .1f, top * .1f, zNear, depth * 4);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Light positions are taken in eye space, so they are set with the identity model view.
        for(int i=0; i<MAX_LIGHTS; i++){
            final GLStageLight light = lights[i];
            if(light!=null){
                gl.glLightfv(GL10.GL_LIGHT0 + i, GL10.GL_AMBIENT , light.ambient , 0);
                gl.glLightfv(GL10.GL_LIGHT0 + i, GL10.GL_DIFFUSE , light.diffuse , 0);
                gl.glLightfv(GL10.GL_LIGHT0 + i, GL10.GL_SPECULAR, light.specular, 0);
                gl.glLightfv(GL10.GL_LIGHT0 + i, GL10.GL_POSITION, light.position, 0);
            }
        }
    }

    /**
     * Turns each state on or off by its bit: 0x1 depth test, 0x20 alpha blending, 0x40 vertex
     * array, 0x80 normal array, 0x200 texturing with a texture coordinate array, 0x400 lighting.
     * 0 turns them all off, as at the start of a frame.
     */
    public static void SetOptions(GL10 gl, int flags){
        enable(gl, GL10.GL_DEPTH_TEST, (flags & DEPTH_TEST)!=0);
        enable(gl, GL10.GL_BLEND, (flags & BLEND)!=0);
        enable(gl, GL10.GL_TEXTURE_2D, (flags & TEXTURE)!=0);
        enable(gl, GL10.GL_LIGHTING, (flags & LIGHTING)!=0);
        enableArray(gl, GL10.GL_VERTEX_ARRAY, (flags & VERTEX_ARRAY)!=0);
        enableArray(gl, GL10.GL_NORMAL_ARRAY, (flags & NORMAL_ARRAY)!=0);
        enableArray(gl, GL10.GL_TEXTURE_COORD_ARRAY, (flags & TEXTURE)!=0);
    }

    private static void enable(GL10 gl, int capability, boolean on){
        if(on){
            gl.glEnable(capability);
        } else {
            gl.glDisable(capability);
        }
    }

    private static void enableArray(GL10 gl, int array, boolean on){
        if(on){
            gl.glEnableClientState(array);
        } else {
            gl.glDisableClientState(array);
        }
    }
}
