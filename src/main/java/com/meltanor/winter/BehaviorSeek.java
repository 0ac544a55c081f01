/*
 * Pulls an animal toward the flock's seek location and marks it as bursting while it is far away,
 * and damps its motion once it is close. X and Y use the projected position, while Z uses the
 * world position.
 */
package com.meltanor.winter;

public class BehaviorSeek extends Behavior {

	private final static float DEFAULT_SEEK_DISTANCE_MINIMUM = 30.0f;
	private final static float DEFAULT_MOVEMENT_MULTIPLIER = 3.0f;

	public float mMovementMultiplier;

	public BehaviorSeek() {

		mMovementMultiplier = DEFAULT_MOVEMENT_MULTIPLIER;

	}

	public BehaviorSeek(float movementMultiplier) {

		mMovementMultiplier = movementMultiplier;

	}

	@Override
	public void apply(Animal animal) {

		// The animal counts as far if it is more than 30 units off on any single axis.
		if (Math.abs(animal.mProjectedPosition.mX
				- animal.mFlock.mSeekLocation.mX) > DEFAULT_SEEK_DISTANCE_MINIMUM
				|| Math.abs(animal.mProjectedPosition.mY
						- animal.mFlock.mSeekLocation.mY) > DEFAULT_SEEK_DISTANCE_MINIMUM
				|| Math.abs(animal.mPosition.mZ
						- animal.mFlock.mSeekLocation.mZ) > DEFAULT_SEEK_DISTANCE_MINIMUM) {

			float xSeekGap = animal.mFlock.mSeekLocation.mX
					- animal.mProjectedPosition.mX;
			float ySeekGap = animal.mFlock.mSeekLocation.mY
					- animal.mProjectedPosition.mY;
			float zSeekGap = animal.mFlock.mSeekLocation.mZ
					- animal.mPosition.mZ;

			// With the default multiplier of 3, a gap of 20 adds 60 to that axis.
			animal.mVelocity.mX += (mMovementMultiplier * xSeekGap);
			animal.mVelocity.mY += (mMovementMultiplier * ySeekGap);
			animal.mVelocity.mZ += (mMovementMultiplier * zSeekGap);

			animal.mIsBursting = true;

		} else {
			//Kill momentum.
			animal.mVelocity.mX *= 0.7f;
			// Each call inside the zone keeps 70% of the velocity, so 100 falls to 49 after two
			// calls.
			animal.mVelocity.mY *= 0.7f;
			animal.mVelocity.mZ *= 0.7f;
		}
	}
}
