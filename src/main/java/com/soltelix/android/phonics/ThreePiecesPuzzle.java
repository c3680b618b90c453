/*
 * Three-piece letter puzzle. It turns three numeric letter ids into "l_" keys for the base class.
 * It also gives fixed piece drawables and unscaled destination points, which PuzzleView scales and
 * turns into draggable pieces.
 */
package com.soltelix.android.phonics;

import android.graphics.Point;

import com.soltelix.android.phonics.ru.R;

import java.util.ArrayList;
import java.util.List;

public class ThreePiecesPuzzle extends Puzzle {

    public ThreePiecesPuzzle(int letter1, int letter2, int letter3, int imageResource,
            String audioName) {
        super(new String[] { "l_" + letter1, "l_" + letter2, "l_" + letter3 },
                imageResource, audioName);
    }

    @Override
    public List<PuzzlePieceData> getPieces() {
        List<PuzzlePieceData> result = new ArrayList<PuzzlePieceData>();
        // Destinations are written as offsets. The first is 325-137=188 across and 437+330=767
        // down, and all three share that y. Each piece takes the letter at the same index from
        // getLetters().
        result.add(new PuzzlePieceData(R.drawable.puzzle_part_1, new Point(325 - 137, 437 + 330),
                getLetters()[0]));
        result.add(new PuzzlePieceData(R.drawable.puzzle_part_2, new Point(761 - 167, 437 + 330),
                getLetters()[1]));
        result.add(new PuzzlePieceData(R.drawable.puzzle_part_3, new Point(1355 - 167, 437 + 330),
                getLetters()[2]));
        return result;
    }
    
    @Override
    public int getLayoutResource() {
        return R.drawable.puzzle_layout;
    }

}
