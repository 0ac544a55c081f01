package com.meltanor.winter;

import android.graphics.Canvas;

/**
 * This is a high-level abstract class which specifies the methods and 
 * variables any Renderable object has to have.
 */
public abstract class Renderable
{
	/**
	 * Unique in-memory identifier for easy tracking and debugging.
	 */
	protected int id;
	
	/**
	 * This is a static class variable that is incremented by one every time a new
	 * Renderable object is created. This is to ensure that every object will have
	 * a unique id.
	 */
	private static int currentId = 0;
	
	/**
	 * A Vector3d object containing the x-, y- and z-coordinates for this Renderable
	 * object's position in space.
	 */
	protected Vector3d mPosition;
	
	/**
	 * A Vector3d object containing the x-, y- and z-coordinates for this Renderable
	 * object's position in space when projected onto a two-dimensional plane.
	 */
	protected Vector3d mProjectedPosition;
	
	/**
	 * A Vector3d object containing the x-, y- and z-coordinates for this Renderable
	 * object's velocity vector.
	 */
	protected Vector3d mVelocity;
	
	/**
	 * A Vector3d object containing the projected scale for this
	 * renderable object. As its position gets deeper (increasing z),
	 * its width gets smaller to project the effect of depth perception.
	 * 
	 * This Vector3d does NOT contain standard values for x-, y- and z-
	 * coordinates in any world space. Rather, this is just a storage variable
	 * for optimization purposes.
	 */
	protected Vector3d mProjectedScale;
	
	/**
	 * The width of this renderable object.
	 */
	protected float mWidth;
	
	/**
	 * The height of this renderable object.
	 */
	protected float mHeight;
	
	/**
	 * The width of this renderable object when projected onto a two-
	 * dimensional plane.
	 */
	protected float mProjectedWidth;
	
	/**
	 * The height of this renderable object when projected onto a two-
	 * dimensional plane.
	 */
	protected float mProjectedHeight;
	
	/**
	 * Boolean value used to mark whether this renderable object is currently
	 * on screen.
	 */
	protected boolean mVisible;
	
	/**
	 * Constructor
	 */
	Renderable()
	{
		// The shared counter is bumped without locking, so ids are unique only if instances are
		// created on one thread.
		this.id = Renderable.currentId++;
	}
	
	/**
	 * Updates this renderable object.
	 * 
	 * @param elapsedTimeInS
	 */
	public abstract void update(float elapsedTimeInS);
	
	/**
	 * Draws this renderable object.
	 *
	 * @param canvas
	 * @param elapsedTimeInS
	 */
	public abstract void draw(Canvas canvas, float elapsedTimeInS);
}
