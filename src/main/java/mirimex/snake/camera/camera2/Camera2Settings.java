/*
 * Camera settings that also carry the camera2 active array, handing both to
 * Camera2RequestSettingsSet.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.camera.CameraSettings;

import android.graphics.Rect;

/**
 * Camera settings of one camera2 device; the active array is what zoom and areas map onto.
 */
public class Camera2Settings extends CameraSettings {
    protected Rect mActiveArray;

    public Camera2Settings(Rect activeArray) {
        mActiveArray = activeArray;
    }

    /**
     * The request values of the settings as they are now.
     */
    public Camera2RequestSettingsSet getRequestSettings() {
        // Builds a new snapshot on each call, so settings changed later need another call.
        return new Camera2RequestSettingsSet(this, mActiveArray);
    }
}
