/*
 * Tracks a persisted counter and shows a row of prize images for each threshold it has passed. The
 * constructor loads the stored score and lays out the shared drawables. increaseScore() bumps and
 * wraps the count and writes it back at once, and draw() paints the prizes that have been earned.
 */
package com.soltelix.android.phonics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.soltelix.android.phonics.ru.R;

public class ScoreSprite {

    private static final String PREFERENCE_KEY = "bubble_scores";
    /**
     * Paired by index with PRIZES, and both arrays must stay the same length.
     */
    private static final int[] SCORE_POINTS = { 5, 10, 15, 20, 25, 30, 35, 40, 50 };
    private static final int[] PRIZES = new int[] { R.drawable.prize_1, R.drawable.prize_2,
            R.drawable.prize_3, R.drawable.prize_4, R.drawable.prize_5, R.drawable.prize_6,
            R.drawable.prize_7, R.drawable.prize_8, R.drawable.prize_9 };
    /**
     * Static and filled again by every constructor, so all instances share the latest drawables
     * and bounds.
     */
    private static final Drawable[] PRIZE_DRAWABLES = new Drawable[PRIZES.length];
    private final Context mContext;

    private int mScore;
    private SharedPreferences mPreferences;

    public ScoreSprite(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mScore = mPreferences.getInt(PREFERENCE_KEY, 0);
        for (int i = 0; i < PRIZES.length; i++) {
            Drawable d = mContext.getResources().getDrawable(PRIZES[i]);
            PRIZE_DRAWABLES[i] = d;
            // Each prize sits i slots along a row with a 10 px margin, using its own intrinsic
            // width as the slot width.
            PRIZE_DRAWABLES[i].setBounds(d.getIntrinsicWidth() * i + 10, 10, d.getIntrinsicWidth()
                    * (i + 1) + 10, d.getIntrinsicHeight() + 10);
        }
    }

    public void draw(Canvas canvas) {
        for (int i = 0; i < SCORE_POINTS.length; i++) {
            if (mScore >= SCORE_POINTS[i])
                PRIZE_DRAWABLES[i].draw(canvas);
        }
    }

    public void increaseScore() {
        mScore++;
        // The count wraps to 0 once it passes the last threshold plus 10. Going from 60 to 61
        // resets it.
        if (mScore > SCORE_POINTS[SCORE_POINTS.length - 1] + 10) {
            mScore = 0;
        }
        saveScore();
    }

    private void saveScore() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREFERENCE_KEY, mScore);
        // commit() writes synchronously before returning.
        editor.commit();
    }

}
