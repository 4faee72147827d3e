/*
 * Launches MainActivity once and writes PNG snapshots of its camera and gallery pages. A real-time
 * idle lets the preview and ads arrive, and snapshot draws the decor view into a bitmap. The
 * qualifiers fix the screen at 360x640 dp at xhdpi, about 720x1280 pixels.
 */
package mirimex.snake.camera;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: MainActivity with the device stand-in's cameras (-Dcamera1only=true for a
 * camera1-only device), the permissions granted and the ad server stand-in running. Writes
 * target/screen-camera.png and, after a swipe to the gallery page, target/screen-gallery.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Boolean.getBoolean reads a system property, false when it is absent, so camera2 is
        // installed unless camera1only is set.
        AppRun.device(!Boolean.getBoolean("camera1only"), AppRun.PERMISSIONS);
        MainActivity activity = AppRun.start().get();
        AppRun.idle(3000);
        snapshot(activity, "screen-camera.png");
        activity.getAppUi().showGalleryUi();
        AppRun.idle(2000);
        snapshot(activity, "screen-gallery.png");
    }

    static void snapshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Finishes drawable state transitions so the capture shows their end states.
        root.jumpDrawablesToCurrentState();
        // Uses the decor view's laid-out size: 360x640 dp at xhdpi (2x) gives 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws if target does not exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
