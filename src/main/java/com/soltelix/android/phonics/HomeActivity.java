/*
 * Runs the main menu: each game button shows a loading image, loads that game's sounds on a new
 * thread, and then opens the game one second later. The more-games button only acts after repeated
 * taps, which works as a child lock. Each creation adds one to a stored run count, and each resume
 * may ask once for a rating when enough runs and days have passed. The mLoading flag is shared by
 * all menu buttons; it blocks a second launch while one is loading and is cleared again in
 * onResume.
 */
package com.soltelix.android.phonics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soltelix.android.phonics.ru.R;

import java.util.Date;

public class HomeActivity extends BaseActivity {
	
	/**
	 * Set to true once onCreate has finished and never reset in this class; it is static, so it
	 * outlives this activity instance.
	 */
	public static boolean initialized = false;
	
	private SoundManager mSoundManager;
	private SharedPreferences mPreferences;
	/**
	 * Set by MenuOnClickListener when a load starts, so taps on other game buttons are ignored
	 * until onResume clears it.
	 */
	private boolean mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		findViewById(R.id.root).setBackgroundResource(getDrawableResourceByResolution("blackboard"));
		
		mSoundManager = SoundManager.getInstance(this);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		registerCubeActivityListener();
		registerBeginningSoundActivityListener();
		registerIdentifyingLetterSoundActivityListener();
		registerPuzzleActivityListener();	
		findViewById(R.id.more_games).setOnClickListener(new ExternalLinkOnClickListener(new Runnable() {
			public void run() {
				startMoreGamesActivity();
			}
		}));
		
		// Counted in onCreate, so the count rises once per activity creation and not on every
		// return to the menu.
		increaseRunCount();
		
		initialized  = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-enables the game buttons when the user comes back from a game, since nothing else
		// clears the flag.
		mLoading = false;
		
		findViewById(R.id.preferences).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, PreferencesActivity.class));
			}
		});
		// Restores the menu background, which showLoadingScreen replaced with the loading image
		// before a game was launched.
		findViewById(R.id.bg).setBackgroundResource(getDrawableResourceByResolution("main_menu"));
		
		checkForRatingRequest();
	}
	
	/**
	 * Called from the thread that MenuOnClickListener starts, after the sounds have loaded. The
	 * launch itself is posted through mHandler with a one second delay.
	 */
	private void startActivity(final Class<? extends Activity> activity) {
		mHandler.postDelayed(new Runnable() {			
			public void run() {
				startActivity(new Intent(HomeActivity.this, activity));
			}
		}, 1000);
	}
	
	private void registerCubeActivityListener() {
		findViewById(R.id.cube).setOnClickListener(new MenuOnClickListener(new Runnable() {
			
			public void run() {
				// Loading runs on the worker thread and must return before startActivity posts the
				// launch, so the game opens only after its sounds are loaded.
				mSoundManager.loadSoundsForCube();		
				startActivity(CubeActivity.class);
			}
		}));
	}
	
	private void registerBeginningSoundActivityListener() {		
		findViewById(R.id.beginning_sound).setOnClickListener(new MenuOnClickListener(new Runnable() {
					
					public void run() {
						mSoundManager.loadSoundsForBeginningSoundActivity();
						startActivity(BeginningSoundActivity.class);
					}
		}));
	}
	
	private void registerIdentifyingLetterSoundActivityListener() {
		findViewById(R.id.identifying_letter_sounds).setOnClickListener(new MenuOnClickListener(new Runnable() {
					
					public void run() {
						mSoundManager.loadSoundsForBubbles();		
						startActivity(BubblesActivity.class);
					}
		}));
	}
	
	private void registerPuzzleActivityListener() {
		findViewById(R.id.blending_sounds).setOnClickListener(new MenuOnClickListener(new Runnable() {
					
					public void run() {
						mSoundManager.loadSoundsForPuzzle();
						startActivity(PuzzleActivity.class);
					}
		}));
	}
	
	private void showLoadingScreen() {		
		findViewById(R.id.bg).setBackgroundResource(R.drawable.loading);		
	}
	
	private void checkForRatingRequest() {
		// The shown flag is tested first, so after the prompt has appeared the day count is no
		// longer read. While it is false, the first resume ever also records the first-run
		// timestamp. For example, with 6 runs and 4 whole days since the first run, both tests
		// pass.
		if (!mPreferences.getBoolean("ratingRequestShown", false) &&
			getDaysCountSinceFirstRun() > 3 && getRunCount() > 5){						
			SharedPreferences.Editor editor = mPreferences.edit();
            // The flag is committed before the dialog opens, so the prompt appears at most once,
            // whether the user rates, declines or dismisses it.
            editor.putBoolean("ratingRequestShown", true);
            editor.commit();
            showRatingRequestDialog();
		}		
	}
	
	private void increaseRunCount() {
		SharedPreferences.Editor editor = mPreferences.edit();
        // Reads the current count and writes it back plus one; commit writes it to storage
        // synchronously.
        editor.putInt("runCount", getRunCount() + 1);
        editor.commit();
	}
	
	/**
	 * The first call finds no timestamp (0), stores the current time and returns 0. Later calls
	 * return the whole days elapsed, with the remainder dropped: 3.9 days gives 3, which does not
	 * pass the greater-than-3 test. MILLIS_PER_DAY is 86,400,000, which fits in an int.
	 */
	public long getDaysCountSinceFirstRun(){
        final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
        final String key = "firstRunTimestamp";
        long daysCount = 0;
        long timestamp = mPreferences.getLong(key, 0);
        if(timestamp == 0) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putLong(key, new Date().getTime());
                editor.commit();
        } else {
                daysCount = (new Date().getTime() - timestamp) / MILLIS_PER_DAY;
        }
        return daysCount;
	}
	
	private void showRatingRequestDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// The positive button opens the app's store listing through a market URI; the
				// negative button only closes the dialog.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soltelix.android.phonics.ru")));
			}
		};
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.like_this_app)
			.setMessage(getString(R.string.please_rate))
			.setPositiveButton(getString(R.string.rate_it), listener)
			.setNegativeButton(R.string.no_thanks, null)
			.show();
	}
	
	private int getRunCount() {
		return mPreferences.getInt("runCount", 0);
	}
	
	private void startMoreGamesActivity() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Soltelix")));
	}
	
	private class MenuOnClickListener implements View.OnClickListener {
		
		private final Runnable mAction;
		
		public MenuOnClickListener(Runnable action) {
			mAction = action;
		}

		/**
		 * Runs on the UI thread. The action runs on a new thread, so it must not touch views
		 * directly; the launch is handed back through the delayed post in startActivity.
		 */
		public void onClick(View v) {
			if(!mLoading) {
				mLoading = true;
				showLoadingScreen();
				new Thread(mAction).start();
			}
		}
	}
	
	private class ExternalLinkOnClickListener implements View.OnClickListener {

		private static final long HINT_INTERVAL_MILLIS = 3000;
		private int mClickCounter;
		private long mLastHintTimestamp;
		private Runnable mAction;

		public ExternalLinkOnClickListener(Runnable action) {
			mAction = action;
		}

		/**
		 * The window is measured from the last hint, not from the last tap. With taps at 0 s, 1 s
		 * and 2 s, the first tap shows the hint and sets the counter to 0, and the next two raise
		 * it to 1 and 2, so the third tap runs the action. Further taps inside the same 3 seconds
		 * run it again, and a tap after the window shows the hint again and starts a new count.
		 */
		public void onClick(View v) {
			long now = System.currentTimeMillis();			
			if (now - mLastHintTimestamp > HINT_INTERVAL_MILLIS) {
				showHint();
				mLastHintTimestamp = now;
				mClickCounter = 0;
			} else {
				mClickCounter++;
			}
			if (mClickCounter >= 2) {
				mAction.run();
			}
		}

		private void showHint() {
			// Inflated with no parent because the view becomes the toast's content, which is shown
			// centred on the screen for the long toast duration.
			View layout = getLayoutInflater().inflate(R.layout.child_lock_hint,
					null);
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(R.string.child_lock_button_hint);

			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
	}
}
