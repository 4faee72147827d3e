/*
 * Declares what a camera module exposes: its viewport, a view-ready callback, tap handling and two
 * menu icon resources.
 */
package mirimex.snake.camera.camera.modules;

import mirimex.snake.camera.camera.ui.IViewPort;

import android.view.MotionEvent;

public interface IModule {
    public IViewPort getViewPort();
    public void onViewInitialized();

    public boolean onSingleTapUp(MotionEvent e);

    public int getMenuIconRes();
    public int getSubMenuIconRes();

}
