/*
 * Models one bird that flies by its behaviors, moves and is drawn with perspective, and plays a
 * death animation when killed. Each step, update adds the environment's wind, runs the behavior
 * slots in index order, and then clamps the speed. The bird only moves in draw, which integrates
 * the velocity into the position, projects it to the screen, culls it and draws one frame, so both
 * calls are needed every frame. die switches the bird to dying, and draw then plays the death
 * frames once before the bird stops being drawn. mBehaviorLock guards the slot array between
 * update and the add and remove calls.
 */
package com.meltanor.winter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;

public class Bird extends Animal
{
  /**
   * Slots 0 to 5 hold general behaviors in the order they are added, slot 6 holds seek and slot 7
   * holds scatter, so seek and scatter always run after the others.
   */
  private static final int NUMBER_OF_FIXED_BEHAVIORS = 6;
  private static final int BEHAVIOR_SEEK_INDEX = 6;
  private static final int BEHAVIOR_SCATTER_INDEX = 7;
  private static final int NUMBER_OF_BEHAVIORS = 8;
  
  private static final int NUMBER_OF_DEATH_FRAMES = 24;
  private static final float MAXIMUM_SPEED = 100.0f;
  private static final float MAXIMUM_BURST_SPEED = 200.0f;
  
  /**
   * About 0.0417 s per death frame, so the 24 death frames last roughly one second.
   */
  private static final float DEATH_FRAME_TIME = 1.0f / 24.0f;

  private int mBehaviorIndex;
  private int mDeathAnimationIndex;
  private float mDeathAnimationTime;
  private Bitmap[] mDeathFrames;

  public Bird(Flock flock)
  {
    super();

    mFlock = flock;
    
    initialize();
  }

  @Override
  public void update(float elapsedTimeInS)
  {
    if (mIsAlive == true)
    {
      // A gap over one second is treated as a stall and the whole step is skipped, so energy,
      // pause time and behaviors are not advanced by one huge step.
      if (elapsedTimeInS > 1.0f)
      {    
        return;
      }

      if (mIsBursting == false)
      {
        // Energy only recovers when the previous step did not burst; at 3 per second, a 0.05 s
        // step adds 0.15.
        mEnergy += mEnergyRestorationRatePerS * elapsedTimeInS;
      }
      
      // While paused, only the countdown runs. The early return skips wind, behaviors and
      // clamping. mLastPause records when the pause ended.
      if (mIsPaused == true)
      {
        mPauseTimeRemainingInS -= elapsedTimeInS;
        
        if (mPauseTimeRemainingInS <= 0.0f)
        {
          mPauseTimeRemainingInS = 0.0f;
          mLastPause = SystemClock.uptimeMillis();
          mIsPaused = false;            
        }

        return;
      }
      
      // Both flags are cleared each step, so a behavior must set them again. mIsBursting picks the
      // higher speed limit below, and mVelocityFixed stops the later behaviors.
      mIsBursting = false;
      mVelocityFixed = false;
      
      // Wind is added before any behavior, so behaviors see the velocity with the wind included.
      mFlock.mEnvironment.apply(this);
      
      synchronized (mBehaviorLock)
      {
        int size = mBehaviors.length;
        
        for (int i=0; i < size; i++)
        {
          // A behavior that pauses the bird or fixes its velocity ends the loop, so the higher
          // slots, including seek and scatter, are skipped for this step.
          if (mIsPaused == true)
          {
            break;
          }
          
          if (mVelocityFixed == true)
          {
            break;
          }
          
          if (mBehaviors[i] != null)
          {
            mBehaviors[i].apply(this);
          }
        }
      }
      
      if (mIsBursting == true)
      {
        // The burst cost is taken once per update and is not scaled by the elapsed time.
        mEnergy -= mEnergyBurstUsageRate;
      }
      
      float velocityMagnitude = (float)Math.sqrt(mVelocity.mX * mVelocity.mX + mVelocity.mY * mVelocity.mY + mVelocity.mZ * mVelocity.mZ);
      
      // Clamp the velocity to the current speed limit
      if (mIsBursting == true)
      {
        // Example: a velocity of (300, 400, 0) has magnitude 500; under the 200 burst limit it
        // becomes (120, 160, 0), keeping its direction.
        if (velocityMagnitude > mMaximumBurstSpeed)
        {
          if (velocityMagnitude == 0.0f)
          {
            mVelocity.mX = mVelocity.mY = mVelocity.mZ = 0.0f;            
          }
          else
          {
            mVelocity.mX = mVelocity.mX * mMaximumBurstSpeed / velocityMagnitude;
            mVelocity.mY = mVelocity.mY * mMaximumBurstSpeed / velocityMagnitude;
            mVelocity.mZ = mVelocity.mZ * mMaximumBurstSpeed / velocityMagnitude;
          }
        }
      }
      else if (velocityMagnitude > mMaximumSpeed)
      {
        if (velocityMagnitude == 0.0f)
        {
          mVelocity.mX = mVelocity.mY = mVelocity.mZ = 0.0f;            
        }
        else
        {
          // Under the normal limit of 100, the same (300, 400, 0) becomes (60, 80, 0).
          mVelocity.mX = mVelocity.mX * mMaximumSpeed / velocityMagnitude;
          mVelocity.mY = mVelocity.mY * mMaximumSpeed / velocityMagnitude;
          mVelocity.mZ = mVelocity.mZ * mMaximumSpeed / velocityMagnitude;
        }
      }
    }
  }
  
  @Override
  public void draw(Canvas canvas, float elapsedTimeInS)
  {
    // Dying birds are drawn too, so the death animation plays after mIsAlive has turned false.
    if ((mIsDying == true) || (mIsAlive == true))
    {
      if (elapsedTimeInS > 1.0f)
      {    
        return;
      }
      
      if (mIsDying == true)
      {
        mDeathAnimationTime += elapsedTimeInS;
        // The timer is reset to zero rather than reduced, so leftover time is dropped and at most
        // one frame advances per call.
        if (mDeathAnimationTime > DEATH_FRAME_TIME)
        {
          mDeathAnimationTime = 0.0f;
          
          mDeathAnimationIndex ++;
          // After the last death frame the bird is no longer drawn at all, and it stays dead until
          // the flock revives it.
          if (mDeathAnimationIndex >= NUMBER_OF_DEATH_FRAMES)
          {
            mIsDying = false;
            
            return;
          }
        }
      }
      else if (mIsPaused == false)
      {
        mAnimationTime += elapsedTimeInS;
        if (mAnimationTime > ANIMATION_FRAME_TIME)
        {
          mAnimationTime = 0.0f;
          mAnimationIndex ++;
        }

        // mTemp holds this frame's step; for example, a velocity of (60, 80, 0) over 0.05 s moves
        // the bird by (3, 4, 0).
        mTemp.mX = mVelocity.mX * elapsedTimeInS;
        mTemp.mY = mVelocity.mY * elapsedTimeInS;
        mTemp.mZ = mVelocity.mZ * elapsedTimeInS;
  
        mPosition.mX += mTemp.mX;
        mPosition.mY += mTemp.mY;
        mPosition.mZ += mTemp.mZ;
      }
      
      // Perspective projection onto the screen; farther birds are drawn smaller
      mProjectedPosition.mX = (mPosition.mX - mFlock.mScene.mXOffset) * (256.0f / mPosition.mZ);
      // At depth 256 the factor is 1, and at depth 128 it is 2, doubling the offset. mXOffset is
      // subtracted from x before scaling.
      mProjectedPosition.mY = mPosition.mY * (256.0f / mPosition.mZ);
      
      // Scale falls linearly with depth: z 100 gives 0.8 and z 250 gives 0.5. Large birds add 0.15
      // and are capped at 1, so z 50 gives 0.9 + 0.15, clamped to 1.
      mProjectedScale.mX = 1.0f - mPosition.mZ / 500.0f;
      mProjectedScale.mY = 1.0f - mPosition.mZ / 500.0f;
      if (mFlock.mScene.mUseLargeBirds == true)
      {
        mProjectedScale.mX += 0.15f;
        mProjectedScale.mY += 0.15f;
        
        if (mProjectedScale.mX > 1.0f)
        {
          mProjectedScale.mX = 1.0f;
        }

        if (mProjectedScale.mY > 1.0f)
        {
          mProjectedScale.mY = 1.0f;
        }
      }      

      mProjectedWidth = mWidth * mProjectedScale.mX;
      mProjectedHeight = mHeight * mProjectedScale.mY;
      mVisible = true;
      
      // A bird is hidden once its scaled frame lies wholly left of or above the screen, or once
      // its corner is past the right or bottom bound.
      if (mProjectedPosition.mX + mProjectedWidth < 0.0f)
      {
        mVisible = false;
      }
      else if (mProjectedPosition.mX > mFlock.mScene.mScreenBounds.right)
      {
        mVisible = false;
      }
      
      if (mProjectedPosition.mY + mProjectedHeight < 0.0f)
      {
        mVisible = false;
      }
      else if (mProjectedPosition.mY > mFlock.mScene.mScreenBounds.bottom)
      {
        mVisible = false;
      }

      // Depths outside 50 to 500 are hidden whatever the screen position, which also keeps the
      // scale of any drawn bird at zero or above.
      if (mPosition.mZ < 50.0f)
      {
        mVisible = false;
      }
      else if (mPosition.mZ > 500.0f)
      {
        mVisible = false;
      }
      
      if (mVisible == true)
      {
        canvas.save();
        canvas.translate(mProjectedPosition.mX, mProjectedPosition.mY);
        
        if ((mProjectedScale.mX != 1.0f) || (mProjectedScale.mY != 1.0f))
        {
          canvas.scale(mProjectedScale.mX, mProjectedScale.mY);
        }
        
        if (mIsDying == true)
        {
          canvas.drawBitmap(mDeathFrames[mDeathAnimationIndex % NUMBER_OF_DEATH_FRAMES], 0, 0, null);
        }
        else
        {
          // mAnimationIndex keeps growing, and the modulo wraps it over the wing frames.
          canvas.drawBitmap(mFrames[mAnimationIndex % NUMBER_OF_ANIMATION_FRAMES], 0, 0, null);
        }
        
        canvas.restore();  
      }
    }
  }
  
  /**
   * Runs once from the constructor. It needs mFlock and its scene's canvas bounds, because the
   * starting x is drawn from the canvas width.
   */
  private void initialize()
  {
    // The start x lies within the canvas width, y lies in 60 to 259, and depth lies in 100 to 299,
    // which is inside the visible depth range.
    mPosition = new Vector3d(FlockWallpaper.mRandom.nextInt((int)mFlock.mScene.mCanvasBounds.width()), 60 + FlockWallpaper.mRandom.nextInt(200), 100 + FlockWallpaper.mRandom.nextInt(200));
    mProjectedPosition = new Vector3d();
    mProjectedScale = new Vector3d();
    mMaximumSpeed = MAXIMUM_SPEED;
    mMaximumBurstSpeed = MAXIMUM_BURST_SPEED;
    mVelocity = new Vector3d(0.0f, 0.0f, 0.0f);
    mIsPaused = false;
    mPauseTimeRemainingInS = 0.0f;
    mLastPause = SystemClock.uptimeMillis();

    mTemp = new Vector3d(0.0f, 0.0f, 0.0f);
    mTemp2 = new Vector3d(0.0f, 0.0f, 0.0f);
    
    mFrames = new Bitmap[NUMBER_OF_ANIMATION_FRAMES];
    // Both loops rely on the drawable ids from bird_10001 to bird_10012 and from death_0001 to
    // death_0024 being consecutive, with counts matching the array sizes.
    for (int i=R.drawable.bird_10001; i<=R.drawable.bird_10012; i++)
    {
      mFrames[i-R.drawable.bird_10001] = FlockWallpaper.mResourceManager.getBitmap(i);
    }

    mDeathFrames = new Bitmap[NUMBER_OF_DEATH_FRAMES];
    for (int i=R.drawable.death_0001; i<=R.drawable.death_0024; i++)
    {
      mDeathFrames[i-R.drawable.death_0001] = FlockWallpaper.mResourceManager.getBitmap(i);
    }
    
    // The first wing frame sets the width and height used for culling every frame.
    mWidth = mFrames[0].getWidth();
    mHeight = mFrames[0].getHeight(); 
    
    mVisible = true;
    mIsAlive = true;
    mEnergyRestorationRatePerS = 3.0f;
    mEnergy = 0.0f;
    mTreeIterationsRemaining = 0;
    
    // A random starting frame keeps the birds' wingbeats out of step with each other.
    mAnimationIndex = FlockWallpaper.mRandom.nextInt(NUMBER_OF_ANIMATION_FRAMES);
    mAnimationTime = 0.0f;

    mBehaviors = new Behavior[NUMBER_OF_BEHAVIORS];
    mBehaviorIndex = 0;

    mBehaviorLock = new Object();
  }

  @Override
  public void die()
  {
    // Only a live bird can start dying, so repeated calls do not restart the animation.
    if (mIsAlive == true)
    {
      mDeathAnimationIndex = 0;
      mDeathAnimationTime = 0.0f;
      mIsAlive = false;
      mIsDying = true;
    }
  }

  // Scatter and seek use fixed slots; other behaviors fill the first slots in order
  @Override
  public void addBehavior(Behavior behavior)
  {
    if (behavior != null)
    {
      synchronized (mBehaviorLock)
      {
        if (behavior instanceof BehaviorScatter)
        {
          mBehaviors[BEHAVIOR_SCATTER_INDEX] = behavior;
        }
        else if (behavior instanceof BehaviorSeek)
        {
          mBehaviors[BEHAVIOR_SEEK_INDEX] = behavior;
        }        
        else if (mBehaviorIndex < NUMBER_OF_FIXED_BEHAVIORS)
        {
          // Once six general behaviors are stored, any further ones are ignored.
          mBehaviors[mBehaviorIndex++] = behavior;
        }
      }
    }
  }
  
  @Override
  public void removeBehavior(Behavior behavior)
  {
    // Only the seek and scatter slots can be cleared, and a slot is cleared by type whatever
    // instance it holds; general behaviors stay for the bird's lifetime.
    if (behavior != null)
    {
      synchronized (mBehaviorLock)
      {
        if (behavior instanceof BehaviorScatter)
        {
          mBehaviors[BEHAVIOR_SCATTER_INDEX] = null;
        }
        else if (behavior instanceof BehaviorSeek)
        {
          mBehaviors[BEHAVIOR_SEEK_INDEX] = null;
        }
      }
    }
  }
}
