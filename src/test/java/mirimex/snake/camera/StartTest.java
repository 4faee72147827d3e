/*
 * Starts the app on a device with camera2 and checks that the first page is the photo module with
 * all its controls shown and a preview running. It then moves the pager to the gallery and back.
 * shown() is true only when all six controls in CONTROLS are visible.
 */
package mirimex.snake.camera;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;

import mirimex.snake.camera.camera2.PhotoModule;
import mirimex.snake.camera.ui.MainUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Camera2Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final int[] CONTROLS = {R.id.shutter_btn, R.id.iv_menu, R.id.module_menu, R.id.iv_gallery,
            R.id.iv_settings, R.id.iv_cameraToggle};

    /**
     * isShown also needs every ancestor visible, so a page moved off screen by the pager reads
     * false.
     */
    static boolean shown(View page) {
        for (int id : CONTROLS)
            if (!page.findViewById(id).isShown()) return false;
        return true;
    }

    @Test
    public void cameraPageThenGalleryBySwipe() throws Exception {
        AppRun.device(true, AppRun.PERMISSIONS);
        MainUi ui = AppRun.start().get().getAppUi();
        assertTrue(ui.getCameraUi() instanceof PhotoModule);
        View page = ((Fragment) ui.getCameraUi()).getView();
        // A repeating request from camera2 marks the preview as running.
        AppRun.waitFor("preview and controls", 5000, () -> Camera2Device.sLastRepeatingRequest != null && shown(page));

        // Page 1 is the gallery; the camera page's shutter must then be hidden.
        ui.getPager().setCurrentItem(1);
        AppRun.idle(300);
        assertSame(ui.getGalleryUi(), ui.getCurrentUi());
        assertTrue(((Fragment) ui.getGalleryUi()).getView().findViewById(R.id.toolbar).isShown());
        assertFalse(page.findViewById(R.id.shutter_btn).isShown());
        ui.getPager().setCurrentItem(0);
        // Returning to page 0 must bring all the camera controls back.
        AppRun.waitFor("controls back", 2000, () -> shown(page));
    }
}
