/*
 * Describes one puzzle piece before it exists on screen: a drawable resource, a target point and a
 * letter key. createBitmap() decodes the drawable into a mutable ARGB copy and paints the letter
 * centred on it. It uses a white paint built from a bundled font, cached statically after the
 * first call.
 */
package com.soltelix.android.phonics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

public class PuzzlePieceData {

    private static final String FONT_NAME = "century_gothic.ttf";
    private int mImageResource;
    private Point mDestination;
    private String mLetter;
    /**
     * Cached across all instances with the text size from its first creation. Later calls reuse it
     * even if their bitmaps have another height.
     */
    private static Paint sTextPaint;

    public PuzzlePieceData(int imageResource, Point destination, String letter) {
        mImageResource = imageResource;
        mDestination = destination;
        mLetter = letter;
    }

    public String getLetter() {
       return mLetter;
    }
    
    public Point getDestination() {
        // Returns a fresh copy because PuzzleView scales the returned point in place, which must
        // not alter the stored destination.
        return new Point(mDestination.x, mDestination.y);
    }

    public Bitmap createBitmap(Context context) {
        Bitmap background = BitmapFactory.decodeResource(context.getResources(),
                mImageResource);
        // Decoded resources may be immutable, so the background is copied onto a new ARGB_8888
        // bitmap that a Canvas can draw text on.
        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, new Matrix(), null);
        // The key is looked up in BaseActivity.LETTERS and upper-cased. A key missing from that
        // map would make get() return null and fail here.
        String letter = BaseActivity.LETTERS.get(mLetter).toUpperCase();
        int textSize = background.getHeight() / 2;
        // The baseline is pushed a third of the text size below the middle to roughly centre the
        // glyphs vertically. A 300 px tall image gives textSize 150, an offset of 50 and a
        // baseline at y=200.
        int textEpsilon = textSize / 3;
        canvas.drawText(letter, background.getWidth() / 2, 
                background.getHeight() / 2 + textEpsilon, getTextPaint(context, textSize));
        return result;
    }

    private Paint getTextPaint(Context context, int textSize) {
        if (sTextPaint == null) {
            sTextPaint = createTextPaint(context, textSize);
        }
        return sTextPaint;
    }

    private Paint createTextPaint(Context context, int textSize) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setColor(0xFFFFFFFF);
        p.setTypeface(Typeface.createFromAsset(context.getAssets(), FONT_NAME));
        p.setTextSize(textSize);
        p.setTextAlign(Paint.Align.CENTER);
        return p;
    }
}
