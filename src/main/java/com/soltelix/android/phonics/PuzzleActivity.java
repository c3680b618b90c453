/*
 * Steps through a fixed list of 28 word puzzles, one at a time, scaled to fit the screen from a
 * 1875 by 1125 design size. PuzzleView reports through TaskListener when a puzzle starts and when
 * it is solved. On solving, the picture fades in, and after 1.5 seconds the navigation buttons
 * return and the word is played. The current index is saved to preferences on pause and read back
 * on resume.
 */
package com.soltelix.android.phonics;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soltelix.android.phonics.ru.R;

import java.util.ArrayList;
import java.util.List;

public class PuzzleActivity extends BaseActivity implements TaskListener {
	
	/**
	 * Design size of the play field; setupDimensions copies it, or a scaled-down copy, into
	 * PuzzlePiece's static fields.
	 */
	private static final int ORIGINAL_WIDTH = 1875;
	private static final int ORIGINAL_HEIGHT = 1125;
	
	private List<Puzzle> mTasks;
	private int mTaskIndex;
	private View mPrevButton;
	private View mNextButton;
	private PuzzleView mPuzzleView;
	private View mOutline;
	private ImageView mImage;
	private SharedPreferences mPreferences;
	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle);
		findViewById(R.id.root).setBackgroundResource(getDrawableResourceByResolution("main"));
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mHandler = new Handler();
		mPrevButton = findViewById(R.id.prev_button);
		mNextButton = findViewById(R.id.next_button);
		registerNavigationButtonListeners();
		mOutline = findViewById(R.id.outline);	
		mImage = (ImageView)findViewById(R.id.image);
		mImage.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The picture replays the word only while it is visible, that is after the puzzle
				// has been solved.
				if (mImage.getVisibility() == View.VISIBLE) {	
					play(mTasks.get(mTaskIndex).getAudioName());
				}
			}
		});
		mPuzzleView = (PuzzleView)findViewById(R.id.puzzle_view);
		mPuzzleView.setTaskListener(this);
		setupDimensions();
		mTasks = createTaskList();
		play("puzzle_intro", 500);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// If SoundManager reports it is not initialized, the activity closes instead of showing a
		// task.
		if (!SoundManager.getInstance(this).isInitialized()) {
			finish();
		} else {		
			mTaskIndex = mPreferences.getInt("taskIndex", 0);			
			// A stored index beyond the list, for example from a longer list, falls back to the
			// first puzzle.
			if (mTaskIndex >= mTasks.size()) {
				mTaskIndex = 0;
			}
			
			mPuzzleView.setOneByOne(mPreferences.getBoolean("show_puzzle_pieces_one_by_one", true));
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The current puzzle is rebuilt from scratch each time the window gains focus, so any
		// partly placed pieces are discarded.
		if (hasFocus) {
			showTask();
			showNavigationButtons();
		}
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		storeTaskIndex();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu key only toggles the navigation buttons; returning false means no options menu
		// is ever shown.
		toggleNavigation();
		return false;
	}

	public void onTaskCompleted() {
		mImage.setVisibility(View.VISIBLE);
		mImage.startAnimation(createAnimation());		
		// Posted on mHandler so that showTask can cancel it when the user moves to another puzzle
		// within the 1.5 seconds.
		mHandler.postDelayed(new Runnable() {
			
			public void run() {
				showNavigationButtons();
				play(mTasks.get(mTaskIndex).getAudioName());
			}
		}, 1500);
	}
	
	public void onTaskStarted() {
		// The buttons stay hidden while a puzzle is being worked, until onTaskCompleted posts them
		// back.
		hideNavigationButtons();
	}
	
	private void showTask() {
		Puzzle task = mTasks.get(mTaskIndex);
		// The word and buttons still pending from a solved puzzle are dropped.
		mHandler.removeCallbacksAndMessages(null);
		mImage.clearAnimation();
		mImage.setVisibility(View.GONE);
		mImage.setImageResource(task.getImageResource());
		mOutline.setBackgroundResource(task.getLayoutResource());
		mPuzzleView.reset(task.getPieces());
		mPuzzleView.clearAnimation();
		mPuzzleView.requestFocus();
		// Registers the word's audio with SoundManager before it is solved, so it can be played
		// when the puzzle is done.
		SoundManager.getInstance(this).addSound(task.getAudioName());
	}
	
	private void hideNavigationButtons() {
		mPrevButton.setVisibility(View.GONE);
		mNextButton.setVisibility(View.GONE);
	}
	
	private void showNavigationButtons() {
		mPrevButton.setVisibility(View.VISIBLE);
		mNextButton.setVisibility(View.VISIBLE);
	}
	
	private void toggleNavigation() {
		if (mPrevButton.getVisibility() == View.VISIBLE) {
			hideNavigationButtons();
		} else {
			showNavigationButtons();
		}		
	}
	
	private AlphaAnimation createAnimation() {
		// The fade waits 1.5 seconds and lasts 300 ms; fillAfter keeps it fully opaque at the end,
		// and the listener then clears the animation.
		AlphaAnimation result = new AlphaAnimation(0, 1);
		result.setStartOffset(1500);
		result.setFillAfter(true);
		result.setDuration(300);
		result.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mImage.clearAnimation();
			}
		});
		
		return result;
	}
	
	private void registerNavigationButtonListeners() {
		mPrevButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showPreviousTask();
			}
		});
		
		mNextButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showNextTask();
			}
		});
	}
	
	private void showNextTask() {
		increaseIndex();
		showTask();
	}
	
	private void showPreviousTask() {		
		decreaseIndex();
		showTask();
	}
		
	private void increaseIndex() {
		// Wraps around: with 28 puzzles, index 27 goes to 0.
		mTaskIndex = (mTaskIndex + 1) % mTasks.size();
	}
	
	private void decreaseIndex() {
		// Adding the size keeps the remainder from going negative: index 0 becomes (0 - 1 + 28) %
		// 28 = 27.
		mTaskIndex = (mTaskIndex - 1 + mTasks.size()) % mTasks.size();
	}
	
	private void storeTaskIndex() {		
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("taskIndex", mTaskIndex);
		// Committed synchronously in onPause, so onResume reads the saved value even if the
		// activity is recreated.
		editor.commit();
	}
	
	private void setupDimensions() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
		// Set to the design size every time, because the static fields outlive this activity and
		// could still hold a smaller size from an earlier screen.
		PuzzlePiece.FIELD_WIDTH = ORIGINAL_WIDTH;
		PuzzlePiece.FIELD_HEIGHT = ORIGINAL_HEIGHT;
		
		final int screenHeight = metrics.heightPixels;
		final int screenWidth = metrics.widthPixels;
				
		// Only shrinks, never enlarges. On a 1280 by 800 screen the ratios are about 0.683 and
		// 0.711; the smaller one is used, so the field becomes 1280 by about 768 pixels (the int
		// cast truncates). Screens at least 1875 by 1125 keep the design size and no scaling ratio
		// is set.
		if (screenWidth < ORIGINAL_WIDTH || screenHeight < ORIGINAL_HEIGHT) {				
			final float scalingRatio = Math.min((float)screenWidth / ORIGINAL_WIDTH, (float)screenHeight / ORIGINAL_HEIGHT);
			
			final int fieldWidth = (int)(ORIGINAL_WIDTH * scalingRatio);
			final int fieldHeight = (int)(ORIGINAL_HEIGHT * scalingRatio);
			
			PuzzlePiece.FIELD_WIDTH = fieldWidth;
			PuzzlePiece.FIELD_HEIGHT = fieldHeight;
			
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fieldWidth, fieldHeight, Gravity.CENTER);
			
			findViewById(R.id.task_container).setLayoutParams(layoutParams);
			mPuzzleView.setScalingRatio(scalingRatio);
		}
	}
	
	private List<Puzzle> createTaskList() {
		// Thirteen three-piece puzzles come first, then fifteen four-piece ones. The saved
		// taskIndex refers to this order, so reordering or inserting entries changes which puzzle
		// a stored index opens.
		List<Puzzle> result = new ArrayList<Puzzle>();
	
		result.add(new ThreePiecesPuzzle(14, 33, 25, R.drawable.w_1, "w_1"));
		result.add(new ThreePiecesPuzzle(13, 6, 3, R.drawable.w_2, "w_2"));
		result.add(new ThreePiecesPuzzle(13, 21, 12, R.drawable.w_3, "w_3"));
		result.add(new ThreePiecesPuzzle(12, 16, 20, R.drawable.w_4, "w_4"));
		result.add(new ThreePiecesPuzzle(12, 10, 20, R.drawable.w_5, "w_5"));
		result.add(new ThreePiecesPuzzle(5, 16, 14, R.drawable.w_6, "w_6"));
		result.add(new ThreePiecesPuzzle(5, 29, 14, R.drawable.w_8, "w_8"));
		result.add(new ThreePiecesPuzzle(8, 21, 12, R.drawable.l_8_3, "l_8_3"));
		result.add(new ThreePiecesPuzzle(18, 1, 12, R.drawable.w_11, "w_11"));
		result.add(new ThreePiecesPuzzle(19, 16, 12, R.drawable.w_14, "w_14"));
		result.add(new ThreePiecesPuzzle(14, 1, 12, R.drawable.w_15, "w_15"));
		result.add(new ThreePiecesPuzzle(19, 29, 18, R.drawable.w_17, "w_17"));
		result.add(new ThreePiecesPuzzle(9, 21, 2, R.drawable.w_18, "w_18"));
		
		result.add(new FourPiecesPuzzle(4, 18, 10, 2, R.drawable.l_4_4, "l_4_4"));
		result.add(new FourPiecesPuzzle(16, 18, 6, 23, R.drawable.w_23, "w_23"));
		result.add(new FourPiecesPuzzle(12, 10, 3, 10, R.drawable.w_24, "w_24"));
		result.add(new FourPiecesPuzzle(3, 1, 9, 1, R.drawable.w_25, "w_25"));
		result.add(new FourPiecesPuzzle(33, 23, 20, 1, R.drawable.l_33_3, "l_33_3"));
		result.add(new FourPiecesPuzzle(12, 13, 32, 25, R.drawable.w_27, "w_27"));
		result.add(new FourPiecesPuzzle(19, 16, 3, 1, R.drawable.w_29, "w_29"));
		result.add(new FourPiecesPuzzle(14, 16, 18, 8, R.drawable.w_30, "w_30"));
		result.add(new FourPiecesPuzzle(19, 13, 16, 15, R.drawable.w_31, "w_31"));
		result.add(new FourPiecesPuzzle(21, 20, 12, 1, R.drawable.l_21_2, "l_21_2"));
		result.add(new FourPiecesPuzzle(12, 16, 9, 1, R.drawable.w_33, "w_33"));
		result.add(new FourPiecesPuzzle(18, 29, 2, 1, R.drawable.w_34, "w_34"));
		result.add(new FourPiecesPuzzle(20, 10, 4, 18, R.drawable.w_35, "w_35"));
		result.add(new FourPiecesPuzzle(25, 1, 19, 29, R.drawable.l_25_4, "l_25_4"));
		result.add(new FourPiecesPuzzle(13, 10, 19, 20, R.drawable.w_37, "w_37"));
	
		return result;
	}
}
