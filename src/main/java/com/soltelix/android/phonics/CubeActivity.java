/*
 * Shows one letter cube at a time on an OpenGL view and plays the sound of whichever face is
 * turned to or clicked. Three bitmap maps hold the faces of the previous, current and next letter:
 * navigating rotates them, and preloading fills the empty neighbours on background threads. The
 * same letter index selects the cube, its sounds and its images, and it is saved on pause and
 * restored on resume. A static instance lets outOfMemory() drop the bitmap caches and end the
 * activity.
 */
package com.soltelix.android.phonics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.cybezo.android.opengl.kidsphonics.Cube;
import com.cybezo.android.opengl.kidsphonics.CubeListener;
import com.cybezo.android.opengl.kidsphonics.CubeRenderer;
import com.soltelix.android.phonics.ru.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a letter cube per letter. Turning or clicking the cube plays the
 * sound of the visible face; the buttons switch to the previous or next letter.
 */
public class CubeActivity extends BaseActivity implements CubeListener {

	/**
	 * Preference key that keeps the current letter index between pauses and resumes.
	 */
	private static final String CUBE_INDEX_KEY = "cube_index";
	
	/** Singleton */
	private static CubeActivity sInstance;
	
	/** Maps a cube face (0 front, 1 back, 2 left, 3 right) to its sound suffix */
	private static final Map<Integer, Integer> SUFFIX_MAP = new HashMap<Integer, Integer>();
	static {
		// The suffixes 1 to 4 match the four sounds that loadSounds() registers, so the front face
		// plays letter + "_1".
		SUFFIX_MAP.put(Cube.FRONT, 1);
		SUFFIX_MAP.put(Cube.RIGHT, 2);
		SUFFIX_MAP.put(Cube.BACK, 3);
		SUFFIX_MAP.put(Cube.LEFT, 4);
	}
	
	/**
	 * Volatile because preload threads read it to find out whether the user has moved to another
	 * letter.
	 */
	private volatile int mIndex = 0;
	private SharedPreferences mPreferences;
	private GLSurfaceView mCubeView = null;
	private View mNextButton;
	private View mPrevButton;
	private List<LetterCube> mLetterCubes;
	private Map<Integer, Bitmap> mCurrentCubeBitmaps;
	private Map<Integer, Bitmap> mPreviousCubeBitmaps;
	private Map<Integer, Bitmap> mNextCubeBitmaps;
	
	private Cube mCube;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets the static outOfMemory() reach this activity.
		sInstance = this;
		
        setContentView(R.layout.cube);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        mCubeView = (GLSurfaceView) findViewById(R.id.main);
        mCubeView.requestFocus();
        mCubeView.setFocusableInTouchMode(true);
        
        // create cube
        mCube = new Cube(getCubeSize());
        mCube.setListener(this);
        CubeRenderer renderer = new CubeRenderer(mCube);
        mCubeView.setRenderer(renderer);
        mCubeView.setOnTouchListener(renderer);
        
        mPrevButton = findViewById(R.id.prev_button);
        mNextButton = findViewById(R.id.next_button);
         
        // add event listeners to nav buttons
        mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousLetter();
			}
		});
        mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextLetter();
			}
		});
        
        // init images
        mLetterCubes = createLetterCubes();
    }

	@Override
	public void cubeFaceChanged(int newSide) {
		playSoundFor(newSide);
		showNavigationButtons();
	}
	
	@Override
	public void cubeClicked(int side) {
		playSoundFor(side);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        mCubeView.onPause();
        mCube.clear();
        storeTaskIndex();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points at this activity, so a newer
		// instance stays reachable.
		if (sInstance == this) {
			sInstance = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (!SoundManager.getInstance(this).isInitialized()) { // impossible to initialize sound manager
			finish();
		} else {
			// Clamps a stored index that is no longer in range, for example when fewer letters
			// exist than when it was saved.
			mIndex = mPreferences.getInt(CUBE_INDEX_KEY, 0);
			if (mIndex >= mLetterCubes.size()) {
				mIndex = 0;
			}
			mCube.setLogo(createCubeBitmap(R.drawable.soltelix));
			// A null direction makes showLetter() semi-rotate the cube instead of switching it.
			showLetter(null);
	        mCubeView.onResume();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			play("turnabcblock", 1000);
			// The buttons stay hidden on the first letter until the cube's face changes.
			if (mIndex == 0) {
				hideNavigationButtons();
			}
		}
	}
    
	private void hideNavigationButtons() {
		mPrevButton.setVisibility(View.GONE);
		mNextButton.setVisibility(View.GONE);
	}
	
	private void showNavigationButtons() {
		// Posts the change to the UI thread, so it works whatever thread calls cubeFaceChanged().
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPrevButton.setVisibility(View.VISIBLE);
				mNextButton.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void showPreviousLetter() {
    	// Ignored while a switch is running. Otherwise the three maps shift so the old current set
    	// becomes "next". "Previous" is set to null so preloadBitmaps() builds it again for the
    	// new neighbour.
    	if (!mCube.isSwitching()) {
    		mIndex = normalize(mIndex - 1);
    		mNextCubeBitmaps = mCurrentCubeBitmaps;
    		mCurrentCubeBitmaps = mPreviousCubeBitmaps;
    		mPreviousCubeBitmaps = null;
    		showLetter(Direction.BACKWARD);
    	}
    }
    
    private void showNextLetter() {
    	if (!mCube.isSwitching()) {
    		mIndex = normalize(mIndex + 1);
    		mPreviousCubeBitmaps = mCurrentCubeBitmaps;
    		mCurrentCubeBitmaps = mNextCubeBitmaps;
    		mNextCubeBitmaps = null;
    		showLetter(Direction.FORWARD);
    	}
    }
	
	/**
	 * Only null neighbour maps get loaded. A map that was kept from rotation is reused as it is.
	 */
	private void preloadBitmaps() {
		if (mNextCubeBitmaps == null) {
			mNextCubeBitmaps = new HashMap<Integer, Bitmap>();
			preloadBitmaps(mNextCubeBitmaps, mIndex, 1);
		}
		if (mPreviousCubeBitmaps == null) {
			mPreviousCubeBitmaps = new HashMap<Integer, Bitmap>();
			preloadBitmaps(mPreviousCubeBitmaps, mIndex, -1);
		}
	}
	
	/**
	 * Decodes the neighbour at currentIndex + delta on a new thread. The front face is always
	 * loaded. Each further face is loaded only while mIndex still equals currentIndex, so a map
	 * can be left partly filled when the user moves on. display() then decodes the missing faces.
	 */
	private void preloadBitmaps(final Map<Integer, Bitmap> cubeBitmaps, final int currentIndex, final int delta) {
		final int index = normalize(currentIndex + delta);
		Log.d("CubeActivity", "%%% Started preloading of [" + index + "] ...");
		final LetterCube next = mLetterCubes.get(index);
		(new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The map stays locked while loading, so display() waits for the face in progress
				// instead of decoding it a second time.
				synchronized (cubeBitmaps) {
					// load front
					cubeBitmaps.put(Cube.FRONT, createCubeBitmap(next.getFront().getImageResource()));
					if (mIndex == currentIndex) {		// load right
						cubeBitmaps.put(Cube.RIGHT, createCubeBitmap(next.getRight().getImageResource()));
						if (mIndex == currentIndex) {	// load back
							cubeBitmaps.put(Cube.BACK, createCubeBitmap(next.getBack().getImageResource()));
							if (mIndex == currentIndex) {	// load left
					    		cubeBitmaps.put(Cube.LEFT, createCubeBitmap(next.getLeft().getImageResource()));
					    		Log.d("CubeActivity", "%%% Finished preloading of [" + index + "] ...");
							}
						}	
					}
				}
			}
		})).start();
	}
    
	private void showLetter(Direction direction) {
		loadSounds();

		// This is null the first time and after freeMemoryAndFinish().
		if (mCurrentCubeBitmaps == null) {
			mCurrentCubeBitmaps = new HashMap<Integer, Bitmap>();
		}
		displayImages(mLetterCubes.get(mIndex));
        if (Direction.FORWARD == direction) {
        	mCube.switchForward();
        } else if (Direction.BACKWARD == direction) {
        	mCube.switchBackward();
        } else {
        	mCube.semiRotate();
        }
        preloadBitmaps();
	}

	private void loadSounds() {
		SoundManager soundManager = SoundManager.getInstance(this);
		String letter = getCurrentLetter();
		soundManager.addSound(letter + "_1");
		soundManager.addSound(letter + "_2");
		soundManager.addSound(letter + "_3");
		soundManager.addSound(letter + "_4");
	}

	private String getCurrentLetter() {
		// This relies on LETTERS.keySet() iterating in the same order as in createLetterCubes(),
		// so that index i names the letter of cube i.
		return (new ArrayList<String>(LETTERS.keySet())).get(mIndex);
	}

	private void displayImages(LetterCube cube) {
		display(Cube.FRONT, cube.getFront().getImageResource());
		display(Cube.RIGHT, cube.getRight().getImageResource());
		display(Cube.BACK, cube.getBack().getImageResource());
		display(Cube.LEFT, cube.getLeft().getImageResource());
	}

	/**
	 * Uses the cached bitmap when it is present and decodes it only otherwise. The lock makes this
	 * wait for a preload thread that holds the same map.
	 */
	private void display(int face, int resource) {
		synchronized (mCurrentCubeBitmaps) {
			if (!mCurrentCubeBitmaps.containsKey(face)) {
				mCurrentCubeBitmaps.put(face, createCubeBitmap(resource));
			}
			mCube.setImage(face, mCurrentCubeBitmaps.get(face));
		}
	}

	/**
	 * Both resources are decoded on each call. The image is drawn unscaled at the origin over the
	 * background, and the result takes the background's size and config.
	 */
	private Bitmap createCubeBitmap(int resource) {
		Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.cube_bg);
		Bitmap image = BitmapFactory.decodeResource(getResources(), resource);
		
		Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(background, new Matrix(), null);
	    canvas.drawBitmap(image, new Matrix(), null);
	    
	    return result;
	}
    
    /**
     * Wraps only by one step: -1 becomes LETTERS.size() - 1 and LETTERS.size() becomes 0. Values
     * further out are returned unchanged.
     */
    private int normalize(int index) {
    	if (index < 0) {
			index = LETTERS.size() - 1;
		} else if (index >= LETTERS.size()) {
			index = 0;
		}
    	
    	return index;
    }
	
	private List<LetterCube> createLetterCubes() {
		List<LetterCube> result = new ArrayList<LetterCube>();
		
		for (String letter : LETTERS.keySet()) {
			LetterCube data = new LetterCube(this, letter);
			result.add(data);
		}
		
		return result;
	}
	
	private void storeTaskIndex() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(CUBE_INDEX_KEY, mIndex);
        editor.commit();
    }
	
    private int getCubeSize() {
    	// Starts at 256 and doubles while the doubled value still fits the screen height. For a
    	// height of 1280 the sequence is 256, 512, 1024, and it stops because 2048 > 1280. Heights
    	// under 512 keep 256.
    	int result = 01 << 8;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        while (result * 2 <= displaymetrics.heightPixels) {
        	result *= 2; 
        }
        return result;
    }
    
    private void playSoundFor(int side) {
    	play(getCurrentLetter() + "_" + SUFFIX_MAP.get(side));
    }
    
    /** Handles Out of Memory situation */
    public static void outOfMemory() {
    	if (sInstance != null) {
    		sInstance.freeMemoryAndFinish();
    	}
    }
    
    public void freeMemoryAndFinish() {
    	// When the activity is not in front it finishes at once. Otherwise it drops all three
    	// bitmap maps and asks the user, through a dialog, before finishing.
    	if (!mActive) { // we're not in the front
    		finish();
    		gc();
    	} else {
    		mPreviousCubeBitmaps = null;
        	mNextCubeBitmaps = null;
        	mCurrentCubeBitmaps = null;
        	
        	gc();
    		
        	// print error message through UI thread
        	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(CubeActivity.this);
			    	builder.setIcon(android.R.drawable.ic_dialog_alert);
			    	builder.setTitle(R.string.oom_error_title);
			    	builder.setMessage(R.string.oom_error_text);
			    	builder.setPositiveButton(R.string.oom_error_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// finish
							finish();
						}
					});
			    	builder.create().show();
				}
			});
    	}
    }
    
	private enum Direction {
		FORWARD, BACKWARD
	}

}
