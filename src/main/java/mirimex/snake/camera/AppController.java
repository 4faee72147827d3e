/*
 * The hosting activity shares its long-lived services, ads and UI with fragments and plugins
 * through this interface. MainActivity implements it and creates each service once in onCreate.
 */
package mirimex.snake.camera;

import mirimex.snake.camera.ad.AdHelper;
import mirimex.snake.camera.ad.AdHouse;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.gallery.GalleryController;
import mirimex.snake.camera.media.SoundClips;
import mirimex.snake.camera.ui.AppUi;
import mirimex.snake.camera.utils.LocationManager;
import mirimex.snake.camera.utils.MotionManager;
import mirimex.snake.camera.utils.OrientationManager;

import android.os.HandlerThread;

/**
 * What the hosting activity gives its fragments, modules and plugins.
 */
public interface AppController {
    /**
     * The controller of the camera page's module, null while there is none.
     */
    ICameraController getCameraController();

    /**
     * One started thread shared by all background work; users post to its looper and never quit it.
     */
    HandlerThread getBackgroundThread();

    SoundClips getSoundManager();
    MotionManager getMotionManager();
    LocationManager getLocationManager();
    OrientationManager getOrientationManager();
    GalleryController getGalleryController();
    /**
     * MainActivity narrows this to MainUi and finds it by fragment tag, so it can be null until
     * that fragment is attached.
     */
    AppUi getAppUi();
    AdHelper adHelper();
    AdHouse adHouse();
}
