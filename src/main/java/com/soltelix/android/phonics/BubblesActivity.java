/*
 * Hosts a BubblesView, waits for its thread, plays an intro once, then gives the thread a target
 * letter and plays that letter's sound. Each completed task plays a correct-answer sound and then
 * picks a different letter. All timed work goes through one Handler, so onPause can cancel it.
 */
package com.soltelix.android.phonics;

import android.os.Handler;
import android.widget.FrameLayout;

import com.soltelix.android.phonics.ru.R;

import java.util.ArrayList;
import java.util.List;

public class BubblesActivity extends BaseActivity implements TaskListener {

	/**
	 * The first target is drawn from these keys only.
	 */
	private final static String[] LETTERS_TO_BEGIN_WITH = new String[] {
		"l_1", "l_6", "l_7", "l_10"
	};
	
	private FrameLayout mRoot;
	private BubblesView mBubblesView;
	private Handler mHandler = new Handler();
	private BubblesView.BubbleThread mBubbleThread;
	/**
	 * Kept across pause and resume, so the intro plays only once per activity instance.
	 */
	private boolean mIntroWasSaid;
	private String mLetter;
	
	@Override
	protected void onResume() {
		super.onResume();

		if (!SoundManager.getInstance(this).isInitialized()) {
			finish();
		} else {
			setContentView(R.layout.bubbles);
			// A new view is built on each resume, because onPause removes the old one from the
			// root.
			mBubblesView = new BubblesView(this);
			mRoot = (FrameLayout) findViewById(R.id.root);
			mRoot.addView(mBubblesView, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			startDelayed();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pending intro, retry and task callbacks are dropped; onResume starts them over.
		mHandler.removeCallbacksAndMessages(null);
		if (mRoot != null) {
			mRoot.removeView(mBubblesView);
		}
	}
	
	/**
	 * Checks every 1500 ms until the view's thread exists, then registers this activity as its
	 * task listener.
	 */
	private void startDelayed() {
		// Retries until the view's thread is available
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBubbleThread = mBubblesView.getThread();
				if (mBubbleThread == null) {
					startDelayed();
				} else {
					mBubbleThread.setTaskListener(BubblesActivity.this);
					if (mIntroWasSaid) {
						showNextTask();
					} else {
						play("bubbles_intro_1");
						mIntroWasSaid = true;
						// After the intro, the first task starts 7000 ms later.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showNextTask();
							}
						}, 7000);
					}
				}
			}
		}, 1500);
	}
	
	private void showNextTask() {
		if (mLetter == null) {
			mLetter = LETTERS_TO_BEGIN_WITH[RANDOM.nextInt(LETTERS_TO_BEGIN_WITH.length)];
		} else {
			// The keys are copied into a list so they can be picked by index; redrawing until the
			// pick differs means the same letter never comes twice in a row, which relies on
			// LETTERS holding at least two keys.
			List<String> keys = new ArrayList<String>(LETTERS.keySet());
			String letter;
			do {
				letter = keys.get(RANDOM.nextInt(LETTERS.size()));
			} while (letter.equals(mLetter));
			mLetter = letter;
		}
		mBubbleThread.setLetter(mLetter);
		play(mLetter + "_5");
	}
	
	@Override
	public void onTaskStarted() {
	}
	
	@Override
	public void onTaskCompleted() {
		// The correct-answer sound plays after 500 ms and the next task starts after 3000 ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SoundManager.getInstance(BubblesActivity.this).playCorrectAnswer();
			}
		}, 500);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showNextTask();
			}
		}, 3000);
	}
	
}
