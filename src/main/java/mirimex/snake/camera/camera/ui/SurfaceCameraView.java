/*
 * SurfaceView subclass with no behavior of its own. Its constructors pass straight to the
 * platform, so it can be created in code or inflated from layout XML with attributes and a style.
 */
package mirimex.snake.camera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceCameraView extends SurfaceView {

    public SurfaceCameraView(Context context) {
        super(context);
    }

    public SurfaceCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
