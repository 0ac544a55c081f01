/*
 * Drives the wallpaper through WallpaperHost, the way Android would, and checks one job per test.
 * Each test shows the engine at a screen size, then sends preferences, taps, tilts, scrolls and
 * waits through the host. It then reads the engine's private fields by reflection to see the
 * result. The helpers share one host per test instance. Each test seeds the static random source
 * first, so bird placement repeats between runs.
 */
package com.meltanor.winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Paint;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** One test a job, each through the wallpaper as Android runs it (WallpaperHost). */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A fresh host for each test, because JUnit creates a new instance per test method; show() or
     * start() must run on it before any engine field is read.
     */
    private final WallpaperHost host = new WallpaperHost();

    /**
     * Seed 3 gives every test the same bird positions, so the bird that onScreen() picks and the
     * predator's hunt come out the same on each run.
     */
    @Before
    public void seed() {
        FlockWallpaper.mRandom = new Random(3);
    }

    /**
     * Start, size, then visibility, in this order; the frame and update counts in the tests are
     * measured from the point this returns.
     */
    private void show(int width, int height) {
        host.start();
        host.size(width, height);
        host.visible(true);
    }

    /**
     * Reads a private engine field by name through Robolectric reflection; the caller's target
     * type is an unchecked cast, so a wrong type fails where the value is used.
     */
    private <T> T engine(String name) {
        return ReflectionHelpers.getField(host.mEngine, name);
    }

    private Flock flock(int index) {
        return this.<Flock[]>engine("mFlocks")[index];
    }

    private SceneWinter scene() {
        return engine("mScene");
    }

    /**
     * The wind's x component, which tilting drives and which hiding, destroying or switching the
     * sensor off sets back to 0.
     */
    private float windX() {
        BehaviorWind wind = ReflectionHelpers.getField(engine("mEnvironment"), "mWind");
        return wind.mWindVector.mX;
    }

    /**
     * The wind icon's alpha: 255 while the sensor is on and 50 while it is off, as the tilt, hide
     * and destroy tests expect.
     */
    private int windAlpha() {
        return this.<Paint>engine("mWindPaint").getAlpha();
    }

    private boolean sensorOn() {
        return this.<AccelerometerReader>engine("mAccelerometer").mEnabled;
    }

    /**
     * Counts the living birds in a flock; a tapped bird or the predator's prey drops this by one.
     */
    private static int live(Flock flock) {
        int live = 0;
        for (Bird bird : flock.mBirds)
            live += bird.mIsAlive ? 1 : 0;
        return live;
    }

    /** A live bird well inside a 480 x 800 screen, where a tap can reach it. */
    private static Bird onScreen(Flock flock) {
        // The margins keep a tapped bird away from the edges: 60 px at each side, 110 px at the
        // top and 150 px at the bottom (800 - 650).
        for (Bird bird : flock.mBirds)
            if (bird.mIsAlive && bird.mVisible && bird.mProjectedPosition.mX > 60 && bird.mProjectedPosition.mX < 420
                    && bird.mProjectedPosition.mY > 110 && bird.mProjectedPosition.mY < 650)
                return bird;
        throw new AssertionError("no bird on screen");
    }

    /**
     * A 100 ms press that starts and ends on the bird's projected point counts as a quick tap; the
     * 0.1 s wait lets the engine act on it before the caller checks.
     */
    private void tapOn(Bird bird) {
        host.tap(bird.mProjectedPosition.mX, bird.mProjectedPosition.mY, 100,
                bird.mProjectedPosition.mX, bird.mProjectedPosition.mY);
        host.waitFor(0.1);
    }

    /**
     * start() alone, without a size or visibility, already loads the bitmaps and builds the scene,
     * both flocks (30 and 70 birds) and one predator.
     */
    @Test
    public void startLoadsImagesAndBuildsSceneFlocksAndPredator() {
        host.start();
        Bitmap wind = FlockWallpaper.mResourceManager.getBitmap(R.drawable.wind);
        assertEquals(50, wind.getWidth());
        assertEquals(50, wind.getHeight());
        assertEquals(800, scene().mBackground.mImage.getHeight());
        assertEquals(1000, scene().mForeground.mImage.getWidth());
        assertTrue(engine("mEnvironment") instanceof Environment);
        assertEquals(30, flock(0).mBirds.length);
        assertEquals(70, flock(1).mBirds.length);
        assertTrue(this.<Animal[]>engine("mPredators")[0] instanceof PredatorWinter);
    }

    /**
     * Over 3 s the test expects 120 draws, one every 25 ms (3 / 0.025), and 37 flock updates, one
     * every 80 ms (3 / 0.08 = 37.5), each within one.
     */
    @Test
    public void visibleEngineUpdatesEvery80msAndDrawsEvery25msAndBirdsMove() {
        show(480, 800);
        host.pref("enableWind", "true");
        Bird bird = flock(1).mBirds[0];
        float x = bird.mPosition.mX;
        int frames = host.mFramesDrawn;
        int iterations = flock(1).mIteration;
        host.waitFor(3);
        assertEquals(120, host.mFramesDrawn - frames, 1);
        assertEquals(37, flock(1).mIteration - iterations, 1);
        assertTrue(x != bird.mPosition.mX);
        // The last frame's draw calls: background, birds and predator, foreground, wind icon.
        String[] drawn = shadowOf(host.mFrame).getDescription().split("\n");
        assertEquals("Bitmap", drawn[0]);
        assertTrue(drawn.length > 3 && drawn[1].contains("scaled by"));
        // The next-to-last draw is the foreground, scaled to 999 x 250 on a 480 x 800 screen; the
        // last one is the wind icon drawn at a point.
        assertTrue(drawn[drawn.length - 2].startsWith("Bitmap scaled to 999 x 250 with filter true transformed by Matrix"));
        assertTrue(drawn[drawn.length - 1].startsWith("Bitmap at ("));
    }

    /**
     * 720 / 480 = 1.5, so the 1000 px foreground becomes about 1500 px wide; its top at 880 is
     * 1280 - 400, which puts its bottom on the screen's bottom edge.
     */
    @Test
    public void surfaceSizeScalesBackgroundAndBottomAlignsForeground() {
        show(720, 1280);
        assertEquals(720, scene().mBackground.mImage.getWidth());
        assertEquals(1280, scene().mBackground.mImage.getHeight());
        assertEquals(1500, scene().mForeground.mImage.getWidth(), 1);
        assertEquals(400, scene().mForeground.mImage.getHeight());
        assertEquals(880, scene().mForeground.mScreenWindow.top, 0);
        host.size(1280, 720);
        assertTrue(scene().mIsLandscape);
        assertEquals(1600, scene().mForeground.mImage.getWidth());
    }

    /**
     * A scroll redraws at once, adding exactly one frame without waiting for the 25 ms loop.
     */
    @Test
    public void scrollingMovesForegroundAndBirdsAndRedrawsAtOnce() {
        show(720, 1280);
        int frames = host.mFramesDrawn;
        host.scroll(1.0f);
        assertEquals(frames + 1, host.mFramesDrawn);
        // An offset of 1.0 scrolls to the right end, so both the image window and the scene offset
        // sit at the foreground width minus the screen width.
        float right = scene().mForeground.mImage.getWidth() - 720;
        assertEquals(right, scene().mForeground.mImageWindow.left, 0.01);
        assertEquals(right, scene().mXOffset, 0.01);
        Bird bird = flock(0).mBirds[0];
        // Projection subtracts the scroll offset and scales by 256 / z; at z = 256 a bird appears
        // exactly offset pixels to the left.
        assertEquals((bird.mPosition.mX - right) * 256 / bird.mPosition.mZ, bird.mProjectedPosition.mX, 0.01);
    }

    /**
     * A tap kills the bird under it (70 -> 69) and scatters the flock; the scatter ends within 0.5
     * s, and the dying animation ends within a further second.
     */
    @Test
    public void quickTapOnBirdKillsItAndScattersItsFlockForHalfASecond() {
        show(480, 800);
        host.waitFor(1);
        Flock flock = flock(1);
        tapOn(onScreen(flock));
        assertEquals(69, live(flock));
        assertTrue(flock.mShouldScatter);
        Bird dead = null;
        for (Bird bird : flock.mBirds)
            dead = bird.mIsAlive ? dead : bird;
        assertTrue(dead.mIsDying);
        host.waitFor(0.5);
        assertFalse(flock.mShouldScatter);
        host.waitFor(1);
        assertFalse(dead.mIsDying);

        // With scattering switched off, the second tap neither kills nor scatters, so the count
        // stays at 69.
        host.pref("touchScattersFlock", "false");
        tapOn(onScreen(flock));
        assertEquals(69, live(flock));
        assertFalse(flock.mShouldScatter);
    }

    /**
     * Two quick taps 0.1 s apart make a double tap; both flocks then seek the exact tapped point
     * and stop seeking within 3 s.
     */
    @Test
    public void doubleTapMakesBothFlocksSeekThePointForThreeSeconds() {
        show(480, 800);
        host.waitFor(1);
        host.tap(240, 780, 100, 240, 780);
        host.waitFor(0.1);
        host.tap(240, 780, 100, 240, 780);
        host.waitFor(0.1);
        for (int i = 0; i < 2; i++) {
            assertTrue(flock(i).mShouldSeek);
            assertEquals(240, flock(i).mSeekLocation.mX, 0);
            assertEquals(780, flock(i).mSeekLocation.mY, 0);
        }
        host.waitFor(3);
        assertFalse(flock(0).mShouldSeek);
        assertFalse(flock(1).mShouldSeek);
    }

    @Test
    public void tiltBlowsWindAndTheIconTurnsItOnAndOff() {
        show(480, 800);
        host.pref("enableWind", "true");
        assertTrue(sensorOn());
        assertEquals(255, windAlpha());
        // A roll of 45 with enableWind on gives a wind x of -15.
        host.tilt(0, 0, 45);
        host.waitFor(0.1);
        assertEquals(-15, windX(), 0.001);
        // (25, 75) lies on the wind icon; tapping it switches the sensor off, dims the icon to
        // alpha 50 and clears the wind.
        host.tap(25, 75, 100, 25, 75);
        host.waitFor(0.1);
        assertFalse(sensorOn());
        assertEquals(50, windAlpha());
        assertEquals(0, windX(), 0);

        // After turning to landscape, the icon is tapped back on, and the same roll with a pitch
        // of 30 gives -10 instead of -15.
        host.size(800, 480);
        host.waitFor(1);
        host.tap(25, 75, 100, 25, 75);
        host.waitFor(0.1);
        host.tilt(0, 30, 45);
        host.waitFor(0.1);
        assertTrue(sensorOn());
        assertEquals(-10, windX(), 0.001);
    }

    /**
     * At most 750 steps of 80 ms (60 s) let the predator rest, chase and kill; the loop stops as
     * soon as the large flock loses a bird.
     */
    @Test
    public void predatorRestsThenDivesAndKillsABirdOfTheLargeFlock() {
        show(480, 800);
        PredatorWinter predator = (PredatorWinter) this.<Animal[]>engine("mPredators")[0];
        boolean chased = false;
        for (int step = 0; step < 750 && live(flock(1)) == 70; step++) {
            // While it chases, the predator's energy stays above -10, and the large flock has this
            // predator as its registered one.
            assertTrue(predator.mPrey == null || predator.mEnergy > -10);
            chased |= predator.mPrey != null;
            if (predator.mPrey != null)
                assertTrue(flock(1).mPredator == predator);
            host.waitFor(0.08);
        }
        assertTrue(chased);
        // Only the large flock is hunted, so the small one keeps all 30 birds, and the kill leaves
        // the predator's energy below 1.
        assertEquals(69, live(flock(1)));
        assertEquals(30, live(flock(0)));
        assertTrue(predator.mEnergy < 1);
    }

    @Test
    public void birdsLowOnTheScreenPerchOnlyWhenAllowed() {
        show(480, 800);
        host.waitFor(1);
        // A double tap near the bottom draws the large flock low on the screen, where perching can
        // start a pause.
        host.tap(240, 790, 100, 240, 790);
        host.tap(240, 790, 100, 240, 790);
        assertTrue(paused(2));
        // The 5 s wait lets the flock spread out again before the second double tap, which must
        // then produce no pause.
        host.pref("allowPerching", "false");
        host.waitFor(5);
        host.tap(240, 790, 100, 240, 790);
        host.tap(240, 790, 100, 240, 790);
        assertFalse(paused(2));
    }

    /** Whether any bird of the large flock pauses within this many seconds. */
    private boolean paused(double seconds) {
        // Samples every 80 ms, so 2 s gives 25 checks.
        for (int step = 0; step < seconds / 0.08; step++) {
            host.waitFor(0.08);
            for (Bird bird : flock(1).mBirds)
                if (bird.mIsPaused)
                    return true;
        }
        return false;
    }

    /**
     * Once every bird of a flock has died, the next update revives the whole flock above the
     * canvas (y <= 0) at depth 256.
     */
    @Test
    public void deadFlockComesBackFromAboveTheCanvas() {
        show(480, 800);
        for (Bird bird : flock(0).mBirds)
            bird.die();
        host.waitFor(0.1);
        assertEquals(30, live(flock(0)));
        for (Bird bird : flock(0).mBirds)
            assertTrue(bird.mPosition.mY <= 0 && bird.mPosition.mZ == 256);
    }

    @Test
    public void hidingStopsEverythingAndShowingRestartsSeeksAndRestoresWind() {
        show(480, 800);
        host.pref("enableWind", "true");
        host.pref("saveWindState", "true");
        host.pref("flockSeeksCenterOnResume", "true");
        host.tilt(0, 0, 90);
        host.waitFor(0.1);
        // Hiding switches the sensor off and zeroes the wind; afterwards neither the draw loop nor
        // the update loop advances.
        host.visible(false);
        assertFalse(sensorOn());
        assertEquals(0, windX(), 0);
        int frames = host.mFramesDrawn;
        int iterations = flock(0).mIteration;
        host.waitFor(1);
        assertEquals(frames, host.mFramesDrawn);
        assertEquals(iterations, flock(0).mIteration);
        // Showing again turns the sensor on; with flockSeeksCenterOnResume set, the flock seeks
        // the screen centre (240, 400 on 480 x 800).
        host.visible(true);
        assertTrue(sensorOn());
        assertEquals(255, windAlpha());
        assertTrue(flock(1).mShouldSeek);
        assertEquals(240, flock(1).mSeekLocation.mX, 0);
        assertEquals(400, flock(1).mSeekLocation.mY, 0);
        host.waitFor(1);
        // One second of drawing after showing again gives 41 frames, within one.
        assertEquals(frames + 41, host.mFramesDrawn, 1);
    }

    /**
     * Nine key/value pairs are applied while the engine runs; destroying and starting again must
     * load the same values from the stored preferences.
     */
    @Test
    public void everyPreferenceAppliesLiveAndLoadsAtStart() {
        host.start();
        String[] changes = {"bird_number", "Lots", "includePredator", "false", "largerBirds", "true",
            "allowPerching", "false", "enableWind", "true", "saveWindState", "true",
            "flockSeeksCenterOnResume", "true", "touchScattersFlock", "false", "doubleTapAttractsFlock", "false"};
        for (int i = 0; i < changes.length; i += 2)
            host.pref(changes[i], changes[i + 1]);
        assertChanged();
        host.destroy();
        host.start();
        assertChanged();
        // "Few" gives 10 and 30 birds, "Lots" gives 100 and 200, and the default is 30 and 70.
        host.pref("bird_number", "Few");
        assertEquals(10, flock(0).mBirds.length);
        assertEquals(30, flock(1).mBirds.length);
    }

    private void assertChanged() {
        assertEquals(100, flock(0).mBirds.length);
        assertEquals(200, flock(1).mBirds.length);
        assertNull(engine("mPredators"));
        assertTrue(scene().mUseLargeBirds);
        assertFalse(this.<Environment>engine("mEnvironment").mAllowPerching);
        assertTrue(sensorOn());
        assertTrue(engine("mSaveWindState"));
        assertTrue(engine("mFlockSeekCenterOnResume"));
        assertFalse(engine("mTapScattersFlock"));
        assertFalse(engine("mDoubleTapAttractsFlock"));
    }

    @Test
    public void settingsScreenShowsThePreferencesAndWritesThemToTheEngine() throws Exception {
        show(480, 800);
        String shown = host.settings();
        // The settings screen lists one line per preference, nine in all.
        assertEquals(9, shown.split("\n").length);
        assertTrue(shown.contains("bird_number | Number of birds | More\n"));
        assertTrue(shown.contains("flockSeeksCenterOnResume | Flocks seek center on resume | false\n"));
        host.click("bird_number", "Lots");
        assertEquals(200, flock(1).mBirds.length);
        host.click("includePredator", null);
        assertNull(engine("mPredators"));
    }

    /**
     * A 400 ms hold, a 60 px drag and two taps 0.6 s apart must each leave every bird alive and
     * start neither a scatter nor a seek.
     */
    @Test
    public void longPressDragMissAndSlowSecondTapDoNothingAndOddSizesAndCountsFallBack() {
        show(480, 800);
        host.waitFor(1);
        Bird bird = onScreen(flock(1));
        float x = bird.mProjectedPosition.mX;
        float y = bird.mProjectedPosition.mY;
        host.tap(x, y, 400, x, y);
        host.waitFor(0.1);
        host.tap(x, y, 100, x + 60, y);
        host.waitFor(0.1);
        host.tap(5, 795, 100, 5, 795);
        host.waitFor(0.6);
        host.tap(5, 795, 100, 5, 795);
        host.waitFor(0.1);
        for (int i = 0; i < 2; i++) {
            assertEquals(flock(i).mBirds.length, live(flock(i)));
            assertFalse(flock(i).mShouldScatter || flock(i).mShouldSeek);
        }
        // With doubleTapAttractsFlock off, even two quick taps start no seek.
        host.pref("doubleTapAttractsFlock", "false");
        host.tap(5, 795, 100, 5, 795);
        host.tap(5, 795, 100, 5, 795);
        host.waitFor(0.1);
        assertFalse(flock(0).mShouldSeek);

        // A 0 x 0 size is ignored and the last size is kept; an unknown bird count such as "Many"
        // falls back to 30 and 70.
        host.size(0, 0);
        assertEquals(480, this.<Integer>engine("mLastWidth").intValue());
        assertEquals(800, scene().mScreenBounds.height(), 0);
        host.pref("bird_number", "Many");
        assertEquals(30, flock(0).mBirds.length);
        assertEquals(70, flock(1).mBirds.length);
    }

    /**
     * After destroy, the sensor is off, the icon is dimmed, no frame or update runs, and a tap is
     * not even recorded.
     */
    @Test
    public void destroyingStopsInputSensorWindAndBothChains() {
        show(480, 800);
        host.pref("enableWind", "true");
        host.waitFor(1);
        Bird bird = onScreen(flock(1));
        host.destroy();
        assertFalse(sensorOn());
        assertEquals(50, windAlpha());
        int frames = host.mFramesDrawn;
        int iterations = flock(1).mIteration;
        tapOn(bird);
        host.waitFor(1);
        assertEquals(frames, host.mFramesDrawn);
        assertEquals(iterations, flock(1).mIteration);
        assertFalse(engine("mTapDetected"));
    }
}
