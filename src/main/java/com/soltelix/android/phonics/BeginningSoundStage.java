package com.soltelix.android.phonics;

import com.cybezo.android.opengl.GLStage;

/**
 * The beginning sound scene: the cube, at the world origin, shows a quarter of the height from the
 * top, and the choices, half a height below it, at three quarters.
 */
public class BeginningSoundStage extends GLStage {

	public BeginningSoundStage() {
		originFromTop = .25f;
	}
}
