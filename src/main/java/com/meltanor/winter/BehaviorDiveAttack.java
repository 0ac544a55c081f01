/*
 * Gives a Predator a dive-and-catch routine and ignores every other animal. With no prey, enough
 * energy, and the flock's centre within 150 units on each axis, the predator locks onto the
 * flock's first live bird. Each later call either captures that prey once it is within the capture
 * distance on all three axes, or accelerates toward it and marks the predator as bursting. The
 * chase is dropped when energy reaches zero.
 */
package com.meltanor.winter;

public class BehaviorDiveAttack extends Behavior {

	private final static float DEFAULT_DIVE_ENERGY_THRESHOLD = 100.0f;
	private final static float DEFAULT_CAPTURE_PREY_DISTANCE_THRESHOLD = 10.0f;
	/**
	 * Fixed here, unlike the other two thresholds, which the constructors can set.
	 */
	private final static float DEFAULT_DIVE_DISTANCE_THRESHOLD = 150.0f;
	private final static float MOVEMENT_DIVISOR = 2.0f;
	
	public float mDiveEnergyThreshold;
	public float mCapturePreyDistanceThreshold;
	
	public BehaviorDiveAttack() {
		
		mDiveEnergyThreshold = DEFAULT_DIVE_ENERGY_THRESHOLD;
		mCapturePreyDistanceThreshold = DEFAULT_CAPTURE_PREY_DISTANCE_THRESHOLD;
		
	}

	public BehaviorDiveAttack(float diveEnergyThreshold, float capturePreyDistanceThreshold) {
		
		mDiveEnergyThreshold = diveEnergyThreshold;
		mCapturePreyDistanceThreshold = capturePreyDistanceThreshold;
		
	}
	
	@Override
	public void apply(Animal animal) {
		
		Predator predator;
		
		if (animal instanceof Predator) {
			predator = (Predator) animal;
			
			// Distances are tested per axis as a box rather than as a straight-line distance, and
			// energy must be at least the threshold.
			if (predator.mPrey == null
				&& predator.mEnergy >= mDiveEnergyThreshold
				&& Math.abs(predator.mFlock.mCenterOfMass.mX - predator.mPosition.mX) < DEFAULT_DIVE_DISTANCE_THRESHOLD
				&& Math.abs(predator.mFlock.mCenterOfMass.mY - predator.mPosition.mY) < DEFAULT_DIVE_DISTANCE_THRESHOLD
				&& Math.abs(predator.mFlock.mCenterOfMass.mZ - predator.mPosition.mZ) < DEFAULT_DIVE_DISTANCE_THRESHOLD
				) {

				predator.mPrey = predator.mFlock.getFirstLiveBird();
				
			}
			
			if (predator.mPrey != null) {
				
				if (Math.abs(predator.mPrey.mPosition.mX - predator.mPosition.mX) < mCapturePreyDistanceThreshold 
					&& Math.abs(predator.mPrey.mPosition.mY - predator.mPosition.mY) < mCapturePreyDistanceThreshold
					&& Math.abs(predator.mPrey.mPosition.mZ - predator.mPosition.mZ) < mCapturePreyDistanceThreshold) {
					
					//Capture prey.
					predator.mPosition.mX = predator.mPrey.mPosition.mX;
					predator.mPosition.mY = predator.mPrey.mPosition.mY;
					predator.mPosition.mZ = predator.mPrey.mPosition.mZ;
					
					// The predator snaps onto the prey's position and stops dead.
					predator.mVelocity.mX = predator.mVelocity.mY = predator.mVelocity.mZ = 0.0f;
					
					predator.mPrey.die();
					
					predator.mPrey = null;
					// Emptying energy means another dive cannot start until energy climbs back to
					// the threshold.
					predator.mEnergy = 0.0f;
					predator.mIsBursting = false;
					
				} else {
					//Moving toward prey.
				
					float xDistance = predator.mPrey.mPosition.mX - predator.mPosition.mX;
					float yDistance = predator.mPrey.mPosition.mY - predator.mPosition.mY;
					float zDistance = predator.mPrey.mPosition.mZ - predator.mPosition.mZ;
				
					// Adds half the remaining gap on top of the current velocity; prey 40 units
					// away on x adds 20.
					predator.mVelocity.mX += xDistance / MOVEMENT_DIVISOR;
					predator.mVelocity.mY += yDistance / MOVEMENT_DIVISOR;
					predator.mVelocity.mZ += zDistance / MOVEMENT_DIVISOR;

					predator.mIsBursting = true;

					// Energy is not reduced here. Once it is at or below zero, the chase is
					// abandoned and the predator must recharge before diving again.
					if (predator.mEnergy <= 0) {

						predator.mPrey = null;
						predator.mEnergy = 0.0f;
						predator.mIsBursting = false;
						
					}
					
				}
				
			}
			
		}
			
	}

}
