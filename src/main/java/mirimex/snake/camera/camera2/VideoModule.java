/*
 * The camera2 video module: onInit sets up a Camera2Controller with the camera view, video and
 * preview plugins of this package, and onCreateView inflates the main layout and makes it receive
 * key events.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.modules.BaseVideoModule;
import mirimex.snake.camera.camera.plugins.IPreviewPlugin;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Camera2 variant of the video module; the plugins it needs are created in onInit.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoModule extends BaseVideoModule {
    public static String TAG = VideoModule.class.getSimpleName();

    @Override
    protected void onInit() {
        super.onInit();
        mCameraController = new Camera2Controller(mContext);
        mCameraViewPlugin = new CameraViewPlugin();
        mVideoPlugin = new VideoPlugin();
        mPreviewPlugin = new PreviewPlugin();
        // VIDEO mode makes the preview request look for a video target, which VideoPlugin supplies
        // while recording.
        mPreviewPlugin.setMode(IPreviewPlugin.Mode.VIDEO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.module_main, container, false);
        initView(v);

        // To detect key events.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);

        return v;
    }
}
