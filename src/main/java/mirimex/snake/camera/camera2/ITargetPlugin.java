/*
 * Before each new session the preview plugin calls updateTarget when targetNeedsUpdate is true,
 * and getMode selects targets for the video request.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.camera.plugins.IPreviewPlugin;

import android.view.Surface;

/**
 * A plugin with an output of the capture session: getSurface is added to the session, getTarget
 * (when not null) to the repeating request as well.
 */
public interface ITargetPlugin {
    Surface getSurface();
    Surface getTarget();
    boolean targetNeedsUpdate();
    void updateTarget();
    IPreviewPlugin.Mode getMode();
}
