/*
 * Holds one set of camera values as plain fields with getters and setters: sizes, formats, JPEG
 * quality and rotation, modes, zoom, focus and metering areas, locks and location. The setters do
 * no validation. The only derived value is the exposure compensation index, which
 * setExposureCompensationFactor computes from a share of the device's range. A module fills an
 * instance and the camera path reads every field back when it configures the device, so nothing
 * here reaches the camera until that read happens.
 */
package mirimex.snake.camera.camera;

import mirimex.snake.camera.utils.Size;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a module asks of the camera. The camera paths push them to the device: camera1
 * through Cam1Util.applySettingsToParameters, camera2 through Camera2RequestSettingsSet.
 */
public class CameraSettings {

    /**
     * Immutable location record; all fields are final and set once by the constructor.
     */
    public static class GpsData {
        public final double latitude;
        public final double longitude;
        public final double altitude;
        public final long timeStamp;
        public final String processingMethod;

        public GpsData(double latitude, double longitude, double altitude, long timeStamp, String processingMethod) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.timeStamp = timeStamp;
            this.processingMethod = processingMethod;
        }
    }

    protected Size mPreviewSize;
    protected Size mPhotoSize;
    protected Size mVideoSize;
    /**
     * Defaults are the ImageFormat constants JPEG for pictures and NV21 for preview frames; any
     * other format constant is stored unchecked.
     */
    protected int mPhotoFormat = ImageFormat.JPEG;
    protected int mPreviewFormat = ImageFormat.NV21;
    /**
     * Starts at the highest JPEG quality; the setter stores any int without clamping.
     */
    protected int mJpegQuality = 100;
    protected int mJpegRotation;
    protected boolean mEnablePreviewFrames;
    protected boolean mRecordingHint;
    protected boolean mVideoStabilization;
    protected int mExposureCompensationIndex;
    /**
     * UNSET marks "no choice made" for each mode, and the reader decides the fallback;
     * FocusOverlayManager.resolve, for example, replaces an UNSET focus mode with the first
     * supported default.
     */
    protected CameraCapabilities.FlashMode mFlashMode = CameraCapabilities.FlashMode.UNSET;
    protected CameraCapabilities.FocusMode mFocusMode = CameraCapabilities.FocusMode.UNSET;
    protected CameraCapabilities.SceneMode mSceneMode = CameraCapabilities.SceneMode.UNSET;
    protected CameraCapabilities.WhiteBalance mWhiteBalance = CameraCapabilities.WhiteBalance.UNSET;
    /**
     * The shutter sound is on unless a module turns it off.
     */
    protected boolean mShutterSound = true;
    /**
     * Starts at 0, which the setter's comment defines as no zoom.
     */
    protected float mZoomRatio;
    /**
     * Both area lists start empty, and the setters turn null into an empty list, so the getters
     * never return null.
     */
    protected List<Camera.Area> mFocusAreas = new ArrayList<>();
    protected List<Camera.Area> mMeteringAreas = new ArrayList<>();
    /**
     * Both locks default to false, and this class has no setter for them, so they change only
     * through the protected fields.
     */
    protected boolean mAutoExposureLocked;
    protected boolean mAutoWhiteBalanceLocked;
    /**
     * Null means no location; clearGpsData returns to this state.
     */
    protected GpsData mGpsData;

    public void setPreviewSize(Size size) {
        mPreviewSize = size;
    }

    public Size getCurrentPreviewSize() {
        return mPreviewSize;
    }

    public void setPhotoSize(Size size) {
        mPhotoSize = size;
    }

    public Size getCurrentPhotoSize() {
        return mPhotoSize;
    }

    public void setVideoSize(Size size) {
        mVideoSize = size;
    }

    public Size getVideoSize() {
        return mVideoSize;
    }

    public void setPhotoJpegCompressionQuality(int quality) {
        mJpegQuality = quality;
    }

    public int getPhotoJpegCompressionQuality() {
        return mJpegQuality;
    }

    public void setPhotoFormat(int format) {
        mPhotoFormat = format;
    }

    public int getPhotoFormat() {
        return mPhotoFormat;
    }

    public void setPreviewFormat(int format) {
        mPreviewFormat = format;
    }

    public int getPreviewFormat() {
        return mPreviewFormat;
    }

    public void setJpegRotation(int rotation) {
        mJpegRotation = rotation;
    }

    public int getJpegRotation() {
        return mJpegRotation;
    }

    public void setEnablePreviewFrames(boolean enable) {
        mEnablePreviewFrames = enable;
    }

    public boolean getEnablePreviewFrames() {
        return mEnablePreviewFrames;
    }

    public void setRecordingHintEnabled(boolean enable) {
        mRecordingHint = enable;
    }

    public boolean isRecordingHintEnabled() {
        return mRecordingHint;
    }

    public void setVideoStabilization(boolean enable) {
        mVideoStabilization = enable;
    }

    public boolean isVideoStabilizationEnabled() {
        return mVideoStabilization;
    }

    /**
     * factor is a share of the camera's range, -1..1: negative values scale the minimum, positive
     * ones the maximum. The result is the compensation index the device takes.
     */
    public void setExposureCompensationFactor(float factor, int min, int max, float step) {
        // Worked numbers: factor 0.5 with max 6 gives 3.0; factor -0.5 with min -12 gives 0.5 *
        // -12 = -6.0; factor 0 gives 0. The step argument plays no part in the result.
        float index = factor >= 0 ? factor * max : -factor * min;
        // Rounds to the nearest index and clamps it into [min, max]. For example, factor 2 with
        // max 6 gives 12, which is stored as 6.
        mExposureCompensationIndex = Math.max(min, Math.min(max, Math.round(index)));
    }

    public int getExposureCompensationIndex() {
        return mExposureCompensationIndex;
    }

    public void setFlashMode(CameraCapabilities.FlashMode mode) {
        mFlashMode = mode;
    }

    public CameraCapabilities.FlashMode getFlashMode() {
        return mFlashMode;
    }

    public void setFocusMode(CameraCapabilities.FocusMode mode) {
        mFocusMode = mode;
    }

    public CameraCapabilities.FocusMode getCurrentFocusMode() {
        return mFocusMode;
    }

    public void setSceneMode(CameraCapabilities.SceneMode mode) {
        mSceneMode = mode;
    }

    public CameraCapabilities.SceneMode getSceneMode() {
        return mSceneMode;
    }

    public void setWhiteBalance(CameraCapabilities.WhiteBalance wb) {
        mWhiteBalance = wb;
    }

    public CameraCapabilities.WhiteBalance getWhiteBalance() {
        return mWhiteBalance;
    }

    public void enableShutterSound(boolean enable) {
        mShutterSound = enable;
    }

    public boolean getEnableShutterSound() {
        return mShutterSound;
    }

    /**
     * 0 means no zoom, otherwise a magnification such as 1.5.
     */
    public void setZoomRatio(float ratio) {
        mZoomRatio = ratio;
    }

    public float getZoomRatio() {
        return mZoomRatio;
    }

    /**
     * Areas are in camera driver coordinates (-1000..1000). A null list is stored as empty.
     */
    public void setFocusAreas(List<Camera.Area> areas) {
        // A non-null list is kept by reference, so later changes made through the caller's list
        // show up in getFocusAreas.
        mFocusAreas = areas == null ? new ArrayList<Camera.Area>() : areas;
    }

    public List<Camera.Area> getFocusAreas() {
        return mFocusAreas;
    }

    public void setMeteringAreas(List<Camera.Area> areas) {
        mMeteringAreas = areas == null ? new ArrayList<Camera.Area>() : areas;
    }

    public List<Camera.Area> getMeteringAreas() {
        return mMeteringAreas;
    }

    public boolean isAutoExposureLocked() {
        return mAutoExposureLocked;
    }

    public boolean isAutoWhiteBalanceLocked() {
        return mAutoWhiteBalanceLocked;
    }

    /**
     * Sets the location back to null, which is the same as never having set one.
     */
    public void clearGpsData() {
        mGpsData = null;
    }

    public void setGpsData(GpsData data) {
        mGpsData = data;
    }

    public GpsData getGpsData() {
        return mGpsData;
    }
}
