package com.meltanor.winter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * This class represents the moving foreground inside a scene.
 */
public class SceneLayerForeground extends SceneLayer
{
	/**
	 * Constant value used as a denominator in scale calculations.
	 */
	private static final int DEFAULT_SCREEN_HEIGHT = 800;

	/**
	 * Constant value used to define how much wider the canvas window should be than the screen width
	 * for this WallPaper designed for landscape viewing.
	 */
	private static final float CANVAS_LANDSCAPE_SCREEN_WIDTH_RATIO = 1.25f;

	/**
	 * Constant value used to define how much wider the canvas window should be than the screen width
	 * for this WallPaper designed for portrait viewing.
	 */
	private static final float CANVAS_PORTRAIT_SCREEN_WIDTH_RATIO = 2.0833333f;

	/**
	 * This variable stores the ratio by which the image height was multiplied to 
	 * fit inside the current screen canvas.
	 */
	protected float mHeightToScreenRatio;

	/**
	 * The current screen height, in pixels.
	 */
	protected int mScreenHeight;
	
	/**
	 * Lock to be used when accessing this layer's image.
	 */
	protected Object mImageLock = new Object();
	
	/**
	 * Initializes the object and loads the foreground image.
	 * 
	 * @param resourceId	Resource to be loaded.
	 */
	public SceneLayerForeground(int resourceId)
	{
		initialize(resourceId);
	}

	/**
	 * The default abstract draw() implementation. Draws this layer based on
	 * the current canvas and image settings.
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
			canvas.drawBitmap(mImage, mImageScreenTransformationMatrix, null);
		}

	}
	
	/**
	 * Repositions the image according to the new screen offset.
	 */
	@Override
	public void onScreenOffsetChanged(float xOffset, float yOffset)
	{
		mCurrentXOffset = xOffset;
		// Offset 0..1 maps to 0..mMaximumXOffset pixels, e.g. 0.5 over a 520-pixel excess shows
		// the window from x = 260.
		float pixelOffset = xOffset * mMaximumXOffset;
		mImageWindow.set(pixelOffset, 0, pixelOffset + mScreenWindow.width(), mOriginalBounds.height());
		mImageScreenTransformationMatrix.setRectToRect(mImageWindow, mScreenWindow, Matrix.ScaleToFit.FILL);
	}

	/**
	 * Scales the image back up after screen size change to fit inside the new screen
	 * canvas, and resets the image window.
	 * 
	 * @param width	New screen width, in pixels.
	 * @param height	New screen height, in pixels.
	 */
	@Override
	public void onScreenSizeChanged(int width, int height)
	{
		if (width != 0 && height != 0)
		{
			// Re-do image only if the screen height has changed.
			if (height != mScreenHeight)
			{
				synchronized (mImageLock)
				{
					// Width is the screen width times 1.25 in landscape or about 2.08 in portrait;
					// height keeps the image's ratio to an 800-pixel screen.
					mImage = Bitmap.createScaledBitmap(FlockWallpaper.mResourceManager.getBitmap(R.drawable.foreground_winter), 
							(int) (width * (width > height ? CANVAS_LANDSCAPE_SCREEN_WIDTH_RATIO : CANVAS_PORTRAIT_SCREEN_WIDTH_RATIO)), 
							(int) (height * mHeightToScreenRatio), true);
					mOriginalBounds.set(0, 0, mImage.getWidth(), mImage.getHeight());
					// Only a height change triggers rebuilding, so a width-only change keeps the
					// old image width.
					mScreenHeight = height;
					FlockWallpaper.RunGC();
				}
			}
			
			// Reset maximum x-axis offset.
			mMaximumXOffset = mOriginalBounds.width() - width;
			// The screen window is bottom-aligned: the image's top sits at height minus its
			// height, so it may start above or below the screen top.
			mScreenWindow.set(0, height - mOriginalBounds.height(), width, height);

			// Re-run offset change in order to simulate a user scroll and trigger a redraw.
			onScreenOffsetChanged(mCurrentXOffset, 0);
		}
	}

	/**
	 * Initialization of class variables and data structures.
	 * 
	 * @param resourceId	Resource to be loaded.
	 */
	private void initialize(int resourceId)
	{
		mImage = FlockWallpaper.mResourceManager.getBitmap(resourceId);
		mOriginalBounds = new RectF(0, 0, mImage.getWidth(), mImage.getHeight());
		mScreenHeight = 0;
		// The ratio records how tall the image is relative to an 800-pixel screen, e.g. a
		// 400-pixel image gives 0.5, reused for every later height.
		mHeightToScreenRatio = mImage.getHeight() / (float)DEFAULT_SCREEN_HEIGHT;

		mImageWindow = new RectF();
		mScreenWindow = new RectF();
		mImageScreenTransformationMatrix = new Matrix();
		// Starting centered means the first size change positions the window mid-image before any
		// scroll arrives.
		mCurrentXOffset = 0.5f;
		mMaximumXOffset = 0;
	}
}
