/*
 * Plays Android's part for the wallpaper under Robolectric: binds FlockWallpaper, asks it for an
 * engine, gives the engine a surface whose canvas draws into a Bitmap, and hands it visibility,
 * touches, orientation-sensor events, home-screen offsets and preference writes as the system
 * would. The engine's own handler chains run on Robolectric's clock. It reads the engine's state
 * for state() and never sets it. RunWallpaper and the tests start the wallpaper through it.
 */
package com.meltanor.winter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.android.internal.view.BaseSurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Calls follow the engine's life: start, then size before any frame can be drawn, then visible,
 * input and waitFor to let frames run, and destroy; settings must come before settingsImage and
 * click, which read mSettings.
 */
public class WallpaperHost {
    public FlockWallpaper mService;
    public FlockWallpaper.FlockWallpaperEngine mEngine;
    public PreferenceActivity mSettings;
    /** The last frame the engine drew, and how many it has drawn. */
    public Bitmap mFrame;
    /**
     * Counts posted canvases, so state() can show whether the engine's draw chain ran during a
     * waitFor.
     */
    public int mFramesDrawn;
    private Sensor mOrientation;
    /**
     * Keeps onSurfaceCreated to one call per surface; start and destroy clear it so the next
     * size() creates the surface again.
     */
    private boolean mSurfaceCreated;

    /** The surface Android would give the engine; its canvas draws into mFrame. */
    private final Surface mSurface = new Surface() {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            // Before size() there is no frame, so the engine is handed no canvas.
            if (mFrame == null)
                return null;
            // Clearing the description makes it hold only the draw calls of the frame about to be
            // drawn.
            if (legacy())
                shadowOf(mFrame).setDescription("");
            return new Canvas(mFrame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            mFramesDrawn++;
        }
    };

    public void start() {
        // Only the first start builds the service and its sensor; later calls reuse both and just
        // make a fresh engine.
        if (mService == null) {
            // Outlives one test in a sandbox, where a new process would start without it.
            FlockWallpaper.mResourceManager = null;
            mService = Robolectric.setupService(FlockWallpaper.class);
            mOrientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
            // Registering the sensor gives tilt() a sensor to address its events to.
            shadowOf(sensorManager()).addSensor(mOrientation);
        }
        mEngine = (FlockWallpaper.FlockWallpaperEngine) mService.onCreateEngine();
        mEngine.onCreate(holder());
        // The new engine has no surface yet, so the next size() must create one.
        mSurfaceCreated = false;
    }

    public void size(int width, int height) {
        BaseSurfaceHolder holder = holder();
        // A zero or negative size keeps the previous frame but still reports the new size to the
        // engine.
        if (width > 0 && height > 0) {
            mFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Legacy graphics records each frame's draw calls in the frame's description and can't
            // blend scaled RGB_565 images into pixels, so there the frame keeps no pixels.
            if (legacy())
                ReflectionHelpers.callInstanceMethod(Shadow.extract(mFrame), "setBufferedImage",
                        ReflectionHelpers.ClassParameter.from(BufferedImage.class, null));
        }
        holder.setSurfaceFrameSize(width, height);
        // The first size after start or destroy attaches the surface and creates it; e.g.
        // size(480, 800) then size(800, 480) calls onSurfaceCreated once and onSurfaceChanged
        // twice.
        if (!mSurfaceCreated) {
            holder.mSurface = mSurface;
            // Set by reflection because no window is attached here to allow drawing.
            ReflectionHelpers.setField(WallpaperService.Engine.class, mEngine, "mDrawingAllowed", true);
            mEngine.onSurfaceCreated(holder);
            mSurfaceCreated = true;
        }
        mEngine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
    }

    public void visible(boolean visible) {
        mEngine.onVisibilityChanged(visible);
    }

    public void waitFor(double seconds) {
        // Advancing the main looper's clock runs every task that falls due, which is what drives
        // the engine's handler chains; 0.0334 seconds rounds to 33 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(seconds * 1000)));
    }

    /** A finger down at (x, y), up after holdMs at (x2, y2); dropped while touch is off. */
    public void tap(float x, float y, long holdMs, float x2, float y2) {
        // Both events share one down time, and waitFor moves the clock, so the up event is stamped
        // holdMs later; tap(…, 200, …) gives down + 200.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(holdMs / 1000.0);
        touch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private void touch(MotionEvent event) {
        // The engine's window flags stand for what the system would honour: with
        // FLAG_NOT_TOUCHABLE set, the event is not delivered.
        int flags = ReflectionHelpers.getField(mEngine, "mWindowFlags");
        if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0)
            mEngine.onTouchEvent(event);
        // Recycled whether or not it was delivered.
        event.recycle();
    }

    public void tilt(float azimuth, float pitch, float roll) {
        // Values follow TYPE_ORIENTATION's order of azimuth, pitch, roll; the timestamp is fixed
        // at 1.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mOrientation).setValues(new float[] {azimuth, pitch, roll})
                .setTimestamp(1L).build());
    }

    public void scroll(float xOffset) {
        // An xOffsetStep of 0.25 describes five home screens at offsets 0, 0.25, 0.5, 0.75 and 1;
        // the y offset and pixel offsets stay 0.
        mEngine.onOffsetsChanged(xOffset, 0.0f, 0.25f, 0.0f, 0, 0);
    }

    /** Writes a preference as the settings screen would: text for bird_number, else a boolean. */
    public void pref(String key, String value) {
        SharedPreferences.Editor editor = mService.getSharedPreferences(
                FlockWallpaper.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        // bird_number is stored as a string, as a list preference keeps it; every other key takes
        // only "true" or "false" and anything else throws before a write.
        if (key.equals("bird_number"))
            editor.putString(key, value);
        else if (value.equals("true") || value.equals("false"))
            editor.putBoolean(key, Boolean.parseBoolean(value));
        else
            throw new IllegalArgumentException("not true or false: " + value);
        // commit rather than apply, so the value is written before the method returns.
        editor.commit();
    }

    public void shot(Bitmap image, String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void destroy() {
        // The surface goes before the engine, in the order the system uses, and the flag is
        // cleared so a later start and size create the surface anew.
        mEngine.onSurfaceDestroyed(holder());
        mSurfaceCreated = false;
        mEngine.onDestroy();
    }

    /** Opens the settings screen that the wallpaper's metadata names, as the picker does. */
    public String settings() throws Exception {
        // Finds the package's wallpaper services by the wallpaper action and takes the first;
        // WallpaperInfo reads its metadata to learn the settings activity.
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(mService.getPackageName());
        WallpaperInfo info = new WallpaperInfo(mService,
                mService.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0));
        Class<? extends Activity> settings = Class.forName(info.getSettingsActivity()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume so its preference screen is
        // built and laid out.
        mSettings = (PreferenceActivity) Robolectric.buildActivity(settings).setup().get();
        StringBuilder lines = new StringBuilder();
        // One line per top-level preference, as key | title | stored value; a value never written
        // prints as null.
        for (int i = 0; i < mSettings.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = mSettings.getPreferenceScreen().getPreference(i);
            Object value = preference.getSharedPreferences().getAll().get(preference.getKey());
            lines.append(preference.getKey()).append(" | ").append(preference.getTitle())
                    .append(" | ").append(value).append('\n');
        }
        return lines.toString();
    }

    /** The settings screen drawn into a Bitmap. */
    public Bitmap settingsImage() {
        View root = mSettings.getWindow().getDecorView();
        // The decor view's size comes from the layout done in settings(); createBitmap rejects a
        // zero width or height.
        Bitmap image = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(image));
        return image;
    }

    /** A finger on a preference of the open settings screen; for a list, then on entry. */
    public void click(String key, String entry) {
        ListView list = mSettings.getListView();
        int position = 0;
        // Walks the list adapter's items to the first whose key matches.
        while (!key.equals(((Preference) list.getAdapter().getItem(position)).getKey()))
            position++;
        press(list, position);
        if (entry != null) {
            // Pressing a list preference opens a dialog; the newest dialog is taken as that one,
            // and the entry's row is found by its display name.
            ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            CharSequence[] names = ((ListPreference) mSettings
                    .findPreference(key)).getEntries();
            press(entries, Arrays.asList(names).indexOf(entry));
        }
    }

    private void press(ListView list, int position) {
        // setSelection scrolls the row into view, and the short wait lets layout place it so
        // getChildAt can find it.
        list.setSelection(position);
        waitFor(0.1);
        // Children are indexed from the first visible row: position 7 with row 4 first visible
        // gives child 3.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The row's centre in window coordinates, which the root view expects for dispatch.
        float x = at[0] + row.getWidth() / 2.0f;
        float y = at[1] + row.getHeight() / 2.0f;
        long down = SystemClock.uptimeMillis();
        View root = row.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(0.05);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The longer wait lets the click handler run and any dialog appear before the caller
        // continues.
        waitFor(0.5);
    }

    /** One line of the engine's state, read from its flocks, predator, wind and scene. */
    public String state() {
        StringBuilder line = new StringBuilder();
        Flock[] flocks = ReflectionHelpers.getField(mEngine, "mFlocks");
        for (Flock flock : flocks) {
            // Counts birds still alive against the flock's configured size, e.g. flock 18/20.
            int live = 0;
            for (Bird bird : flock.mBirds)
                live += bird.mIsAlive ? 1 : 0;
            line.append(String.format("flock %d/%d scatter=%b seek=%b centre=(%.0f,%.0f,%.0f) | ",
                    live, flock.mNumberOfBirds, flock.mShouldScatter, flock.mShouldSeek,
                    flock.mCenterOfMass.mX, flock.mCenterOfMass.mY, flock.mCenterOfMass.mZ));
        }
        Animal[] predators = ReflectionHelpers.getField(mEngine, "mPredators");
        // A null predator array prints none; otherwise only the first predator is read, with
        // coordinates rounded to whole numbers.
        if (predators == null) {
            line.append("predator none | ");
        } else {
            Predator predator = (Predator) predators[0];
            line.append(String.format("predator (%.0f,%.0f,%.0f) energy=%.1f prey=%b | ",
                    predator.mPosition.mX, predator.mPosition.mY, predator.mPosition.mZ,
                    predator.mEnergy, predator.mPrey != null));
        }
        Environment environment = ReflectionHelpers.getField(mEngine, "mEnvironment");
        BehaviorWind wind = ReflectionHelpers.getField(environment, "mWind");
        AccelerometerReader sensor = ReflectionHelpers.getField(mEngine, "mAccelerometer");
        Paint windPaint = ReflectionHelpers.getField(mEngine, "mWindPaint");
        Scene scene = ReflectionHelpers.getField(mEngine, "mScene");
        // Collects wind on/off, the sensor reader's state, wind x, wind paint alpha, orientation
        // and scroll offset, with the host's own frame count at the end.
        line.append(String.format("wind enabled=%b sensor=%b x=%.1f alpha=%d | landscape=%b xoffset=%.0f | frames=%d",
                ReflectionHelpers.<Boolean>getField(mEngine, "mWindEnabled"), sensor.mEnabled,
                wind.mWindVector.mX, windPaint.getAlpha(), scene.mIsLandscape, scene.mXOffset, mFramesDrawn));
        return line.toString();
    }

    private static boolean legacy() {
        // Reads the graphics mode Robolectric set for the running test.
        return ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.LEGACY;
    }

    private BaseSurfaceHolder holder() {
        // The cast reaches setSurfaceFrameSize and mSurface, which the plain SurfaceHolder
        // interface lacks.
        return (BaseSurfaceHolder) mEngine.getSurfaceHolder();
    }

    private SensorManager sensorManager() {
        return (SensorManager) mService.getSystemService(Context.SENSOR_SERVICE);
    }
}
