/*
 * Turns a CameraSettings snapshot into an ordered map of CaptureRequest keys and values once, in
 * the constructor, and later copies that map onto any request builder. PreviewPlugin calls
 * createRequestBuilder with a template and surface, adds any further targets, then calls
 * updateRequestBuilder so these values override the template's defaults. Zoom becomes a centred
 * crop of the active array, and focus and metering areas are mapped into that crop, so areas
 * always refer to the visible picture.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.CameraSettings;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.os.Build;
import android.view.Surface;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of a CameraSettings as CaptureRequest keys. Modes left UNSET keep the template's value.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2RequestSettingsSet {
    public static String TAG = Camera2RequestSettingsSet.class.getSimpleName();

    /**
     * Insertion-ordered, so updateRequestBuilder sets keys in the order the constructor put them;
     * each value has the type its key expects.
     */
    protected final Map<CaptureRequest.Key<?>, Object> mValues = new LinkedHashMap<>();

    public Camera2RequestSettingsSet(CameraSettings s, Rect activeArray) {
        CameraCapabilities.FlashMode flash = s.getFlashMode();
        if (flash != CameraCapabilities.FlashMode.UNSET) {
            // The flash mode drives the AE mode, since camera2 fires the flash through
            // auto-exposure; FLASH_MODE only switches the torch, and every other flash mode turns
            // it off here.
            mValues.put(CaptureRequest.CONTROL_AE_MODE, flash.cam2);
            mValues.put(CaptureRequest.FLASH_MODE, flash == CameraCapabilities.FlashMode.TORCH ?
                    CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        }
        if (s.getCurrentFocusMode() != CameraCapabilities.FocusMode.UNSET) {
            mValues.put(CaptureRequest.CONTROL_AF_MODE, s.getCurrentFocusMode().cam2);
        }
        CameraCapabilities.SceneMode scene = s.getSceneMode();
        if (scene != CameraCapabilities.SceneMode.UNSET) {
            // Only AUTO keeps plain auto control; any other scene needs USE_SCENE_MODE, or the
            // camera ignores CONTROL_SCENE_MODE.
            mValues.put(CaptureRequest.CONTROL_MODE, scene == CameraCapabilities.SceneMode.AUTO ?
                    CameraMetadata.CONTROL_MODE_AUTO : CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
            mValues.put(CaptureRequest.CONTROL_SCENE_MODE, scene.cam2);
        }
        if (s.getWhiteBalance() != CameraCapabilities.WhiteBalance.UNSET) {
            mValues.put(CaptureRequest.CONTROL_AWB_MODE, s.getWhiteBalance().cam2);
        }
        // Always written, unlike the modes above, so the template's compensation is never kept.
        mValues.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, s.getExposureCompensationIndex());

        if (activeArray != null) {
            // Zoom crops the middle of the active array; the areas map onto what is shown.
            Rect crop = new Rect(0, 0, activeArray.width(), activeArray.height());
            if (s.getZoomRatio() > 1f) {
                // Example: a 4000x3000 array at zoom 2 gives w=2000, h=1500 and the crop (1000,
                // 750, 3000, 2250); a ratio of 1 or less keeps the whole array.
                int w = (int) (activeArray.width() / s.getZoomRatio());
                int h = (int) (activeArray.height() / s.getZoomRatio());
                crop.set((activeArray.width() - w) / 2, (activeArray.height() - h) / 2,
                        (activeArray.width() + w) / 2, (activeArray.height() + h) / 2);
            }
            // The crop is in the active array's own coordinates, whose origin is its top-left
            // corner, hence 0,0 rather than activeArray.left and top.
            mValues.put(CaptureRequest.SCALER_CROP_REGION, crop);
            // An empty list leaves the template's regions in place.
            if (!s.getFocusAreas().isEmpty()) {
                mValues.put(CaptureRequest.CONTROL_AF_REGIONS, toRegions(s.getFocusAreas(), crop));
            }
            if (!s.getMeteringAreas().isEmpty()) {
                mValues.put(CaptureRequest.CONTROL_AE_REGIONS, toRegions(s.getMeteringAreas(), crop));
            }
        }
        mValues.put(CaptureRequest.CONTROL_AE_LOCK, s.isAutoExposureLocked());
        mValues.put(CaptureRequest.CONTROL_AWB_LOCK, s.isAutoWhiteBalanceLocked());
        // The key takes a Byte, so the int quality is narrowed; values up to 127 pass unchanged.
        mValues.put(CaptureRequest.JPEG_QUALITY, (byte) s.getPhotoJpegCompressionQuality());

        CameraSettings.GpsData gps = s.getGpsData();
        // Without a processing method the data only resets the location (CamUtil.setGpsParameters).
        if (gps != null && gps.processingMethod != null) {
            Location loc = new Location(gps.processingMethod);
            loc.setLatitude(gps.latitude);
            loc.setLongitude(gps.longitude);
            loc.setAltitude(gps.altitude);
            // The stamp is multiplied up to the milliseconds Location.setTime expects.
            loc.setTime(gps.timeStamp * 1000);
            mValues.put(CaptureRequest.JPEG_GPS_LOCATION, loc);
        }
        // Always written, so stabilization is off whenever the setting is off, whatever the
        // template holds.
        mValues.put(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, s.isVideoStabilizationEnabled() ?
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON : CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
    }

    /**
     * Driver areas (-1000..1000 on both axes) as rectangles of the given region.
     */
    protected static MeteringRectangle[] toRegions(List<Camera.Area> areas, Rect region) {
        MeteringRectangle[] rects = new MeteringRectangle[areas.size()];
        for (int i = 0; i < rects.length; i++) {
            Rect r = areas.get(i).rect;
            // Maps -1000..1000 linearly onto the region: with the 2000-wide crop starting at
            // x=1000 above, left -500 becomes 1000 + 500*2000/2000 = 1500 and right 500 becomes
            // 2500. Multiplying before dividing keeps integer precision.
            int left = region.left + (r.left + 1000) * region.width() / 2000;
            int top = region.top + (r.top + 1000) * region.height() / 2000;
            int right = region.left + (r.right + 1000) * region.width() / 2000;
            int bottom = region.top + (r.bottom + 1000) * region.height() / 2000;
            // MeteringRectangle takes width and height, so they are derived from the mapped
            // corners; the area's weight is passed unchanged.
            rects[i] = new MeteringRectangle(left, top, right - left, bottom - top, areas.get(i).weight);
        }
        return rects;
    }

    public CaptureRequest.Builder createRequestBuilder(CameraDevice device, int template, Surface target)
            throws CameraAccessException {
        // The template supplies defaults for every key; values from mValues only replace them once
        // updateRequestBuilder is called.
        CaptureRequest.Builder builder = device.createCaptureRequest(template);
        builder.addTarget(target);
        return builder;
    }

    @SuppressWarnings("unchecked")
    public void updateRequestBuilder(CaptureRequest.Builder builder) {
        for (Map.Entry<CaptureRequest.Key<?>, Object> e : mValues.entrySet()) {
            // The cast only satisfies the compiler; correctness rests on the constructor pairing
            // each key with a value of its type.
            builder.set((CaptureRequest.Key<Object>) e.getKey(), e.getValue());
        }
    }
}
