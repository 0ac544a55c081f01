package com.meltanor.winter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;

/**
 * This class represents a predator that an autonoumous boid will chase.
 */
public class PredatorWinter extends Predator {
	private static final float MAXIMUM_SPEED = 50; 
	/**
	 * The burst cap is ten times the normal cap, so 500 against 50.
	 */
	private static final float MAXIMUM_BURST_SPEED = MAXIMUM_SPEED * 10;
	
	public PredatorWinter(Flock flock) {
		mFlock = flock;
		initialize();
	}

	/**
	 * Calculates the current time unit's position and velocity based on the
	 * previous unit's values. Elapsed time since the last update in seconds is
	 * given as a parameter to simulate more accurate movement between frames.
	 * 
	 * @param elapsedTimeInS
	 *            time elapsed since last update (s)
	 */
	@Override
	public void update(float elapsedTimeInS) {
		// Don't update the boid if it is dead or elapsedTimeInS is larger than a second.
		// Steps longer than one second are dropped outright; the predator holds still rather than
		// jumping across the scene.
		if (mIsAlive == false || elapsedTimeInS > 1)
			return;

		// If boid is not bursting, restore some of its energy.
		if (mIsBursting == false)
			mEnergy += mEnergyRestorationRatePerS * elapsedTimeInS;

		// If the boid is paused, simply reduce the boid's pause timer.
		// If it goes below zero, it should resume behaviors on the next update.
		if (mIsPaused) {
			// Pause time counts down by the elapsed seconds; on reaching zero it is clamped and
			// the resume moment is stamped in uptime milliseconds.
			mPauseTimeRemainingInS -= elapsedTimeInS;
			if (mPauseTimeRemainingInS <= 0) {
				mPauseTimeRemainingInS = 0;
				mLastPause = SystemClock.uptimeMillis();
				mIsPaused = false;
			}
		} else {
			// Bursting and fixed velocity are cleared every unpaused update, so a behavior must
			// set them again each frame to keep them.
			mIsBursting = false;
			mVelocityFixed = false;
			mFlock.mEnvironment.apply(this);

			// Apply all behaviors assigned to this boid.
			synchronized (mBehaviorLock) {
				int size = mBehaviors.length;
				for (int i = 0; i < size; i++) {
					// A behavior that pauses the boid or fixes its velocity stops the rest from
					// running, so array order sets priority.
					if (mIsPaused || mVelocityFixed)
						break;
					if (mBehaviors[i] != null)
						mBehaviors[i].apply(this);
				}
			}

			// If boid is still bursting after behaviors have been applied, reduce its energy.
			if (mIsBursting)
				mEnergy -= mEnergyBurstUsageRate;

			// Calculate current velocity.
			float currentSpeed = (float) Math.sqrt(mVelocity.mX * mVelocity.mX + mVelocity.mY * mVelocity.mY + mVelocity.mZ
					* mVelocity.mZ);

			// Ensure velocity is under the desired maximum speed limit.
			if (mIsBursting) {
				// Rescaling keeps the direction and cuts the length to the cap, e.g. a speed of
				// 600 while bursting has each component multiplied by 500/600.
				if (currentSpeed > mMaximumBurstSpeed) {
					if (currentSpeed == 0)
						mVelocity.mX = mVelocity.mY = mVelocity.mZ = 0;
					else {
						mVelocity.mX = (mVelocity.mX * mMaximumBurstSpeed / currentSpeed);
						mVelocity.mY = (mVelocity.mY * mMaximumBurstSpeed / currentSpeed);
						mVelocity.mZ = (mVelocity.mZ * mMaximumBurstSpeed / currentSpeed);
					}
				}
			} else {
				if (currentSpeed > mMaximumSpeed) {
					if (currentSpeed == 0)
						mVelocity.mX = mVelocity.mY = mVelocity.mZ = 0;
					else {
						mVelocity.mX = (mVelocity.mX * mMaximumSpeed / currentSpeed);
						mVelocity.mY = (mVelocity.mY * mMaximumSpeed / currentSpeed);
						mVelocity.mZ = (mVelocity.mZ * mMaximumSpeed / currentSpeed);
					}
				}
			}
		}

		// Communicate info
		if (mPrey != null)
			mFlock.setPredator(this);
		else
			mFlock.setPredator(null);
	}

	/**
	 * Draws the current boid on the given canvas. It also uses the elapsed time in seconds since the last update
	 * call to simulate a more accurate trajectory on screen.
	 * 
	 * @param canvas
	 *            the canvas where the boid will be drawn.
	 * @param elapsedTimeInS
	 *            time elapsed since last update (s)
	 */
	@Override
	public void draw(Canvas canvas, float elapsedTimeInS) {
		// Don't draw this frame if elapsedTimeInS is greater than a 1 second.
		if (elapsedTimeInS > 1)
			return;

		// Update animation.
		mAnimationTime += elapsedTimeInS;
		// The frame index advances at most once per 1/12 s, about 12 frames a second, and the
		// timer resets to zero rather than carrying the remainder.
		if (mAnimationTime > ANIMATION_FRAME_TIME) {
			mAnimationTime = 0;
			mAnimationIndex++;
		}

		// Calculate real position.
		mTemp.mX = mVelocity.mX * elapsedTimeInS;
		mTemp.mY = mVelocity.mY * elapsedTimeInS;
		mTemp.mZ = mVelocity.mZ * elapsedTimeInS;
		// Position is advanced here in draw, not in update, so movement depends on draw being
		// called every frame.
		mPosition.mX = mPosition.mX + mTemp.mX;
		mPosition.mY = mPosition.mY + mTemp.mY;
		mPosition.mZ = mPosition.mZ + mTemp.mZ;

		// Calculate the position and scale on the projected plane.
		mProjectedPosition.mX = (mPosition.mX - mFlock.mScene.mXOffset) * (256 / mPosition.mZ);
		// Perspective divide by depth: at z = 256 the projection is 1:1, at z = 512 it is half. Z
		// must not be zero here.
		mProjectedPosition.mY = mPosition.mY * (256 / mPosition.mZ);
		// Scale shrinks linearly with depth, e.g. z = 250 gives 0.5; it reaches 0 at z = 500.
		mProjectedScale.mX = 1 - mPosition.mZ / 500;
		mProjectedScale.mY = 1 - mPosition.mZ / 500;
		if (mFlock.mScene.mUseLargeBirds) {
			mProjectedScale.mX += 0.15f;
			mProjectedScale.mY += 0.15f;
			if (mProjectedScale.mX > 1.0f)
				mProjectedScale.mX = 1.0f;
			if (mProjectedScale.mY > 1.0f)
				mProjectedScale.mY = 1.0f;
		}
		mProjectedWidth = mWidth * mProjectedScale.mX;
		mProjectedHeight = mHeight * mProjectedScale.mY;

		// Determine visibility of boid.
		mVisible = true;
		// Visibility also needs 50 <= z <= 500, so the scale stays in (0, 0.9] and the divide
		// above stays off zero.
		if (mProjectedPosition.mX + mProjectedWidth < 0)
			mVisible = false;
		else if (mProjectedPosition.mX > mFlock.mScene.mScreenBounds.right)
			mVisible = false;
		if (mProjectedPosition.mY + mProjectedHeight < 0)
			mVisible = false;
		else if (mProjectedPosition.mY > mFlock.mScene.mScreenBounds.bottom)
			mVisible = false;
		if (mPosition.mZ < 50)
			mVisible = false;
		else if (mPosition.mZ > 500)
			mVisible = false;

		// Draw animated frame if boid is visible.
		if (mVisible) {
			canvas.save();
			canvas.translate(mProjectedPosition.mX, mProjectedPosition.mY);
			canvas.scale(mProjectedScale.mX, mProjectedScale.mY);
			// The modulo keeps the ever-growing index within the 12 loaded frames.
			canvas.drawBitmap(mFrames[mAnimationIndex % NUMBER_OF_ANIMATION_FRAMES], 0, 0, null);
			canvas.restore();
		}
	}

	/**
	 * The predator never dies; this does nothing.
	 */
	public void die() {
	}

	/**
	 * Initialize the boid's properties.
	 */
	private void initialize() {
		// Initialize class fields.
		mWidth = 50;
		mHeight = 28;
		
		// Start position: x in [0, 400), y in [60, 760), z in [0, 500); a start below z = 50 is
		// drawn only after it moves deeper.
		mPosition = new Vector3d(FlockWallpaper.mRandom.nextInt(400), FlockWallpaper.mRandom.nextInt(700) + 60, FlockWallpaper.mRandom.nextInt(500));
		mProjectedPosition = new Vector3d();
		mProjectedScale = new Vector3d();
		mMaximumSpeed = MAXIMUM_SPEED;
		mMaximumBurstSpeed = MAXIMUM_BURST_SPEED;
		mVelocity = new Vector3d(0, 0, 0);
		mIsPaused = false;
		mPauseTimeRemainingInS = 0;
		mLastPause = SystemClock.uptimeMillis();
		
		// Initialize temp vectors for optimized calculations.
		mTemp = new Vector3d(0, 0, 0);
		mTemp2 = new Vector3d(0, 0, 0);

		// Load resources.
		mFrames = new Bitmap[NUMBER_OF_ANIMATION_FRAMES];
		int counter = 0;
		// The loop relies on the twelve predator frame ids being consecutive integers in the
		// generated resource table.
		for (int i = R.drawable.predator_winter_10001; i <= R.drawable.predator_winter_10012; i++)
			mFrames[counter++] = FlockWallpaper.mResourceManager.getBitmap(i);

		// Set bird to be visible and alive.
		mVisible = true;
		mIsAlive = true;

		// Initialize energy levels.
		mEnergyRestorationRatePerS = 14;
		mEnergyBurstUsageRate = 10;
		mEnergy = 0;

		// Set behaviors.
		mBehaviorLock = new Object();
		// The behavior set is fixed here; addBehavior and removeBehavior are empty, so it cannot
		// change later.
		mBehaviors = new Behavior[3];
		mBehaviors[0] = new BehaviorCohesion();
		mBehaviors[1] = new BehaviorStayOnCanvas();
		mBehaviors[2] = new BehaviorDiveAttack();
		
		// Set prey.
		mPrey = null;
	}

	@Override
	public void addBehavior(Behavior behavior) {
	}
	
	@Override
	public void removeBehavior(Behavior behavior) {
	}
	
}
