/*
 * Owns a fixed-size array of birds and runs them each frame. update counts down the scatter and
 * seek timers, inserts live birds into the oct tree, updates every live or dying bird, and
 * averages the live birds' positions and velocities. It then revives all birds once none are
 * alive. The six shared flock behaviors are given to every bird when the birds are created, and
 * the timed scatter and seek behaviors are added and removed across all birds. mBirdsLock guards
 * the array and the behavior changes against the update and draw threads.
 */
package com.meltanor.winter;

import android.graphics.Canvas;
import android.os.SystemClock;

import java.util.ArrayList;

public class Flock extends Renderable
{
  private static final int DEFAULT_NUMBER_OF_BIRDS = 1;

  protected Vector3d mCenterOfMass;
  private Vector3d mUpdatingCenterOfMass;
  protected Vector3d mCenterOfProjectedMass;
  protected Vector3d mMeanVelocity;
  private Vector3d mUpdatingMeanVelocity;
  
  protected int mNumberOfBirds;
  protected int mNumberOfLiveBirds;
  protected Bird[] mBirds;

  private ArrayList<Behavior> mFlockBehaviors;

  protected boolean mShouldScatter;  
  protected float mScatterTimeInS;
  protected Vector3d mScatterLocation;
  protected BehaviorScatter mBehaviorScatter;

  protected boolean mShouldSeek;  
  protected float mSeekTimeInS;
  protected Vector3d mSeekLocation;
  protected BehaviorSeek mBehaviorSeek;
  
  protected Animal mPredator;

  protected Environment mEnvironment;
  protected OctTree mOctTree;
  protected int mIteration;
  protected long mUptimeInMS;
  private Object mBirdsLock;
  
  protected Scene mScene;

  public Flock(Environment environment, Scene scene)
  {
    mEnvironment = environment;
    mScene = scene;
    
    mOctTree = new OctTree(new Vector3d(500.0f, 400.0f, 200.0f), new Vector3d(200.0f, 200.0f, 150.0f), 0, 3);
    // This constructor leaves mIteration at its default of zero.
    initialize(DEFAULT_NUMBER_OF_BIRDS);
  }
  
  public Flock(Environment environment, Scene scene, int numberOfBirds)
  {
    mEnvironment = environment;
    mScene = scene;

    mIteration = 0;
    mOctTree = new OctTree(new Vector3d(500.0f, 400.0f, 200.0f), new Vector3d(200.0f, 200.0f, 150.0f), 0, 3);
    
    initialize(numberOfBirds);
  }
  
  @Override
  public void update(float elapsedTimeInS)
  {
    if (mBirds != null)
    {
      mUptimeInMS = SystemClock.uptimeMillis();
      
      // mIteration is passed with each insert, tagging the tree entries with this step.
      mIteration++;
      
      // Centre of mass and mean velocity are summed in staging vectors and copied at the end, so
      // those fields keep the last step's average until the new sums are complete; the projected
      // centre is summed in place.
      mUpdatingCenterOfMass.setValues(0.0f, 0.0f, 0.0f);
      mUpdatingMeanVelocity.setValues(0.0f, 0.0f, 0.0f);
      mCenterOfProjectedMass.setValues(0.0f, 0.0f, 0.0f);

      if (mShouldScatter == true)
      {
        // For a 2 s scatter at 0.05 s per step, the scatter ends after 40 steps.
        mScatterTimeInS -= elapsedTimeInS;
        if (mScatterTimeInS <= 0.0f)
        {
          stopScatter();
        }
      }
      
      if (mShouldSeek == true)
      {
        mSeekTimeInS -= elapsedTimeInS;
        if (mSeekTimeInS <= 0.0f)
        {
          stopSeek();
        }
      }
      
      synchronized (mBirdsLock)
      {
        // Every live bird is inserted before any bird is updated, so the tree holds all positions
        // from before this step's moves.
        for (int i=0; i<mNumberOfBirds; i++)
        {
          if (mBirds[i].mIsAlive == true)
          {
            mOctTree.insert(mBirds[i], mIteration);
          }
        }

        mNumberOfLiveBirds = 0;
        
        for (int i=0; i<mNumberOfBirds; i++)
        {
          if ((mBirds[i].mIsAlive == true) || (mBirds[i].mIsDying == true))
          {
            // Dying birds are passed in too, but Bird.update does nothing unless the bird is
            // alive.
            mBirds[i].update(elapsedTimeInS);
        
            if (mBirds[i].mIsAlive == true)
            {
              mNumberOfLiveBirds++;
              
              mUpdatingCenterOfMass.mX += mBirds[i].mPosition.mX;
              mUpdatingCenterOfMass.mY += mBirds[i].mPosition.mY;
              mUpdatingCenterOfMass.mZ += mBirds[i].mPosition.mZ;
              
              mUpdatingMeanVelocity.mX += mBirds[i].mVelocity.mX;
              mUpdatingMeanVelocity.mY += mBirds[i].mVelocity.mY;
              mUpdatingMeanVelocity.mZ += mBirds[i].mVelocity.mZ;
              
              // Projected positions are set in Bird.draw, so this centre comes from the last draw.
              mCenterOfProjectedMass.mX += mBirds[i].mProjectedPosition.mX;
              mCenterOfProjectedMass.mY += mBirds[i].mProjectedPosition.mY;
              mCenterOfProjectedMass.mZ += mBirds[i].mProjectedPosition.mZ;
            }
          }
        }
      
        mUpdatingCenterOfMass.copyTo(mCenterOfMass);      
        mUpdatingMeanVelocity.copyTo(mMeanVelocity);
        // With no live birds the divide is skipped and the averages stay at zero.
        if (mNumberOfLiveBirds > 0)
        {
          mCenterOfMass.divide(mNumberOfLiveBirds);
          mMeanVelocity.divide(mNumberOfLiveBirds);
          mCenterOfProjectedMass.divide(mNumberOfLiveBirds);
        }
      }
      
      // Respawn the flock once every bird is gone
      if (mNumberOfLiveBirds <= 0)
      {
        addBird(mNumberOfBirds);
      }
    }
  }
  
  @Override
  public void draw(Canvas canvas, float elapsedTimeInS)
  {
    synchronized (mBirdsLock)
    {
      if (mBirds != null)
      {
        for (int i=0; i<mNumberOfBirds; i++)
        {        
          if ((mBirds[i].mIsAlive == true) || (mBirds[i].mIsDying == true))
          {
            mBirds[i].draw(canvas, elapsedTimeInS);
          }
        }
      }
    }

  }
  
  public boolean isFlockFull()
  {
    // This read takes no lock, and the live count comes from the last update or setNumberOfBirds.
    return (mNumberOfLiveBirds == mNumberOfBirds);
  }

  public Bird getFirstLiveBird()
  {
    synchronized (mBirdsLock)
    {
      if (mNumberOfLiveBirds == 0)
      {
        return null;
      }
      
      if (mBirds != null)
      {
        for (int i=0; i<mNumberOfBirds; i++)
        {
          if (mBirds[i].mIsAlive == true)
          {
            return mBirds[i];
          }
        }
      }
    }
    
    return null;
  }

  // Uses the Manhattan distance in screen coordinates
  public Bird getClosestLiveBird(Vector3d position)
  {
    synchronized (mBirdsLock)
    {
      if (mNumberOfLiveBirds == 0)
      {
        return null;
      }
      
      if (mBirds != null)
      {
        Bird closestBird = null;
        float closestDistance = Float.MAX_VALUE;
        float distance;
        
        for (int i=0; i<mNumberOfBirds; i++)
        {
          if (mBirds[i].mIsAlive == true)
          {
            distance = Math.abs(position.mX - mBirds[i].mProjectedPosition.mX) + Math.abs(position.mY - mBirds[i].mProjectedPosition.mY);
            
            // Strict less-than keeps the earlier bird on ties. Example: for target (10, 20), a
            // bird projected at (13, 16) scores 3 + 4 = 7.
            if ((closestBird == null) || (distance < closestDistance))
            {
              closestBird = mBirds[i];
              closestDistance = distance;
            }
          }
        }
        
        return closestBird;
      }
    }
    
    return null;
  }

  public void setNumberOfBirds(int numberOfBirds)
  {
    // Counts of zero or below are ignored. Each call replaces every bird with a new one at a
    // random spot, and each bird gets the flock behaviors in list order.
    if (numberOfBirds > 0)
    {
      synchronized (mBirdsLock)
      {
        mNumberOfBirds = numberOfBirds;
        mNumberOfLiveBirds = numberOfBirds;
        
        // The centre is set from the new start positions, so it is valid before the first update.
        mCenterOfMass.setValues(0.0f, 0.0f, 0.0f);
        
        mBirds = new Bird[mNumberOfBirds];
        
        for (int i=0; i<mNumberOfBirds; i++)
        {
          mBirds[i] = new Bird(this);
          
          mCenterOfMass.mX += mBirds[i].mPosition.mX;
          mCenterOfMass.mY += mBirds[i].mPosition.mY;
          mCenterOfMass.mZ += mBirds[i].mPosition.mZ;
          
          int size = mFlockBehaviors.size();
          for (int j=0; j<size; j++)
          {
            mBirds[i].addBehavior(mFlockBehaviors.get(j));
          }
        }
        
        mCenterOfMass.divide(mNumberOfBirds);
        
        FlockWallpaper.RunGC();
      }
    }
  }
  
  public void setPredator(Animal predator)
  {
    mPredator = predator;
  }
  
  public void startScatter(Vector3d scatterLocation, float scatterTimeInS)
  {
    // Starting a scatter ends any seek in progress.
    stopSeek();
    
    synchronized (mBirdsLock)
    {
      scatterLocation.copyTo(mScatterLocation);
      
      // The behavior is added only on the first start; a repeat call just moves the location and
      // restarts the timer.
      if (mShouldScatter == false)
      {
        for (int i=0; i<mNumberOfBirds; i++)
        {
          mBirds[i].addBehavior(mBehaviorScatter);
        }        
      }
      
      mScatterTimeInS = scatterTimeInS;
      mShouldScatter = true;
    }
  }
  
  public void stopScatter()
  {
    // Does nothing when no scatter is active, so update and startScatter can call it at any time.
    if (mShouldScatter == true)
    {
      synchronized (mBirdsLock)
      {
        for (int i=0; i<mNumberOfBirds; i++)
        {
          mBirds[i].removeBehavior(mBehaviorScatter);
        }  
        
        mShouldScatter = false;
        mScatterTimeInS = 0.0f;
      }
    }
  }

  public void startSeek(Vector3d seekLocation, float seekTimeInS)
  {
    synchronized (mBirdsLock)
    {
      seekLocation.copyTo(mSeekLocation);
      
      // Starting a seek does not end a running scatter, so both can be active, and seek runs
      // before scatter in each bird.
      if (mShouldSeek == false)
      {
        for (int i=0; i<mNumberOfBirds; i++)
        {
          mBirds[i].addBehavior(mBehaviorSeek);
        }        
      }
      
      mSeekTimeInS = seekTimeInS;
      mShouldSeek = true;
    }
  }
  
  public void stopSeek()
  {
    if (mShouldSeek == true)
    {
      synchronized (mBirdsLock)
      {
        for (int i=0; i<mNumberOfBirds; i++)
        {
          mBirds[i].removeBehavior(mBehaviorSeek);
        }  
        
        mShouldSeek = false;
        mSeekTimeInS = 0.0f;
      }
    }
  }

  // Revives up to the given number of dead birds just above the top of the canvas
  private void addBird(int number)
  {
    synchronized (mBirdsLock)
    {
      for (int j=0; j<number; j++)
      {
        if (mNumberOfLiveBirds == mNumberOfBirds)
        {
          break;
        }
        
        for (int i=0; i<mNumberOfBirds; i++)
        {
          if (mBirds[i].mIsAlive == false)
          {
            // x lies within the canvas width and y from -99 to 0, just above the top edge. Depth
            // 256 gives a projection factor of 1, so copying the position to mProjectedPosition
            // gives the matching screen point before the next draw.
            mBirds[i].mPosition.setValues(FlockWallpaper.mRandom.nextInt((int)mScene.mCanvasBounds.width()), -FlockWallpaper.mRandom.nextInt(100), 256.0f);
            mBirds[i].mPosition.copyTo(mBirds[i].mProjectedPosition);
            // The start velocity points straight down, toward positive y, at the bird's normal top
            // speed.
            mBirds[i].mVelocity.setValues(0.0f, mBirds[i].mMaximumSpeed, 0.0f);
            mBirds[i].mIsAlive = true;
            break;
          }
        }
      }
    }
  }
  
  private void initialize(int numberOfBirds)
  {
    // The lock and vectors must exist before setNumberOfBirds runs at the end of this method.
    mBirdsLock = new Object();
    
    mCenterOfMass = new Vector3d();
    mUpdatingCenterOfMass = new Vector3d();
    mCenterOfProjectedMass = new Vector3d();
    
    mMeanVelocity = new Vector3d();
    mUpdatingMeanVelocity = new Vector3d();

    // These six behaviors exactly fill a bird's six general slots, and their list order is the
    // order they run in each update.
    mFlockBehaviors = new ArrayList<Behavior>();
    mFlockBehaviors.add(new BehaviorPerching());
    mFlockBehaviors.add(new BehaviorCohesion());
    mFlockBehaviors.add(new BehaviorSeparation());
    mFlockBehaviors.add(new BehaviorAlignment());
    mFlockBehaviors.add(new BehaviorFlee());
    mFlockBehaviors.add(new BehaviorStayOnCanvas());
    
    mShouldScatter = false;
    mScatterTimeInS = 0.0f;
    mScatterLocation = new Vector3d();
    mBehaviorScatter = new BehaviorScatter();

    mShouldSeek = false;
    mSeekTimeInS = 0.0f;
    mSeekLocation = new Vector3d();
    mBehaviorSeek = new BehaviorSeek();
    
    mPredator = null;
    
    setNumberOfBirds(numberOfBirds);
  }
}
