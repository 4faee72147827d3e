/*
 * Contract that exposes a module page's control views, panels and containers, plus its camera area
 * as an ICameraViewPort, so that callers depend on this interface rather than on the page layout.
 */
package mirimex.snake.camera.camera.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * The views of a module page that plugins and menus reach.
 */
public interface IViewPort {
    interface Controls {
        View getSwitchCameraControl();
        View getSettingsControl();
    }

    Controls getControls();
    ViewGroup getZoomControlPanel();
    ICameraViewPort getCameraViewPort();
    ViewGroup getRootView();
    ViewGroup getModuleView();
    ViewGroup getBottomControlPanel();
    ViewGroup getTopControlPanel();
}
