/*
 * Drives the beginning sound game under Robolectric. It opens the game from the launcher, takes
 * the GLSurfaceView's renderer, and calls its surface and frame methods by hand with a GL10 from
 * Gpu on a 320x470 surface. Touches go through the view, and sounds, vibration, visible buttons
 * and saved preferences are then checked.
 */
package com.soltelix.android.phonics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.soltelix.android.phonics.ru.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import standin.Gpu;

@RunWith(RobolectricTestRunner.class)
public class BeginningSoundActivityTest {

    private final GL10 gl = new Gpu(2048).gl();
    private ActivityController<? extends Activity> mController;
    private Activity mGame;
    private GLSurfaceView mView;
    private BeginningSoundRenderer mRenderer;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        // Every MediaPlayer reports a duration of 250 ms with no preparation delay, so each sound
        // ends after a short idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        mController = Phone.openGame(Phone.launch().get(), R.id.beginning_sound);
        mGame = mController.get();
        mView = (GLSurfaceView) mGame.findViewById(R.id.main);
        mRenderer = (BeginningSoundRenderer) Phone.get(mView, "mRenderer");
        mRenderer.onSurfaceCreated(gl, null);
        // The surface is portrait. With the stage's origin a quarter of the way down, the cube
        // shows at y 470 × .25 ≈ 117 and the choices at 470 × .75 ≈ 352, the numbers that drop and
        // turnCube use.
        mRenderer.onSurfaceChanged(gl, 320, 470);
        frames(14);
    }

    @After
    public void tearDown() {
        mController.pause();
    }

    private void frames(int count) {
        CubeActivityTest.frames(mRenderer, gl, count);
    }

    private BeginningSoundImage[] choices() throws Exception {
        return (BeginningSoundImage[]) Phone.get(mRenderer, "choices");
    }

    /** Drags the choice onto the cube, letting the GL thread draw while the finger is down. */
    private void drop(String picture) throws Exception {
        int slot = 0;
        while (!choices()[slot].getLetter().equals(picture)) {
            slot++;
        }
        // Slot centres on a 320x470 surface: x 40, 120, 200, 280 at three quarters of the height.
        CubeActivityTest.drag(mView, 40 + 80 * slot, 352, 160, 117, false);
        // Draws frames while the finger is still down; the lift is sent only after them.
        frames(4);
        long now = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 160, 117, 0));
        frames(12);
    }

    private String wrongChoice() throws Exception {
        for (BeginningSoundImage choice : choices()) {
            // Returns the first choice whose name lacks the l_1_ prefix and throws AssertionError
            // if every choice has it.
            if (!choice.getLetter().startsWith("l_1_")) {
                return choice.getLetter();
            }
        }
        throw new AssertionError();
    }

    /** Turns the cube half a turn by a drag across it, above the choices. */
    private void turnCube() {
        // A horizontal drag from x 80 to 240 at the cube's height.
        CubeActivityTest.drag(mView, 80, 117, 240, 117, true);
        frames(4);
    }

    @SuppressWarnings("unchecked")
    private int filledSides() throws Exception {
        // Counts the entries in the game's mSideMap.
        return ((Map<Integer, String>) Phone.get(mGame, "mSideMap")).size();
    }

    @Test
    public void fillingTheCubeWithPicturesOfItsLetter() throws Exception {
        mController.windowFocusChanged(true);
        // Focus starts the intro: l_1_1 has not played after 1500 ms but has after 1800.
        Phone.idle(1500);
        assertFalse(Phone.played("l_1_1"));
        Phone.idle(300);
        assertTrue(Phone.played("l_1_1"));

        drop("l_1_2");
        assertTrue(Phone.played("click1"));
        // One side is already filled before any drop, so the first right drop makes two.
        assertEquals(2, filledSides());

        // On the side just filled, a wrong drop plays empty_side_hint and does not vibrate.
        drop(wrongChoice());
        assertTrue(Phone.played("empty_side_hint"));
        assertEquals(0, shadowOf((Vibrator) mGame.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        turnCube();
        drop(wrongChoice());
        // After a turn, a wrong drop vibrates for 200 ms and fills no side.
        assertEquals(200, shadowOf((Vibrator) mGame.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(2, filledSides());

        drop("l_1_3");
        turnCube();
        // The next button stays hidden until the fourth side is filled.
        assertEquals(View.GONE, mGame.findViewById(R.id.next_button).getVisibility());
        drop("l_1_4");
        assertEquals(4, filledSides());
        assertEquals(View.VISIBLE, mGame.findViewById(R.id.next_button).getVisibility());

        mGame.findViewById(R.id.next_button).performClick();
        assertTrue(Phone.played("l_2_1"));
        // Back from the first letter wraps to я, the 30th: ъ, ы and ь have no task.
        mGame.findViewById(R.id.prev_button).performClick();
        mGame.findViewById(R.id.prev_button).performClick();
        assertTrue(Phone.played("l_33_1"));
        mController.pause();
        // On pause, the task index is saved under task_index_6; the last of the 30 tasks is index
        // 29.
        assertEquals(29, PreferenceManager.getDefaultSharedPreferences(mGame).getInt("task_index_6", 0));
        // Resumes so that the pause in tearDown follows a resume.
        mController.resume();
    }

    @Test
    public void introPlayerIsReleasedWhenReplacedAndNotMadeAfterPause() throws Exception {
        mController.windowFocusChanged(true);
        Phone.idle(500);
        // A second focus gain makes a new intro player; the one it replaces reaches END within 500
        // ms.
        mController.windowFocusChanged(true);
        Phone.idle(1000);
        MediaPlayer first = (MediaPlayer) Phone.get(mGame, "mPlayer");
        Phone.idle(500);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // A pause right after focus leaves mPlayer null even after 1500 ms, so no player is made
        // while paused.
        mController.pause().resume().windowFocusChanged(true);
        mController.pause();
        Phone.idle(1500);
        assertNull(Phone.get(mGame, "mPlayer"));
        mController.resume();
    }

    @Test
    public void everySetHoldsOnePictureOfTheLetter() throws Exception {
        // For each of the 30 tasks, exactly one choice has the task's letter as its prefix, and
        // that choice is named letter_2.
        for (int task = 0; task < 30; task++) {
            String letter = (String) Phone.get(mGame, "mLetter");
            int right = 0;
            for (BeginningSoundImage choice : choices()) {
                if (choice.getLetter().startsWith(letter + "_")) {
                    assertEquals(letter + "_2", choice.getLetter());
                    right++;
                }
            }
            assertEquals(letter, 1, right);
            mGame.findViewById(R.id.next_button).performClick();
        }
    }
}
