/*
 * Callbacks a paged UI gets as pages change or as it is shown or hidden.
 */
package mirimex.snake.camera.ui;

import mirimex.snake.camera.camera.modules.IModule;

public interface BaseUi extends IModule {
    void onUiChanging();
    void onUiVisibilityChanged(boolean state);
}
