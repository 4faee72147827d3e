/*
 * Stores camera and app settings in one named shared-preferences file through the get and put
 * helpers of BasePrefsHelper. Global settings use a key alone. Per-camera settings pass the camera
 * id as a second argument, so each camera keeps its own value under the same key name. Enum-like
 * camera options are saved as their integer value and rebuilt with parse, and sizes are saved as
 * strings and rebuilt with Size.fromString. Each getter supplies a fallback used when nothing is
 * stored, and loadDefaultPrefs writes a baseline for the global settings and for each camera that
 * CamUtil lists.
 */
package mirimex.snake.camera.prefs;

import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.utils.Size;

import android.content.Context;

import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelper;

import java.util.Arrays;
import java.util.List;

public class FlavoredSettingsHelper extends BasePrefsHelper {
    public static String TAG = FlavoredSettingsHelper.class.getSimpleName();

    public FlavoredSettingsHelper(Context context) {
        super(context);
    }

    /**
     * Returned by getSharedPreferencesName, so every key below lives in this one file.
     */
    public static String SHARED_PREFERENCES_NAME = "CameraSettingsHelper";

    /**
     * These key strings are what gets persisted, so changing any of them leaves earlier saved
     * values unreachable under the new name. This applies to preWhistleSensitivity too.
     */
    public static String KEY_PREF_CAMERA_ID = "prefCameraId";

    public static String KEY_PREF_FLASH_MODE             = "prefFlashMode";
    public static String KEY_PREF_ENABLE_SHUTTER_SOUND   = "prefEnableShutterSound";
    public static String KEY_PREF_WHITE_BALANCE          = "prefWhiteBalance";
    public static String KEY_PREF_SHOT_COUNTDOWN         = "prefShotCountdown";
    public static String KEY_PREF_ID_PICTURE_SIZE        = "prefIdPictureSize";
    public static String KEY_PREF_ID_PREVIEW_SIZE        = "prefIdPreviewSize";
    public static String KEY_PREF_ID_VIDEO_SIZE          = "prefIdVideoSize";
    public static String KEY_PREF_EXPOSURE_COMPENSATION_FACTOR   = "prefExposureCompensationFactor";
    public static String KEY_PREF_ID_FOCUS_MODE          = "prefIdFocusMode";
    public static String KEY_PREF_ID_SCENE_MODE          = "prefIdSceneMode";

    public static String KEY_PREF_CAM_FIRST_ID           = "prefCamFirstId";

    public static String KEY_PREF_ID_FLIP_H              = "prefIdFlipH";
    public static String KEY_PREF_ID_FLIP_V              = "prefIdFlipV";

    public static String KEY_PREF_LANGUAGE               = "prefLanguage";

    public static String KEY_PREF_ENABLE_LOCATION_RECORDING    = "prefEnableLocationRecording";

    public static String KEY_PREF_CUSTOM_STORAGE    = "prefCustomStorage";
    public static String KEY_PREF_ENABLE_CUSTOM_STORAGE   = "prefEnableCustomStorage";

    public static String KEY_PREF_ACTIVATOR_VOLUME_BUTTONS  = "prefActivatorVolumeButtons";
    public static String KEY_PREF_ENABLE_SCREEN_FLASH               = "prefEnableScreenFlash";

    public static String KEY_PREF_GRID_MODE = "prefGridMode";
    public static String KEY_PREF_SOUND_STYLE               = "prefSoundStyle";
    public static String KEY_PREF_REMOTE_MODE               = "prefRemoteMode";
    public static String KEY_PREF_WHISTLE_SENSITIVITY       = "preWhistleSensitivity";

    public static String KEY_PREF_ID_VIDEO_FLASH_MODE = "prefIdVideoFlashMode";
    public static String KEY_PREF_ID_VIDEO_QUALITY = "prefIdVideoQuality";
    public static String KEY_PREF_ID_VIDEO_FPS = "prefIdVideoFps";
    public static String KEY_PREF_RECORD_AUDIO = "prefRecordAudio";

    public static String KEY_PREF_MODULE = "prefModule";



    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }

    /**
     * Overwrites the camera id, grid mode, audio recording, sound style, module and every
     * per-camera value below. Remote mode and whistle sensitivity are only re-saved, so existing
     * choices survive.
     */
    public void loadDefaultPrefs() {
        setCameraId(DefaultPrefs.CAMERA_ID);
        // write back the current (or default) values so they are stored
        setRemoteMode(getRemoteMode());
        setWhistleSensitivity(getWhistleSensitivity());
        setGridMode(GridModeValues.ON);
        setRecordAudio(true);
        setSoundStyle(DefaultPrefs.SOUND_STYLE);
        setModule(1);

        // Only cameras returned by CamUtil.getCameraList get values here; any other id keeps
        // falling back to the getter defaults.
        for (String id : CamUtil.getCameraList()){
            // Uses the same fallback as getVideoFps, so a reset camera reads the same as one never
            // written.
            setVideoFps(id, -99999);
            setVideoSize(id, DefaultPrefs.VIDEO_SIZE);
            // Zero matches the getAECompensation fallback.
            setAECompensation(id, 0.0F);
            setFlashMode(id, DefaultPrefs.FLASH_MODE);
            setFlipH(id, false);
            setFlipV(id, false);
            setFocusMode(id, DefaultPrefs.FOCUS_MODE);
            setPictureSize(id, DefaultPrefs.PICTURE_SIZE);
            setPreviewSize(id, DefaultPrefs.PREVIEW_SIZE);
            setSceneMode(id, DefaultPrefs.SCENE_MODE);
            setWhiteBalance(id, DefaultPrefs.WHITE_BALANCE);
        }
    }

    public String getDefaultLanguage(){
        String language = AppHelper.getLanguage();
        List<String> list = Arrays.asList(mContext.getResources().getStringArray(R.array.prefLanguageValues));

        // List.contains compares with equals, so only an exact, case-sensitive match counts. A
        // code absent from prefLanguageValues turns into "en".
        if(!list.contains(language)){
            language = "en";
        }

        return language;
    }
    public int getModule(){
        // Falls back to 1, the same value loadDefaultPrefs writes.
        return getInt(KEY_PREF_MODULE, 1);
    }
    public void setModule(int module){
        putInt(KEY_PREF_MODULE, module);
    }
    public String getSoundStyle(){
        return getString(KEY_PREF_SOUND_STYLE, DefaultPrefs.SOUND_STYLE);
    }
    public void setSoundStyle(String soundStyle){
        putString(KEY_PREF_SOUND_STYLE, soundStyle);
    }
    public int getVideoFps(String id) {
        // Returns -99999 when nothing is stored for this camera.
        return getInt(KEY_PREF_ID_VIDEO_FPS, id, -99999);
    }
    public void setVideoFps(String id, int fps) {
        putInt(KEY_PREF_ID_VIDEO_FPS, id, fps);
    }
    public boolean getRecordAudio(){
        return getBoolean(KEY_PREF_RECORD_AUDIO, true);
    }
    public void setRecordAudio(boolean enabled){
        putBoolean(KEY_PREF_RECORD_AUDIO, enabled);
    }
    public String getGridMode(){
        return getString(KEY_PREF_GRID_MODE, GridModeValues.ON);
    }
    public void setGridMode(String gridMode){
        putString(KEY_PREF_GRID_MODE, gridMode);
    }

    public String getCameraId(){
        // Returns null until a camera id is stored, so callers must handle null.
        return getString(KEY_PREF_CAMERA_ID, null);
    }
    public void setCameraId(String id){
        putString(KEY_PREF_CAMERA_ID, id);
    }
    public CameraCapabilities.FlashMode getVideoFlashMode(String id){
        // Kept apart from the photo flash mode under its own key, with the same FLASH_MODE
        // default. loadDefaultPrefs does not write this key, so it keeps earlier values across
        // resets.
        return CameraCapabilities.FlashMode.parse(getInt(KEY_PREF_ID_VIDEO_FLASH_MODE, id, DefaultPrefs.FLASH_MODE.getValue()));
    }
    public void setVideoFlashMode(String id, CameraCapabilities.FlashMode flashMode){
        putInt(KEY_PREF_ID_VIDEO_FLASH_MODE, id, flashMode.getValue());
    }
    public Size getVideoSize(String id) {
        return Size.fromString(getString(KEY_PREF_ID_VIDEO_SIZE, id, DefaultPrefs.VIDEO_SIZE.toString()));
    }
    /**
     * size must be non-null, since toString is called on it without a check.
     */
    public void setVideoSize(String id, Size size) {
        putString(KEY_PREF_ID_VIDEO_SIZE, id, size.toString());
    }
    public boolean isVideoSizeSet(String id) {
        Size size = getVideoSize(id);
        // Returns false when the stored size, or VIDEO_SIZE when nothing is stored, equals
        // UNSET_SIZE.
        return !size.equals(DefaultPrefs.UNSET_SIZE);
    }

    public String getRemoteMode(){
        // With nothing stored, remote mode reads as WHISTLE rather than DISABLED.
        return getString(KEY_PREF_REMOTE_MODE, FlavoredRemoteModeValues.WHISTLE);
    }
    public void setRemoteMode(String remoteMode){
        putString(KEY_PREF_REMOTE_MODE, remoteMode);
    }
    public int getWhistleSensitivity(){
        // Falls back to 60, which the remote-control screen shows as "60 %".
        return getInt(KEY_PREF_WHISTLE_SENSITIVITY, 60);
    }
    public void setWhistleSensitivity(int sensitivity){
        putInt(KEY_PREF_WHISTLE_SENSITIVITY, sensitivity);
    }
    public boolean getEnableScreenFlash(){
        return getBoolean(KEY_PREF_ENABLE_SCREEN_FLASH, false);
    }
    public void setEnableScreenFlash(boolean enable){
        putBoolean(KEY_PREF_ENABLE_SCREEN_FLASH, enable);
    }
    public String getLanguage(){
        // The default is worked out again on each call, so it follows the current system language
        // until a value is stored.
        return getString(KEY_PREF_LANGUAGE, getDefaultLanguage());
    }
    public void setLanguage(String language){
        putString(KEY_PREF_LANGUAGE, language);
        // Unlike every other setter here, this one also calls commit() right after the put.
        commit();
    }
    public String getVolumeButtonsActivator(){
        return getString(KEY_PREF_ACTIVATOR_VOLUME_BUTTONS, VolumeButtonsActivatorValues.DISABLED);
    }
    public void setVolumeButtonsActivator(String activator){
        putString(KEY_PREF_ACTIVATOR_VOLUME_BUTTONS, activator);
    }
    public boolean getEnableCustomStorage(){
        return getBoolean(KEY_PREF_ENABLE_CUSTOM_STORAGE, false);
    }
    public void setEnableCustomStorage(boolean enable){
        putBoolean(KEY_PREF_ENABLE_CUSTOM_STORAGE, enable);
    }
    public String getCustomStorage(){
        // An empty string means no custom storage path has been stored.
        return getString(KEY_PREF_CUSTOM_STORAGE, "");
    }
    public void setCustomStorage(String storage){
        putString(KEY_PREF_CUSTOM_STORAGE, storage);
    }
    public boolean getEnableLocationRecording(){
        return getBoolean(KEY_PREF_ENABLE_LOCATION_RECORDING, false);
    }
    public void setEnableLocationRecording(boolean enable){
        putBoolean(KEY_PREF_ENABLE_LOCATION_RECORDING, enable);
    }
    public boolean getFlipH(String id){
        // String concatenation turns a null id into the text "null", so a null id reads and writes
        // under that string. The methods that pass id as it is do not do this.
        return getBoolean(KEY_PREF_ID_FLIP_H, ""+id, false);
    }
    public void setFlipH(String id, boolean enable){
        putBoolean(KEY_PREF_ID_FLIP_H, ""+id, enable);
    }
    public boolean getFlipV(String id){
        return getBoolean(KEY_PREF_ID_FLIP_V, ""+id, false);
    }
    public void setFlipV(String id, boolean enable){
        putBoolean(KEY_PREF_ID_FLIP_V, ""+id, enable);
    }
    public CameraCapabilities.SceneMode getSceneMode(String id){
        return CameraCapabilities.SceneMode.parse(getInt(KEY_PREF_ID_SCENE_MODE, id, DefaultPrefs.SCENE_MODE.getValue()));
    }
    public void setSceneMode(String id, CameraCapabilities.SceneMode mode){
        putInt(KEY_PREF_ID_SCENE_MODE, id, mode.getValue());
    }
    public CameraCapabilities.FocusMode getFocusMode(String id){
        return CameraCapabilities.FocusMode.parse(getInt(KEY_PREF_ID_FOCUS_MODE, id, DefaultPrefs.FOCUS_MODE.getValue()));
    }
    public void setFocusMode(String id, CameraCapabilities.FocusMode mode){
        putInt(KEY_PREF_ID_FOCUS_MODE, id, mode.getValue());
    }
    public boolean isFocusModeSet(String id){
        // Returns false only when FocusMode.parse yields null for the stored value or for the
        // FOCUS_MODE default.
        return getFocusMode(id) != null;
    }
    public CameraCapabilities.FlashMode getFlashMode(String id){
        // Uses the prefFlashMode key per camera, separate from the video flash key.
        return CameraCapabilities.FlashMode.parse(getInt(KEY_PREF_FLASH_MODE, id, DefaultPrefs.FLASH_MODE.getValue()));
    }
    public void setFlashMode(String id, CameraCapabilities.FlashMode flashMode){
        putInt(KEY_PREF_FLASH_MODE, id, flashMode.getValue());
    }
    public float getAECompensation(String id){
        // Falls back to 0.0F, the same value loadDefaultPrefs writes.
        return getFloat(KEY_PREF_EXPOSURE_COMPENSATION_FACTOR, ""+id, 0.0F);
    }
    public void setAECompensation(String id, float aeCompensation){
        putFloat(KEY_PREF_EXPOSURE_COMPENSATION_FACTOR, ""+id, aeCompensation);
    }


    public Size getPictureSize(String id) {
        return Size.fromString(getString(KEY_PREF_ID_PICTURE_SIZE, ""+id, DefaultPrefs.PICTURE_SIZE.toString()));
    }

    public void setPictureSize(String id, Size size) {
        // A null size is ignored and the previous stored value is kept, so loadDefaultPrefs cannot
        // clear it with a null default.
        if (size != null) {
            putString(KEY_PREF_ID_PICTURE_SIZE, ""+id, size.toString());
        }
    }
    public boolean isPictureSizeSet(String id) {
        Size size = getPictureSize(id);
        // Returns false when the stored size, or PICTURE_SIZE when nothing is stored, equals
        // UNSET_SIZE.
        return !size.equals(DefaultPrefs.UNSET_SIZE);
    }



    public Size getPreviewSize(String id) {
        return Size.fromString(getString(KEY_PREF_ID_PREVIEW_SIZE, id, DefaultPrefs.PREVIEW_SIZE.toString()));
    }
    public void setPreviewSize(String id, Size size) {
        // As with picture size, a null size leaves the stored value unchanged.
        if (size != null) {
            putString(KEY_PREF_ID_PREVIEW_SIZE, id, size.toString());
        }
    }
    public boolean isPreviewSizeSet(String id) {
        Size size = getPreviewSize(id);
        // Returns false when the stored size, or PREVIEW_SIZE when nothing is stored, equals
        // UNSET_SIZE.
        return !size.equals(DefaultPrefs.UNSET_SIZE);
    }

    public int getShotCountdown(){
        // The value is in seconds, and 0 is the fallback. loadDefaultPrefs does not reset it.
        return getInt(KEY_PREF_SHOT_COUNTDOWN, 0);
    }
    public void setShotCountdown(int seconds){
        putInt(KEY_PREF_SHOT_COUNTDOWN, seconds);
    }
    public CameraCapabilities.WhiteBalance getWhiteBalance(String id){
        // Stored as the integer from getValue and rebuilt with parse. An unset camera gets the
        // WHITE_BALANCE default.
        return CameraCapabilities.WhiteBalance.parse(getInt(KEY_PREF_WHITE_BALANCE, id, DefaultPrefs.WHITE_BALANCE.getValue()));
    }
    public void setWhiteBalance(String id, CameraCapabilities.WhiteBalance whiteBalance){
        putInt(KEY_PREF_WHITE_BALANCE, id,  whiteBalance.getValue());
    }
    public boolean getEnableShutterSound(){
        // Shutter sound reads as on until it is turned off. loadDefaultPrefs does not reset it.
        return getBoolean(KEY_PREF_ENABLE_SHUTTER_SOUND, true);
    }
    public void setEnableShutterSound(boolean enable){
        putBoolean(KEY_PREF_ENABLE_SHUTTER_SOUND, enable);
    }
}
