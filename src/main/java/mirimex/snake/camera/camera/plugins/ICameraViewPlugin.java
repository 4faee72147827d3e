/*
 * Contract for the plugin that builds the camera view inside a container and exposes that view and
 * its Surface.
 */
package mirimex.snake.camera.camera.plugins;

import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

public interface ICameraViewPlugin extends IPlugin{
    void initView(ViewGroup container);

    View getCameraView();
    Surface getSurface();
}
