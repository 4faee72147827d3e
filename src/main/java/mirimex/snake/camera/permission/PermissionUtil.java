/*
 * Lists the permission groups the app uses and checks or requests them. A check needs only a
 * context. A request is handed to a PermissionCallbacks, so what is actually asked for is the
 * array that object was built with, not the group the method name refers to.
 */
package mirimex.snake.camera.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {
    public static String TAG = PermissionUtil.class.getSimpleName();

    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Camera, microphone (video sound, whistle control) and storage (the album).
     */
    public static final String[] MAIN_PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * True only when every permission in the array is granted; an empty array gives true.
     */
    public static boolean hasPermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * The request goes through the callbacks' fragment, which gets the answer in its
     * onRequestPermissionsResult; the context is not needed for it.
     */
    public static void requestMainPermissions(Context context, PermissionCallbacks callbacks) {
        callbacks.request();
    }

    /**
     * As with requestMainPermissions, the context is not used.
     */
    public static void requestLocationPermissions(Context context, PermissionCallbacks callbacks) {
        callbacks.request();
    }
}
