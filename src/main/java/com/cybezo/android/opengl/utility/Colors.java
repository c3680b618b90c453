package com.cybezo.android.opengl.utility;

/**
 * RGBA colours as GL takes them.
 */
public class Colors {

    public static final float[] DARK_GREY = { .25f, .25f, .25f, 1f };
    public static final float[] WHITE     = { 1f, 1f, 1f, 1f };
}
