/*
 * Holds a single wind vector that Bird.update adds to a bird's velocity before its behaviors run,
 * plus a perching flag and a fixed icon rectangle. setWind turns the wind on, and disableWind
 * turns it off and zeroes it.
 */
package com.meltanor.winter;

import android.graphics.RectF;

public class Environment
{
  public static final float MAXIMUM_WIND = 30.0f;
  
  private BehaviorWind mWind;
  private boolean mHasWind;
  protected boolean mAllowPerching;
  protected RectF mWindIconBounds;

  public Environment()
  {
    initialize();
  }
  
  public Environment(boolean allowPerching)
  {
    mAllowPerching = allowPerching;
    
    initialize();
  }

  public void update(float elapsedTimeInS)
  {
  }

  public void setWind(float x, float y, float z)
  {
    mHasWind = true;
    
    mWind.mWindVector.mX = x;
    mWind.mWindVector.mY = y;
    mWind.mWindVector.mZ = z;
  }
  
  public void disableWind()
  {
    mHasWind = false;
    mWind.mWindVector.mX = 0.0f;
    mWind.mWindVector.mY = 0.0f;
    mWind.mWindVector.mZ = 0.0f;
  }

  // Adds the wind to the animal's velocity
  public void apply(Animal animal)
  {
    // The whole wind vector is added on each call, not scaled by the elapsed time.
    if (mHasWind == true)
    {
      animal.mVelocity.mX += mWind.mWindVector.mX;
      animal.mVelocity.mY += mWind.mWindVector.mY;
      animal.mVelocity.mZ += mWind.mWindVector.mZ;
    }
  }

  private void initialize()
  {
    mWind = new BehaviorWind();
    mHasWind = false;

    mWindIconBounds = new RectF(0.0f, 50.0f, 50.0f, 100.0f);
  }
}
