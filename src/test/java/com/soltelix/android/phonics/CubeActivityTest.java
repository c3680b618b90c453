/*
 * Drives the cube game under Robolectric. setUp resets the sounds, opens the game from the home
 * menu and pulls the renderer out of the GLSurfaceView. It then feeds the renderer
 * surface-created, a 320x470 surface-changed and two frames itself, since nothing else calls it.
 * frames moves the main looper 50 ms before each onDrawFrame, and drag sends touch events straight
 * to the view. Tests check the sounds played, button visibility and the saved cube index, and also
 * exercise CubeMorph, Texture and TouchListener directly.
 */
package com.soltelix.android.phonics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.cybezo.android.event.TouchHandler;
import com.cybezo.android.event.TouchListener;
import com.cybezo.android.opengl.Texture;
import com.cybezo.android.opengl.kidsphonics.Cube;
import com.cybezo.android.opengl.kidsphonics.CubeMorph;
import com.cybezo.android.opengl.utility.FrameClock;
import com.cybezo.android.utility.Utility;
import com.soltelix.android.phonics.ru.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import standin.Gpu;

@RunWith(RobolectricTestRunner.class)
public class CubeActivityTest {

    /**
     * One GL10 is shared by every renderer call in a test; the Gpu behind it reports 2048 for
     * GL_MAX_TEXTURE_SIZE and hands out texture names counting up from 1.
     */
    private final GL10 gl = new Gpu(2048).gl();
    private ActivityController<? extends Activity> mController;
    private Activity mCube;
    private GLSurfaceView mView;
    private GLSurfaceView.Renderer mRenderer;

    @Before
    public void setUp() throws Exception {
        // Clears the SoundManager singleton so sounds loaded or played in an earlier test don't
        // show up in this test's played() checks.
        Phone.boot();
        // openGame taps the cube button on the launched home screen, waits for the sound loading
        // and a second of looper time, then starts the activity the home screen asked for.
        mController = Phone.openGame(Phone.launch().get(), R.id.cube);
        mCube = mController.get();
        mView = (GLSurfaceView) mCube.findViewById(R.id.main);
        // The renderer sits in the view's private mRenderer field; the test needs it because it
        // must call the renderer's callbacks itself.
        mRenderer = (GLSurfaceView.Renderer) Phone.get(mView, "mRenderer");
        mRenderer.onSurfaceCreated(gl, null);
        // The 320 px width matters to the drags: x 300 to 60 covers 240 px, three quarters of it.
        mRenderer.onSurfaceChanged(gl, 320, 470);
        // Two frames move the looper 100 ms in all before any test begins.
        frames(2);
    }

    /** The GL thread's part: draws frames 50 ms apart. */
    static void frames(GLSurfaceView.Renderer renderer, GL10 gl, int count) {
        // Each pass runs 50 ms of main-looper work before its frame, so posted sounds and UI
        // changes land between frames; a count of 0 draws nothing.
        for (int i = 0; i < count; i++) {
            Phone.idle(50);
            renderer.onDrawFrame(gl);
        }
    }

    private void frames(int count) {
        frames(mRenderer, gl, count);
    }

    /**
     * Sends a DOWN, four MOVEs 20 ms apart at quarter steps, and an UP at 100 ms only when release
     * is true, all sharing the DOWN time. From 300,200 to 60,200 the moves land at x 240, 180, 120
     * and 60.
     */
    static void drag(View view, float fromX, float fromY, float toX, float toY, boolean release) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        }
        if (release) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        }
    }

    @Test
    public void turningTappingAndSwitchingLetters() throws Exception {
        mController.windowFocusChanged(true);
        Phone.idle(1000);
        assertTrue(Phone.played("turnabcblock"));
        assertEquals(View.GONE, mCube.findViewById(R.id.next_button).getVisibility());

        // A drag to the left by three quarters of the width turns the right side to the front.
        drag(mView, 300, 200, 60, 200, true);
        // The letter sound comes from the frames, not the touch: right after the UP nothing has
        // played, and four frames later it has.
        assertFalse(Phone.played("l_1_2"));
        frames(4);
        assertTrue(Phone.played("l_1_2"));
        assertEquals(View.VISIBLE, mCube.findViewById(R.id.next_button).getVisibility());

        Phone.clearPlayed();
        // A DOWN and UP at one point with no movement counts as a tap, which replays the shown
        // letter's sound at once without waiting for a frame.
        drag(mView, 100, 100, 100, 100, true);
        assertTrue(Phone.played("l_1_2"));

        // Back from the first letter wraps to the last one, я.
        mCube.findViewById(R.id.prev_button).performClick();
        // Twenty frames, one second of looper time, give the cube time to turn to the new letter.
        frames(20);
        assertTrue(Phone.played("l_33_1"));
        mCube.findViewById(R.id.next_button).performClick();
        frames(20);
        assertTrue(Phone.played("l_1_1"));
        mCube.findViewById(R.id.prev_button).performClick();
        frames(20);

        mController.pause();
        // The index is zero-based: stepping back from the first letter reaches the 33rd, l_33, and
        // that is saved as 32.
        assertEquals(32, PreferenceManager.getDefaultSharedPreferences(mCube).getInt("cube_index", 0));
        mController.resume();
        frames(2);
        Phone.clearPlayed();
        // After resume the saved letter comes back, so the same left drag now plays l_33_2 instead
        // of l_1_2.
        drag(mView, 300, 200, 60, 200, true);
        frames(4);
        assertTrue(Phone.played("l_33_2"));
    }

    @Test
    public void facingSideFollowsTheAngles() {
        // {rotateX, rotateY, side}: upright, then upside down, where front and back swap and so
        // do left and right.
        float[][] cases = {
            {0, 0, Cube.FRONT}, {.3f, 0, Cube.LEFT}, {-.3f, 0, Cube.RIGHT}, {.8f, 0, Cube.BACK},
            {-.8f, .1f, Cube.BACK}, {0, .3f, Cube.TOP}, {.2f, -.3f, Cube.BOTTOM},
            {0, 1, Cube.BACK}, {.3f, .9f, Cube.RIGHT}, {-.3f, -.9f, Cube.LEFT}, {.9f, .9f, Cube.FRONT},
            {0, .6f, Cube.TOP}, {0, -.6f, Cube.BOTTOM}, {0, 2.1f, Cube.FRONT},
        };
        // Each row gets a fresh CubeMorph. FrameClock.MillisDelta is a static, set to 1000 before
        // the single morph call that precedes reading the facing side.
        for (float[] c : cases) {
            CubeMorph morph = new CubeMorph();
            morph.rotate(c[0], c[1]);
            morph.snapTo();
            FrameClock.MillisDelta = 1000;
            morph.morph(gl);
            // The message names the row's angles, e.g. "0.3,0.0", so a failing row can be found.
            assertEquals(c[0] + "," + c[1], (int) c[2], morph.getFacingSide());
        }
    }

    @Test
    public void textureIsPaddedToPowerOfTwoCanvas() {
        Texture texture = new Texture();
        assertTrue(texture.remake(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888), gl));
        assertNotEquals(-1, texture.getTexturePointer());
        // The canvas is 128x64 and the area is one pixel short on each padded axis.
        assertEquals(new RectF(0, 0, 99 / 128f, 59 / 64f), texture.getImageArea());

        // A 64x64 bitmap needs no padding, so remaking the same Texture reports the full 0..1
        // area.
        assertTrue(texture.remake(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), gl));
        assertEquals(new RectF(0, 0, 1, 1), texture.getImageArea());
    }

    @Test
    public void touchListenerTellsClickFromDrag() {
        // Gathers the click flag of each touchUp in order, one entry per gesture.
        final List<Boolean> clicks = new ArrayList<Boolean>();
        TouchListener listener = new TouchListener(new TouchHandler() {
            public void touchDown(View view, float x, float y) {
            }
            public void touchMove(View view, float dx, float dy, float dxFromDown, float dyFromDown) {
            }
            public void touchUp(View view, float x, float y, float dxFromDown, float dyFromDown, float rateX, float rateY, boolean click, long downTime) {
                clicks.add(click);
            }
            public void multitouchMove(View view, float distanceChange) {
            }
            public void longTouch(View view) {
            }
        });
        long down = SystemClock.uptimeMillis();
        // Two gestures from x 100 with equal times, so only distance differs: an 8 px move still
        // reports a click, a 9 px move does not. The view passed is null.
        for (float to : new float[] { 108, 109 }) {
            listener.onTouch(null, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
            listener.onTouch(null, MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, to, 100, 0));
            listener.onTouch(null, MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, to, 100, 0));
        }
        assertEquals(true, clicks.get(0));
        assertEquals(false, clicks.get(1));
    }

    @Test
    public void textureTooLargeForMemoryShowsDialogThatFinishes() throws Exception {
        // mCube is read from the activity's private field so an oversized image can be put on a
        // side.
        Cube cube = (Cube) Phone.get(mCube, "mCube");
        // A canvas of 64 x 2^22 pixels takes 1 GiB; the phone is left with less than that free.
        cube.setImage(Cube.FRONT, Bitmap.createBitmap(1, (1 << 21) + 1, Bitmap.Config.ARGB_8888));
        cube.dirty();
        List<byte[]> held = new ArrayList<byte[]>();
        // Collecting first keeps garbage from counting against the free-memory reading.
        System.gc();
        // Fills the heap with 64 MiB arrays until at most 512 MiB is reported free. held keeps
        // them reachable until the frame has run.
        while (Utility.GetNativeMemoryAvailableSortOf() > (512L << 20)) {
            held.add(new byte[64 << 20]);
        }
        // The frame is where the failure shows up as the dialog checked below.
        frames(1);
        // Clearing at once gives the memory back to the rest of this test and to later tests.
        held.clear();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mCube.getString(R.string.oom_error_text), shadowOf(dialog).getMessage().toString());
        // The dialog alone does not finish the activity; only its positive button does, once
        // idle(0) runs what the click posted.
        assertFalse(mCube.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertTrue(mCube.isFinishing());
    }
}
