/*
 * Drives an animal away from the flock's scatter point when the animal's projected position is
 * within 200 units of it on every axis, and marks the animal as bursting.
 */
package com.meltanor.winter;

public class BehaviorScatter extends Behavior {

	private final static float DEFAULT_SCATTER_MOVEMENT_MULTIPLIER = 30.0F;
	private final static float MINIMUM_SCATTER_DISTANCE = 200.0f;
	
	public float mScatterMovementMultiplier;

	public BehaviorScatter() {

		mScatterMovementMultiplier = DEFAULT_SCATTER_MOVEMENT_MULTIPLIER;

	}

	public BehaviorScatter(float scatterMovementMultiplier) {

		mScatterMovementMultiplier = scatterMovementMultiplier;

	}

	@Override
	public void apply(Animal animal) {
		float xScatterGap = animal.mFlock.mScatterLocation.mX
				- animal.mProjectedPosition.mX;
		float yScatterGap = animal.mFlock.mScatterLocation.mY
				- animal.mProjectedPosition.mY;
		float zScatterGap = animal.mFlock.mScatterLocation.mZ
				- animal.mProjectedPosition.mZ;
		
		if (Math.abs(xScatterGap) < MINIMUM_SCATTER_DISTANCE && Math.abs(yScatterGap) < MINIMUM_SCATTER_DISTANCE  && Math.abs(zScatterGap) < MINIMUM_SCATTER_DISTANCE) {
			// The push grows with the gap: with the default 30, an animal 10 units below the
			// scatter point on x loses 300 of x velocity.
			animal.mVelocity.mX -= (mScatterMovementMultiplier * xScatterGap);
			animal.mVelocity.mY -= (mScatterMovementMultiplier * yScatterGap);
			animal.mVelocity.mZ -= (mScatterMovementMultiplier * zScatterGap);
	
			animal.mIsBursting = true;
		}
	}
}
