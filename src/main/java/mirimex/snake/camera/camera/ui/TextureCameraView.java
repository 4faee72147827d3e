/*
 * TextureView subclass with no behavior of its own. Its constructors pass straight to the
 * platform, so it can be created in code or inflated from layout XML with attributes and a style.
 */
package mirimex.snake.camera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class TextureCameraView extends TextureView {
    public TextureCameraView(Context context) {
        super(context);
    }

    public TextureCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextureCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
