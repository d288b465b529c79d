package com.jalvirio.creativedesigns;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The tests' one shared helper: idling the main looper until a condition holds, and input files. */
public class TestSupport {

    /** Runs what the main looper has due, and the next frames (layout passes). */
    public static void idle() {
        // Advancing the clock by 40 ms, rather than only running what is already due, lets delayed
        // posts and frame callbacks fire as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    /** Idles the main looper while background work (image loading, saving) finishes. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 200 rounds, about 4 s of real sleep and 8 s of looper time, then fails
        // the test.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            // A real sleep gives background threads time to run, since idling only moves the
            // looper's own clock.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met");
    }

    /** A PNG file of the given size in one colour. */
    public static File pngFile(File dir, String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
