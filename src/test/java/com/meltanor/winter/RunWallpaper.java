/*
 * Runs the wallpaper from a script, one step a line, through WallpaperHost:
 *   mvn -q test -Dtest=RunWallpaper -Dscript=FILE
 * Steps: start, size W H, pref KEY VALUE, show, hide, wait SECONDS, tap X Y [HOLD_MS [X2 Y2]],
 * tilt AZIMUTH PITCH ROLL, scroll XOFFSET, shot FILE.png, state, settings FILE.png,
 * click KEY [ENTRY], destroy. Blank lines and # comments are skipped. Real pixels need NATIVE
 * graphics, which Robolectric's native runtime offers on Linux x86_64 only; pom.xml sets it there
 * through robolectric.graphicsMode when a script is given. The display is tall enough for the
 * settings screen to show all its preferences.
 */
package com.meltanor.winter;

import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class RunWallpaper {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null)
            fail("give the script with -Dscript=FILE");
        List<String> lines = Files.readAllLines(Paths.get(script));
        WallpaperHost host = new WallpaperHost();
        for (int number = 1; number <= lines.size(); number++) {
            String line = lines.get(number - 1).trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            try {
                step(host, line.split("\\s+"));
            } catch (Exception e) {
                System.out.println(script + ":" + number + ": " + line + ": " + e);
                throw new AssertionError(script + ":" + number + ": " + line, e);
            }
        }
    }

    private static void step(WallpaperHost host, String[] w) throws Exception {
        int n = w.length;
        switch (w[0] + "/" + n) {
        case "start/1": host.start(); break;
        case "size/3": host.size(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
        case "pref/3": host.pref(w[1], w[2]); break;
        case "show/1": host.visible(true); break;
        case "hide/1": host.visible(false); break;
        case "wait/2": host.waitFor(Double.parseDouble(w[1])); break;
        case "tap/3": case "tap/4": case "tap/6":
            float x = Float.parseFloat(w[1]);
            float y = Float.parseFloat(w[2]);
            host.tap(x, y, n > 3 ? Long.parseLong(w[3]) : 100,
                    n > 4 ? Float.parseFloat(w[4]) : x, n > 4 ? Float.parseFloat(w[5]) : y);
            break;
        case "tilt/4":
            host.tilt(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]));
            break;
        case "scroll/2": host.scroll(Float.parseFloat(w[1])); break;
        case "shot/2": host.shot(host.mFrame, w[1]); break;
        case "state/1": System.out.println("state: " + host.state()); break;
        case "settings/2":
            System.out.print(host.settings());
            host.shot(host.settingsImage(), w[1]);
            break;
        case "click/2": case "click/3": host.click(w[1], n > 2 ? w[2] : null); break;
        case "destroy/1": host.destroy(); break;
        default: throw new IllegalArgumentException("unknown step or wrong number of words");
        }
    }
}
