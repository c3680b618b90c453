/*
 * Runs a GL scene with a cube in the centre and four answer images in a row below it, and sends
 * each touch either to the images or to the cube. The constructor sizes the cube from the display,
 * onSurfaceChanged lays out the answers, and onDrawFrame rebuilds the image textures when
 * remakeTextures() has asked for it, then draws. Touches reach touchDown, touchMove and touchUp
 * through the TouchListener created here. choiceDragging keeps the picked image across those
 * calls, and dropping it over the cube asks the activity to accept its letter.
 */
package com.soltelix.android.phonics;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.cybezo.android.event.TouchHandler;
import com.cybezo.android.event.TouchListener;
import com.cybezo.android.opengl.GLStage;
import com.cybezo.android.opengl.GLStageLight;
import com.cybezo.android.opengl.kidsphonics.Cube;
import com.cybezo.android.opengl.utility.Colors;
import com.cybezo.android.opengl.utility.FrameClock;
import com.soltelix.android.phonics.ru.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BeginningSoundRenderer implements GLSurfaceView.Renderer, TouchHandler, View.OnTouchListener {

	private BeginningSoundActivity activity = null;
	private BeginningSoundStage mStage = null;

	/**
	 * Set by the public remakeTextures() and consumed in onDrawFrame, so the textures are rebuilt
	 * with the renderer's GL10 handle.
	 */
	private boolean remake = false;
	/**
	 * Stays false until the first texture rebuild and is cleared again by hideChoices; it decides
	 * both whether the images are drawn and whether touches reach the TouchListener.
	 */
	private boolean choicesVisible;
	private Cube mCube = null;
	private int cubeDiameter = 0;
	private BeginningSoundImage[] choices = null;
	/**
	 * Set in touchDown when the touch lands on an image, and always cleared at the end of touchUp.
	 */
	private BeginningSoundImage choiceDragging = null;

	private View.OnTouchListener onTouchListener;

	public BeginningSoundRenderer(BeginningSoundActivity _activity) {
		super();

		activity = _activity;
		mStage = new BeginningSoundStage();
		mStage.setLight(0, new GLStageLight(Colors.DARK_GREY, Colors.WHITE, Colors.WHITE, new float[] { -2.0f, 1.0f, 10.0f, 1.0f }));

		Display display = activity.getWindowManager().getDefaultDisplay();

		// Use the smallest of width or height to compute the cube diameter - that will handle landscape screens nicely.
		cubeDiameter = Math.min(display.getWidth(), display.getHeight());
		// For example, an 800x480 display gives min 480 and a diameter of 192.
		cubeDiameter = (int)(cubeDiameter * 0.4);
		mCube = new Cube(cubeDiameter);

		onTouchListener = new TouchListener(this);

		// The row size is fixed at four; remakeTextures(gl), onDrawFrame and onSurfaceChanged all
		// index exactly four images.
		choices = new BeginningSoundImage[4];
		for (int i = 0; i < choices.length; i++) {
			choices[i] = new BeginningSoundImage();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mStage.onSurfaceCreated(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mStage.onSurfaceChanged(gl, width, height);

		mCube.position(mStage, 0, 0);

		int y = height >> 1;

		// With width 800, x1 is 200 and the images sit at x -300, -100, 100 and 300, 200 apart and
		// centred on 0.
		int x1 = width >> 2;
		float scale = getAnswersScale();
		choices[0].position(mStage, -x1 - (x1 >> 1), -y, scale);
		choices[1].position(mStage, -(x1 >> 1), -y, scale);
		choices[2].position(mStage, x1 >> 1, -y, scale);
		choices[3].position(mStage, x1 + (x1 >> 1), -y, scale);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Read before the event is forwarded, because touchDown may set choiceDragging during that
		// call; it records whether a drag was already under way.
		boolean letterTouched = (choiceDragging != null);

		if (choicesVisible){
			onTouchListener.onTouch(v, event);
		}

		// -1: the cube is not facing any side
		if (letterTouched && mCube.getFacingSide() == -1)
			mCube.snapTo();

		// The cube gets the event only if no drag was under way and this event picked no image, so
		// a touch that starts on an image never turns the cube.
		if (!letterTouched && choiceDragging == null){
			mCube.onTouch(event);
		}
		
		return true;
	}

	public boolean hasChoiceDragging(){
		return choiceDragging != null;
	}
	
	public void setImage(int imageNumber, String resourceName, Bitmap image) {
		choices[imageNumber].setImage(resourceName, image);
	}
	
	public void setCubeImage(Bitmap imageBitmap){
		mCube.setImage(mCube.getFacingSide(), imageBitmap);
		mCube.dirty();
	}
	
	public void remakeTextures() {
		remake = true;
	}

	/**
	 * Besides rebuilding, this first rebuild is what makes the answers visible.
	 */
	private void remakeTextures(GL10 gl) {
		for (int i = 0; i < 4; i++) {
			choices[i].remakeTexture(gl);
		}

		remake = false;
		
		choicesVisible = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (remake) {
			remakeTextures(gl);
		}

		FrameClock.Tick();

		gl.glClearColor(0.65f, 0.8f, 1.0f, 1.0f);
		GLStage.SetOptions(gl, 0);

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		mCube.draw(gl);

		if (choicesVisible) {
			for (int i = 0; i < 4; i++) {
				choices[i].draw(gl);
			}
		}

		FrameClock.FPS();
	}

	@Override
	public void touchDown(View view, float x, float y) {
		// The position translates to the bottom right corner of the screen edge.
		// Convert approximately to the center by adjusting.
		x = x - (mStage.width >> 1);
		// With an 800x480 stage, a touch at (400, 120) maps to x 0 and y -120 + 120 = 0.
		y = (-y) + (mStage.height >> 2);
		choiceDragging = null;
		// There is no break, so if images overlap the last one in the array that contains the
		// point wins.
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].comprisesPoint(x, y)) {
				choiceDragging = choices[i];
			}
		}
		
		if(choiceDragging != null){
			// A trailing underscore and one digit become "_1", so "l_6" gives "l_1"; that sound is
			// played first in the sequence, then the letter's own sound.
			String longSound = choiceDragging.getLetter().replaceFirst("_\\d$", "_1");
			SoundManager.getInstance(activity).playSequence(longSound, choiceDragging.getLetter(), 800);
		}
	}

	@Override
	public void touchMove(View view, float dx, float dy, float dxFromDown, float dyFromDown) {
		if (choiceDragging != null) {
			// dy is negated because the touch y axis is flipped, as in touchDown.
			choiceDragging.moveBy(dx, -dy);
		}
	}

	@Override
	public void touchUp(View view, float touchX, float touchY, float dxFromDown, float dyFromDown, float rateX, float rateY,
			boolean click, long downTime) {
		if (choiceDragging != null) {
			float x = touchX;
			float y = -touchY;
			// The position translates to the bottom right corner of the screen edge.
			// Convert approximately to the center by adjusting.
			x = x - (mStage.width >> 1);
			y = y + (mStage.height >> 2);

			// With a diameter of 192 the limit is 115, so a drop counts only when both converted
			// coordinates lie strictly between -115 and 115.
			int cubeSnapLimit = (int)(cubeDiameter * 0.6); 
			
			// Because of short-circuiting, tryLetter runs only for drops inside that square; a
			// drop outside, or a rejected letter, sends the image back with snap().
			if (x > -cubeSnapLimit && x < cubeSnapLimit && y > -cubeSnapLimit && y < cubeSnapLimit && activity.tryLetter(choiceDragging.getLetter())){
				for (int i = 0; i < choices.length; i++) {
					choices[i].hide();
				}
			} else {
				choiceDragging.snap();
			}
		}

		choiceDragging = null;
	}

	@Override
	public void longTouch(View view) {
	}

	@Override
	public void multitouchMove(View view, float distanceChange) {
	}

	public void setCubeLogo(Bitmap bitmap) {
		mCube.setLogo(bitmap);
	}

	/**
	 * FRONT gets the main image, the other three sides get the empty image, and the cube is turned
	 * to face FRONT.
	 */
	public void resetCube(Bitmap mainImageBitmap, Bitmap emptyImageBitmap) {
		mCube.resetPosition();
		mCube.setImage(Cube.FRONT, mainImageBitmap);
		mCube.setImage(Cube.LEFT, emptyImageBitmap);
		mCube.setImage(Cube.RIGHT, emptyImageBitmap);
		mCube.setImage(Cube.BACK, emptyImageBitmap);
		mCube.setFacingSide(Cube.FRONT);
		mCube.dirty();
	}

	public int getCubeFacingSide() {
		return mCube.getFacingSide();
	}

	public void hideChoices() {
		choicesVisible = false;
	}

	public void setCubeListener(BeginningSoundActivity activity) {
		mCube.setListener(activity);
	}
	
	public void semiRotateCube(){
		mCube.semiRotate();
	}
	
	public void zoomInCube(){
		mCube.zoomIn();
	}

	public void clear() {
		mCube.clear();
		for (BeginningSoundImage image : choices) {
			image.reset();
		}
	}
	
	/**
	 * Gets scale of screen vs actual size of the image.
	 * @return cube diameter divided by the intrinsic height of the cube background
	 */
	private float getAnswersScale(){
		// For example, a diameter of 192 and an intrinsic height of 256 give a scale of 0.75.
		Drawable cubeImageDrawable = activity.getResources().getDrawable(R.drawable.cube_bg);
		float imageSize = cubeImageDrawable.getIntrinsicHeight();
		return cubeDiameter / imageSize;
	}

}
