package com.cybezo.android.opengl.utility;

import android.os.SystemClock;

/**
 * The time of the frame being drawn, shared by everything drawn in it. Tick once per frame.
 */
public class FrameClock {

    /**
     * Uptime at the last Tick, and the time since the Tick before it (0 on the first).
     */
    public static long Millis = 0;
    public static long MillisDelta = 0;

    private static long fpsFrom = 0;
    private static int fpsFrames = 0;
    private static float fps = 0;

    public static void Tick(){
        final long now = SystemClock.uptimeMillis();
        MillisDelta = (Millis==0)?0:(now - Millis);
        Millis = now;
    }

    /**
     * Counts a frame; returns the frames per second over the last whole second counted.
     */
    public static float FPS(){
        fpsFrames++;
        if(Millis - fpsFrom >= 1000){
            fps = fpsFrames * 1000f / (Millis - fpsFrom);
            fpsFrames = 0;
            fpsFrom = Millis;
        }
        return fps;
    }
}
