/*
 * Defines a puzzle of four pieces whose letters are given as four numbers. Each number becomes a
 * name prefixed with "l_", and each name is passed to the base Puzzle with the image and audio
 * name. The puzzle's layout drawable and four part drawables are returned, each at a fixed point.
 */
package com.soltelix.android.phonics;

import android.graphics.Point;

import com.soltelix.android.phonics.ru.R;

import java.util.ArrayList;
import java.util.List;

/** The puzzle with 4 pieces */
public class FourPiecesPuzzle extends Puzzle {

	public FourPiecesPuzzle(int first, int second, int third, int fourth, int imageResource, String audioName) {
		// For example, the arguments 3, 7, 1, 5 give the letters "l_3", "l_7", "l_1" and "l_5".
		super(new String[] { "l_" + first, "l_" + second, "l_" + third, "l_" + fourth }, imageResource, audioName);
	}

	@Override
	public List<PuzzlePieceData> getPieces() {
		List<PuzzlePieceData> result = new ArrayList<PuzzlePieceData>();
		// Piece i carries the letter at index i of getLetters(). The points are fixed and all
		// share the y value 767.
		result.add(new PuzzlePieceData(R.drawable.four_pieces_puzzle_part_1, new Point(188, 767), getLetters()[0]));
		result.add(new PuzzlePieceData(R.drawable.four_pieces_puzzle_part_2, new Point(558, 767), getLetters()[1]));
		result.add(new PuzzlePieceData(R.drawable.four_pieces_puzzle_part_3, new Point(932, 767), getLetters()[2]));
		result.add(new PuzzlePieceData(R.drawable.four_pieces_puzzle_part_4, new Point(1228, 767), getLetters()[3]));
			
		return result;
	}

	@Override
	public int getLayoutResource() {
		return R.drawable.four_pieces_puzzle_layout;
	}

}
