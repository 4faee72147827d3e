/*
 * Lifecycle contract shared by every camera plugin: setup with the controller and module, start
 * and stop, camera, view and settings notifications, and a readiness check.
 */
package mirimex.snake.camera.camera.plugins;

import mirimex.snake.camera.AppController;
import mirimex.snake.camera.camera.modules.IModule;

public interface IPlugin {

    /**
     *
     * @param controller app controller
     * @param module active module
     */
    void setup(AppController controller,  IModule module);

    void start();
    void onStarted();
    void onViewInitialized();
    void stop();
    void onViewSizeChanged(int w, int h);
    void rollback();
    void onCameraOpened();
    void onPostSetupCamera();
    void onSettingsChanged();
    void onCloseCamera();
    boolean isReady();
}
