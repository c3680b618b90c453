/*
 * Plays the word-puzzle game on a 1024x600 landscape screen. setUp opens it from the home menu's
 * blending-sounds button, gives it window focus and finds the PuzzleView. Tests read the view's
 * private piece list and each piece's mCurrent and mDest points, send single- or multi-finger
 * touch events straight to the view, and count drawn pieces from the bitmaps a shadow Canvas
 * records. They check the placing sounds and delays, which piece can be grabbed, wrapping
 * navigation and the saved index, the one-by-one preference, and PuzzlePiece clamping and
 * snapping.
 */
package com.soltelix.android.phonics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.soltelix.android.phonics.ru.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen qualifier sets the 1024x600 landscape display that fixes the field scale checked in
 * the first test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class PuzzleActivityTest {

    private ActivityController<? extends Activity> mController;
    private Activity mGame;
    private PuzzleView mView;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        mController = Phone.openGame(Phone.launch().get(), R.id.blending_sounds);
        mController.windowFocusChanged(true);
        mGame = mController.get();
        mView = (PuzzleView) mGame.findViewById(R.id.puzzle_view);
    }

    @SuppressWarnings("unchecked")
    private List<PuzzlePiece> loose() throws Exception {
        // A copy, so the indexes the test holds stay put even if the view's own list changes.
        return new ArrayList<PuzzlePiece>((List<PuzzlePiece>) Phone.get(mView, "mPieces"));
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The DOWN time and event time are equal, for one pointer.
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the piece onto its place, holding it clear of the 30 px slack of the pieces around. */
    private void place(PuzzlePiece piece) throws Exception {
        Point from = (Point) Phone.get(piece, "mCurrent");
        Point to = (Point) Phone.get(piece, "mDest");
        // The 20, 40 offset lands inside the piece, and the same offset from mDest takes the
        // piece's corner to its place.
        touch(MotionEvent.ACTION_DOWN, from.x + 20, from.y + 40);
        touch(MotionEvent.ACTION_MOVE, to.x + 20, to.y + 40);
        touch(MotionEvent.ACTION_UP, to.x + 20, to.y + 40);
    }

    /** An event with a finger for each id, at the given x, y pairs. */
    private void fingers(int action, int[] ids, int... xy) {
        // ids and xy pair by index: finger i sits at xy[2i], xy[2i+1], and the pointer count is
        // ids.length.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private int piecesDrawn() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888));
        mView.draw(canvas);
        // The shadow canvas records each bitmap draw as text containing "Bitmap for resource".
        // Splitting with limit -1 keeps a trailing empty part, so parts minus one is the draw
        // count; three draws give four parts.
        return shadowOf(canvas).getDescription().split("Bitmap for resource", -1).length - 1;
    }

    @Test
    public void solvingTheFirstWordPuzzle() throws Exception {
        // The 1875x1125 field shrinks to the 1024x600 screen.
        assertEquals(1000, PuzzlePiece.FIELD_WIDTH);
        // 600 is the 1125 high field scaled by 600/1125, the factor that also takes the width of
        // 1875 to 1000.
        assertEquals(600, mGame.findViewById(R.id.task_container).getLayoutParams().height);
        List<PuzzlePiece> pieces = loose();
        assertEquals("l_14", pieces.get(0).getLetter());
        assertEquals("l_33", pieces.get(1).getLetter());
        assertEquals("l_25", pieces.get(2).getLetter());
        // One-by-one is on by default, so only the first of the three pieces is drawn.
        assertEquals(1, piecesDrawn());

        place(pieces.get(0));
        assertEquals(View.GONE, mGame.findViewById(R.id.next_button).getVisibility());
        // Placing plays click1 at once and the letter sound 600 ms later.
        assertTrue(Phone.played("click1"));
        assertFalse(Phone.played("l_14_1"));
        Phone.idle(600);
        assertTrue(Phone.played("l_14_1"));
        Phone.clearPlayed();
        Point placed = (Point) Phone.get(pieces.get(0), "mCurrent");
        // Tapping a placed piece replays its letter sound at once.
        touch(MotionEvent.ACTION_DOWN, placed.x + 10, placed.y + 30);
        touch(MotionEvent.ACTION_UP, placed.x + 10, placed.y + 30);
        assertTrue(Phone.played("l_14_1"));

        place(pieces.get(1));
        // The word image stays hidden until the last piece is placed.
        assertEquals(View.GONE, mGame.findViewById(R.id.image).getVisibility());
        place(pieces.get(2));
        assertEquals(View.VISIBLE, mGame.findViewById(R.id.image).getVisibility());
        // The word sound and the next button wait exactly 1500 ms after the image shows: nothing
        // at 1499 ms, both at 1500 ms.
        Phone.idle(1499);
        assertFalse(Phone.played("w_1"));
        assertEquals(View.GONE, mGame.findViewById(R.id.next_button).getVisibility());
        Phone.idle(1);
        assertTrue(Phone.played("w_1"));
        assertEquals(View.VISIBLE, mGame.findViewById(R.id.next_button).getVisibility());
        Phone.clearPlayed();
        // Tapping the image replays the word.
        mGame.findViewById(R.id.image).performClick();
        assertTrue(Phone.played("w_1"));
    }

    @Test
    public void onlyTheShownPieceIsGrabbedAndALiftedFingerLetsGo() throws Exception {
        List<PuzzlePiece> pieces = loose();
        // A copy, so the check below sees whether the live mCurrent moved.
        Point hidden = new Point((Point) Phone.get(pieces.get(1), "mCurrent"));
        touch(MotionEvent.ACTION_DOWN, hidden.x + 20, hidden.y + 40);
        touch(MotionEvent.ACTION_MOVE, hidden.x + 120, hidden.y + 40);
        touch(MotionEvent.ACTION_UP, hidden.x + 120, hidden.y + 40);
        // The drag over a piece that isn't shown leaves it where it was.
        assertEquals(hidden, Phone.get(pieces.get(1), "mCurrent"));

        // Two fingers on the shown piece; the first lifts, then the second, now at index 0.
        Point shown = (Point) Phone.get(pieces.get(0), "mCurrent");
        int x = shown.x + 20;
        int y = shown.y + 40;
        fingers(MotionEvent.ACTION_DOWN, new int[] { 0 }, x, y);
        // POINTER_DOWN with pointer index 1 shifted into the action adds finger id 1 beside finger
        // 0.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] { 0, 1 }, x, y, x, y);
        // POINTER_UP with no index bits lifts the finger at index 0, id 0.
        fingers(MotionEvent.ACTION_POINTER_UP, new int[] { 0, 1 }, x, y, x, y);
        fingers(MotionEvent.ACTION_UP, new int[] { 1 }, x, y);
        // Copied once both fingers are up, to compare after the next touch.
        shown = new Point(shown);
        // A new touch far from every piece, whose second finger gets id 1 again.
        fingers(MotionEvent.ACTION_DOWN, new int[] { 0 }, 900, 580);
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] { 0, 1 }, 900, 580, 980, 580);
        // The piece stays put, so the new id 1 finger was not still tied to it.
        assertEquals(shown, Phone.get(pieces.get(0), "mCurrent"));
    }

    @Test
    public void navigationWrapsAndIsKept() throws Exception {
        // Going back from the first puzzle wraps to the last one.
        mGame.findViewById(R.id.prev_button).performClick();
        // The last of the 28 puzzles has four pieces: л, и, с, т.
        assertEquals("l_13", loose().get(0).getLetter());
        assertEquals(4, loose().size());
        mGame.findViewById(R.id.next_button).performClick();
        assertEquals("l_14", loose().get(0).getLetter());
        mGame.findViewById(R.id.prev_button).performClick();
        mController.pause();
        // Next and then prev again leave the last puzzle, saved on pause as 27, the last of 28
        // counting from 0.
        assertEquals(27, PreferenceManager.getDefaultSharedPreferences(mGame).getInt("taskIndex", 0));
        mController.resume();

        // Each options-menu press toggles the prev button's visibility; idle(0) runs the posted
        // change.
        mGame.openOptionsMenu();
        Phone.idle(0);
        assertEquals(View.GONE, mGame.findViewById(R.id.prev_button).getVisibility());
        mGame.openOptionsMenu();
        Phone.idle(0);
        assertEquals(View.VISIBLE, mGame.findViewById(R.id.prev_button).getVisibility());
    }

    @Test
    public void allLoosePiecesShowWithOneByOneOff() throws Exception {
        // Pause and resume make the game read the setting again, after which all three loose
        // pieces are drawn.
        PreferenceManager.getDefaultSharedPreferences(mGame).edit().putBoolean("show_puzzle_pieces_one_by_one", false).commit();
        mController.pause().resume();
        assertEquals(3, piecesDrawn());
    }

    @Test
    public void pieceClampsToFieldAndSnapsWithinTwentyPixels() {
        // The field size is set directly on statics that the other tests also use.
        PuzzlePiece.FIELD_WIDTH = 1875;
        PuzzlePiece.FIELD_HEIGHT = 1125;
        Point current = new Point(100, 100);
        // The piece moves the Point passed in, so current shows each move; it is 100x50 and its
        // place is 1000,500.
        PuzzlePiece piece = new PuzzlePiece("l_1", Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), new Point(1000, 500), current);
        piece.move(-500, -500);
        assertEquals(new Point(0, 0), current);
        // Moves clamp the piece inside the field: 1875 - 100 and 1125 - 50 give 1775, 1075.
        piece.move(5000, 5000);
        assertEquals(new Point(1775, 1075), current);
        // This leaves the piece at 1020,500, 20 px right of its place, which does not fix it; one
        // pixel more, 19 px off, does.
        piece.move(1000 - 1775 + 20, 500 - 1075);
        assertFalse(piece.isFixed());
        piece.move(-1, 0);
        assertTrue(piece.isFixed());
        // Once fixed the piece stays on its place: after a 300,300 move it still covers 1001,501.
        piece.move(300, 300);
        assertTrue(piece.contains(1001, 501, 0));
    }
}
