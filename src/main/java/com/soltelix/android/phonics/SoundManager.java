/*
 * Process-wide sound player built on one SoundPool and a map from resource names to loaded sample
 * ids. Each loadSoundsFor method first calls reset(), which releases the old pool and empties the
 * map, then loads the sounds for one screen by reflecting on R.raw field names. play() normally
 * pauses the last stream first. The mState counter lets playSequence() drop its delayed second
 * sound if anything else played or paused in between.
 */
package com.soltelix.android.phonics;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.soltelix.android.phonics.ru.R;

import java.util.HashMap;
import java.util.Random;

public class SoundManager {

	/**
	 * Created once with the first Context passed in. Later Context arguments are ignored.
	 */
	private static SoundManager sInstance;
	private static final Random RANDOM = new Random();
	private static final int CORRECT_ANSWERS_COUNT = 11;

	/**
	 * Only the most recent stream is remembered, so autoPause() can stop nothing older.
	 */
	private int mStreamId;
	private boolean mInitialized;
	private Context mContext;
	private SoundPool mSoundPool;
	private HashMap<String, Integer> mSoundPoolMap = new HashMap<String, Integer>();
	private int mState;

	private SoundManager(Context context) {
		mContext = context;
	}
	
	public static SoundManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SoundManager(context);
		}
		return sInstance;
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	public void play(String name) {
		play(name, true);
	}

	public synchronized void play(String name, boolean autoPause) {
		if (autoPause) {
			autoPause();
		}
		doPlay(name);
	}

	private void doPlay(String name) {
		// An unknown name is only logged. Before any load the map is empty, so nothing reaches the
		// pool.
		if (mSoundPoolMap.containsKey(name)) {
			mStreamId = mSoundPool.play(mSoundPoolMap.get(name), 0.99f, 0.99f,
					1, 0, 1f);
		} else {
			Log.e("SoundManager",
					"++++++++++++ Cannot find audio for " + name);
		}
	}

	public synchronized void playSequence(final String name1, final String name2, final long delay) {
		play(name1);
		// Captured after play(name1) has already bumped mState, so only a later play or pause
		// changes it.
		final int state = mState;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
				// skip the second sound if anything else was played or paused meanwhile
				synchronized (SoundManager.this) {
					if (state == mState) {
						play(name2);
					}
				}
			}
		});
		thread.start();
	}

	public synchronized void addSound(String name) {
		try {
			if (!mSoundPoolMap.containsKey(name)) {
				// Looks up the R.raw field with exactly this name. A missing field becomes a
				// RuntimeException. A pool must already exist, so reset() has to run first.
				addSound(name, R.raw.class.getField(name).getInt(null));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized void autoPause() {
		mState++;
		if (mSoundPool != null) {
			mSoundPool.pause(mStreamId);
		}
	}

	public void loadSoundsForCube() {
		reset();
		addSound("turnabcblock");
	}

    public void loadSoundsForBeginningSoundActivity() {
        reset();
        addSound("next_side_hint");
        addSound("empty_side_hint");
        addSound("turn_the_letter_cube");
        addSound("reminder");
        addSound("click1");
        for (String e: BaseActivity.LETTERS.keySet()) {
            addSound(e + "_1");
        }
    }

	public void loadSoundsForPuzzle() {
	    reset();
	    addSound("puzzle_intro");
        addSound("click1");
        for (String e: BaseActivity.LETTERS.keySet()) {
            addSound(e + "_1");
        }
	}

   public void loadSoundsForBubbles() {
        reset();
        addSound("bubbles_intro_1");
        addSound("pop");
        for (String e: BaseActivity.LETTERS.keySet()) {
            addSound(e + "_5");
        }
        addSoundForCorrectAnswers();
    }

	public void playCorrectAnswer() {
		// Picks one of correct1 through correct11, the sounds loaded by
		// addSoundForCorrectAnswers().
		play("correct" + (RANDOM.nextInt(CORRECT_ANSWERS_COUNT) + 1));
	}
	
    private void addSound(String name, int id) {
        mSoundPoolMap.put(name, mSoundPool.load(mContext, id, 1));
    }

    private void addSoundForCorrectAnswers() {
       for (int i = 1; i <= CORRECT_ANSWERS_COUNT; i++) {
           addSound("correct" + i);
       }
   }

	private synchronized void reset() {
		if (mSoundPool != null) {
			mSoundPool.release();
		}
		// Allows up to four streams at once, on the music stream.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap.clear();
		gc();
		mInitialized = true;
	}

	private void gc() {
		System.gc();
		System.gc();
		System.gc();
	}
}
