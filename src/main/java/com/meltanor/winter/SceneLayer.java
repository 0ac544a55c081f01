package com.meltanor.winter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * This is a high-level abstract class which represents a level of Scene.
 * Typically, scenes will have background and foreground layers. Some scenes
 * will also have more, however, but they will still extend from the SceneLayer
 * class.
 */
public abstract class SceneLayer
{
	/**
	 * The layer's current image, stored in memory.
	 */
	protected Bitmap mImage;
	
	/**
	 * A RectF object containing the layer's original size in pixels.
	 */
	protected RectF mOriginalBounds;
	
	/**
	 * A RectF object containing the screen area the layer is drawn into.
	 */
	protected RectF mScreenWindow;
	
	/**
	 * A RectF object containing the current window showing the layer.
	 */
	protected RectF mImageWindow;
	
	/**
	 * A Matrix containing the transformation needed to display the current
	 * image on screen by doing a RectToRect transformation between the 
	 * mImageWindow and mScreenWindow.
	 */
	protected Matrix mImageScreenTransformationMatrix;
	
	/**
	 * The largest horizontal pixel offset of the image window, i.e. how much
	 * wider the image is than the screen. Used to simulate a horizontal
	 * "parallax" effect.
	 */
	protected float mMaximumXOffset;
	
	/**
	 * Float value indicating the current x-axis offset on which the background is centered.
	 * Normally, this is between 0-1.
	 */
	protected float mCurrentXOffset;

	/**
	 * Draws this scene layer based on the given canvas.
	 * 
	 * @param canvas	Canvas to draw projections on.
	 */
	public abstract void draw(Canvas canvas);
	
	/**
	 * Updates this layer to the new screen offset.
	 * 
	 * @param xOffset	Horizontal screen offset, on [0, 1].
	 * @param yOffset	Vertical screen offset, on [0, 1].
	 */
	public abstract void onScreenOffsetChanged(float xOffset, float yOffset);

	/**
	 * Recalculates this layer's size after a screen size change has been
	 * handled.
	 * 
	 * @param width	New screen width.
	 * @param height	New screen height.
	 */
	public abstract void onScreenSizeChanged(int width, int height);
}
