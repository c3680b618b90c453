package com.cybezo.android.opengl.kidsphonics;

/**
 * Told when a Cube comes to rest on another side and when the side facing the user is tapped.
 * Sides are numbered as Cube.FRONT..BOTTOM.
 */
public interface CubeListener {

    public void cubeFaceChanged(int newSide);

    public void cubeClicked(int side);
}
