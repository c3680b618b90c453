package com.soltelix.android.phonics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.soltelix.android.phonics.ru.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * View that draws and handles touches for the Bubbles game.
 * 
 * A background thread runs the physics simulation of the bubbles moving
 * around the screen and redraws the canvas with the bubbles in their new
 * positions.
 */
public class BubblesView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * One generator serves all bubble games, for picking which bubbles carry the target letter and
	 * the random extra letter.
	 */
	private static final Random RANDOM = new Random(); 
	
	/** Pointer to the game's main thread */
	private BubbleThread mThread;
	
	/** Canvas's size */
    static int sCanvasHeight;
    /**
     * Static, so the spacing check in resetBubbles can read the last reported width. It is 0 until
     * surfaceChanged has run.
     */
    static int sCanvasWidth;
	
	public BubblesView(Context context) {
		super(context); 
		
		// Surface lifecycle callbacks create, size and stop the drawing thread.
		getHolder().addCallback(this);
		setFocusable(true);
	}
	
	public BubbleThread getThread() {
        return mThread;
    }
	
	/* Callback invoked when the surface dimensions change. */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    	sCanvasWidth = width;
		sCanvasHeight = height;
        // The background must be scaled to the new size before doStart lets the loop draw.
        // surfaceChanged relies on surfaceCreated having already set mThread.
        mThread.setSurfaceSize(width, height);
        mThread.doStart();
    }
    
    /*
     * Callback invoked when the Surface has been created and is ready to be
     * used
     */
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can only be started once, so each new surface gets a fresh thread.
		mThread = new BubbleThread(holder);
		mThread.setRunning(true);
		mThread.start();
	}
    
    /*
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched. WARNING: after this method returns, the Surface/Canvas must
     * never be touched again!
     */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
        // it might touch the Surface after we return and explode
        boolean retry = true;
        // Clearing the flag ends the run loop after its current frame. The join is retried through
        // interrupts until the thread has really exited.
        mThread.setRunning(false);
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
	}
	
	@Override
	public boolean onTouchEvent(android.view.MotionEvent e) {
	    // Touches before the surface exists are still consumed.
	    return (mThread != null) ? mThread.onTouch(e) : true;
	}
	
	class BubbleThread extends Thread {

		/**
		 * With 8 bubbles and a step of 2, the three chosen indices are always distinct. For
		 * example, first = 7 gives 1 and 3.
		 */
		private static final int BUBBLES_COUNT = 8;
    	/**
    	 * Minimum gap in milliseconds between two bubble resets.
    	 */
    	private static final int BUBBLE_DELAY = 300;

        /** The bubbles on the screen */
    	private BubbleSprite[] mBubbleSprites = {};
        
        /** The drawable to use as the background image of the canvas */
        private Bitmap mBackgroundImage;
        
        /** The drawable to use as the score */
        private ScoreSprite mScoreSprite;
        
        /**
         * The letter the player has to find
         */
        private String mLetter;
        
        /**
         * Pointer to the surface to draw to
         */
        private SurfaceHolder mSurfaceHolder;
        
        /** Pointer to a vibrator */
        private Vibrator mVibrator;
        
        private long mLastTime;
        private long mLastActionTime;
		private boolean mTaskActive;
		private BubbleSprite mLastBubble;
		private long mLastBubbleResetTime;
		
        /**
         * Indicate whether the drawing loop keeps running
         */
        private boolean mRunning = false;
        
        /**
         * Indicate whether the game physics is initialized
         */
        private boolean mInitialized = false;
        
        /** The listener that is informed when the task is completed */
        private TaskListener mTaskListener;
        
		public BubbleThread(SurfaceHolder surfaceHolder) {
            
        	// get handles to some important objects
            mSurfaceHolder = surfaceHolder;
            
            // getContext() is the enclosing view's context.
            Resources res = getContext().getResources();
            // cache handles to our key sprites & other drawables
            mBackgroundImage = BitmapFactory.decodeResource(res, R.drawable.clouds);
            mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            mScoreSprite = new ScoreSprite(getContext());
        }
        
        /**
         * Sets the listener which is informed when the task is completed
         * 
         * @param taskListener
         */
        public void setTaskListener(TaskListener taskListener) {
        	mTaskListener = taskListener;
        }
        
        public boolean onTouch(android.view.MotionEvent e) {
        	// Touches are ignored once the letter is found, until setLetter starts the next task.
        	if (mTaskActive) {
        		BubbleSprite bubble = getBubble(e);
        		if (bubble != null) { // this is a bubble
        			if (mLetter.equalsIgnoreCase(bubble.getLetter())) { // this is correct bubble
        				popBubblesWithCurrentLetter();
        				SoundManager.getInstance(getContext()).play("pop");
        				mTaskActive = false;
        				mTaskListener.onTaskCompleted();
        				mScoreSprite.increaseScore();
        				updateLastActionTime();
        			} else {	// this is invalid bubble
        				// A wrong bubble gives a short vibration and leaves the task active.
        				mVibrator.vibrate(50);
        			}
        		}
        		
        	}
        	
            // Every touch is reported as handled.
            return true;
        }
        
        public void doStart() {
            // Taken under the holder lock so the run loop sees mLastTime and mInitialized change
            // together. Resetting mLastTime keeps the first frame from moving bubbles by the whole
            // time since construction.
            synchronized (mSurfaceHolder) {
                mLastTime = System.currentTimeMillis();
                updateLastActionTime();
                mInitialized = true;
            }
        }
        
        @Override
        public void run() {
            while (mRunning) {
                Canvas canvas = null;
                try {
                    // lockCanvas returns null while no surface is available; that pass then draws
                    // nothing.
                    canvas = mSurfaceHolder.lockCanvas(null);
                    // The same lock guards setSurfaceSize and bubble creation, so a frame never
                    // sees a half-scaled bitmap or a half-filled bubble array.
                    synchronized (mSurfaceHolder) {
                        if (mInitialized) {
	                        if (canvas != null) {
	                            updatePhysics();
	                            doDraw(canvas);
	                            // The reminder is checked only while frames are being drawn.
	                            checkReminder();
	                        }
                        }
                    }
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (canvas != null) {
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
        
        public void setLetter(String letter) {
        	mTaskActive = true;
        	mLetter = letter;
        	synchronized (mSurfaceHolder) {
        		// Bubbles are created on the first letter only. The array is assigned before it is
        		// filled, so this must stay under the lock that the draw loop also takes.
        		if (mBubbleSprites.length == 0) {
        			createBubbleSprites();
        		}
        	}
        	
        	// Three of the eight bubbles get a list weighted toward the target letter; the rest
        	// get the full letter set.
        	int first = RANDOM.nextInt(BUBBLES_COUNT);
        	int second = (first + 2) % BUBBLES_COUNT;
        	int third = (second + 2) % BUBBLES_COUNT;
        	for (int i = 0; i < mBubbleSprites.length; i++) {
        		if (i == first || i == second || i == third) {
        			mBubbleSprites[i].setLetters(createListWithAdditionalRandomLetter(letter));
        		} else {
        			mBubbleSprites[i].setLetters(new ArrayList<String>(BaseActivity.LETTERS.keySet()));
        		}
        	}
        	updateLastActionTime();
        }
        
		/**
		 * Returns three entries: the target letter twice and one random letter, which may also be
		 * the target.
		 */
		private List<String> createListWithAdditionalRandomLetter(String letter) {
			List<String> result = new ArrayList<String>();
			Collections.addAll(result, new String[] {
				letter,
				letter,
				(new ArrayList<String>(BaseActivity.LETTERS.keySet())).get(RANDOM.nextInt(BaseActivity.LETTERS.size())),
			});
			return result;
		}

		private void createBubbleSprites() {
    		mBubbleSprites = new BubbleSprite[BUBBLES_COUNT];
    		for (int i = 0; i < BUBBLES_COUNT; i++) {
    			mBubbleSprites[i] = new BubbleSprite(getContext());
        	}
		}

		private void checkReminder() {
			// After 10 000 ms without a correct answer or a new letter, the letter's "_5" sound is
			// replayed and the timer restarts.
			if (mTaskActive && ((System.currentTimeMillis() - mLastActionTime) > (10 * 1000))) {
				SoundManager.getInstance(getContext()).play(mLetter + "_5");
				updateLastActionTime();
			}
		}

        /**
         * Sets if the thread is active
         */
        public void setRunning(boolean b) {
            mRunning = b;
        }
        
        /**
         * Sets the current surface size.
         */
        public void setSurfaceSize(int width, int height) {
            // synchronized to make sure these all change atomically
            synchronized (mSurfaceHolder) {
                // Scales the current bitmap, so each size change rescales the previous result.
                mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage, width, height, true);
            }
        }
        
        public void updateLastActionTime() {
        	mLastActionTime = System.currentTimeMillis();
		}

		private void doDraw(Canvas canvas) {
            // this draws our background image, which is stretched to fill the
            // canvas
			canvas.drawBitmap(mBackgroundImage, 0, 0, null);
			for (int i = 0; i < mBubbleSprites.length; i++) {
				mBubbleSprites[i].draw(canvas);
			}
			mScoreSprite.draw(canvas);
        }
        
        private void updatePhysics() {
            long now = System.currentTimeMillis();
            long elapsed = now - mLastTime;
            // If the clock moved backwards, the frame is skipped and mLastTime is kept.
            if (elapsed >= 0) {
            	// Collisions are tested on the old positions, then bubbles move, then at most one
            	// is recycled.
            	detectCollisions();
            	updatePositions(elapsed);
            	resetBubbles();
            	mLastTime = now;
            }
            
        }

        private void updatePositions(long elapsed) {
        	for (int i = 0; i < mBubbleSprites.length; i++) {
        		mBubbleSprites[i].updatePosition(elapsed);
        	}
        	
        }
        
        private void resetBubbles() {	
        	long now = System.currentTimeMillis();
        	// At most one bubble is reset per 300 ms, and the loop breaks after the first reset.
        	if ((now - mLastBubbleResetTime) >= BUBBLE_DELAY) {
        		for (int i = 0; i < mBubbleSprites.length; i++) {
                	BubbleSprite sprite = mBubbleSprites[i];
                	if (sprite.isReadyForReset()) {
                		sprite.reset();
                		mLastBubbleResetTime = now;
                		// A new bubble is kept only if it is at least a quarter of the canvas
                		// width from the last kept one; for example, 200 px on an 800 px canvas.
                		// Otherwise it is popped at once.
                		if (mLastBubble == null || mLastBubble == sprite || !mLastBubble.isFlying() || 
                				mLastBubble.getDistance(sprite) >= sCanvasWidth / 4) {
                			mLastBubble = sprite;
                		} else {
                			sprite.pop();
                		}
        				break;
                	}
                }
        	}
        	
        }
        
        
        private void detectCollisions() {
            // Every ordered pair is tested, so a collision is found from both sides, and both
            // bubbles are popped.
            for (int i = 0; i < mBubbleSprites.length; i++) {
            	BubbleSprite sprite1 = mBubbleSprites[i];
            	for (int j = 0; j < mBubbleSprites.length; j++) {
            		BubbleSprite sprite2 = mBubbleSprites[j];
            		if (sprite1 != sprite2 && sprite1.isFlying() && sprite2.isFlying()) {
            			if (sprite1.hasCollision(sprite2)) {
            				sprite1.pop();
            				sprite2.pop();
            			}
            		}
            	}
            	
            }
		}
        
        private BubbleSprite getBubble(android.view.MotionEvent e) {
        	MotionEvent event = new MotionEvent(e);
        	// ACTION_MASK drops the pointer-index bits, so a second finger going down is matched
        	// like the first.
        	int action = event.getAction() & android.view.MotionEvent.ACTION_MASK;
            if (action == android.view.MotionEvent.ACTION_DOWN || action == android.view.MotionEvent.ACTION_POINTER_DOWN) {
	        	// The first flying bubble under any pointer, in array order, is returned.
	        	for (int i = 0; i < event.getPointerCount(); i++) {
	        		int x = (int) event.getX(i);
	        		int y = (int) event.getY(i);
	        		for (int j = 0; j < mBubbleSprites.length; j++) {
	        			BubbleSprite sprite = mBubbleSprites[j];
	        			if (sprite.isFlying() && sprite.getBounds().contains(x, y)) {	// we found valid bubble
	        				return sprite;
	        			}
	        		}
	        	}
            }
            
            return null;
        }
        
        private void popBubblesWithCurrentLetter() {
        	for (int j = 0; j < mBubbleSprites.length; j++) {
				BubbleSprite sprite = mBubbleSprites[j];
				// Only flying bubbles are popped, and the letter must match exactly.
				if (sprite.isFlying() && sprite.getLetter().equals(mLetter)) {	// we found bubble with right letter
					sprite.pop();
				}
			}
        }

	}

}
