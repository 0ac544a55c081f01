/*
 * Pushes an animal away from close neighbours found in the octree node that contains its position.
 * When the animal's countdown is at zero, it looks up the node, resets the countdown to five and
 * sums a repulsion from every other object within the minimum distance on all three axes. The
 * calls in between only decrement the countdown, so a scan happens once every six calls.
 */
package com.meltanor.winter;

public class BehaviorSeparation extends Behavior {
	
	private final static float DEFAULT_SEPARATION_DISTANCE_MINIMUM = 10.0f;
	private final static int DEFAULT_ITERATIONS_BETWEEN_UPDATES = 5;

	public float mSeparationDistanceMinimum;
	
	/**
	 * The node is held in a field that every animal using this instance overwrites on each scan.
	 */
	private OctTree mTree;
	
	public BehaviorSeparation() {
		
		mSeparationDistanceMinimum = DEFAULT_SEPARATION_DISTANCE_MINIMUM;
		
	}

	public BehaviorSeparation(float separationDistanceMinimum) {
		
		mSeparationDistanceMinimum = separationDistanceMinimum;
		
	}
	
	@Override
	public void apply(Animal animal) {
		
		if (animal.mTreeIterationsRemaining <= 0) {

			// A null node means no neighbours are checked, and the velocity is unchanged.
			mTree = animal.mFlock.mOctTree.getTree(animal.mPosition);
			animal.mTreeIterationsRemaining = DEFAULT_ITERATIONS_BETWEEN_UPDATES;

			float xPreventer = 0;
			float yPreventer = 0;
			float zPreventer = 0;
			
			if (mTree != null) {
				
				for (int i = 0; i < mTree.mObjectNumber; i++) {
					
					// Skips the animal itself.
					if (animal != mTree.mObjects[i]) {
						
						// The axis tests are nested, so Y and Z are computed only when the earlier
						// axes are already close.
						float separation = mTree.mObjects[i].mPosition.mX - animal.mPosition.mX;
						separation = separation < 0 ? -separation : separation;

						if (separation < mSeparationDistanceMinimum) {
							
							separation = mTree.mObjects[i].mPosition.mY - animal.mPosition.mY;
							separation = separation < 0 ? -separation : separation;

							if (separation < mSeparationDistanceMinimum) {

								separation = mTree.mObjects[i].mPosition.mZ - animal.mPosition.mZ;
								separation = separation < 0 ? -separation : separation;

								if (separation < mSeparationDistanceMinimum) {
								
									// Each close neighbour adds three times its offset, reversed;
									// one 4 units to the right adds −12 to x.
									xPreventer -= ((mTree.mObjects[i].mPosition.mX - animal.mPosition.mX) * 3);
									yPreventer -= ((mTree.mObjects[i].mPosition.mY - animal.mPosition.mY) * 3);
									zPreventer -= ((mTree.mObjects[i].mPosition.mZ - animal.mPosition.mZ) * 3);
									
								}	//if (separation <
							}	//if (separation <
						}	//if (separation <
					}	//if (animal !=
				}	//for
			} //(mTree != null)

			// The whole repulsion is applied on the scanning call and not spread over the skipped
			// calls.
			animal.mVelocity.mX += xPreventer;
			animal.mVelocity.mY += yPreventer;
			animal.mVelocity.mZ += zPreventer;
			
	
		} else {
			animal.mTreeIterationsRemaining--;
		}
	
	}
	
}
