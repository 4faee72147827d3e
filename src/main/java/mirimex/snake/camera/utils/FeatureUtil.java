/*
 * Answers what this build and device offer: hasAds is fixed for this flavor, and useCamera2Api
 * probes each camera through CameraManager to choose between the camera2 and camera1 paths.
 */
package mirimex.snake.camera.utils;

import mirimex.snake.camera.App;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.privenex.taflib.helpers.LogHelper;

/**
 * What this build of the app offers and which camera API it drives.
 */
public class FeatureUtil {
    public static String TAG = FeatureUtil.class.getSimpleName();

    /**
     * This flavor carries ads; whether they are shown also depends on App.isPro.
     */
    public static boolean hasAds() {
        return true;
    }

    /**
     * True when a camera2 camera reports a hardware level above LEGACY; otherwise the camera1
     * modules are used.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean useCamera2Api() {
        // Before Lollipop the camera2 classes are absent, so the probe is skipped.
        if (!ApiHelper.isLOrHigher()) return false;
        try {
            CameraManager manager = (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                Integer level = manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // The first camera at any level other than LEGACY, such as LIMITED or FULL,
                // decides the result; a null level is passed over.
                if (level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                    return true;
            }
        } catch (Exception e) {
            // Any failure while querying the cameras falls through to false, so the camera1 path
            // is used.
            LogHelper.logx(e);
        }
        return false;
    }
}
