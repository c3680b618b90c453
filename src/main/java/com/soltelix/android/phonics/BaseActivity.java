/*
 * Base activity for the phonics screens. It sends the volume keys to the music stream and, on API
 * level 9 and up, asks for sensor-driven landscape orientation. `mActive` is true between
 * `onResume` and `onPause`, and every `play` variant checks it, so no sound starts while the
 * screen is in the background. `onCreate` must run before `play(key, delay)`, because that method
 * posts to the `Handler` created there.
 */
package com.soltelix.android.phonics;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.soltelix.android.phonics.util.DrawableUtils;

import java.util.LinkedHashMap;
import java.util.Random;

public class BaseActivity extends Activity {

    protected static final Random RANDOM = new Random();

    /**
     * A `LinkedHashMap` keeps insertion order, so `keySet()` yields `l_1` through `l_33` in the
     * order they are put here; subclasses that build index lists from it depend on that order.
     */
    static final LinkedHashMap<String, String> LETTERS = new LinkedHashMap<String, String>();
    static {
        LETTERS.put("l_1", "а");
        LETTERS.put("l_2", "б");
        LETTERS.put("l_3", "в");
        LETTERS.put("l_4", "г");
        LETTERS.put("l_5", "д");
        LETTERS.put("l_6", "е");
        LETTERS.put("l_7", "ё");
        LETTERS.put("l_8", "ж");
        LETTERS.put("l_9", "з");
        LETTERS.put("l_10", "и");
        LETTERS.put("l_11", "й");
        LETTERS.put("l_12", "к");
        LETTERS.put("l_13", "л");
        LETTERS.put("l_14", "м");
        LETTERS.put("l_15", "н");
        LETTERS.put("l_16", "о");
        LETTERS.put("l_17", "п");
        LETTERS.put("l_18", "р");
        LETTERS.put("l_19", "с");
        LETTERS.put("l_20", "т");
        LETTERS.put("l_21", "у");
        LETTERS.put("l_22", "ф");
        LETTERS.put("l_23", "х");
        LETTERS.put("l_24", "ц");
        LETTERS.put("l_25", "ч");
        LETTERS.put("l_26", "ш");
        LETTERS.put("l_27", "щ");
        LETTERS.put("l_28", "ъ");
        LETTERS.put("l_29", "ы");
        LETTERS.put("l_30", "ь");
        LETTERS.put("l_31", "э");
        LETTERS.put("l_32", "ю");
        LETTERS.put("l_33", "я");
    }

    /**
     * Cleared before `autoPause` in `onPause`, so any `play` call made after the pause is ignored.
     */
    protected boolean mActive;

    protected Handler mHandler;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hardware volume keys then adjust the music stream for as long as this activity is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Below this API level the requested orientation is left unchanged.
        if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
            setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Created here and not at field initialisation, so `play(key, delay)` is only usable after
        // `onCreate`.
        mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActive = false;
        SoundManager.getInstance(this).autoPause();
    }

    protected int getDrawableResourceByResolution(final String name) {
        return DrawableUtils.getDrawableResourceByResolution(getResources(),
                name);
    }

    protected void play(final String key) {
        play(key, true);
    }

    /**
     * `play(key)` forwards here with `pauseOthers` set to true.
     */
    protected void play(final String key, final boolean pauseOthers) {
        if (mActive) {
            SoundManager.getInstance(this).play(key, pauseOthers);
        }
    }

    /**
     * `mActive` is tested when the runnable fires, not when it is posted, so a sound scheduled
     * before a pause is dropped. The delay is in milliseconds, and this variant calls the
     * one-argument `SoundManager.play`.
     */
    public void play(final String key, final long delay) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mActive) {
                    SoundManager.getInstance(getBaseContext()).play(key);
                }
            }
        }, delay);
    }

    protected void gc() {
        System.gc();
        System.gc();
        System.gc();
    }

    public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;

    public static final int ANDROID_BUILD_GINGERBREAD = 9;
}
