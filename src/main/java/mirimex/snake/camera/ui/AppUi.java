/*
 * Contract for the screen host: reports the active module type, exposes the camera, gallery and
 * current UIs, shows either one, switches modules and locks swiping.
 */
package mirimex.snake.camera.ui;

import mirimex.snake.camera.camera.CameraUi;
import mirimex.snake.camera.gallery.GalleryUi;

public interface AppUi {
    public static final int MODULE_PHOTO = 1;
    public static final int MODULE_VIDEO = 2;
    public static final int MODULE_FX = 3;

    public int getCurrentModuleType();
    public CameraUi getCameraUi();
    public void showCameraUi();

    public GalleryUi getGalleryUi();
    public void showGalleryUi();

    public BaseUi getCurrentUi();

    public void toggleUiSwiping(boolean toggle);
    public void selectModule(int id);

}
