package com.meltanor.winter;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * This class represents a scene loaded into the Flock engine.
 * Typically, each Scene will consist of Foreground and Background
 * layers as well as front-, mid- and background objects.
 */
public abstract class Scene
{
	/**
	 * Scene-specific width contstant which will be used as a reference
	 * to dynamically resize resources.
	 */
	protected static final float ORIGINAL_WIDTH = 480;

	/**
	 * Scene-specific height contstant which will be used as a reference
	 * to dynamically resize resources.
	 */
	protected static final float ORIGINAL_HEIGHT = 800;

	/**
	 * Default X-axis scale.
	 */
	protected float mXScale;

	/**
	 * Default Y-axis scale.
	 */
	protected float mYScale;

	/**
	 * This scene's foreground.
	 */
	protected SceneLayerForeground mForeground;

	/**
	 * This scene's background.
	 */
	protected SceneLayerBackground mBackground;
	
	/**
	 * This scene's current position along the x-axis.
	 */
	protected float mXOffset;

	/**
	 * Whether this scene should use large birds or not.
	 */
	protected boolean mUseLargeBirds;
	
	/**
	 * A RectF object containing the screen's current pixel resolution.
	 */
	protected RectF mScreenBounds;
	
	/**
	 * A RectF object containing the foreground's current size in pixels.
	 */
	protected RectF mCanvasBounds;
	
	/**
	 * A RectF object containing the current window showing the canvas.
	 */
	protected RectF mCanvasWindow;

	/**
	 * This is a boolean that marks whether the screen is wider than it is tall.
	 */
	protected boolean mIsLandscape;

	/**
	 * Updates this scene.
	 * 
	 * @param elapsedTimeInS	Elapsed time since last update, in seconds.
	 */
	public abstract void update(float elapsedTimeInS);
	
	/**
	 * Draw the background layer identified for this scene.
	 * 
	 * @param canvas	Canvas to draw projections on.
	 */
	public abstract void drawBackground(Canvas canvas);

	/**
	 * Draw the foreground layer identified for this scene.
	 * 
	 * @param canvas	Canvas to draw projections on.
	 */
	public abstract void drawForeground(Canvas canvas);

	/**
	 * Updates all layers belonging to this scene to the new screen offset.
	 * 
	 * @param xOffset	Horizontal screen offset, on [0, 1].
	 * @param yOffset	Vertical screen offset, on [0, 1].
	 */
	public abstract void onScreenOffsetChanged(float xOffset, float yOffset);

	/**
	 * Recalculates all layers sizes after a screen size change has been
	 * handled.
	 * 
	 * @param width	New screen width.
	 * @param height	New screen height.
	 */
	public abstract void onScreenSizeChanged(int width, int height);
}
