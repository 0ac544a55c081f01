/*
 * Pulls an animal toward the flock's centre of mass by adding a fraction of the positional gap to
 * its velocity.
 */
package com.meltanor.winter;

public class BehaviorCohesion extends Behavior {

	private static final float DEFAULT_COHESION_MOVEMENT_DIVISOR = 10.0f;
	
	public float mCohesionMovementDivisor;
	
	public BehaviorCohesion() {
		mCohesionMovementDivisor = DEFAULT_COHESION_MOVEMENT_DIVISOR;
	}
	
	public BehaviorCohesion(float cohesionMovementDivisor) {
		mCohesionMovementDivisor = cohesionMovementDivisor;
	}
	
	@Override
	public void apply(Animal animal) {
		
		float xCenter;
		float yCenter;
		float zCenter;

		// Does nothing while the flock counts no live birds.
		if (animal.mFlock.mNumberOfLiveBirds > 0) {

			xCenter = animal.mFlock.mCenterOfMass.mX - animal.mPosition.mX;
			yCenter = animal.mFlock.mCenterOfMass.mY - animal.mPosition.mY;
			zCenter = animal.mFlock.mCenterOfMass.mZ - animal.mPosition.mZ;
			
			// With the default divisor of 10, an animal 50 units left of the centre gains +5 on x
			// per call.
			animal.mVelocity.mX += xCenter / mCohesionMovementDivisor;
			animal.mVelocity.mY += yCenter / mCohesionMovementDivisor;
			animal.mVelocity.mZ += zCenter / mCohesionMovementDivisor; 
		}

	}

}
