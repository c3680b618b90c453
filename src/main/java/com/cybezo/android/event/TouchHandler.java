package com.cybezo.android.event;

import android.view.View;

/**
 * Receives the gestures that a TouchListener makes of raw touch events. Deltas are in screen
 * fractions once the listener knows the screen size, in pixels before.
 */
public interface TouchHandler {

    public void touchDown(View view, float x, float y);

    public void touchMove(View view, float dx, float dy, float dxFromDown, float dyFromDown);

    /**
     * click is true when the finger never moved far enough to drag; downTime is how long the touch
     * lasted.
     */
    public void touchUp(View view, float x, float y, float dxFromDown, float dyFromDown, float rateX, float rateY, boolean click, long downTime);

    /**
     * Positive when two fingers move closer together.
     */
    public void multitouchMove(View view, float distanceChange);

    public void longTouch(View view);
}
