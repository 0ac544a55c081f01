/*
 * Adds a constant wind vector to an animal's velocity each call.
 */
package com.meltanor.winter;

public class BehaviorWind extends Behavior {

	public Vector3d mWindVector; 
	
	public BehaviorWind() {
		
		mWindVector = new Vector3d(0.0f, 0.0f, 0.0f);
		
	}
	
	public BehaviorWind(float xWindComponent, float yWindComponent, float zWindComponent) {
		
		mWindVector = new Vector3d(xWindComponent, yWindComponent, zWindComponent);
		
	}
	
	public BehaviorWind(Vector3d wind) {
		
		mWindVector = new Vector3d(0.0f, 0.0f, 0.0f);
		wind.copyTo(mWindVector);
		
	}

	@Override
	public void apply(Animal animal) {
		
		// The wind is added unscaled on each call, so a wind of (1, 0, 0) adds 1 to x velocity
		// every time.
		animal.mVelocity.mX += mWindVector.mX;
		animal.mVelocity.mY += mWindVector.mY;
		animal.mVelocity.mZ += mWindVector.mZ;
		
	}

}
