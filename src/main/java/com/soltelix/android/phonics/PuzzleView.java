/*
 * Multi-touch view that runs one puzzle round. reset() builds pieces from data, scales them, and
 * places them on shuffled cells of a 2x2 grid. onTouch() tracks each finger in a Pointer and drags
 * the piece it grabbed. When a piece snaps, it moves to the fixed list, a click and the letter
 * sound play, and the listener hears when no loose pieces remain. onDraw() paints fixed pieces
 * first, then the loose ones, or only the first loose one in one-by-one mode.
 */
package com.soltelix.android.phonics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PuzzleView extends View implements View.OnTouchListener {

    /**
     * Extra pixels of slack around a loose piece when picking it up with a finger.
     */
    private static final int MATCH_EPSILON = 30;
    private static final int OFFSET = 50;
    private static final int INITIAL_POSITION_COLS = 2;
    private static final int INITIAL_POSITION_ROWS = 2;

    /**
     * Loose pieces in draw order, so the last entry is drawn on top. A piece leaves this list once
     * it snaps.
     */
    private List<PuzzlePiece> mPieces = new ArrayList<PuzzlePiece>();
    private List<PuzzlePiece> mFixedPieces = new ArrayList<PuzzlePiece>();
    /**
     * Keyed by touch pointer id. Entries are only removed by reset(), so a lifted finger keeps its
     * entry with no dragged piece.
     */
    private Map<Integer, Pointer> mPointerMap = new HashMap<Integer, Pointer>();

    private SoundManager mSoundManager;
    private boolean mOneByOne;
    private TaskListener mTaskListener;
	private Handler mHandler;
    /**
     * Ensures onTaskStarted() fires once per round, on the first down or move after reset().
     */
    private boolean mDirty;
    /**
     * Read by preparePieces() and createInitialPoints(), so it must be set before reset() to take
     * effect.
     */
    private float mScalingRatio = 1;

	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
        mSoundManager = SoundManager.getInstance(context);
        mHandler = new Handler();
	}

    public void setOneByOne(boolean oneByOne) {
        mOneByOne = oneByOne;
    }

	public void setTaskListener(TaskListener taskListener) {
        mTaskListener = taskListener;
    }

    public void setScalingRatio(float scalingRatio) {
        mScalingRatio = scalingRatio;
    }
    
	/**
	 * The pointer map is cleared before the lists so that no Pointer still holds a piece from the
	 * previous round.
	 */
	public void reset(List<PuzzlePieceData> puzzlePieceData) {
	    mDirty = false;
        mPointerMap.clear();
	    mPieces.clear();
	    mFixedPieces.clear();
	    preparePieces(puzzlePieceData);
	    invalidate();
    }

    @Override
	public void onDraw(Canvas canvas) {
	    for (PuzzlePiece e: mFixedPieces) {
	        e.draw(canvas);
	    }

	    if (mOneByOne) {
	        // In one-by-one mode only the head of the list is visible, matching getPiece(), which
	        // only lets index 0 be grabbed.
	        if (!mPieces.isEmpty()) {
	            mPieces.get(0).draw(canvas);
	        }
	    } else {
	        for (PuzzlePiece e: mPieces) {
	            e.draw(canvas);
	        }
	    }

	}

    @Override
    public boolean onTouch(View v, android.view.MotionEvent event) {
        MotionEvent e = new MotionEvent(event);
        // The mask strips the pointer index bits, so POINTER_DOWN and POINTER_UP compare
        // correctly.
        int action = e.getAction() & android.view.MotionEvent.ACTION_MASK;
        if (action == android.view.MotionEvent.ACTION_DOWN || action == android.view.MotionEvent.ACTION_MOVE || 
                action == android.view.MotionEvent.ACTION_POINTER_DOWN) {
            if (!mDirty) {
                mDirty = true;
                mTaskListener.onTaskStarted();
            }
            // Every active pointer is processed on each event, not just the one at the action
            // index, because a MOVE carries all fingers.
            for (int idx = 0; idx < e.getPointerCount(); idx++) {
                int id = e.getPointerId(idx);
                float x = e.getX(idx);
                float y = e.getY(idx);
                // A new pointer starts at its own position, so its first delta is zero.
                if (!mPointerMap.containsKey(id)) {
                    mPointerMap.put(id, new Pointer(x, y));
                }
                Pointer pointer = mPointerMap.get(id);
                if (pointer.mDraggedPiece != null) {
                    // Deltas come from the last recorded integer position. A previous x of 100 and
                    // a new x of 112.7 give a move of 12.
                    int deltaX = (int) x - pointer.mX;
                    int deltaY = (int) y - pointer.mY;
                    pointer.mDraggedPiece.move(deltaX, deltaY);
                    // On snap the piece is handed from the loose list to the fixed one and
                    // released from the finger. The click plays at once, and the letter sound
                    // follows 600 ms later on this view's handler, so the two do not overlap.
                    if (pointer.mDraggedPiece.isFixed()) {
                        mPieces.remove(pointer.mDraggedPiece);
                        mFixedPieces.add(pointer.mDraggedPiece);
                        final String letter = pointer.mDraggedPiece.getLetter().toLowerCase(Locale.US);
                        pointer.mDraggedPiece = null;
                        mSoundManager.play("click1");
                        mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mSoundManager.play(letter + "_1");
							}
						}, 600);
                        if (mPieces.isEmpty()) {
                            mTaskListener.onTaskCompleted();
                        }
                    }
                } else {
                    // In free mode a grabbed piece is moved to the end of the list so it draws on
                    // top and wins the next hit test.
                    pointer.mDraggedPiece = getPiece(x, y);
                    if (pointer.mDraggedPiece != null) {
                        if (!mOneByOne) {
                            mPieces.remove(pointer.mDraggedPiece);
                            mPieces.add(pointer.mDraggedPiece);
                        }
                    } else if (action == android.view.MotionEvent.ACTION_DOWN) {
                        PuzzlePiece piece = getFixedPiece(e);
                        if (piece != null) {
                            mSoundManager.play(piece.getLetter() + "_1");
                        }
                    }
                }

                // The position is recorded for every pointer, including ones that hold nothing, so
                // a later grab starts from the current spot.
                pointer.mX = (int) x;
                pointer.mY = (int) y;
            }
        } else if (action == android.view.MotionEvent.ACTION_UP || 
                action == android.view.MotionEvent.ACTION_POINTER_UP) {
            // Releasing a finger drops its piece but keeps the Pointer entry for its id.
            Pointer pointer = mPointerMap.get(e.getPointerId(e.getActionIndex()));
            if (pointer != null) {
                pointer.mDraggedPiece = null;
            }
        }

        invalidate();
        return true;

    }

    private PuzzlePiece getPiece(float x, float y) {
        // The scan runs from the topmost drawn piece down and allows MATCH_EPSILON pixels of slack
        // around each piece. In one-by-one mode only the shown head piece counts.
        for (int idx = mPieces.size() - 1; idx >= 0; idx--) {
            PuzzlePiece piece = mPieces.get(idx);
            if ((!mOneByOne || idx == 0) && piece.contains(x, y, MATCH_EPSILON)) {
                return piece;
            }
        }
        return null;
    }

    /**
     * Uses the first pointer's coordinates with no slack. The first fixed piece that contains the
     * point wins.
     */
    private PuzzlePiece getFixedPiece(MotionEvent e) {
        for (PuzzlePiece piece : mFixedPieces) {
            if (piece.contains(e.getX(), e.getY(), 0)) {
                return piece;
            }
        }
        return null;
    }

    private void preparePieces(List<PuzzlePieceData> puzzlePieceData) {
        Iterator<Point> iterator = createInitialPoints().iterator();
        for (PuzzlePieceData e: puzzlePieceData) {
            Bitmap pieceBitmap = e.createBitmap(getContext());
            Point dest = e.getDestination();
            // The grid has exactly four cells, so more than four pieces would make next() throw
            // NoSuchElementException.
            Point current = iterator.next();
            // Ratios within 0.01 of 1 skip the bitmap copy entirely.
            if (Math.abs(mScalingRatio - 1) < 0.01)  {
               mPieces.add(new PuzzlePiece(e.getLetter(), pieceBitmap, dest, current));
               continue;
            }
            //scale
            Matrix matrix = new Matrix();
            matrix.postScale(mScalingRatio, mScalingRatio);
            Bitmap scaledBitmap = Bitmap.createBitmap(pieceBitmap, 0, 0, pieceBitmap.getWidth(), 
                    pieceBitmap.getHeight(), matrix, false);
            // The unscaled bitmap is no longer needed once the scaled copy exists.
            pieceBitmap.recycle();
            // The compound assignment truncates. With ratio 0.5, a destination of (188,767)
            // becomes (94,383).
            dest.x *= mScalingRatio;
            dest.y *= mScalingRatio;
            mPieces.add(new PuzzlePiece(e.getLetter(), scaledBitmap, dest, current));
        }
    }

    private List<Point> createInitialPoints() {
        int cellWidth = PuzzlePiece.FIELD_WIDTH / INITIAL_POSITION_COLS;
        // Rows are 15 percent taller than a 300 px piece at the current scale. At ratio 1 the
        // cells start at (50,50), (50,395), (W/2+50,50) and (W/2+50,395) before shuffling.
        int cellHeight = (int) (300 * mScalingRatio * 1.15);
        List<Point> result = new ArrayList<Point>();
        for (int col = 0; col < INITIAL_POSITION_COLS; col++) {
            for (int row = 0; row < INITIAL_POSITION_ROWS; row++) {
                result.add(new Point(col * cellWidth + OFFSET, row * cellHeight + OFFSET));
            }
        }
        Collections.shuffle(result);
        return result;
    }

    /**
     * Per-finger state: the piece being dragged, or null, and the last integer position seen.
     */
    private class Pointer {
        private PuzzlePiece mDraggedPiece;
        private int mX;
        private int mY;

        public Pointer(float x, float y) {
            mX = (int) x;
            mY = (int) y;
        }
    }
}
