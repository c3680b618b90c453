/*
 * Draws one Cube on a GLStage lit by a single light and passes the view's touch events to the same
 * cube. GLSurfaceView calls the three Renderer methods on its GL thread, while onTouch comes on
 * the UI thread, so both threads reach the cube.
 */
package com.cybezo.android.opengl.kidsphonics;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import com.cybezo.android.opengl.GLStage;
import com.cybezo.android.opengl.GLStageLight;
import com.cybezo.android.opengl.utility.Colors;
import com.cybezo.android.opengl.utility.FrameClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a single Cube in the middle of the screen and turns it by touch.
 */
public class CubeRenderer implements GLSurfaceView.Renderer, View.OnTouchListener {

    private Cube cube = null;
    private GLStage stage = null;

    public CubeRenderer(Cube cube){
        this.cube = cube;
        stage = new GLStage();
        // Light 0 has dark grey ambient and white diffuse and specular light; w is 1, so it is a
        // point light, set in eye space to the left of, above and behind the eye.
        stage.setLight(0, new GLStageLight(Colors.DARK_GREY, Colors.WHITE, Colors.WHITE, new float[] { -2.0f, 1.0f, 10.0f, 1.0f }));
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config){
        stage.onSurfaceCreated(gl);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height){
        stage.onSurfaceChanged(gl, width, height);
        // Runs after the stage has taken the new width and height, so the cube is placed against
        // the current projection.
        cube.position(stage, 0, 0);
    }

    public void onDrawFrame(GL10 gl){
        FrameClock.Tick();

        gl.glClearColor(0.65f, 0.8f, 1.0f, 1.0f);
        // Turns every state off, so the cube's draw enables only what it needs.
        GLStage.SetOptions(gl, 0);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        cube.draw(gl);

        FrameClock.FPS();
    }

    public boolean onTouch(View view, MotionEvent event){
        return cube.onTouch(event);
    }
}
