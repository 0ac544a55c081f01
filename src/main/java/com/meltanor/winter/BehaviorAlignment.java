/*
 * Steers an animal toward the flock's mean velocity by closing a fixed fraction of the gap on each
 * call.
 */
package com.meltanor.winter;

public class BehaviorAlignment extends Behavior {

	private static final float DEFAULT_ALIGNMENT_DIVISOR = 12.0f;
	
	public float mAlignmentDivisor;
	
	public BehaviorAlignment() {
		
		mAlignmentDivisor = DEFAULT_ALIGNMENT_DIVISOR;
	}
	
	public BehaviorAlignment(float alignmentDivisor) {
		
		mAlignmentDivisor = alignmentDivisor;
	}
	
	@Override
	public void apply(Animal animal) {

		float xVelocityDifference;
		float yVelocityDifference;
		float zVelocityDifference;
		
		xVelocityDifference = animal.mFlock.mMeanVelocity.mX - animal.mVelocity.mX;
		yVelocityDifference = animal.mFlock.mMeanVelocity.mY - animal.mVelocity.mY;
		zVelocityDifference = animal.mFlock.mMeanVelocity.mZ - animal.mVelocity.mZ;
		
		// Each axis moves 1/divisor of the way toward the mean; with the default 12, a velocity 24
		// below the mean gains 2.
		animal.mVelocity.mX += xVelocityDifference / mAlignmentDivisor;
		animal.mVelocity.mY += yVelocityDifference / mAlignmentDivisor;			
		animal.mVelocity.mZ += zVelocityDifference / mAlignmentDivisor;			

	}

}
