/*
 * Drives the bubbles game under Robolectric. It opens the game, gives its BubblesView an 800x480
 * surface from Surface, and reads the view's thread fields by name while that thread moves the
 * sprites on its own. For this reason the waits use real time through Thread.sleep and
 * System.currentTimeMillis. The checks cover popping the spoken letter, task starts across pause
 * and resume, colliding bubbles, and the prizes drawn for a score.
 */
package com.soltelix.android.phonics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.soltelix.android.phonics.ru.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.Surface;

@RunWith(RobolectricTestRunner.class)
public class BubblesActivityTest {

    private ActivityController<? extends Activity> mController;
    private Activity mGame;
    private BubblesView mView;
    private SurfaceHolder mHolder;
    private Object mThread;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        mController = Phone.openGame(Phone.launch().get(), R.id.identifying_letter_sounds);
        mGame = mController.get();
        mHolder = new Surface(800, 480).holder();
        newSurface();
        mThread = mView.getThread();
        // The intro sound plays within 1500 ms, and 7000 ms more pass before each test body runs.
        Phone.idle(1500);
        assertTrue(Phone.played("bubbles_intro_1"));
        Phone.idle(7000);
    }

    @After
    public void tearDown() {
        // The surface is destroyed before the pause, in the same order the view gets them.
        mView.surfaceDestroyed(mHolder);
        mController.pause();
    }

    private String target() throws Exception {
        return (String) Phone.get(mThread, "mLetter");
    }

    private BubbleSprite[] sprites() throws Exception {
        return (BubbleSprite[]) Phone.get(mThread, "mBubbleSprites");
    }

    /** Waits for a bubble on the screen whose letter is (or is not) the target, and taps it. */
    private void tapBubble(boolean withTarget) throws Exception {
        // A bubble takes about 7 s to cross; only three of the eight take up a new letter.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (BubbleSprite sprite : sprites()) {
                Rect bounds = new Rect(sprite.getBounds());
                // Takes a flying sprite whose centre is above the bottom edge at 480 and whose
                // letter matches the target only when withTarget is true.
                if (sprite.isFlying() && bounds.centerY() < 480 && withTarget == sprite.getLetter().equals(target())) {
                    long now = SystemClock.uptimeMillis();
                    // Sends only a down event, with no up.
                    mView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
                    return;
                }
            }
            // Sleeps in real time because the sprites are moved by the view's own thread, not by
            // the Robolectric clock.
            Thread.sleep(20);
        }
        fail("no such bubble rose");
    }

    @Test
    public void poppingTheBubbleWithTheSpokenLetter() throws Exception {
        String first = target();
        // The first target is always one of these four letters, and its _5 sound has played.
        assertTrue(Arrays.asList("l_1", "l_6", "l_7", "l_10").contains(first));
        assertTrue(Phone.played(first + "_5"));

        tapBubble(false);
        // A wrong tap vibrates for 50 ms and leaves the task active.
        assertEquals(50, shadowOf((Vibrator) mGame.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(true, Phone.get(mThread, "mTaskActive"));

        // Bubbles rise, each with a letter.
        BubbleSprite[] sprites = sprites();
        int[] tops = new int[sprites.length];
        for (int i = 0; i < sprites.length; i++) {
            tops[i] = sprites[i].getBounds().top;
            // Each flying sprite carries a key of BaseActivity.LETTERS.
            assertTrue(!sprites[i].isFlying() || BaseActivity.LETTERS.containsKey(sprites[i].getLetter()));
        }
        Thread.sleep(100);
        boolean rose = false;
        for (int i = 0; i < sprites.length; i++) {
            rose |= sprites[i].isFlying() && sprites[i].getBounds().top < tops[i];
        }
        // Screen y grows downward, so a smaller top after 100 ms means at least one bubble rose.
        assertTrue(rose);

        // Taps right bubbles until the task ends; one tap may not end it.
        while (Phone.get(mThread, "mTaskActive").equals(true)) {
            tapBubble(true);
        }
        assertTrue(Phone.played("pop"));
        // A finished task stores a score of 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mGame).getInt("bubble_scores", 0));
        Phone.idle(500);
        boolean praised = false;
        // Any one of the sounds correct1 to correct11 counts as praise.
        for (int i = 1; i <= 11; i++) {
            praised |= Phone.played("correct" + i);
        }
        assertTrue(praised);
        Phone.idle(2500);
        // After 2500 ms a new letter is set and its _5 sound played.
        assertNotEquals(first, target());
        assertTrue(Phone.played(target() + "_5"));
    }

    /** Gives the screen's bubbles view, rebuilt on each resume, its surface. */
    private void newSurface() {
        // Reads the view again each time because the screen rebuilds it on every resume.
        mView = (BubblesView) ((ViewGroup) mGame.findViewById(R.id.root)).getChildAt(0);
        mView.surfaceCreated(mHolder);
        mView.surfaceChanged(mHolder, PixelFormat.RGBA_8888, 800, 480);
    }

    @Test
    public void noTaskStartsWhilePausedAndOneStartsOnResume() throws Exception {
        Object letter = Phone.get(mGame, "mLetter");
        mView.surfaceDestroyed(mHolder);
        mController.pause().resume();
        newSurface();
        mView.surfaceDestroyed(mHolder);
        mController.pause();
        Phone.idle(1500);
        // While paused, 1500 ms pass without a new task, so the letter is unchanged.
        assertEquals(letter, Phone.get(mGame, "mLetter"));

        mController.resume();
        newSurface();
        Phone.idle(1500);
        // After a resume with a fresh surface, a new task starts and changes the letter.
        assertNotEquals(letter, Phone.get(mGame, "mLetter"));
    }

    @Test
    public void collidingBubblesPop() throws Exception {
        BubbleSprite one = null;
        BubbleSprite two = null;
        long end = System.currentTimeMillis() + 20000;
        while (two == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            synchronized (mHolder) {
                // Cleared on each pass, so a lone flying sprite from an earlier pass is not paired
                // with one found later.
                one = null;
                for (BubbleSprite sprite : sprites()) {
                    if (sprite.isFlying()) {
                        if (one == null) {
                            one = sprite;
                        } else {
                            two = sprite;
                            // Copies the first sprite's start x, position and amplitude onto the
                            // second, so both sit in the same place and sway alike; within 200 ms
                            // both must stop flying.
                            for (String name : new String[] { "mInitialX", "mX", "mY", "mAmplitude" }) {
                                Phone.field(BubbleSprite.class, name).set(two, Phone.get(one, name));
                            }
                            break;
                        }
                    }
                }
            }
        }
        Thread.sleep(200);
        assertFalse(one.isFlying());
        assertFalse(two.isFlying());
    }

    private static int prizesDrawn(ScoreSprite score) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        score.draw(canvas);
        // Counts occurrences of drawable/prize_ in the canvas description. The -1 limit keeps
        // empty trailing pieces, so n occurrences always split into n + 1 pieces.
        return shadowOf(canvas).getDescription().split("drawable/prize_", -1).length - 1;
    }

    @Test
    public void prizesFollowScoreThresholdsAndWrapAfterSixty() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mGame);
        preferences.edit().putInt("bubble_scores", 9).commit();
        ScoreSprite score = new ScoreSprite(mGame);
        // A stored score of 9 draws one prize, and 10 draws two.
        assertEquals(1, prizesDrawn(score));
        score.increaseScore();
        assertEquals(2, prizesDrawn(score));

        preferences.edit().putInt("bubble_scores", 60).commit();
        score = new ScoreSprite(mGame);
        // A score of 60 draws nine prizes; one more wraps the score to 0, which is stored, and no
        // prize is drawn.
        assertEquals(9, prizesDrawn(score));
        score.increaseScore();
        assertEquals(0, prizesDrawn(score));
        assertEquals(0, preferences.getInt("bubble_scores", -1));
    }
}
