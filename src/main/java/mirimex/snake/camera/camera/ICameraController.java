/*
 * Defines the contract that modules and plugins use to reach the camera without knowing which API
 * backs it. It covers lifecycle calls (setup, open, close, switch, release), listener registration
 * with four callbacks, plugin registration, the separate preview, picture and record
 * CameraSettings objects, and camera identity queries. onSetupCameraParams receives the settings
 * as one array of CameraSettings. Errors are reported through emitError as an int code, which
 * reaches listeners through onCameraError.
 */
package mirimex.snake.camera.camera;

import mirimex.snake.camera.AppController;
import mirimex.snake.camera.camera.plugins.IPlugin;

/**
 * One camera path (camera1 or camera2): opens the camera, holds its capabilities and the preview,
 * picture and record settings, and drives the registered plugins.
 */
public interface ICameraController {

    /**
     * Every callback is an empty default, so a listener overrides only what it needs.
     */
    class Listener {
        public void onCameraOpened(String camId) {
        }

        public void onSetupCameraParams(CameraSettings[] previewPictureRecord) {
        }

        public void onPostSetupCamera() {
        }

        public void onCameraError(int error) {
        }
    }

    void setup(AppController appController);
    void release();
    void addListener(Listener listener);
    void removeListener(Listener listener);
    void registerPlugin(IPlugin plugin);

    int getState();
    boolean isAvailable();
    void openCamera(String id);
    void closeCamera();
    void switchCamera();
    void emitError(int errorCode);
    void onViewSizeChanged(int width, int height);
    void onSettingsChanged();

    CameraCapabilities getCameraCapabilities();
    CameraCapabilities getCamCapabilities();
    ICameraWrapper getCameraWrapper();
    CameraSettings getPreviewSettings();
    CameraSettings getPictureSettings();
    CameraSettings getRecordSettings();
    CameraSettings getSettings();

    String getCamId();
    String getNextCamId();
    String getFirstCamId();
    int getCameraCount();
    boolean isFrontCamera();
    void setZoomRatio(float ratio);
}
