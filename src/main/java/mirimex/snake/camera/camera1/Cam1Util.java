/*
 * Translates the app's CameraSettings into a camera1 Camera.Parameters object.
 * applySettingsToParameters copies sizes, formats, JPEG options, modes, areas, locks and GPS data,
 * checking each optional value against CameraCapabilities first, and finally turns off the
 * camera's own shutter sound. getZoomIndex maps a zoom factor onto the nearest entry of the
 * camera's zoom ratio list, because camera1 takes zoom as an index into that list.
 */
package mirimex.snake.camera.camera1;

import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.CameraSettings;
import mirimex.snake.camera.utils.Size;

import android.hardware.Camera;

import java.util.List;

@SuppressWarnings("deprecation")
public class Cam1Util {

    /**
     * Writes the settings into params; modes the camera doesn't support are left as they are. The
     * caller hands params to the camera.
     */
    public static void applySettingsToParameters(Camera1Wrapper camera, CameraCapabilities caps,
                                                 CameraSettings s, Camera.Parameters params) {
        // A null size leaves the camera's current preview or picture size in place.
        Size size = s.getCurrentPreviewSize();
        if (size != null) {
            params.setPreviewSize(size.width(), size.height());
        }
        size = s.getCurrentPhotoSize();
        if (size != null) {
            params.setPictureSize(size.width(), size.height());
        }
        // A format that is not in the supported list is skipped rather than sent to the camera.
        if (caps.getSupportedPreviewFormats().contains(s.getPreviewFormat())) {
            params.setPreviewFormat(s.getPreviewFormat());
        }
        if (caps.getSupportedPhotoFormats().contains(s.getPhotoFormat())) {
            params.setPictureFormat(s.getPhotoFormat());
        }
        params.setJpegQuality(s.getPhotoJpegCompressionQuality());
        params.setRotation(s.getJpegRotation());

        if (caps.supports(s.getFlashMode())) {
            // The mode's cam1 field carries the camera1 string value, which is what the Parameters
            // setters take.
            params.setFlashMode(s.getFlashMode().cam1);
        }
        if (caps.supports(s.getCurrentFocusMode())) {
            params.setFocusMode(s.getCurrentFocusMode().cam1);
        }
        if (caps.supports(s.getSceneMode())) {
            params.setSceneMode(s.getSceneMode().cam1);
        }
        if (caps.supports(s.getWhiteBalance())) {
            params.setWhiteBalance(s.getWhiteBalance().cam1);
        }
        if (caps.supportsExposureCompensation()) {
            params.setExposureCompensation(s.getExposureCompensationIndex());
        }
        if (caps.supportsZoom()) {
            // The ratio is looked up in the list reported by this same params object, so the index
            // refers to this camera's own zoom steps.
            params.setZoom(getZoomIndex(params.getZoomRatios(), s.getZoomRatio()));
        }
        if (caps.supportsFocusAreas()) {
            // An empty list is sent as null, which in camera1 lets the driver choose the area and
            // drops any areas set earlier.
            params.setFocusAreas(s.getFocusAreas().isEmpty() ? null : s.getFocusAreas());
        }
        if (caps.supportsMeteringAreas()) {
            params.setMeteringAreas(s.getMeteringAreas().isEmpty() ? null : s.getMeteringAreas());
        }
        if (caps.supports(CameraCapabilities.Feature.AUTO_EXPOSURE_LOCK)) {
            params.setAutoExposureLock(s.isAutoExposureLocked());
        }
        if (caps.supports(CameraCapabilities.Feature.AUTO_WHITE_BALANCE_LOCK)) {
            params.setAutoWhiteBalanceLock(s.isAutoWhiteBalanceLocked());
        }
        // Written on every call, with no capability check.
        params.setRecordingHint(s.isRecordingHintEnabled());
        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(s.isVideoStabilizationEnabled());
        }

        // The time stamp is always written; a location only when there is one (it has a method).
        params.removeGpsData();
        CameraSettings.GpsData gps = s.getGpsData();
        if (gps != null) {
            if (gps.processingMethod != null) {
                params.setGpsLatitude(gps.latitude);
                params.setGpsLongitude(gps.longitude);
                params.setGpsAltitude(gps.altitude);
                params.setGpsProcessingMethod(gps.processingMethod);
            }
            params.setGpsTimestamp(gps.timeStamp);
        }

        // The app plays its own shutter sound when the settings ask for it.
        camera.getRawCamera().enableShutterSound(false);
    }

    /**
     * Index of the zoom ratio (x100 in ratios) nearest to ratio; 0 (no zoom) gives index 0.
     */
    static int getZoomIndex(List<Integer> ratios, float ratio) {
        // Index 0 is both the fallback and the starting candidate, because camera1 lists the ratio
        // 100 (no zoom) first. A null list, or a ratio of 0 or less, returns 0.
        int index = 0;
        if (ratio > 0 && ratios != null) {
            // Ratios are stored multiplied by 100, so a 2.5x request becomes a target of 250.
            float target = ratio * 100;
            for (int i = 1; i < ratios.size(); i++) {
                // Strict less-than keeps the earlier entry on a tie. With ratios 100, 200, 300 and
                // a target of 250, index 1 (200) wins over index 2 (300).
                if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(index) - target)) {
                    index = i;
                }
            }
        }
        return index;
    }
}
