/*
 * Camera screen contract that adds access to the active camera controller.
 */
package mirimex.snake.camera.camera;

import mirimex.snake.camera.ui.BaseUi;

/**
 * The camera page of the pager.
 */
public interface CameraUi extends BaseUi {
    ICameraController getCameraController();
}
