/*
 * Shared holder of the current camera2 device, set by package code when a device opens; all access
 * is synchronized so readers on other threads see the latest device or null.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.camera.ICameraWrapper;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraDevice;
import android.os.Build;

/**
 * Holds the opened CameraDevice; closed while it holds none. One wrapper serves every camera the
 * controller opens, so plugins that keep it see the current device.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Wrapper implements ICameraWrapper {
    public static String TAG = Camera2Wrapper.class.getSimpleName();

    protected CameraDevice mCameraDevice;

    public synchronized CameraDevice getCameraDevice() {
        return mCameraDevice;
    }

    synchronized void setCameraDevice(CameraDevice device) {
        mCameraDevice = device;
    }

    @Override
    public synchronized boolean isOpen() {
        return mCameraDevice != null;
    }

    @Override
    public synchronized void close() {
        // Clearing the field after closing makes a second close a no-op and isOpen false.
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }
}
