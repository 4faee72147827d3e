/*
 * Photo module wired to the camera1 classes. onInit puts in camera1 versions of the controller and
 * of the view, photo and preview plugins after the base setup. onCreateView inflates the module
 * layout and registers for key events. onPictureTaken saves the JPEG bytes it receives.
 */
package mirimex.snake.camera.camera1;

import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.modules.BasePhotoModule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Camera1 variant of the photo module; the plugins it needs are created in onInit.
 */
public class PhotoModuleLegacy extends BasePhotoModule {

    public static String TAG = PhotoModuleLegacy.class.getSimpleName();

    @Override
    protected void onInit() {
        // Called first, so the fields assigned below are the ones left in place.
        super.onInit();
        // Every plugin here is the camera1 variant, since they cast the shared camera wrapper to
        // Camera1Wrapper.
        mCameraController = new Camera1Controller(mContext);
        mCameraViewPlugin = new CameraViewPluginLegacy();
        mPhotoPlugin = new PhotoPluginLegacy();
        mPreviewPlugin = new PreviewPluginLegacy();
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

    @Override
    protected synchronized void onPictureTaken(Object jpeg) {
        // The base handler runs before the availability check, so it sees every picture, including
        // the ones dropped below.
        super.onPictureTaken(jpeg);
        LogHelper.log(TAG, "onPictureTaken");
        // When the service is unavailable the photo is dropped, with no spinner and no save.
        if (!isServiceAvailable())
            return;

        showGallerySpinner();
        // The cast relies on the camera1 photo plugin handing over the JPEG byte array.
        savePhoto((byte[]) jpeg);
    }
}
