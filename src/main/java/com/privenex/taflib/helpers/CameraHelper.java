/*
 * Queries the legacy camera API for the number of cameras and whether both a back and a front one
 * exist.
 */
package com.privenex.taflib.helpers;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public final class CameraHelper {
    private CameraHelper() {
    }

    public static int getCamera1Count() {
        return Camera.getNumberOfCameras();
    }

    /**
     * True when the device has both a back and a front camera.
     */
    public static boolean areBothCamerasSupported() {
        boolean back = false, front = false;
        // One CameraInfo is reused, each getCameraInfo call overwriting it; a device with no
        // cameras returns false.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < getCamera1Count(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) back = true;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) front = true;
        }
        return back && front;
    }
}
