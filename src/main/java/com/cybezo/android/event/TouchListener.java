/*
 * Translates raw Android touch events into calls on a TouchHandler: touch down, per-move deltas
 * scaled to screen fractions, a release summary with rates and a click flag, pinch distance
 * changes, and long presses. While a GLSurfaceView is held, each callback is queued onto the GL
 * thread with queueEvent instead of being run directly. Every pixel delta is divided by the
 * dimensions from setScreenDimensions, so those should be set before moves arrive; they default to
 * 1, which leaves deltas in pixels. A small ring buffer of recent move deltas and their durations
 * feeds the rates passed to touchUp.
 */
package com.cybezo.android.event;

import android.opengl.GLSurfaceView;
import android.view.View;

import com.soltelix.android.phonics.MotionEvent;

public class TouchListener implements View.OnTouchListener, View.OnLongClickListener {
    /**
     * Receives every callback; it is fixed by the constructor.
     */
    private TouchHandler handler = null;
    /**
     * While this is null, callbacks run directly on the thread that delivers the touch; otherwise
     * they are posted to the GL thread.
     */
    private GLSurfaceView glView = null;

    // speed tracking
    private int index = 0;
    /**
     * Ring buffer of the last SAMPLE_SIZE moves; a duration of 0 in millis marks a slot that
     * getRate skips.
     */
    private float[] deltasX = new float[SAMPLE_SIZE];
    private float[] deltasY = new float[SAMPLE_SIZE];
    private long[] millis = new long[SAMPLE_SIZE];
    /**
     * Time of the last accepted sample; a rejected sample adds nothing, so the next interval
     * reaches back to the last accepted one.
     */
    private long lastMillis = 0;
    private static final int SAMPLE_SIZE = 4;
    /**
     * In screen fractions per millisecond: 0.02 means crossing the whole width in 50 ms.
     */
    private static final float SPIN_TOO_FAST_THRESHOLD = 0.02f;

    /**
     * Starting at 1 keeps the divisions defined before setScreenDimensions is called.
     */
    private int width = 1;
    private int height = 1;

    private boolean multitouchMode = false;
    /**
     * Normalised finger spacing at the previous pinch move, used as the base for the next delta.
     */
    private float lastMultitouchDistance = -1;

    public TouchListener(TouchHandler handler){
        this.handler = handler;
    }

    public void setScreenDimensions(int width, int height){
        if(width<1 || height<1){
            throw new IllegalArgumentException("A positive width and height must be assigned to a TouchListener.");
        }
        this.width = width;
        this.height = height;
    }

    /**
     * Position of the previous event; move deltas are taken from here, and it is updated at the
     * end of every onTouch.
     */
    private float lastTouchX = -1;
    private float lastTouchY = -1;

    /**
     * Holds the down timestamp until ACTION_UP, which overwrites it with the touch duration.
     */
    private long downTime = 0;
    private float downX = 0;
    private float downY = 0;
    /**
     * Set once the finger leaves an 8-pixel box around the down point, when a second finger lands,
     * or by a long press; its negation is the click flag.
     */
    private boolean dragging = false;

    public boolean onTouch(final View view, android.view.MotionEvent androidEvent) {
        final MotionEvent event = new MotionEvent(androidEvent);
        final float x = event.getX();
        final float y = event.getY();
        // ACTION_MASK strips the pointer index bits so ACTION_POINTER_DOWN matches whichever
        // finger lands.
        switch(event.getAction() & android.view.MotionEvent.ACTION_MASK){
            case android.view.MotionEvent.ACTION_DOWN:
                // Zeroing every duration keeps the previous gesture out of getRate; the loop
                // leaves index at SAMPLE_SIZE, and the next move's modulo wraps it to 1.
                for(index=0; index<millis.length; index++){
                    millis[index] = 0;
                }
                lastMillis = downTime = System.currentTimeMillis();
                downX = x;
                downY = y;
                dragging = false;
                multitouchMode = false;
                if(glView == null){
                    handler.touchDown(view, x, y);
                } else {
                    glView.queueEvent(
                        new Runnable(){
                            public void run(){
                                handler.touchDown(view, x, y);
                            }
                        }
                    );
                }
                break;
            case android.view.MotionEvent.ACTION_MOVE:
                final float DRAGGING_THRESHOLD = 8;
                // Measured in raw pixels from the down point, not the previous point, so slow
                // creep still turns into a drag.
                if(Math.abs(x - downX)>DRAGGING_THRESHOLD || Math.abs(y - downY)>DRAGGING_THRESHOLD){
                    dragging = true;
                }
                if(multitouchMode){
                    // A pinch is only tracked with exactly two pointers; with other counts the
                    // event is ignored but rotation stays blocked.
                    if(event.getPointerCount()==2){
                        final float multitouchDistance = getMultitouchDistance(event);
                        // Positive when the fingers close: a spacing that falls from 0.5 to 0.4
                        // gives 0.1.
                        final float delta = lastMultitouchDistance - multitouchDistance;
                        lastMultitouchDistance = multitouchDistance;
                        if(glView == null){
                            handler.multitouchMove(view, delta);
                        } else {
                            glView.queueEvent(new Runnable(){
                                public void run(){
                                    handler.multitouchMove(view, delta);
                                }
                            });
                        }
                    }
                    // Once in multitouch mode the single-finger path is skipped until the next
                    // ACTION_DOWN clears the mode.
                    break;
                }
                final float deltaXPixels = x - lastTouchX;
                final float deltaYPixels = y - lastTouchY;
                // Example: a 54 px move on a 1080 px wide screen gives 0.05.
                final float deltaX = deltaXPixels / width;
                final float deltaY = deltaYPixels / height;

                // get speed
                index = (index + 1) % SAMPLE_SIZE;
                deltasX[index] = deltaX;
                deltasY[index] = deltaY;
                millis[index] = System.currentTimeMillis() - lastMillis;
                // A move faster than the threshold on either axis gets duration 0 and so is left
                // out of the rate; 0.05 of the width in 2 ms is 0.025 per ms and is dropped.
                if(Math.abs(deltaX / millis[index])>SPIN_TOO_FAST_THRESHOLD || Math.abs(deltaY / millis[index])>SPIN_TOO_FAST_THRESHOLD){
                    millis[index] = 0;
                }
                lastMillis += millis[index];

                // Totals from the down point, scaled the same way as the per-move deltas.
                final float deltaXFromDown = (x - downX) / width;
                final float deltaYFromDown = (y - downY) / height;
                if(glView == null){
		            handler.touchMove(view, deltaX, deltaY, deltaXFromDown, deltaYFromDown);
                } else {
                    glView.queueEvent(
                        new Runnable(){
                            public void run(){
                                handler.touchMove(view, deltaX, deltaY, deltaXFromDown, deltaYFromDown);
                            }
                        }
                    );
                }
                break;
            case android.view.MotionEvent.ACTION_UP:
                // downTime now holds the duration of the touch
                downTime = System.currentTimeMillis() - downTime;
                final float totalDeltaX = (x - downX) / width;
                final float totalDeltaY = (y - downY) / height;
                if(glView == null){
		            // The click flag is true only if the gesture never became a drag.
		            handler.touchUp(view, x, y, totalDeltaX, totalDeltaY, getRate(true), getRate(false), !dragging, downTime);
                } else {
                    glView.queueEvent(
                        new Runnable(){
                            public void run(){
                                handler.touchUp(view, x, y, totalDeltaX, totalDeltaY, getRate(true), getRate(false), !dragging, downTime);
                            }
                        }
                    );
                }
                break;
            case android.view.MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches to pinch mode and marks the gesture as a drag so its
                // release is not a click.
                multitouchMode = true;
                dragging = true;
                // Baseline spacing, so the first pinch move reports change from this moment.
                lastMultitouchDistance = getMultitouchDistance(event);
                break;
            default:
        }
        lastTouchX = x;
        lastTouchY = y;
        // Returning true consumes the event, which keeps the rest of the gesture coming to this
        // listener.
        return true;
    }

    /**
     * Distance between the first two pointers divided by the shorter screen side; pointers 300 px
     * apart on 1080x1920 give about 0.278. Needs at least two pointers.
     */
    private float getMultitouchDistance(MotionEvent event){
        final double width = Math.abs(event.getX(0) - event.getX(1));
        final double height = Math.abs(event.getY(0) - event.getY(1));
        final double distance = Math.sqrt((width * width) + (height * height));
        return (float)(distance / Math.min(this.width, this.height));
    }

    /**
     * Sums the deltas of the accepted samples, divides by their total time and then by pi/2;
     * deltas 0.02 and 0.03 over 10 ms each give 0.0025 per ms, about 0.0016. Gives 0 when no
     * sample is accepted.
     */
    private float getRate(boolean xNotY){
        long eventMillis = 0;
        float totalDelta = 0;
        for(int i=0; i<millis.length; i++){
            if(millis[i] > 0){
                eventMillis += millis[i];
                totalDelta += xNotY?deltasX[i]:deltasY[i];
            }
        }
        return eventMillis==0?0:(float)(totalDelta/eventMillis/(Math.PI/2d));
    }

    /**
     * Reported only while not dragging; setting dragging stops a second report and makes the
     * coming release a non-click. Returning true consumes the long click.
     */
    public boolean onLongClick(final View view){
        if(!dragging){
            dragging = true;
            if(glView == null){
                handler.longTouch(view);
            } else {
                glView.queueEvent(
                    new Runnable(){
                        public void run(){
                            handler.longTouch(view);
                        }
                    }
                );
            }
        }
        return true;
    }
}
