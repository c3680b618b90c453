/*
 * Drives the beginning-sound exercise on a 3D cube drawn by `BeginningSoundRenderer` inside a
 * `GLSurfaceView`. Each task takes a letter key from `LETTERS`, puts that letter's `_1` picture on
 * cube side 0, and offers four pictures. `tryLetter` places a matching picture on the facing empty
 * side until four sides are filled; the cube then zooms and the prev/next buttons appear. The task
 * index is saved in default `SharedPreferences` on every pause. Cube callbacks play the sound of
 * the side shown, a background thread replays a reminder after 15 s without action, and the static
 * `outOfMemory` reaches the latest instance.
 */
package com.soltelix.android.phonics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cybezo.android.opengl.kidsphonics.CubeListener;
import com.soltelix.android.phonics.ru.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeginningSoundActivity extends BaseActivity implements
        CubeListener {

    /**
     * Lets the static outOfMemory() reach the most recently created instance until it is
     * destroyed.
     */
    private static BeginningSoundActivity sInstance;

    /**
     * Preferences key under which the index into `mLetters` is stored.
     */
    private static final String TASK_INDEX_KEY = "task_index_6";

    private GLSurfaceView mView = null;
    private BeginningSoundRenderer renderer = null;
    private String mLetter = null;
    private int mIndex;
    private int mCompletedTasks;
    /**
     * Number appended to the letter key for the next matching picture offered. `showTask` sets it
     * to 2 and each correct answer adds one, so the three placed pictures are `_2`, `_3` and `_4`.
     */
    private int mImageSuffix;
    /**
     * Last side reported by `cubeFaceChanged`; the delayed hints read it when they fire.
     */
    private int mCurrentSide;
    private long mLastActionTime;
    private Bitmap mCubeEmptySide;
    /**
     * Maps cube side index to the picture key on that side. Side 0 always holds the letter's `_1`
     * picture, and a size of 4 marks the task as done.
     */
    private final Map<Integer, String> mSideMap = new HashMap<Integer, String>();
    private static final String SUFFIX = "_1";
    private SharedPreferences mPreferences;
    private List<String> mLetters;
    private MediaPlayer mPlayer;
    private View mPrevButton;
    private View mNextButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.beginning_sound);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        mView = (GLSurfaceView) findViewById(R.id.main);
        mView.requestFocus();
        mView.setFocusableInTouchMode(true);
        renderer = new BeginningSoundRenderer(this);
        renderer.setCubeListener(this);
        mView.setRenderer(renderer);
        mView.setOnTouchListener(renderer);
        mPrevButton = findViewById(R.id.prev_button);
        mNextButton = findViewById(R.id.next_button);
        registerNavigationButtonListeners();
        mIndex = mPreferences.getInt(TASK_INDEX_KEY, 0);
        mCubeEmptySide = BitmapFactory.decodeResource(getResources(), R.drawable.cube_bg);
        // Keys follow `LETTERS` insertion order. After the three removals 30 keys remain, so
        // `mIndex` runs from 0 to 29.
        mLetters = new ArrayList<String>(LETTERS.keySet());
        mLetters.removeAll(Arrays.asList("l_28", "l_29", "l_30")); // [ъ], [ы], [ь]
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            hideNavigationButtons();
            // Runs on every focus gain; the intro starts 1.5 s later and is followed by the
            // current letter's sound. A pause before then drops it, and an earlier intro's player
            // is released first.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    stopPlayer();
                    if (!mActive) {
                        return;
                    }
                    mPlayer = MediaPlayer.create(getBaseContext(),
                            R.raw.beginning_sound_intro);
                    mPlayer.start();
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            play(mLetter + SUFFIX);
                        }
                    });
                }
            }, 1500L);
        }
    }

    /**
     * Returns true only when a picture is placed. If no side faces the viewer (-1), or the facing
     * side is already filled (side 0 included), the hint plays instead. A choice matches when its
     * key starts with `mLetter`; for example, `mLetter` `l_5` accepts `l_5_3`.
     */
    public boolean tryLetter(final String letter) {
        final Integer side = renderer.getCubeFacingSide();
        if (renderer.getCubeFacingSide() == -1 || mSideMap.containsKey(side)) {
            play("empty_side_hint");
            return false;
        }
        if (letter.startsWith(mLetter)) {
            renderer.setCubeImage(getCubeDrawable(letter));
            mSideMap.put(side, letter);
            renderer.hideChoices();
            play("click1", false);
            // Hints are given only during the first two completed tasks. After the `_2` picture is
            // placed the hint asks to turn the cube, and after `_3` it points to the next side.
            // Each hint fires 2 s later, and only if the side then facing is filled.
            if (mCompletedTasks < 2) {
                if (mImageSuffix == 2) {
                    mHandler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (mSideMap.containsKey(mCurrentSide)) {
                                play("turn_the_letter_cube");
                            }
                        }
                    }, 2000L);
                } else if (mImageSuffix == 3) {
                    mHandler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (mSideMap.containsKey(mCurrentSide)) {
                                play("next_side_hint");
                            }
                        }
                    }, 2000L);
                }
            }
            // Incremented before `showNewImageSet`, so the next set offers the next picture
            // number.
            mImageSuffix += 1;
            // Side 0 plus three placed pictures makes four, which completes the task.
            if (mSideMap.size() < 4) {
                showNewImageSet();
            } else {
                mCompletedTasks++;
                zoomInCube();
                showNavigationButtons();
                // Tested after the increment, so the Next button blinks when the completed count
                // reaches 1 or 2.
                if (mCompletedTasks <= 2) {
                    mNextButton.startAnimation(createBlinkingAnimation());
                }
            }
            updateLastActionTime();
            return true;
        } else {
            // Wrong picture: the phone vibrates for 200 ms and nothing is placed.
            final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
            return false;
        }
    }

    private void zoomInCube() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                renderer.zoomInCube();
            }
        }, 1000L);
    }

    /**
     * The order matters here. `mLetter` must be set before the cube bitmap and the choices are
     * built, and `mSideMap` is cleared before side 0 is recorded.
     */
    private void showTask() {
        mImageSuffix = 2;
        mLetter = mLetters.get(mIndex);
        final String imageName = mLetter + SUFFIX;
        renderer.resetCube(getCubeDrawable(imageName), mCubeEmptySide);
        mSideMap.clear();
        mSideMap.put(0, mLetter + SUFFIX);
        showNewImageSet();
        updateLastActionTime();
    }

    /**
     * Builds three pictures of other letters plus one matching picture with the current suffix,
     * then shuffles them into choice slots 0 to 3. Each picture is registered with `SoundManager`
     * before `remakeTextures` runs; the loop needs exactly four entries.
     */
    private void showNewImageSet() {
        final List<String> images = selectOtherImages(mLetter);
        images.add(mLetter + "_" + mImageSuffix);
        Collections.shuffle(images);
        for (int i = 0; i < 4; i++) {
            final String image = images.get(i);
            renderer.setImage(i, image, getDrawable(image));
            SoundManager.getInstance(this).addSound(image);
        }
        renderer.remakeTextures();
    }

    /**
     * Looks up the `R.drawable` field whose name equals the key, using reflection. A missing name
     * surfaces as a `RuntimeException` wrapping the lookup error.
     */
    private Bitmap getDrawable(final String name) {
        try {
            final int resourceID = R.drawable.class.getField(name)
                    .getInt(null);
            return BitmapFactory.decodeResource(getResources(), resourceID);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Draws the picture over the cube background, both at the origin. The result has the
     * background's size, so any part of the picture outside it is clipped.
     */
    private Bitmap getCubeDrawable(final String name) {
        final Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.cube_bg);
        final Bitmap fg = getDrawable(name);
        final Bitmap overlay = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
        final Canvas canvas = new Canvas(overlay);
        canvas.drawBitmap(bg, new Matrix(), null);
        canvas.drawBitmap(fg, new Matrix(), null);
        return overlay;
    }

    /**
     * Lists the `_2`, `_3` and `_4` keys of all 30 letters (90 keys), shuffles them, and returns
     * the first three that do not start with `letter`. It throws only if fewer than three qualify.
     */
    private List<String> selectOtherImages(String letter) {
        final List<String> images = new ArrayList<String>();
        for (String l : mLetters) {
            Collections.addAll(images, new String[] {l + "_2", l + "_3", l + "_4" });
        }
        Collections.shuffle(images);
        final List<String> result = new ArrayList<String>();
        for (final String image : images) {
            if (!image.startsWith(letter)) {
                result.add(image);
            }
            if (result.size() == 3) {
                return result;
            }
        }
        throw new RuntimeException("Couldn't find images which don't start with " + letter);
    }

    /**
     * `super.onPause` clears `mActive` first. Then the GL view pauses, the renderer frees its
     * content, the index is saved and the intro player is released.
     */
    @Override
    public void onPause() {
        super.onPause();
        mView.onPause();
        renderer.clear();
        storeTaskIndex();
        stopPlayer();
    }

    /**
     * Can be called repeatedly: after release the field is null, so later calls do nothing.
     */
    private void stopPlayer() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if no newer instance has replaced this one in the meantime.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an initialised `SoundManager` the activity closes at once and sets up nothing.
        if (!SoundManager.getInstance(this).isInitialized()) {
            finish();
        } else {
            // Reset on every resume, so the first-two-task hints and blinking come back.
            mCompletedTasks = 0;
            renderer.setCubeLogo(getCubeDrawable("soltelix"));
            showTask();
            renderer.semiRotateCube();
            mView.onResume();
            // The reminder thread starts 10 s after resume. If a pause comes first, the thread
            // sees `mActive` false and exits at once.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    runReminderThread();
                }
            }, 10000L);
        }
    }

    /**
     * Marks the current time as the last action, then loops: sleep 1 s, check. The loop ends on
     * the first check after `mActive` goes false, and interruptions are ignored.
     */
    private void runReminderThread() {
        updateLastActionTime();
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (mActive) {
                    try {
                        Thread.sleep(1000);
                        checkReminder();
                    } catch (final InterruptedException e) {
                        // ignore
                    }
                }
            }
        }).start();
    }

    private void registerNavigationButtonListeners() {
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousTask();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNextButton.clearAnimation();
                showNextTask();
            }
        });
    }

    /**
     * Wraps modulo the list size; for example, index 29 moves to 0.
     */
    private void showNextTask() {
        increaseIndex();
        showTask();
        playCurrentLetter();
    }

    /**
     * Adding the size before the modulo keeps the result non-negative: index 0 becomes (0 - 1 +
     * 30) % 30 = 29.
     */
    private void showPreviousTask() {
        decreaseIndex();
        showTask();
        playCurrentLetter();
    }

    /**
     * Calls `SoundManager` directly, so unlike `BaseActivity.play` it does not check `mActive`.
     */
    private void playCurrentLetter() {
        SoundManager.getInstance(this).play(mLetter + SUFFIX);
    }

    private void increaseIndex() {
        mIndex = (mIndex + 1) % mLetters.size();
    }

    private void decreaseIndex() {
        mIndex = (mIndex - 1 + mLetters.size()) % mLetters.size();
    }

    private void storeTaskIndex() {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(TASK_INDEX_KEY, mIndex);
        // `commit` writes synchronously before `onPause` goes on.
        editor.commit();
    }

    @Override
    public void cubeFaceChanged(int newSide) {
        stopPlayer();
        mCurrentSide = newSide;
        if (mSideMap.containsKey(newSide)) {
            SoundManager.getInstance(this).play(mSideMap.get(newSide));
        }
    }

    @Override
    public void cubeClicked(int side) {
        stopPlayer();
        if (!renderer.hasChoiceDragging()) {
            if (mSideMap.containsKey(side)) {
                SoundManager.getInstance(this).play(mSideMap.get(side));
            } else {
                playCurrentLetter();
            }
        }
    }

    public static void outOfMemory() {
        if (sInstance != null) {
            sInstance.freeMemoryAndFinish();
        }
    }

    /**
     * An inactive screen just finishes. An active one drops the empty-side bitmap, clears the
     * renderer, and shows a dialog whose button finishes it; `runOnUiThread` lets the dialog be
     * built from whichever thread calls this.
     */
    public void freeMemoryAndFinish() {
        if (!mActive) {
            finish();
            gc();
            return;
        }
        mCubeEmptySide = null;
        renderer.clear();
        gc();
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(BeginningSoundActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.oom_error_title);
                builder.setMessage(R.string.oom_error_text);
                builder.setPositiveButton(R.string.oom_error_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int i) {
                        finish();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * A fade from opaque to clear over 600 ms, repeated 8 times with reversal: 9 passes, about 5.4
     * s in all.
     */
    private Animation createBlinkingAnimation() {
        AlphaAnimation result = new AlphaAnimation(1.f, 0.f);
        result.setDuration(200L * 3);
        result.setRepeatCount(8);
        result.setRepeatMode(Animation.REVERSE);
        return result;
    }

    private void hideNavigationButtons() {
        mPrevButton.setVisibility(View.GONE);
        mNextButton.setVisibility(View.GONE);
    }

    private void showNavigationButtons() {
        // Visibility is changed through `runOnUiThread`, so it runs on the UI thread whatever
        // thread calls this.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mPrevButton.setVisibility(View.VISIBLE);
                mNextButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs on the reminder thread. It fires only while the task is unfinished and more than 15 s
     * have passed since the last action, playing the reminder and then the letter after 3100 ms.
     * With the last action at t = 0, the once-a-second checks fire at about t = 16 s, and the
     * reset pushes the next reminder at least 15 s further.
     */
    private void checkReminder() {
        if (mActive && mSideMap.size() != 4) {
            final long now = System.currentTimeMillis();
            if (mLetter != null && now - mLastActionTime > 15L * 1000) {
                SoundManager.getInstance(this).playSequence("reminder",
                        mLetter + SUFFIX, 3100L);
                updateLastActionTime();
            }
        }
    }

    private void updateLastActionTime() {
        mLastActionTime = System.currentTimeMillis();
    }
}
