/*
 * Gives the default values of the camera settings as interface constants, which are implicitly
 * public, static and final.
 */
package mirimex.snake.camera.prefs;

import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.utils.Size;

/**
 * The default settings. UNSET values are filled per camera once its capabilities are known
 * (FlavoredModule.setupPreferences, BaseVideoModule).
 */
public interface FlavoredDefaultPrefs {
    /**
     * Null: the first camera is chosen when the camera opens.
     */
    String CAMERA_ID = null;
    String SOUND_STYLE = SoundStyleValues.STYLE_1;

    /**
     * One shared 0 by 0 size stands for a size not chosen yet, so the video, picture and preview
     * defaults are all the same instance.
     */
    Size UNSET_SIZE = new Size(0, 0);
    Size VIDEO_SIZE = UNSET_SIZE;
    Size PICTURE_SIZE = UNSET_SIZE;
    Size PREVIEW_SIZE = UNSET_SIZE;

    CameraCapabilities.FlashMode FLASH_MODE = CameraCapabilities.FlashMode.UNSET;
    CameraCapabilities.FocusMode FOCUS_MODE = CameraCapabilities.FocusMode.UNSET;
    CameraCapabilities.SceneMode SCENE_MODE = CameraCapabilities.SceneMode.AUTO;
    CameraCapabilities.WhiteBalance WHITE_BALANCE = CameraCapabilities.WhiteBalance.AUTO;
}
