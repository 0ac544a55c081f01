/*
 * Checks the rules that the engine's jobs rest on, one unit at a time, without the wallpaper host.
 * Each test gets a fresh resource manager, a random source seeded with 5, a 480 x 800 scene, an
 * environment and a small flock. bird() makes loose birds with no behaviours, so a single rule can
 * be applied to them and its exact push read from the velocity. Together the tests cover the oct
 * tree, bird motion and slots, flock timers, the predator, each steering behaviour, wind and scene
 * scaling.
 */
package com.meltanor.winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: the oct tree, birds, flocks, behaviours and the scene. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private SceneWinter scene;
    private Environment environment;
    private Flock flock;

    /**
     * The static resource manager must be set before SceneWinter is built, because the scene loads
     * its bitmaps through it.
     */
    @Before
    public void build() {
        FlockWallpaper.mResourceManager = new ResourceManager(RuntimeEnvironment.getApplication());
        FlockWallpaper.mRandom = new Random(5);
        scene = new SceneWinter();
        scene.onScreenSizeChanged(480, 800);
        environment = new Environment(true);
        flock = new Flock(environment, scene, 3);
    }

    /** A bird of the flock with no behaviours, standing still where it is drawn. */
    private Bird bird(float x, float y, float z) {
        // Copying the position into the projected position puts the bird on screen at its world x
        // and y, as screen-based rules such as perching and closest-bird see it.
        Bird bird = new Bird(flock);
        bird.mPosition.setValues(x, y, z);
        bird.mPosition.copyTo(bird.mProjectedPosition);
        return bird;
    }

    @Test
    public void octTreeSortsPositionsIntoLeavesOfAtMostFivePerPass() {
        // Size 8 is the full width, so the root's half size is 4; a point with a negative x, y or
        // z falls in the Left, Up or Back child.
        OctTree tree = new OctTree(new Vector3d(0, 0, 0), new Vector3d(8, 8, 8), 0, 1);
        assertSame(tree.mTrees[OctTree.BackUpLeft], tree.getTree(new Vector3d(-1, -1, -1)));
        assertSame(tree.mTrees[OctTree.BackUpRight], tree.getTree(new Vector3d(1, -1, -1)));
        assertSame(tree.mTrees[OctTree.ForwardDownLeft], tree.getTree(new Vector3d(-1, 1, 1)));
        // A coordinate equal to the centre goes to the positive side, so the origin lands in
        // ForwardDownRight.
        assertSame(tree.mTrees[OctTree.ForwardDownRight], tree.getTree(new Vector3d(0, 0, 0)));
        // Two levels deep: the centre moves 0 -> 2 -> 3 and the half size 4 -> 2 -> 1, so (3, 3,
        // 3) sits in the grandchild centred at 3.
        OctTree deep = new OctTree(new Vector3d(0, 0, 0), new Vector3d(8, 8, 8), 0, 2);
        OctTree corner = deep.getTree(new Vector3d(3, 3, 3));
        assertSame(deep.mTrees[OctTree.ForwardDownRight].mTrees[OctTree.ForwardDownRight], corner);
        assertEquals(3, corner.mCenter.mX, 0);
        assertEquals(1, corner.mHalfSize.mX, 0);

        // Six birds in one spot share a leaf, but the leaf keeps only the first five inserted in
        // pass 1.
        Bird[] birds = new Bird[6];
        for (int i = 0; i < 6; i++) {
            birds[i] = bird(460 + i, 380, 190);
            flock.mOctTree.insert(birds[i], 1);
        }
        OctTree leaf = flock.mOctTree.getTree(birds[0].mPosition);
        assertNull(leaf.mTrees);
        assertEquals(5, leaf.mObjectNumber);
        assertEquals(Arrays.asList(birds).subList(0, 5), Arrays.asList(leaf.mObjects));
        // Inserting with a new pass number (2) resets the leaf's count first, so stale entries
        // from pass 1 are dropped and the new bird takes slot 0.
        flock.mOctTree.insert(birds[5], 2);
        assertEquals(1, leaf.mObjectNumber);
        assertSame(birds[5], leaf.mObjects[0]);

        // One update of a flock made without a count places its bird in the leaf that holds its
        // position.
        Flock single = new Flock(environment, scene);
        single.update(0.1f);
        assertSame(single.mBirds[0], single.mOctTree.getTree(single.mBirds[0].mPosition).mObjects[0]);
    }

    /**
     * Slots 0 to 5 hold general behaviours, 6 holds seek and 7 holds scatter; a flock bird's six
     * general slots are already full, so a seventh is dropped.
     */
    @Test
    public void birdKeepsSeekAndScatterInTheirSlotsAndAtMostSixOthers() {
        Bird bird = flock.mBirds[0];
        Behavior seventh = new BehaviorCohesion();
        BehaviorSeek seek = new BehaviorSeek();
        BehaviorScatter scatter = new BehaviorScatter();
        bird.addBehavior(seventh);
        bird.addBehavior(scatter);
        bird.addBehavior(seek);
        assertFalse(Arrays.asList(bird.mBehaviors).contains(seventh));
        assertSame(seek, bird.mBehaviors[6]);
        assertSame(scatter, bird.mBehaviors[7]);
        // After slot 1 is removed, the test expects slot 1 to be filled again, while removing seek
        // empties only slot 6.
        bird.removeBehavior(bird.mBehaviors[1]);
        bird.removeBehavior(seek);
        assertNotNull(bird.mBehaviors[1]);
        assertNull(bird.mBehaviors[6]);
        assertSame(scatter, bird.mBehaviors[7]);
    }

    @Test
    public void birdSpeedIsClampedTo100Or200WhileBursting() {
        Bird bird = bird(200, 200, 200);
        // (300, 400) has a length of 500; clamping to 100 scales it by 1/5, which gives an x of
        // 60.
        bird.mVelocity.setValues(300, 400, 0);
        bird.update(0.1f);
        assertEquals(100, bird.mVelocity.getLength(), 0.01);
        assertEquals(60, bird.mVelocity.mX, 0.01);
        // A behaviour that only sets mIsBursting raises the speed limit to 200.
        bird.addBehavior(new Behavior() {
            @Override
            public void apply(Animal animal) {
                animal.mIsBursting = true;
            }
        });
        bird.mVelocity.setValues(300, 400, 0);
        bird.update(0.1f);
        assertEquals(200, bird.mVelocity.getLength(), 0.01);
    }

    @Test
    public void pauseSkipsBehavioursUntilItEndsAndStepsOverASecondAreIgnored() {
        Bird bird = bird(200, 200, 200);
        bird.addBehavior(new BehaviorWind(5, 0, 0));
        bird.mIsPaused = true;
        bird.mPauseTimeRemainingInS = 0.5f;
        // A step over one second is ignored entirely, so the pause still has 0.5 s left.
        bird.update(1.5f);
        assertEquals(0.5f, bird.mPauseTimeRemainingInS, 0);
        // The first 0.3 s step leaves the bird paused with no wind applied; the second uses up the
        // 0.5 s, and the wind of 5 acts only on the following update.
        bird.update(0.3f);
        assertTrue(bird.mIsPaused);
        assertEquals(0, bird.mVelocity.mX, 0);
        bird.update(0.3f);
        assertFalse(bird.mIsPaused);
        bird.update(0.1f);
        assertEquals(5, bird.mVelocity.mX, 0);

        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Drawing also moves the bird by velocity times step; the 1.5 s step is ignored, while 0.1
        // s moves it 5 * 0.1 = 0.5.
        bird.draw(canvas, 1.5f);
        assertEquals(200, bird.mPosition.mX, 0);
        bird.draw(canvas, 0.1f);
        assertEquals(200.5f, bird.mPosition.mX, 0.001);
    }

    @Test
    public void deathAnimationEndsAfter24Frames() {
        Bird bird = bird(200, 200, 200);
        bird.die();
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // At 0.05 s per frame, 23 frames leave the bird dying and the 24th ends the animation.
        for (int frame = 0; frame < 23; frame++)
            bird.draw(canvas, 0.05f);
        assertTrue(bird.mIsDying);
        bird.draw(canvas, 0.05f);
        assertFalse(bird.mIsDying);
        // Dying a second time does not restart the animation on a bird that is already dead.
        bird.die();
        assertFalse(bird.mIsDying);
    }

    @Test
    public void closestLiveBirdIsByScreenDistance() {
        Bird[] birds = flock.mBirds;
        birds[0].mProjectedPosition.setValues(10, 10, 0);
        birds[1].mProjectedPosition.setValues(0, 15, 0);
        // The far world position of bird 1 makes no difference; only projected positions decide,
        // and once it dies the next closest is bird 0.
        birds[1].mPosition.setValues(900, 900, 400);
        birds[2].mProjectedPosition.setValues(100, 100, 0);
        assertSame(birds[1], flock.getClosestLiveBird(new Vector3d()));
        birds[1].die();
        assertSame(birds[0], flock.getClosestLiveBird(new Vector3d()));
    }

    /**
     * Starting a scatter cancels a running seek and clears slot 6; the 0.5 s scatter outlasts 0.3
     * s but has ended by 0.6 s and empties slot 7.
     */
    @Test
    public void scatterEndsSeekAndEachEndsOnItsTime() {
        Vector3d point = new Vector3d(100, 100, 0);
        flock.startSeek(point, 3);
        flock.startScatter(point, 0.5f);
        assertFalse(flock.mShouldSeek);
        assertNull(flock.mBirds[0].mBehaviors[6]);
        assertSame(flock.mBehaviorScatter, flock.mBirds[0].mBehaviors[7]);
        flock.update(0.3f);
        assertTrue(flock.mShouldScatter);
        flock.update(0.3f);
        assertFalse(flock.mShouldScatter);
        assertNull(flock.mBirds[0].mBehaviors[7]);
        flock.startSeek(point, 3);
        // Three steps of 0.9 s (2.7 s) keep the 3 s seek running, and the fourth (3.6 s) ends it.
        for (int i = 0; i < 3; i++)
            flock.update(0.9f);
        assertTrue(flock.mShouldSeek);
        flock.update(0.9f);
        assertFalse(flock.mShouldSeek);
        assertNull(flock.mBirds[0].mBehaviors[6]);
    }

    @Test
    public void predatorDivesWhenRestedAndNearThenKillsOrRunsOutOfEnergy() {
        PredatorWinter predator = new PredatorWinter(flock);
        BehaviorDiveAttack dive = new BehaviorDiveAttack();
        Bird prey = flock.mBirds[0];
        prey.mPosition.setValues(200, 200, 200);
        flock.mCenterOfMass.setValues(200, 200, 200);
        predator.mPosition.setValues(220, 200, 200);
        // An energy of 99 is not enough to start a dive even when the predator is near.
        predator.mEnergy = 99;
        dive.apply(predator);
        assertNull(predator.mPrey);
        // With full energy of 100 but 160 units from the flock's centre of mass, there is still no
        // dive.
        predator.mEnergy = 100;
        predator.mPosition.setValues(360, 200, 200);
        dive.apply(predator);
        assertNull(predator.mPrey);

        // At 20 units it dives on bird 0: the velocity points at the prey (x = -10) and the
        // predator bursts.
        predator.mPosition.setValues(220, 200, 200);
        dive.apply(predator);
        assertSame(prey, predator.mPrey);
        assertEquals(-10, predator.mVelocity.mX, 0);
        assertTrue(predator.mIsBursting);
        // About 11.4 units from the prey (sqrt(81 + 25 + 25)) the predator kills it, drops its
        // prey, spends all its energy and stops.
        predator.mPosition.setValues(209, 205, 195);
        dive.apply(predator);
        assertFalse(prey.mIsAlive);
        assertNull(predator.mPrey);
        assertEquals(0, predator.mEnergy, 0);
        assertEquals(0, predator.mVelocity.getLength(), 0);

        // With no energy left and the prey far away, the predator gives up the chase, the bird
        // lives and the burst ends.
        Bird next = flock.mBirds[1];
        predator.mPrey = next;
        next.mPosition.setValues(300, 300, 300);
        dive.apply(predator);
        assertNull(predator.mPrey);
        assertTrue(next.mIsAlive);
        assertFalse(predator.mIsBursting);
    }

    /**
     * A bird ignores a predator that its flock has not registered through setPredator.
     */
    @Test
    public void birdsFleeAHuntingPredatorWithin55Units() {
        Bird bird = bird(200, 200, 200);
        PredatorWinter predator = new PredatorWinter(flock);
        BehaviorFlee flee = new BehaviorFlee();
        predator.mPosition.setValues(240, 200, 200);
        flee.apply(bird);
        assertEquals(0, bird.mVelocity.mX, 0);
        // Once registered and 40 units away along x, the predator makes the bird flee by 10 the
        // other way and burst.
        flock.setPredator(predator);
        flee.apply(bird);
        assertEquals(-10, bird.mVelocity.mX, 0);
        assertTrue(bird.mIsBursting);
        // At 56 units the predator is outside the 55-unit range, so the velocity stays at -10; a
        // paused bird does not flee at all.
        predator.mPosition.setValues(256, 200, 200);
        flee.apply(bird);
        bird.mIsPaused = true;
        predator.mPosition.setValues(240, 200, 200);
        flee.apply(bird);
        assertEquals(-10, bird.mVelocity.mX, 0);
    }

    /**
     * 87.5% of 800 is 700, so a projected y of 699 changes nothing and 701 starts perching.
     */
    @Test
    public void perchingStartsPast87AndAHalfPercentAndPausesOnlyWhenAllowed() {
        Bird bird = bird(200, 0, 200);
        BehaviorPerching perching = new BehaviorPerching();
        flock.mUptimeInMS = bird.mLastPause + 2000;
        bird.mVelocity.setValues(10, 10, 10);
        bird.mProjectedPosition.mY = 699;
        perching.apply(bird);
        assertEquals(10, bird.mVelocity.mY, 0);
        // When perching is not allowed, a low bird is turned upward instead: y becomes -50 and x
        // becomes 0, with no pause.
        bird.mProjectedPosition.mY = 701;
        environment.mAllowPerching = false;
        perching.apply(bird);
        assertFalse(bird.mIsPaused);
        assertEquals(-50, bird.mVelocity.mY, 0);
        assertEquals(0, bird.mVelocity.mX, 0);
        environment.mAllowPerching = true;
        // Only 900 ms after the last pause is too soon; at 2000 ms the bird pauses with a fixed
        // velocity for less than 5 s.
        flock.mUptimeInMS = bird.mLastPause + 900;
        perching.apply(bird);
        assertFalse(bird.mIsPaused);
        flock.mUptimeInMS = bird.mLastPause + 2000;
        perching.apply(bird);
        assertTrue(bird.mIsPaused && bird.mVelocityFixed);
        assertTrue(bird.mPauseTimeRemainingInS < 5);
    }

    /**
     * The neighbours are 4 and 11 units away along x; only the one closer than 10 pushes, giving
     * -12.
     */
    @Test
    public void separationPushesFromNeighboursCloserThan10EverySixthCall() {
        Bird bird = bird(460, 380, 190);
        flock.mOctTree.insert(bird, 1);
        flock.mOctTree.insert(bird(464, 380, 190), 1);
        flock.mOctTree.insert(bird(471, 380, 190), 1);
        BehaviorSeparation separation = new BehaviorSeparation();
        separation.apply(bird);
        assertEquals(-12, bird.mVelocity.mX, 0);
        // Calls two to six change nothing, and the seventh pushes again, so separation acts on
        // every sixth call.
        for (int i = 0; i < 5; i++)
            separation.apply(bird);
        assertEquals(-12, bird.mVelocity.mX, 0);
        separation.apply(bird);
        assertEquals(-24, bird.mVelocity.mX, 0);
    }

    @Test
    public void steeringRulesPushAsFarAsTheirGaps() {
        Bird bird = bird(100, 100, 100);
        // A scatter point 210 units away is out of range; one 10 units away pushes the bird back
        // by 300.
        flock.mScatterLocation.setValues(310, 100, 100);
        new BehaviorScatter().apply(bird);
        assertEquals(0, bird.mVelocity.mX, 0);
        flock.mScatterLocation.setValues(110, 100, 100);
        new BehaviorScatter().apply(bird);
        assertEquals(-300, bird.mVelocity.mX, 0);

        bird.mVelocity.setValues(0, 0, 0);
        // A seek point 40 units away adds 120 along x, and a second call with the point 20 units
        // away leaves x at 84.
        flock.mSeekLocation.setValues(140, 100, 100);
        new BehaviorSeek().apply(bird);
        assertEquals(120, bird.mVelocity.mX, 0);
        flock.mSeekLocation.setValues(120, 100, 100);
        new BehaviorSeek().apply(bird);
        assertEquals(84, bird.mVelocity.mX, 0.001);

        bird.mVelocity.setValues(0, 0, 0);
        // The centre of mass 50 units away adds 5 (one tenth of the gap); with no live birds
        // counted, cohesion adds nothing.
        flock.mCenterOfMass.setValues(150, 100, 100);
        new BehaviorCohesion().apply(bird);
        assertEquals(5, bird.mVelocity.mX, 0);
        flock.mNumberOfLiveBirds = 0;
        new BehaviorCohesion().apply(bird);
        assertEquals(5, bird.mVelocity.mX, 0);
        // The mean velocity of 29 against the bird's 5 is a gap of 24, and alignment adds 2,
        // giving 7.
        flock.mMeanVelocity.setValues(29, 0, 0);
        new BehaviorAlignment().apply(bird);
        assertEquals(7, bird.mVelocity.mX, 0);
    }

    @Test
    public void stayOnCanvasTurnsBirdsBackFromEveryEdge() {
        BehaviorStayOnCanvas stay = new BehaviorStayOnCanvas();
        // Beyond the low limits on every axis (x -1, y 10, z 40), each axis gets +20.
        Bird bird = bird(-1, 10, 40);
        stay.apply(bird);
        assertEquals(20, bird.mVelocity.mX, 0);
        assertEquals(20, bird.mVelocity.mY, 0);
        assertEquals(20, bird.mVelocity.mZ, 0);
        // Beyond the high limits (x 1001, y 790, z 460), each axis gets -20.
        bird = bird(1001, 790, 460);
        stay.apply(bird);
        assertEquals(-20, bird.mVelocity.mX, 0);
        assertEquals(-20, bird.mVelocity.mY, 0);
        assertEquals(-20, bird.mVelocity.mZ, 0);
        // With the scene's x offset at -2, the same x of 1001 at mid-height is inside the limits,
        // so nothing is added.
        scene.mXOffset = -2;
        bird = bird(1001, 400, 200);
        stay.apply(bird);
        assertEquals(0, bird.mVelocity.getLength(), 0);
    }

    /**
     * The environment adds nothing until wind is set, adds the wind once per apply, and adds
     * nothing again after disableWind.
     */
    @Test
    public void windIsAddedToEveryAnimalOnlyWhileSet() {
        Bird bird = bird(200, 200, 200);
        environment.apply(bird);
        environment.setWind(-15, 0, 0);
        environment.apply(bird);
        assertEquals(-15, bird.mVelocity.mX, 0);
        environment.disableWind();
        environment.apply(bird);
        assertEquals(-15, bird.mVelocity.mX, 0);
    }

    @Test
    public void sceneIgnoresZeroSizesAndScrollsTheForegroundWindow() {
        // A 0 x 0 size is ignored and the width stays 480.
        scene.onScreenSizeChanged(0, 0);
        assertEquals(480, scene.mScreenBounds.width(), 0);
        // In landscape 800 x 480, the foreground is 1000 x 150 with its top at 480 - 150 = 330,
        // and the y scale is 480 / 800 = 0.6.
        scene.onScreenSizeChanged(800, 480);
        assertTrue(scene.mIsLandscape);
        assertEquals(1000, scene.mForeground.mImage.getWidth());
        assertEquals(150, scene.mForeground.mImage.getHeight());
        assertEquals(330, scene.mForeground.mScreenWindow.top, 0);
        assertEquals(0.6f, scene.mYScale, 0.0001);
        // Offset 0.5 of the 1000 - 800 = 200 px spare width gives 100.
        scene.onScreenOffsetChanged(0.5f, 0);
        assertEquals(100, scene.mForeground.mImageWindow.left, 0);
        assertEquals(100, scene.mXOffset, 0);
        // Resizing keeps the offset fraction: 0.5 * (1000 - 700) = 150.
        scene.onScreenSizeChanged(700, 480);
        assertEquals(1000, scene.mForeground.mImage.getWidth());
        assertEquals(150, scene.mForeground.mImageWindow.left, 0);
    }
}
