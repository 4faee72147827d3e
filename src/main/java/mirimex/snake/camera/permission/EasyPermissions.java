/*
 * Forwards a permission result to the PermissionCallbacks object, which ignores it unless the
 * request code is its own.
 */
package mirimex.snake.camera.permission;

public class EasyPermissions {
    /**
     * Hands a fragment's permission answer to the callbacks that made the request.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  PermissionCallbacks callbacks) {
        callbacks.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
