/*
 * Runs the photo screen on the Camera2 API. onInit creates the Camera2 controller and plugins.
 * onCreateView builds the layout and routes hardware keys to the module. onPictureTaken copies
 * each captured Image into a byte buffer and saves it. setupCameraSettings replaces any preview
 * size larger than the sensor's active pixel array.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.CameraSettings;
import mirimex.snake.camera.camera.modules.BasePhotoModule;
import mirimex.snake.camera.utils.Size;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.taflib.helpers.LogHelper;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PhotoModule extends BasePhotoModule {
    public static String TAG = PhotoModule.class.getSimpleName();

    @Override
    protected void onInit() {
        super.onInit();
        // These are assigned after super.onInit(), so any values the base sets for these fields
        // are replaced by the Camera2 implementations.
        mCameraController = new Camera2Controller(mContext);
        mCameraViewPlugin = new CameraViewPlugin();
        mPhotoPlugin = new PhotoPlugin();
        mPreviewPlugin = new PreviewPlugin();
    }





////////////////////////////////////////////////////////
//////////////        Overriden
///////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.module_main, container, false);
        initView(view);

        // The view must be focusable in touch mode and hold focus, or the key listener set below
        // gets no events.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnKeyListener(this);

        return view;
    }

    @Override
    protected synchronized void onPictureTaken(Object image) {
        super.onPictureTaken(image);
        LogHelper.log(TAG, "onPictureTaken");
        // When the service is unavailable the image is dropped, although the base handler above
        // has already run.
        if (!isServiceAvailable())
            return;

        showGallerySpinner();

        // PhotoPlugin closes the Image as soon as its listeners return, so the pixel data is
        // copied out here, synchronously, before saving.
        savePhoto(Cam2Util.readImageBuffer((Image) image));
    }





    @Override
    protected synchronized void setupCameraSettings(CameraSettings settings_) {
        super.setupCameraSettings(settings_);

        String camId = mCameraController.getCamId();
        CameraCapabilities camCapabilities = mCameraController.getCamCapabilities();

        try{
            Size currentSize = settings_.getCurrentPreviewSize();

        // For example, a preview of 4000x3000 against an active array of 3264x2448 is replaced by
        // a default size fitted to the view and bounded by the array. Any exception here is only
        // logged, and the settings keep their old preview size.
        Rect rect = Cam2Util.getCamInfo(camId).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if(currentSize.width() > rect.width() || currentSize.height() > rect.height()){
            Size previewSize = CamUtil.getDefaultPreviewSize(camCapabilities,
                    new Size(mCameraViewPlugin.getCameraView().getWidth(), mCameraViewPlugin.getCameraView().getHeight()),
                    new Size(rect.width(), rect.height()));

            settings_.setPreviewSize(previewSize);
        }}catch (Exception ex){
            LogHelper.logx(ex);
        }
    }

}
