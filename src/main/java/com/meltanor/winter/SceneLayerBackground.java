package com.meltanor.winter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * This class represents the background image in a scene.
 */
public class SceneLayerBackground extends SceneLayer
{
	/**
	 * Lock to be used when accessing this layer's image.
	 */
	protected Object mImageLock = new Object();
	
	/**
	 * Initializes the object and loads the background image.
	 * 
	 * @param resourceId	Identifier of resource to be loaded.
	 */
	public SceneLayerBackground(int resourceId)
	{
		initialize(resourceId);
	}

	/**
	 * The default abstract draw() implementation. Draws this scene layer
	 * based on the given canvas.
	 * 
	 * @param canvas	Canvas to draw projections on.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		if (mImage == null)
			return;
		synchronized (mImageLock)
		{
			canvas.drawBitmap(mImage, 0, 0, null);	
		}
	}
	
	/**
	 * This implementation caches the image's new x-axis offset so it knows how to move the
	 * image when FlockWallpaper requests a draw.
	 */
	@Override
	public void onScreenOffsetChanged(float xOffset, float yOffset)
	{
		mCurrentXOffset = xOffset;
	}

	/**
	 * Scales the image back up to fit inside the screen's new size.
	 * Note that this is a memory- and time-intensive operation and should
	 * be handled with care.
	 */
	@Override
	public void onScreenSizeChanged(int width, int height)
	{
		// Rescaling happens only when the size differs from the current image, avoiding a costly
		// bitmap rebuild on repeated calls with the same size.
		if (width != 0 && height != 0 && (width != mOriginalBounds.width() || height != mOriginalBounds.height()))
		{
			synchronized (mImageLock)
			{
				// The scaled copy is always built from the cached source bitmap, not from the
				// current image, so repeated resizes do not degrade quality.
				mImage = Bitmap.createScaledBitmap(FlockWallpaper.mResourceManager.getBitmap(R.drawable.background_winter), width, height, true);
				// Bounds track the scaled image, so the next call compares against the new size.
				mOriginalBounds.set(0, 0, mImage.getWidth(), mImage.getHeight());
				FlockWallpaper.RunGC();
			}
		}

	}
	
	/**
	 * Initialization of class variables and data structures.
	 * 
	 * @param resourceId	Identifier of resource to be loaded.
	 */
	private void initialize(int resourceId)
	{
		mImage = FlockWallpaper.mResourceManager.getBitmap(resourceId);
		mOriginalBounds = new RectF(0, 0, mImage.getWidth(), mImage.getHeight());
	}
}
