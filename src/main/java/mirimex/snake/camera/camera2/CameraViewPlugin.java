/*
 * Creates a TextureCameraView and opens the camera once both start has run and the view's
 * SurfaceTexture exists, whichever comes second. The Surface handed to the capture session is
 * wrapped lazily from that texture and dropped when the texture is replaced or destroyed. After
 * camera setup, on settings changes and on view resizes, the texture's buffer is set to the
 * current preview size.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.camera.plugins.BaseCameraViewPlugin;
import mirimex.snake.camera.camera.ui.TextureCameraView;
import mirimex.snake.camera.utils.Size;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Shows the preview in a TextureCameraView; the camera opens once its SurfaceTexture is there.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraViewPlugin extends BaseCameraViewPlugin implements TextureView.SurfaceTextureListener {
    public static String TAG = CameraViewPlugin.class.getSimpleName();

    protected SurfaceTexture mSurfaceTexture;
    protected Surface mSurface;

    @Override
    public void initView(ViewGroup previewContainer) {
        super.initView(previewContainer);
        TextureCameraView view = new TextureCameraView(previewContainer.getContext());
        view.setSurfaceTextureListener(this);
        mCameraView = view;
    }

    @Override
    public void start() {
        super.start();
        // Set before the availability check so a texture arriving later through
        // onSurfaceTextureAvailable still opens the camera.
        mIsSetup = true;
        if (((TextureView) mCameraView).isAvailable()) {
            mSurfaceTexture = ((TextureView) mCameraView).getSurfaceTexture();
            openCamera();
        }
    }

    @Override
    public synchronized Surface getSurface() {
        // Created once per texture; onSurfaceTextureAvailable clears it so the next call wraps the
        // new texture.
        if (mSurface == null && mSurfaceTexture != null) {
            mSurface = new Surface(mSurfaceTexture);
        }
        return mSurface;
    }

    @Override
    public void onPostSetupCamera() {
        setBufferSize();
    }

    @Override
    public void onSettingsChanged() {
        setBufferSize();
    }

    /**
     * The camera writes frames of the preview size; the view scales them.
     */
    protected synchronized void setBufferSize() {
        Size size = mCameraController.getPreviewSettings().getCurrentPreviewSize();
        // Skipped while no texture exists or no preview size has been chosen yet.
        if (mSurfaceTexture != null && size != null) {
            mSurfaceTexture.setDefaultBufferSize(size.width(), size.height());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LogHelper.log(TAG, "onSurfaceTextureAvailable " + width + "x" + height);
        synchronized (this) {
            mSurfaceTexture = surface;
            mSurface = null;
        }
        // Before start only the texture is stored; start then opens the camera.
        if (mIsSetup) {
            openCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The view resets the buffer size to its own on a size change.
        if (mIsSetup && mCameraController.isAvailable()) {
            setBufferSize();
            mCameraController.onViewSizeChanged(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogHelper.log(TAG, "onSurfaceTextureDestroyed");
        synchronized (this) {
            if (mSurface != null) {
                mSurface.release();
            }
            mSurface = null;
            mSurfaceTexture = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
