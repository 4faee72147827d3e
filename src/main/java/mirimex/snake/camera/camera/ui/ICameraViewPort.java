/*
 * Contract for the camera area of a module page: its camera view, the preview overlay drawn over
 * it, and its root container.
 */
package mirimex.snake.camera.camera.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * The camera part of a module page: the camera view and the overlay drawn over it.
 */
public interface ICameraViewPort {
    View getCameraView();
    GraphicOverlay getPreviewOverlay();
    ViewGroup getRootView();
}
