/*
 * Builds the four side faces of a cube for one letter; each face looks up its picture in
 * R.drawable by reflection, using the name letter, underscore, side number 1 to 4. If any of the
 * four drawables does not exist, construction fails with a RuntimeException.
 */
package com.soltelix.android.phonics;

import android.content.Context;

import com.soltelix.android.phonics.ru.R;

import java.lang.reflect.Field;

public class LetterCube {
	
	private CubeFace mFront;
	private CubeFace mRight;
	private CubeFace mBack;
	private CubeFace mLeft;
	
	public LetterCube(Context context, String letter) {
		mFront = new CubeFace(context, letter, 1);
		mRight = new CubeFace(context, letter, 2);
		mBack = new CubeFace(context, letter, 3);
		mLeft = new CubeFace(context, letter, 4);
	}
	
	public CubeFace getFront() {
		return mFront;
	}
	
	public CubeFace getRight() {
		return mRight;
	}
	
	public CubeFace getBack() {
		return mBack;
	}
	
	public CubeFace getLeft() {
		return mLeft;
	}
	
	public class CubeFace {
		private int mImageResource;
		
		public CubeFace(Context context, String letter, int sideNumber) {
			// For letter x and side 3 the field looked up is R.drawable.x_3, so drawables must be
			// named exactly to this pattern.
			mImageResource = getDrawableId(letter + '_' + sideNumber);
		}
		
		public int getImageResource() {
			return mImageResource;
		}
	
		private int getDrawableId(String identifier) {			
		    try {
		    	// getField finds only public fields, and the field is static, so getInt is given
		    	// null in place of an instance.
		    	Field f = R.drawable.class.getField(identifier);
		 		return f.getInt(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
		}
	}
}
