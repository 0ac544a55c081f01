/*
 * Sends animals that drop below a line near the bottom of the screen back upward. When the
 * environment allows perching and more than a second has passed since the animal's last pause, it
 * also freezes the animal into a paused pose for a random time.
 */
package com.meltanor.winter;

public class BehaviorPerching extends Behavior {

	private static int PAUSED_ANIMATION_FRAME = 6; 
	private final static int DEFAULT_PERCHING_TIME_IN_MS = 5000;
	private static final long MINIMUM_TIME_BETWEEN_PAUSES_IN_MS = 1000;
	private final static float DEFAULT_PERCHING_PERCENTAGE = 0.875f;
	
	public int mPerchingTimeInMS;
	private float mScreenHeight;
	private float mPerchingYThreshold; 
	
	public BehaviorPerching() {
		
		mPerchingTimeInMS = DEFAULT_PERCHING_TIME_IN_MS;
		
	}
	
	public BehaviorPerching(int perchingTimeInMS) {
		
		mPerchingTimeInMS = perchingTimeInMS;
		
	}

	@Override
	public void apply(Animal animal) {
		
		//Recompute the perching threshold whenever the screen height changes.
		if (mScreenHeight != animal.mFlock.mScene.mScreenBounds.bottom) {
			mScreenHeight = animal.mFlock.mScene.mScreenBounds.bottom;
			// With a screen bottom of 800, the perching line sits at y 700 (800 × 0.875).
			mPerchingYThreshold = mScreenHeight * DEFAULT_PERCHING_PERCENTAGE;
		}
		
		// Compares the projected position, where a larger y is further down the screen.
		if (animal.mProjectedPosition.mY > mPerchingYThreshold) {

			animal.mVelocity.mX = 0;
			// Flies straight up at half the animal's maximum speed.
			animal.mVelocity.mY = - (animal.mMaximumSpeed / 2);
			animal.mVelocity.mZ = 0;
			
			if (animal.mFlock.mEnvironment.mAllowPerching && animal.mFlock.mUptimeInMS - animal.mLastPause > MINIMUM_TIME_BETWEEN_PAUSES_IN_MS) {

				animal.mVelocityFixed = true;
				animal.mIsPaused = true;
				// nextInt needs a positive bound, so mPerchingTimeInMS must be above zero. The
				// default gives a pause of 0 to 4.999 seconds.
				animal.mPauseTimeRemainingInS = FlockWallpaper.mRandom.nextInt(mPerchingTimeInMS) / 1000.0f;
				animal.mAnimationIndex = PAUSED_ANIMATION_FRAME;
				animal.mAnimationTime = 0.0f;

			}
			
		}
				
	}

}
