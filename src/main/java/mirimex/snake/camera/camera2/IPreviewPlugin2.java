/*
 * Extends the preview plugin contract with registration of target plugins whose surfaces join the
 * session, a photo plugin, and access to the current capture session.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.camera.plugins.IPhotoPlugin;
import mirimex.snake.camera.camera.plugins.IPreviewPlugin;

import android.hardware.camera2.CameraCaptureSession;

/**
 * Camera2 preview plugin: owns the capture session that the target plugins' surfaces join.
 */
public interface IPreviewPlugin2 extends IPreviewPlugin {
    void addTargetPlugin(ITargetPlugin plugin);
    void removeTargetPlugin(ITargetPlugin plugin);
    void setPhotoPlugin(IPhotoPlugin plugin);
    CameraCaptureSession getCaptureSession();
}
