/*
 * Holds one puzzle's letters, picture resource and audio name, while subclasses supply the outline
 * layout and the list of pieces. The letters array is stored and returned as the same reference
 * that was passed in.
 */
package com.soltelix.android.phonics;

import java.util.List;

public abstract class Puzzle {
	
	private String mAudioName;
	private int mImageResource;
	private String[] mLetters;
	
	public Puzzle(String[] letters, int imageResource, String audioName) {
		mLetters = letters;
		mImageResource = imageResource;
		mAudioName = audioName;
	}
	
	public abstract int getLayoutResource();
	
	public abstract List<PuzzlePieceData> getPieces();
	
	public String getAudioName() {
		return mAudioName;
	}
	
	public int getImageResource() {
		return mImageResource;
	}
	
	public String[] getLetters() {
		return mLetters;
	}
}
