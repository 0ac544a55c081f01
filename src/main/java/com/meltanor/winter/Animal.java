/*
 * Abstract base for creatures that behaviors steer. It holds the animation, pause, burst and
 * energy state, the behavior list and the flock link, all of which Behavior subclasses read and
 * write directly. Subclasses decide how dying and adding or removing behaviors work.
 */
package com.meltanor.winter;

import android.graphics.Bitmap;

public abstract class Animal extends Renderable {

	/**
	 * Twelve frames at this duration make one cycle last about a second (12 × 0.0833 ≈ 1.0 s).
	 */
	protected static final float ANIMATION_FRAME_TIME = 0.08333333333f;
	protected static final int NUMBER_OF_ANIMATION_FRAMES = 12;
	
	protected boolean mIsAlive;
	protected boolean mIsPaused;
	protected boolean mIsBursting;
	protected long mLastPause;
	protected float mPauseTimeRemainingInS;
	protected float mMaximumBurstSpeed;
	protected float mEnergy;
	protected float mEnergyBurstUsageRate;
	protected float mEnergyRestorationRatePerS;
	
	protected boolean mIsDying;

	protected float mMaximumSpeed;
	
	protected Bitmap mFrames[];
	protected int mAnimationIndex;
	protected float mAnimationTime;
	protected Vector3d mTemp;
	protected Vector3d mTemp2;
	protected Behavior mBehaviors[];
	
	protected Flock mFlock;
	
	protected Object mBehaviorLock;
	
	//Used for speed optimization.
	protected OctTree mTree;
	/**
	 * BehaviorSeparation counts this down once per apply and rescans neighbours only when it
	 * reaches zero.
	 */
	protected int mTreeIterationsRemaining;
	protected boolean mVelocityFixed;
	
	public abstract void die();

	public abstract void addBehavior(Behavior behavior);
	
	public abstract void removeBehavior(Behavior behavior);
	
}
