/*
 * Supplies the camera1 preview view and ties the camera to its surface lifecycle. initView creates
 * a SurfaceCameraView and registers this plugin on its holder. surfaceCreated then opens the
 * camera, and surfaceChanged passes the surface's new size to the controller. Nothing happens when
 * the surface is destroyed.
 */
package mirimex.snake.camera.camera1;

import mirimex.snake.camera.camera.plugins.BaseCameraViewPlugin;
import mirimex.snake.camera.camera.ui.SurfaceCameraView;

import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Camera view of the camera1 path: a SurfaceView whose holder is the preview display. The camera
 * opens once the surface exists.
 */
public class CameraViewPluginLegacy extends BaseCameraViewPlugin implements SurfaceHolder.Callback {

    public static String TAG = CameraViewPluginLegacy.class.getSimpleName();

    @Override
    public void initView(ViewGroup previewContainer) {
        super.initView(previewContainer);
        SurfaceCameraView view = new SurfaceCameraView(previewContainer.getContext());
        view.getHolder().addCallback(this);
        mCameraView = view;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogHelper.log(TAG, "surfaceCreated");
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mCameraController.onViewSizeChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
