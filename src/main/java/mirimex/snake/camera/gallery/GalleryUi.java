/*
 * Contract for a gallery screen that can load and clear its contents.
 */
package mirimex.snake.camera.gallery;

import mirimex.snake.camera.ui.BaseUi;

public interface GalleryUi extends BaseUi {

    void loadGallery();
    void clearGallery();

}
