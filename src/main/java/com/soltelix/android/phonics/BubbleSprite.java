/*
 * A letter bubble that rises up a canvas, sways sideways, and bursts into a three-frame splash.
 * reset() picks a random image, start column, sway and letter and puts the bubble below the bottom
 * edge. updatePosition then moves it up by elapsed time, and pop() starts the splash. Instances
 * are reused: leaving the top, or finishing the splash, returns the state to ready-to-reset. Sizes
 * and speed come from BubblesView.sCanvasHeight and sCanvasWidth, so those must hold the canvas
 * size before a bubble is built or reset.
 */
package com.soltelix.android.phonics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.soltelix.android.phonics.ru.R;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Implementation of sprite with three states: ready-to-reset, flying and bursting.
 */
public class BubbleSprite {
	
	private final static String FONT_NAME = "century_gothic.ttf";
	private final static int MAX_AMPLITUDE = 300;
	private final static int STATE_READY_TO_RESET = 0;
	private final static int STATE_FLYING = 1;
	private final static int STATE_BURSTING = 2;

	private final static int[] DRAWABLE_RESOURCES = new int[] {
		R.drawable.bubble_0, R.drawable.bubble_1, 
		R.drawable.bubble_2, R.drawable.bubble_3
	};
	
	private final static Random RANDOM = new Random();
	
	/**
	 * These are static and reloaded by every constructor, so all instances share the most recently
	 * loaded set.
	 */
	private static Drawable sSplash1;
	private static Drawable sSplash2;
	private static Drawable sSplash3;
		
	private final Context mContext;
	private final Drawable[] mImages;
	/**
	 * getBounds refills and returns this one Rect, so a caller's result is overwritten by the next
	 * call.
	 */
	private final Rect mBounds = new Rect();
	
	private List<String> mLetters;
	private Drawable mImage;
	private int mDiameter;
	private int mState = STATE_READY_TO_RESET;
	private double mSpeed;
	private double mX;
	private double mY;
	private double mInitialX;
	private double mPeriod;
	private double mAmplitude;
	private long mSplashTimer;
	private Paint mTextPaint;
	private String mLetter;
	private String mValue;
	private int mUpperTextSize;
	private int mLowerTextSize;

	public BubbleSprite(Context context) {
		mContext = context;
		mImages = new Drawable[DRAWABLE_RESOURCES.length];
		for (int i = 0; i < DRAWABLE_RESOURCES.length; i++) {
			mImages[i] = mContext.getResources().getDrawable(DRAWABLE_RESOURCES[i]);
		}
		// With a canvas height of 1000: diameter 200, lower text size 140, upper text size 112,
		// and a speed of 200 per second.
		mDiameter = BubblesView.sCanvasHeight / 5;
		mLowerTextSize = (int) (mDiameter * 0.7);
		mUpperTextSize = (int) (mLowerTextSize * 0.8);
		mSpeed = BubblesView.sCanvasHeight / 5;
		initSplashes();
	}

	private void initSplashes() {
		Resources resources = mContext.getResources();
		sSplash1 = resources.getDrawable(R.drawable.bubble_splash_1);
		sSplash2 = resources.getDrawable(R.drawable.bubble_splash_2);
		sSplash3 = resources.getDrawable(R.drawable.bubble_splash_3);
	}
	
	public void setLetters(List<String> letters) {
		mLetters = letters;
	}
	
	public String getLetter() {
		return mLetter;
	}
	
	public int getDiameter() {
		return mDiameter;
	}
	
	public void updatePosition(long timeInMillis) {
		if (mState == STATE_FLYING) {
			// For example, 50 ms at speed 200 moves the bubble up by 10.
			mY -= (timeInMillis / 1000.0) * mSpeed;
			// The bubble is gone once its bottom edge is above the top of the canvas.
			if ((mY + mDiameter) < 0) {
				// Re-use the instance instead of deallocating for another.
				mState = STATE_READY_TO_RESET;
			} else {
				// The sway is plus or minus half the amplitude around mInitialX and follows the
				// height, not time; it is then clamped so the bubble stays inside the canvas
				// width.
				mX = mInitialX + (mAmplitude * Math.sin(mY / mPeriod)) / 2;
				if (mX < 0) {
					mX = 0;
				}
				if (mX + mDiameter > BubblesView.sCanvasWidth) {
					mX = BubblesView.sCanvasWidth - mDiameter;
				}
			}
		} else if (mState == STATE_BURSTING) {
			mSplashTimer += timeInMillis;
		}
	}
	
	public void draw(Canvas c)  {
		if(mState == STATE_FLYING) {
			Rect bounds = getBounds();
			mImage.setBounds(bounds);
			mImage.draw(c);
			// The paint centres the text horizontally; the baseline is lowered by a third of the
			// lower text size, although the paint draws at the upper size.
			c.drawText(mValue, bounds.left + mDiameter / 2, 
					bounds.top + mDiameter / 2 + mLowerTextSize / 3, mTextPaint);
		} else if (mState == STATE_BURSTING) {
			// Each splash frame lasts 150 ms of accumulated update time; after 450 ms draw itself
			// moves the state back to ready.
			if (mSplashTimer < 150) {
				draw(c, sSplash1);
			} else if (mSplashTimer < 300) {
				draw(c, sSplash2);
			} else if (mSplashTimer < 450) {
				draw(c, sSplash3);
			} else {
				mState = STATE_READY_TO_RESET;
			}
		}
	}
	
	private void draw(Canvas c, Drawable drawable) {
		drawable.setBounds(getBounds());
		drawable.draw(c);
	}
	
	public Rect getBounds() {
		mBounds.left = (int) mX;
		mBounds.top = (int) mY;
		mBounds.right = (int) mX + mDiameter;
		mBounds.bottom = (int) mY + mDiameter;
		return mBounds;
	}
	
	public boolean isReadyForReset() {
		// mLetters stays null until setLetters, which keeps reset() from picking a letter from a
		// null list.
		return mState == STATE_READY_TO_RESET && mLetters != null;
	}
	
	public boolean isFlying() {
		return mState == STATE_FLYING;
	}
	
	public void reset() {
		mImage = mImages[RANDOM.nextInt(mImages.length)];
		// The start column falls between 5% and 90% of the canvas width.
		mInitialX = BubblesView.sCanvasWidth * (0.05 + 0.85 * RANDOM.nextDouble());
		mX = mInitialX;
		// The bubble starts one diameter below the bottom edge, so it rises into view.
		mY = BubblesView.sCanvasHeight + mDiameter;
		// The period runs from 2d/π to 8d/π, so one full sway takes between 4 and 16 diameters of
		// rise.
		mPeriod = mDiameter * 2 * (1 + 3 * RANDOM.nextDouble()) / Math.PI;
		// The amplitude lies between 150 and 300.
		mAmplitude = MAX_AMPLITUDE * (1 + RANDOM.nextDouble()) / 2;
		mLetter = mLetters.get(RANDOM.nextInt(mLetters.size()));
		// The text shown is the BaseActivity.LETTERS value for the chosen key, upper-cased with a
		// fixed locale.
		mValue = BaseActivity.LETTERS.get(mLetter).toUpperCase(Locale.US);
		mTextPaint = createTextPaint();
		mState = STATE_FLYING;
	}
	
	public boolean hasCollision(BubbleSprite other) {
		// Two bubbles collide when their centres are closer than the sum of their radii.
		return getDistance(other) < (getDiameter() + other.getDiameter()) / 2;
	}
	
	public double getDistance(BubbleSprite other) {
		float deltaX = getBounds().exactCenterX() - other.getBounds().exactCenterX();
		float deltaY = getBounds().exactCenterY() - other.getBounds().exactCenterY();
		return Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}
	
	public void pop() {
		mState = STATE_BURSTING;
		mSplashTimer = 0;
	}
	
	private Paint createTextPaint() {
		Paint result = new Paint();
		result.setDither(true);
		result.setAntiAlias(true);
		result.setColor(0xff0000ff);
		result.setTypeface(Typeface.createFromAsset(mContext.getAssets(), FONT_NAME));
		result.setTextSize(mUpperTextSize);
		result.setTextAlign(Paint.Align.CENTER);
		return result;
	}
	
}
