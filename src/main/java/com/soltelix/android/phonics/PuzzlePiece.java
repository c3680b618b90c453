/*
 * A letter tile on the puzzle field that follows drags until its top-left corner gets close enough
 * to its target, then locks there. move() applies a drag delta, clamps the tile inside the shared
 * field size, and checks the snap distance. contains() is the hit test for touches, and draw()
 * paints the bitmap at the current corner.
 */
package com.soltelix.android.phonics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

/**
 * A draggable bitmap that snaps onto its destination once its top-left corner comes within
 * sDestEpsilon pixels of it, and never moves again after that.
 */
public class PuzzlePiece {
    public static final int DEFAULT_DEST_EPSILON = 20;

    /**
     * Shared by all pieces and zero until assigned, so set these before any move(), which clamps
     * against them.
     */
    public static int FIELD_WIDTH;
    public static int FIELD_HEIGHT;
    /**
     * Mutable and static, so changing it alters the snap distance of every piece at once.
     */
    public static int sDestEpsilon = DEFAULT_DEST_EPSILON;

    private Bitmap mImage;
    private final int mWidth;
    private final int mHeight;
    private boolean mFixed;
    private Point mDest;
    /**
     * Held by reference and changed in place by move(), so the Point passed to the constructor
     * moves with the piece.
     */
    private Point mCurrent;
    private String mLetter;
    
    public PuzzlePiece(String letter, Bitmap image, Point dest, Point current) {
        mLetter = letter;
        mImage = image;
        mDest = dest;
        mCurrent = current;
        mWidth = image.getWidth();
        mHeight = image.getHeight();
    }

    public String getLetter() {
        return mLetter;
    }
    
    public void move(int deltaX, int deltaY) {
        if (!mFixed) {
            mCurrent.x += deltaX;
            mCurrent.y += deltaY;
            // Each axis is clamped on its own after the delta is added, and the low edge is
            // checked first. For example, x=10 with deltaX=-30 gives -20, which becomes 0.
            if (mCurrent.x < 0) 
                mCurrent.x = 0;
            else if (mCurrent.x + mWidth > FIELD_WIDTH) 
                mCurrent.x = FIELD_WIDTH - mWidth;
            if (mCurrent.y < 0) 
                mCurrent.y = 0;
            else if (mCurrent.y + mHeight > FIELD_HEIGHT) 
                mCurrent.y = FIELD_HEIGHT - mHeight;
            
            // Compares top-left corners only. Offsets of 12 and 16 give exactly 20, which is not
            // below the default of 20, so the piece does not snap yet.
            double distance = getDistance(mCurrent, mDest);
            if (distance < sDestEpsilon) {
                fix();
            }
        }
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(mImage, mCurrent.x, mCurrent.y, null);
    }

    public boolean contains(double x, double y, int offset) {
        // The inequalities are strict, and offset widens the box on every side. With offset 0, a
        // touch on the exact edge misses.
        return (mCurrent.x - offset < x && x < mCurrent.x + mWidth + offset && mCurrent.y - offset < y && y < mCurrent.y + mHeight + offset);

    }

    public boolean isFixed() {
        return mFixed;
    }

    private double getDistance(Point fromPoint, Point toPoint) {
        int deltaX = fromPoint.x - toPoint.x;
        int deltaY = fromPoint.y - toPoint.y;
        return Math.sqrt(deltaX * deltaX + deltaY * deltaY); 
    }

    private void fix() {
        mFixed = true;
        // mCurrent becomes the very same Point as mDest. From then on mFixed makes move() a no-op,
        // so the piece stays drawn at its destination.
        mCurrent = mDest;
    }
}
