/*
 * A plain View layered over the preview. Graphic subclasses keep the overlay they were created for
 * in mOverlay. Neither class adds drawing code of its own.
 */
package mirimex.snake.camera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view over the camera preview that graphics belong to.
 */
public class GraphicOverlay extends View {
    public static String TAG = GraphicOverlay.class.getSimpleName();

    public abstract static class Graphic {
        protected GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }
    }

    public GraphicOverlay(Context context) {
        super(context);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
