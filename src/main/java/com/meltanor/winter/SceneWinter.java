/*
 * Builds the winter scene from a foreground and a background layer, passes screen size and scroll
 * changes on to both, and keeps scene-wide bounds and scales that other code reads. initialize
 * must run before any handler, since the handlers use the layers and rectangles it creates.
 */
package com.meltanor.winter;

import android.graphics.Canvas;
import android.graphics.RectF;

public class SceneWinter extends Scene
{
	public SceneWinter()
	{
		mUseLargeBirds = false;
		initialize();
	}

	@Override
	public void update(float elapsedTimeInS)
	{
	}

	@Override
	public void drawBackground(Canvas canvas)
	{
		mBackground.draw(canvas);
	}

	@Override
	public void drawForeground(Canvas canvas)
	{
		mForeground.draw(canvas);
	}

	@Override
	public void onScreenOffsetChanged(float xOffset, float yOffset)
	{
		mForeground.onScreenOffsetChanged(xOffset, yOffset);
		mBackground.onScreenOffsetChanged(xOffset, yOffset);
		// Stores the foreground's pixel window edge rather than the 0-1 offset; PredatorWinter
		// subtracts it when projecting x. For example, 0.5 with a 520-pixel maximum offset gives
		// 260.
		mXOffset = mForeground.mImageWindow.left;
	}

	@Override
	public void onScreenSizeChanged(int width, int height)
	{
		if (width == 0 || height == 0)
			return;
		// Store whether the scene is being handled in landscape or portrait mode.
		if (width > height)
			mIsLandscape = true;
		else
			mIsLandscape = false;
		mScreenBounds.set(0, 0, width, height);
		mCanvasBounds.bottom = height;

		// The foreground is resized first because it recomputes mImageWindow, which the canvas
		// window below reads.
		mForeground.onScreenSizeChanged(width, height);
		mBackground.onScreenSizeChanged(width, height);

		// Set canvas window.
		mCanvasWindow.set(mForeground.mImageWindow.left, 0, mForeground.mImageWindow.left + mScreenBounds.width(), mScreenBounds.height());

		// Calculate scale.
		mXScale = width / ORIGINAL_WIDTH;
		// A 480x800 screen gives scales of exactly 1.
		mYScale = height / ORIGINAL_HEIGHT;
	}

	private void initialize()
	{
		mForeground = new SceneLayerForeground(R.drawable.foreground_winter);
		mBackground = new SceneLayerBackground(R.drawable.background_winter);
		mScreenBounds = new RectF();
		mCanvasBounds = new RectF(0, 0, mForeground.mOriginalBounds.width(), mBackground.mOriginalBounds.height());
		mCanvasWindow = new RectF();
		mXScale = 1;
		mYScale = 1;
	}
}
