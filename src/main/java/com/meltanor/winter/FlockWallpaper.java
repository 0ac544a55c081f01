/*
 * Runs a live wallpaper that animates bird flocks and an optional predator over a winter scene.
 * The engine keeps two self-rescheduling handler chains. The update chain handles any pending tap
 * and accelerometer wind, then advances the birds every 80 ms. The draw chain paints the scene,
 * flocks, predators and wind icon every 25 ms. Both chains repost only while visible, and the
 * visibility, surface and destroy callbacks cancel them. onCreate loads all preferences through
 * the null-key path, which builds the scene, environment and flocks before any surface callback
 * uses them.
 */
package com.meltanor.winter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class FlockWallpaper extends WallpaperService {
    /**
     * Shared by every engine and created lazily in onCreate, so it is null until the first engine
     * starts.
     */
    public static Random mRandom;
    public static final String SHARED_PREFERENCES_NAME = "FlockWallpaperPreferences";
    /**
     * Loaded on the first onCreate and reused by later engines; the wind icon bitmap comes from
     * it.
     */
    public static ResourceManager mResourceManager;
    
    /**
     * Bound to the thread that constructs the service; both runnables are posted here, so every
     * update and draw step runs on that one thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Only requests a collection from the runtime; initialize calls it after the old flocks have
     * been replaced.
     */
    public static void RunGC() {
        Runtime.getRuntime().gc();
    }

    @Override
    public Engine onCreateEngine() {
        return new FlockWallpaperEngine(this);
    }

    /**
     * One engine per wallpaper instance, each with its own scene, environment and flocks but
     * sharing the static random source and resources.
     */
    class FlockWallpaperEngine extends Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * 1000 / 40 = 25 ms between frames, about 40 frames per second.
         */
        private static final int FRAME_DELAY = 1000 / 40;
        /**
         * Simulation steps every 80 ms, slower than the frame rate; draw measures and passes its
         * own elapsed time to the flocks.
         */
        private static final int UPDATE_DELAY = 80;
        /**
         * Two taps with releases under 500 ms apart count as a double tap, if they also land
         * within MAXIMUM_SCATTER_TAP_DISTANCE on each axis.
         */
        private static final long MAXIMUM_DOUBLE_TAP_DELAY = 500;
        private static final long MAXIMUM_SINGLE_TAP_DELAY = 300; //milliseconds
        /**
         * Pixels a finger may move on each axis between down and up and still count as a tap.
         */
        private static final float MAXIMUM_TAP_MOVEMENT = 50;
        /**
         * Per-axis pixel limit used both for a tap hitting a bird and for two taps forming a
         * double tap.
         */
        private static final float MAXIMUM_SCATTER_TAP_DISTANCE = 50;
        private static final float SCATTER_TIME = 0.5f;
        private static final float SEEK_TIME = 3.0f;
        /**
         * Copies of preference values; initialize and the change listener push them into the
         * scene, environment and accelerometer.
         */
        private boolean mAllowPerching;
        private boolean mUseLargerBirds;
        private boolean mWindEnabled;
        /**
         * Accelerometer state recorded when the wallpaper is hidden, restored on return only when
         * saveWindState is set.
         */
        private boolean mAccelerometerOn;
        private boolean mSaveWindState;
        private boolean mFlockSeekCenterOnResume;
        
        private FlockWallpaper mWallpaper;
        private AccelerometerReader mAccelerometer;
        private float mLastXOffset;
        private float mLastYOffset;
        private int mLastWidth;
        private int mLastHeight;
        /**
         * Separate clocks for update and draw so each chain measures its own elapsed seconds.
         */
        private long mLastUpdateTime;
        private long mLastFrameTime;
        /**
         * Release time of the latest tap, compared with mLastTapTime when updateInput later
         * processes it.
         */
        private long mTapTime;
        private long mTapStartTime;
        private float mTapX;
        private float mTapY;
        /**
         * Starts at zero, so the first tap can form a double tap only if uptime is still under 500
         * ms.
         */
        private long mLastTapTime;
        private float mLastTapX;
        private float mLastTapY;
        /**
         * Set by onTouchEvent and cleared by updateInput, so a tap waits up to one update period,
         * 80 ms, before it acts.
         */
        private boolean mTapDetected;
        private boolean mTapScattersFlock;
        private boolean mDoubleTapAttractsFlock;
        /**
         * Scratch vector reused by scatterFlocks and seekFlocks; every call overwrites its values.
         */
        private Vector3d mTapLocation;
        /**
         * Alpha 255 shows the wind icon as active, 50 dims it while the accelerometer is off.
         */
        private Paint mWindPaint;
        private Bitmap mWindImage;

        private boolean mVisible;
        private Flock[] mFlocks;
        private Animal[] mPredators;
        private Scene mScene;
        private Environment mEnvironment;
        private SharedPreferences mPreferences;
        private Context mContext;

        /**
         * Kept as one instance so the same runnable can be both posted and removed from mHandler.
         */
        private final Runnable mUpdate = new Runnable() {
            @Override
            public void run() {
                FlockWallpaperEngine.this.update();
            }
        };
        
        private final Runnable mDraw = new Runnable() {
            @Override
            public void run() {
                FlockWallpaperEngine.this.draw();
            }
        };

        /**
         * Keeps the service so onCreate can hand it to AccelerometerReader.
         */
        public FlockWallpaperEngine(FlockWallpaper wallpaper) {
            super();
            mWallpaper = wallpaper;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            mContext = FlockWallpaper.this.getApplicationContext();
            
            // Static resources are created only if no earlier engine made them.
            if(mResourceManager == null)
                mResourceManager = new ResourceManager(mContext);
            if(mRandom == null)
                mRandom = new Random();
            
            setTouchEventsEnabled(true);
            
            mLastTapTime = 0;
            mTapLocation = new Vector3d();
            mTapScattersFlock = true;
            mDoubleTapAttractsFlock = true;
            mWindPaint = new Paint();
            mWindPaint.setAlpha(255);
            // Depends on mResourceManager existing, hence after the check above.
            mWindImage = mResourceManager.getBitmap(R.drawable.wind);
            // Must exist before the preference load below, because initialize enables or disables
            // it.
            mAccelerometer = new AccelerometerReader(mWallpaper);

            mPreferences = FlockWallpaper.this.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
            // Registered before the manual load, so later edits arrive as keyed changes.
            mPreferences.registerOnSharedPreferenceChangeListener(this);

            // A null key takes the full-reload branch, reading every preference and calling
            // initialize.
            onSharedPreferenceChanged(mPreferences, null);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            
            // Same shutdown as onSurfaceDestroyed: stop input and wind, dim the icon and cancel
            // both pending runnables so neither chain reposts; then stop listening to preferences.
            mVisible = false;
            setTouchEventsEnabled(false);
            mAccelerometer.setEnabled(false);
            mWindPaint.setAlpha(50);
            mEnvironment.disableWind();
            
            mHandler.removeCallbacks(mUpdate);
            mHandler.removeCallbacks(mDraw);
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            
            if (mVisible) {
                setTouchEventsEnabled(true);
                // Restarting both clocks keeps the first step after returning from receiving the
                // whole hidden period as elapsed time.
                mLastUpdateTime = SystemClock.uptimeMillis();
                mLastFrameTime = mLastUpdateTime;
                if(mFlockSeekCenterOnResume) {
                    // The size is known only after a non-zero onSurfaceChanged; e.g. 1080x1920
                    // seeks to (540, 960), and with no size yet nothing seeks.
                    if(mLastWidth != 0 || mLastHeight != 0) {

                        seekFlocks(mLastWidth / 2, mLastHeight / 2);
                    }
                }
                // Wind resumes only when saving wind state is on and it was running when the
                // wallpaper was hidden.
                if(mSaveWindState && mAccelerometerOn) {
                    mAccelerometer.setEnabled(true);
                    mWindPaint.setAlpha(255);
                }
                // Calling both directly restarts the chains; each removes its own pending post
                // first, so no second chain forms.
                update();
                draw();
            }
            else {
                setTouchEventsEnabled(false);
                // Record the state before switching the accelerometer off.
                mAccelerometerOn = mAccelerometer.mEnabled;
                mAccelerometer.setEnabled(false);
                mWindPaint.setAlpha(50);
                mEnvironment.disableWind();
                
                mHandler.removeCallbacks(mUpdate);
                mHandler.removeCallbacks(mDraw);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            
            // Zero sizes are ignored so seekFlocks and initialize keep the last real dimensions.
            if (width != 0 && height != 0) {
                mLastWidth = width;
                mLastHeight = height;
                mScene.onScreenSizeChanged(width, height);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            
            mVisible = false;
            setTouchEventsEnabled(false);
            mAccelerometer.setEnabled(false);
            mWindPaint.setAlpha(50);
            mEnvironment.disableWind();

            mHandler.removeCallbacks(mUpdate);
            mHandler.removeCallbacks(mDraw);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                int xPixelOffset, int yPixelOffset) {
            // Stored so initialize can reapply them to a newly built scene.
            mLastXOffset = xOffset;
            mLastYOffset = yOffset;
            mScene.onScreenOffsetChanged(xOffset, yOffset);
            // Redraws at once so scrolling between home screens is followed without waiting for
            // the next frame.
            draw();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start of a possible tap; position and time are compared on release.
                mTapX = event.getX();
                mTapY = event.getY();
                mTapStartTime = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                //if the release is close to the start of this tap
                //and the tap was quick, we got a tap
                mTapTime = SystemClock.uptimeMillis();
                // Example: down at (100,200), up at (130,240) after 200 ms moves 30 and 40, both
                // under 50, and 200 < 300, so a tap is queued.
                if(Math.abs(mTapX - event.getX()) < MAXIMUM_TAP_MOVEMENT &&
                        Math.abs(mTapY - event.getY()) < MAXIMUM_TAP_MOVEMENT &&
                        mTapTime - mTapStartTime < MAXIMUM_SINGLE_TAP_DELAY) {
                    // The queued tap position is the release point, not the press point.
                    mTapX = event.getX();
                    mTapY = event.getY();
                    mTapDetected = true;
                }
                break;
            }
            super.onTouchEvent(event);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A null key reloads everything; this is the path used by onCreate.
            if(key == null) {
                mAllowPerching = sharedPreferences.getBoolean("allowPerching", true);
                mUseLargerBirds = sharedPreferences.getBoolean("largerBirds", false);
                mWindEnabled = sharedPreferences.getBoolean("enableWind", false);
                mFlockSeekCenterOnResume = sharedPreferences.getBoolean("flockSeeksCenterOnResume", false);
                mSaveWindState = sharedPreferences.getBoolean("saveWindState", false);
                mTapScattersFlock = sharedPreferences.getBoolean("touchScattersFlock", true);
                mDoubleTapAttractsFlock = sharedPreferences.getBoolean("doubleTapAttractsFlock", true);
                initialize(sharedPreferences.getString("bird_number", "More"), 
                        sharedPreferences.getBoolean("includePredator", true));
            }
            else if(key.equals("doubleTapAttractsFlock"))
                mDoubleTapAttractsFlock = sharedPreferences.getBoolean(key, true);
            else if(key.equals("touchScattersFlock"))
                mTapScattersFlock = sharedPreferences.getBoolean(key, true);
            else if(key.equals("largerBirds")) {
                // On a built scene only the flag changes and the flocks are kept; with no scene
                // yet a full initialize creates one.
                mUseLargerBirds = sharedPreferences.getBoolean(key, false);
                if(mScene == null)
                    initialize(sharedPreferences.getString("bird_number", "More"), 
                        sharedPreferences.getBoolean("includePredator", true));
                else
                    mScene.mUseLargeBirds = mUseLargerBirds;
            }
            else if(key.equals("allowPerching")) {
                mAllowPerching = sharedPreferences.getBoolean(key, true);
                if(mEnvironment == null)
                    initialize(sharedPreferences.getString("bird_number", "More"), 
                        sharedPreferences.getBoolean("includePredator", true));
                else
                    mEnvironment.mAllowPerching = mAllowPerching;
            }
            else if(key.equals("includePredator")) {
                // Predator and bird count changes rebuild all flocks and the predator from
                // scratch.
                initialize(sharedPreferences.getString("bird_number", "More"), 
                        sharedPreferences.getBoolean("includePredator", true));
            }
            else if(key.equals("bird_number")) {
                initialize(sharedPreferences.getString("bird_number", "More"), 
                        sharedPreferences.getBoolean("includePredator", true));
            }
            else if(key.equals("enableWind")) {
                mWindEnabled = sharedPreferences.getBoolean(key, false);
                if(mEnvironment == null)
                    initialize(sharedPreferences.getString("bird_number", "More"), 
                            sharedPreferences.getBoolean("includePredator", true));
                else {
                    // With a built environment only the accelerometer and icon alpha change; the
                    // wind itself is applied in updateInput.
                    mAccelerometer.setEnabled(mWindEnabled);
                    if(mAccelerometer.mEnabled)
                        mWindPaint.setAlpha(255);
                    else
                        mWindPaint.setAlpha(50);
                }
            }
            else if(key.equals("saveWindState"))
                mSaveWindState = sharedPreferences.getBoolean(key, false);
            else if(key.equals("flockSeeksCenterOnResume"))
                mFlockSeekCenterOnResume = sharedPreferences.getBoolean(key, false);
        }

        /**
         * Reuses an existing scene and environment but always replaces both flocks and the
         * predator, so all bird state is lost on every call.
         */
        private void initialize(String numberOfBirds, boolean includePredator) {
            int small;
            int large;
            
            //create scene
            if(mScene == null) {
                    mScene = new SceneWinter();
            }
            mScene.mUseLargeBirds = mUseLargerBirds;

            //create environment
            if(mEnvironment == null)
                mEnvironment = new Environment();
            mEnvironment.mAllowPerching = mAllowPerching;
            
            // The accelerometer follows the preference directly, and the icon alpha follows the
            // accelerometer's resulting state.
            mAccelerometer.setEnabled(mWindEnabled);
            if(mAccelerometer.mEnabled)
                mWindPaint.setAlpha(255);
            else
                mWindPaint.setAlpha(50);
            
            //create flocks and predators
            small = 30;
            // Defaults of 30 and 70 birds, used for "More" and for any unrecognised value.
            large = 70;
            
            //set up cases for all birds
            if(numberOfBirds.equals("Few")) {
                small = 10;
                large = 30;
            }
            else if(numberOfBirds.equals("Lots")) {
                small = 100;
                large = 200;
            }

            // Flock 0 is the small one and flock 1 the large; e.g. "Lots" gives 100 and 200 birds.
            mFlocks = new Flock[2];
            mFlocks[0] = new Flock(mEnvironment, mScene, small);
            mFlocks[1] = new Flock(mEnvironment, mScene, large);
            
            // Cleared first so turning the predator off leaves nothing for updateScene and
            // updateFrame to step.
            mPredators = null;
            if(includePredator) {
                mPredators = new Animal[1];
                // The predator is built around the larger flock only.
                mPredators[0] = new PredatorWinter(mFlocks[1]);
            }
            
            // Fresh clocks so the new flocks do not start with a large elapsed time.
            mLastUpdateTime = SystemClock.uptimeMillis();
            mLastFrameTime = mLastUpdateTime;

            // Reapplies the last known size and offset; if no surface change has been seen yet
            // these are still zero.
            mScene.onScreenSizeChanged(mLastWidth, mLastHeight);
            mScene.onScreenOffsetChanged(mLastXOffset, mLastYOffset);
            RunGC();
        }

        private void update() {
            long currentTime = SystemClock.uptimeMillis();
            // Milliseconds to seconds: an 80 ms gap gives 0.08.
            float elapsedTime = (currentTime - mLastUpdateTime) / 1000.0f;
            mLastUpdateTime = currentTime;
            
            // Input comes first so a tap's scatter or seek takes effect in this same step.
            updateInput();
            updateScene(elapsedTime);
            
            // Dropping any queued post keeps a single chain even when update is called directly.
            mHandler.removeCallbacks(mUpdate);
            if (mVisible) {
                mHandler.postDelayed(mUpdate, UPDATE_DELAY);
            }
        }
        
        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            
            try {
                // When no canvas is available the frame is skipped, but the chain still reposts
                // below.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    long currentTime = SystemClock.uptimeMillis();
                    float elapsedTime = (currentTime - mLastFrameTime) / 1000.0f;
                    mLastFrameTime = currentTime;
                    
                    updateFrame(canvas, elapsedTime);
                }
            }
            finally {
                // Unlocks only a canvas actually obtained; finally posts it even if drawing
                // throws.
                if(canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
            
            mHandler.removeCallbacks(mDraw);
            if (mVisible) {
                mHandler.postDelayed(mDraw, FRAME_DELAY);
            }
        }
        
        private void updateInput() {
            if(mTapDetected) {
                //we have tapped the screen; a tap on the wind icon toggles the wind
                if(mWindEnabled && mEnvironment.mWindIconBounds.contains(mTapX, mTapY)) {
                    mAccelerometer.setEnabled(mAccelerometer.mEnabled == false);
                    if(mAccelerometer.mEnabled)
                        mWindPaint.setAlpha(255);
                    else {
                        mWindPaint.setAlpha(50);
                        // Clears the environment's wind, because setWind below stops being called
                        // once the accelerometer is off.
                        mEnvironment.disableWind();
                    }
                }
                
                //scatter the flock, then seek if it's a double tap
                if(mTapScattersFlock)
                    scatterFlocks(mTapX, mTapY);
                //did we detect a double tap?
                if(mTapTime - mLastTapTime < MAXIMUM_DOUBLE_TAP_DELAY) {
                    //if tap was close to the last tap, we have a double tap, yay
                    if(Math.abs(mTapX - mLastTapX) < MAXIMUM_SCATTER_TAP_DISTANCE
                            && Math.abs(mTapY - mLastTapY) < MAXIMUM_SCATTER_TAP_DISTANCE) {
                        //move to tap location
                        if(mDoubleTapAttractsFlock)
                            seekFlocks(mTapX, mTapY);
                    }
                }
                //finished processing this tap.
                mLastTapTime = mTapTime;
                // Every processed tap becomes the reference for the next double-tap check, even
                // one that hit the wind icon.
                mLastTapX = mTapX;
                mLastTapY = mTapY;
                mTapDetected = false;
            }

            //now handle input using accelerometer.
            if(mWindEnabled && mAccelerometer.mEnabled) {
                // Tilt becomes horizontal wind only, pitch in landscape and roll in portrait; roll
                // 45 gives -45 / 90 * 30 = -15, and 90 gives -30.
                if(mScene.mIsLandscape)
                    mEnvironment.setWind(-mAccelerometer.mPitch / 90.0f * Environment.MAXIMUM_WIND, 0, 0);
                else
                    mEnvironment.setWind(-mAccelerometer.mRoll / 90.0f * Environment.MAXIMUM_WIND, 0, 0);
            }
        }
        
        /**
         * Steps all flocks before the predators with the same elapsed seconds.
         */
        private void updateScene(float elapsedTime) {
            int i;
            
            //update the birds
            if(mFlocks != null) {
                for(i = 0; i < mFlocks.length; i++)
                    mFlocks[i].update(elapsedTime);
            }
            if(mPredators != null) {
                for(i = 0; i < mPredators.length; i++)
                    mPredators[i].update(elapsedTime);
            }
        }
        
        private void updateFrame(Canvas canvas, float elapsedTime) {
            int i;
            
            // Drawing order sets the layering: background, flocks, predators, foreground, then the
            // wind icon on top.
            mScene.drawBackground(canvas);
            //now draw the flocks
            if(mFlocks != null) {
                for(i = 0; i < mFlocks.length; i++)
                    mFlocks[i].draw(canvas, elapsedTime);
            }
            //now draw predators
            if(mPredators != null) {
                for(i = 0; i < mPredators.length; i++)
                    mPredators[i].draw(canvas, elapsedTime);
            }
            
            mScene.drawForeground(canvas);

            if(mWindEnabled) {
                // Icon x is used as is while y is scaled by mYScale and shifted 10 pixels down in
                // landscape.
                canvas.drawBitmap(mWindImage, mEnvironment.mWindIconBounds.left, 
                        mEnvironment.mWindIconBounds.top * mScene.mYScale +
                        ((mScene.mIsLandscape) ? 10 : 0), mWindPaint);
                        
            }
        }
        
        /**
         * Tests each flock separately, so one tap can kill one bird in each flock and scatter
         * both.
         */
        private void scatterFlocks(float x, float y) {
            //find all the closest objects to this point and figure out which flock they're in.
            //then tell the flock to scatter around that point.
            Bird closest;
            int i;
            
            mTapLocation.setValues(x, y, 0.0f);
            
            for(i = 0; i < mFlocks.length; i++) {
                //set z to the currently active flock's center of projected mass.
                //this ensures us we only scatter on-screen birds.
                    mTapLocation.mZ = mFlocks[i].mCenterOfProjectedMass.mZ;
                closest = mFlocks[i].getClosestLiveBird(mTapLocation);
                // Hit test uses the projected screen position, within 50 pixels on each axis; a
                // tap with no bird that close leaves the flock unchanged.
                if(closest != null &&
                        Math.abs(mTapLocation.mX - closest.mProjectedPosition.mX) < MAXIMUM_SCATTER_TAP_DISTANCE &&
                        Math.abs(mTapLocation.mY - closest.mProjectedPosition.mY) < MAXIMUM_SCATTER_TAP_DISTANCE) {
                    //only kill the bird and scatter the flock if we actually hit it
                    closest.die();
                    mFlocks[i].startScatter(mTapLocation, SCATTER_TIME);
                }
            }
        }
        
        private void seekFlocks(float x, float y) {
            int i;
            
            // Depth 100 stays only when large birds are on; otherwise each flock gets its own
            // center-of-mass depth below.
            mTapLocation.setValues(x, y, 100.0f);
            
            for(i = 0; i < mFlocks.length; i++) {
                //unless large birds are used, seek at the flock's own depth
                if(mScene.mUseLargeBirds == false)
                    mTapLocation.mZ = mFlocks[i].mCenterOfMass.mZ;
                // The same mTapLocation instance goes to every flock, with its z changed between
                // calls.
                mFlocks[i].startSeek(mTapLocation, SEEK_TIME);
            }
        }
    }
}
