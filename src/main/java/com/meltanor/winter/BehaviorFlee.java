/*
 * Pushes an animal away from the flock's predator when the predator is within the flee distance on
 * each axis, and marks the animal as bursting. The push scales with the gap to the predator, and
 * paused animals do not react.
 */
package com.meltanor.winter;

public class BehaviorFlee extends Behavior {

	private final static float DEFAULT_FLEE_MOVEMENT_MULTIPLIER = 0.25f;
	private final static float DEFAULT_FLEE_DISTANCE_THRESHOLD = 55.0f;
	
	public float mFleeMovementMultiplier;
	public float mFleeDistanceThreshold;

	public BehaviorFlee() {
		
		mFleeMovementMultiplier = DEFAULT_FLEE_MOVEMENT_MULTIPLIER;
		mFleeDistanceThreshold = DEFAULT_FLEE_DISTANCE_THRESHOLD;
		
	}

	public BehaviorFlee(float fleeMovementMultiplier 
						, float fleeDistanceThreshold) {

		mFleeMovementMultiplier = fleeMovementMultiplier;
		mFleeDistanceThreshold = fleeDistanceThreshold;
		
	}

	@Override
	public void apply(Animal animal) {
		// A paused animal skips fleeing entirely.
		if (!animal.mIsPaused) {
			if (animal.mFlock.mPredator != null
					&& Math.abs(animal.mFlock.mPredator.mPosition.mX
							- animal.mPosition.mX) < mFleeDistanceThreshold
					&& Math.abs(animal.mFlock.mPredator.mPosition.mY
							- animal.mPosition.mY) < mFleeDistanceThreshold
					&& Math.abs(animal.mFlock.mPredator.mPosition.mZ
							- animal.mPosition.mZ) < mFleeDistanceThreshold) {

				float xPredatorGap = animal.mFlock.mPredator.mPosition.mX
						- animal.mPosition.mX;
				float yPredatorGap = animal.mFlock.mPredator.mPosition.mY
						- animal.mPosition.mY;
				float zPredatorGap = animal.mFlock.mPredator.mPosition.mZ
						- animal.mPosition.mZ;

				// Because the push is proportional to the gap, a nearer predator pushes less. With
				// the multiplier at 0.25, a predator 40 units to the right adds −10 to x velocity,
				// but one 8 units away adds only −2.
				animal.mVelocity.mX -= (mFleeMovementMultiplier * xPredatorGap);
				animal.mVelocity.mY -= (mFleeMovementMultiplier * yPredatorGap);
				animal.mVelocity.mZ -= (mFleeMovementMultiplier * zPredatorGap);

				animal.mIsBursting = true;

			}
		}

	}

}
