/*
 * Nudges an animal back toward the canvas by adding a fixed amount on each axis where it has
 * strayed.
 */
package com.meltanor.winter;

public class BehaviorStayOnCanvas extends Behavior {

	private static final float DEFAULT_ENCOURAGEMENT = 20;
	public float mEncouragement;
	
	public BehaviorStayOnCanvas() {

		mEncouragement = DEFAULT_ENCOURAGEMENT;
	}
	
	public BehaviorStayOnCanvas(float encouragement) {

		mEncouragement = encouragement;
	}
	
	@Override
	public void apply(Animal animal) {
		
		// X is tested after adding the scene's horizontal offset, against 0 and the canvas's right
		// edge.
		float xPos = animal.mProjectedPosition.mX + animal.mFlock.mScene.mXOffset;
		
		if (xPos < 0) {
			animal.mVelocity.mX+=mEncouragement;
		} else if (xPos > animal.mFlock.mScene.mCanvasBounds.right) {
			animal.mVelocity.mX-=mEncouragement;
		}

		// Y keeps a 20-unit margin from the top and bottom, and Z is held between 50 and 450 world
		// units.
		if (animal.mProjectedPosition.mY < 20) {
			animal.mVelocity.mY+=mEncouragement;
		} else if (animal.mProjectedPosition.mY > animal.mFlock.mScene.mCanvasBounds.bottom - 20) {
			animal.mVelocity.mY-=mEncouragement;
		}

		if (animal.mPosition.mZ < 50) {
			animal.mVelocity.mZ+=mEncouragement;
		} else if (animal.mPosition.mZ > 450) {
			animal.mVelocity.mZ-=mEncouragement;
		}
	}

}
