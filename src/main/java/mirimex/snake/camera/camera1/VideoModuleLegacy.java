/*
 * Builds the video module for the older Camera API. It pairs a Camera1Controller with the legacy
 * view, video and preview plugins, inflates the main layout as a key-event target, and tunes the
 * camera settings for recording: it chooses a video focus mode and NV21 preview frames.
 */
package mirimex.snake.camera.camera1;

import mirimex.snake.camera.App;
import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.CameraSettings;
import mirimex.snake.camera.camera.modules.BaseVideoModule;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VideoModuleLegacy extends BaseVideoModule {

    public static String TAG = mirimex.snake.camera.camera1.VideoModuleLegacy.class.getSimpleName();

    @Override
    protected void onInit(){

        // The base init runs first; the legacy components are created after it.
        super.onInit();


        mCameraController = new Camera1Controller(mContext);
        mCameraViewPlugin = new CameraViewPluginLegacy();
        mVideoPlugin = new VideoPluginLegacy();
        mPreviewPlugin = new PreviewPluginLegacy();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.module_main, container, false);
        initView(v);

        // To detect key events.
        v.setFocusableInTouchMode(true);
        // The view must hold focus for the key listener below to receive key events.
        v.requestFocus();
        v.setOnKeyListener(this);

        return v;
    }


    @Override
    protected synchronized void setupCameraSettings(CameraSettings s){
        super.setupCameraSettings(s);
        String camId = mCameraController.getCamId();
        CameraCapabilities capabilities = mCameraController.getCamCapabilities();


        // Starts from the focus mode stored for this camera id; only CONTINUOUS_PICTURE is
        // changed.
        CameraCapabilities.FocusMode focusMode = App.getSettings().getFocusMode(camId);

        // Prefer continuous video focus over continuous picture focus when recording.
        if( focusMode == CameraCapabilities.FocusMode.CONTINUOUS_PICTURE
                && capabilities.supports(CameraCapabilities.FocusMode.CONTINUOUS_VIDEO)){
            s.setFocusMode(CameraCapabilities.FocusMode.CONTINUOUS_VIDEO);
        }

        // NV21 is chosen only when the camera lists it; otherwise the preview format is left as
        // the base setup set it.
        if(capabilities.getSupportedPreviewFormats().contains(ImageFormat.NV21)){
            s.setPreviewFormat(ImageFormat.NV21);
        }
    }
}
