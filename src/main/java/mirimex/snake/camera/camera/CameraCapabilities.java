/*
 * Gathers what one camera can do into plain lists, sets and numbers, so the rest of the app can
 * ask the same questions of either camera API. fromParameters reads an opened camera1 camera and
 * fromCharacteristics reads camera2 metadata. Both fill the same protected fields, and the getters
 * and supports methods only read them afterwards. Each mode enum maps a stored int to its camera1
 * string and its camera2 constant. A mode is added only when the device reports that string or
 * constant, so anything unreported stays absent and queries about it answer false or empty.
 */
package mirimex.snake.camera.camera;

import mirimex.snake.camera.utils.Size;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Range;
import android.util.Rational;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Read-only description of one camera, built from camera1 parameters or camera2 characteristics.
 * The enums carry the int stored in the settings (getValue), the camera1 parameter string and the
 * camera2 constant; parse returns null for an int no constant has.
 */
public class CameraCapabilities {

    /**
     * Yes/no capabilities that are not modes; each factory adds one only when the device reports
     * it.
     */
    public enum Feature { ZOOM, AUTO_EXPOSURE_LOCK, AUTO_WHITE_BALANCE_LOCK, FOCUS_AREA, METERING_AREA }

    /**
     * TORCH and OFF differ only on camera1; on camera2 both stand for CONTROL_AE_MODE_ON.
     */
    public enum FlashMode {
        UNSET(0, null, -1), AUTO(1, "auto", CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH),
        ON(2, "on", CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH), OFF(3, "off", CameraMetadata.CONTROL_AE_MODE_ON),
        TORCH(4, "torch", CameraMetadata.CONTROL_AE_MODE_ON), RED_EYE(5, "red-eye", CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);

        private final int mValue;
        public final String cam1;
        public final int cam2;
        FlashMode(int value, String c1, int c2) {
            mValue = value;
            cam1 = c1;
            cam2 = c2;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Linear search by the stored int; for example, parse(3) gives OFF and parse(5) gives
         * RED_EYE.
         */
        public static FlashMode parse(int value) {
            for (FlashMode m : values()) {
                if (m.mValue == value) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * FIXED and INFINITY both carry CONTROL_AF_MODE_OFF; fromCharacteristics keeps one of them,
     * chosen by the minimum focus distance.
     */
    public enum FocusMode {
        UNSET(0, null, -1), AUTO(1, "auto", CameraMetadata.CONTROL_AF_MODE_AUTO),
        CONTINUOUS_PICTURE(2, "continuous-picture", CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE),
        CONTINUOUS_VIDEO(3, "continuous-video", CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO),
        EXTENDED_DOF(4, "edof", CameraMetadata.CONTROL_AF_MODE_EDOF), FIXED(5, "fixed", CameraMetadata.CONTROL_AF_MODE_OFF),
        INFINITY(6, "infinity", CameraMetadata.CONTROL_AF_MODE_OFF), MACRO(7, "macro", CameraMetadata.CONTROL_AF_MODE_MACRO);

        private final int mValue;
        public final String cam1;
        public final int cam2;
        FocusMode(int value, String c1, int c2) {
            mValue = value;
            cam1 = c1;
            cam2 = c2;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Same lookup as FlashMode.parse: parse(2) gives CONTINUOUS_PICTURE.
         */
        public static FocusMode parse(int value) {
            for (FocusMode m : values()) {
                if (m.mValue == value) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * AUTO maps to CONTROL_SCENE_MODE_DISABLED, so a camera2 device that lists the disabled scene
     * mode reports AUTO.
     */
    public enum SceneMode {
        UNSET(0, null, -1), AUTO(1, "auto", CameraMetadata.CONTROL_SCENE_MODE_DISABLED),
        ACTION(2, "action", CameraMetadata.CONTROL_SCENE_MODE_ACTION), PORTRAIT(3, "portrait", CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT),
        LANDSCAPE(4, "landscape", CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE), NIGHT(5, "night", CameraMetadata.CONTROL_SCENE_MODE_NIGHT),
        NIGHT_PORTRAIT(6, "night-portrait", CameraMetadata.CONTROL_SCENE_MODE_NIGHT_PORTRAIT),
        THEATRE(7, "theatre", CameraMetadata.CONTROL_SCENE_MODE_THEATRE), BEACH(8, "beach", CameraMetadata.CONTROL_SCENE_MODE_BEACH),
        SNOW(9, "snow", CameraMetadata.CONTROL_SCENE_MODE_SNOW), SUNSET(10, "sunset", CameraMetadata.CONTROL_SCENE_MODE_SUNSET),
        STEADYPHOTO(11, "steadyphoto", CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO),
        FIREWORKS(12, "fireworks", CameraMetadata.CONTROL_SCENE_MODE_FIREWORKS), SPORTS(13, "sports", CameraMetadata.CONTROL_SCENE_MODE_SPORTS),
        PARTY(14, "party", CameraMetadata.CONTROL_SCENE_MODE_PARTY), CANDLELIGHT(15, "candlelight", CameraMetadata.CONTROL_SCENE_MODE_CANDLELIGHT),
        BARCODE(16, "barcode", CameraMetadata.CONTROL_SCENE_MODE_BARCODE), HDR(17, "hdr", CameraMetadata.CONTROL_SCENE_MODE_HDR);

        private final int mValue;
        public final String cam1;
        public final int cam2;
        SceneMode(int value, String c1, int c2) {
            mValue = value;
            cam1 = c1;
            cam2 = c2;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * parse(17) gives HDR; any int outside 0 to 17 gives null.
         */
        public static SceneMode parse(int value) {
            for (SceneMode m : values()) {
                if (m.mValue == value) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * Each balance has a camera1 name and a camera2 AWB constant, so one stored int works on
     * either API.
     */
    public enum WhiteBalance {
        UNSET(0, null, -1), AUTO(1, "auto", CameraMetadata.CONTROL_AWB_MODE_AUTO),
        INCANDESCENT(2, "incandescent", CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT),
        FLUORESCENT(3, "fluorescent", CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT),
        WARM_FLUORESCENT(4, "warm-fluorescent", CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT),
        DAYLIGHT(5, "daylight", CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT),
        CLOUDY_DAYLIGHT(6, "cloudy-daylight", CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT),
        TWILIGHT(7, "twilight", CameraMetadata.CONTROL_AWB_MODE_TWILIGHT), SHADE(8, "shade", CameraMetadata.CONTROL_AWB_MODE_SHADE);

        private final int mValue;
        public final String cam1;
        public final int cam2;
        WhiteBalance(int value, String c1, int c2) {
            mValue = value;
            cam1 = c1;
            cam2 = c2;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any int outside 0 to 8 gives null.
         */
        public static WhiteBalance parse(int value) {
            for (WhiteBalance m : values()) {
                if (m.mValue == value) {
                    return m;
                }
            }
            return null;
        }
    }

    protected String mCameraId;
    /**
     * Sensor rotation in degrees as the API reports it; camera2 without that key gives 0.
     */
    protected int mOrientation;
    protected boolean mFacingFront;
    /**
     * Sizes keep the order in which the API reported them; nothing sorts them or removes
     * duplicates.
     */
    protected List<Size> mPreviewSizes = new ArrayList<>();
    protected List<Size> mPhotoSizes = new ArrayList<>();
    protected List<Size> mVideoSizes = new ArrayList<>();
    /**
     * The format sets hold ImageFormat ints; under camera2 both sets get the same list of every
     * output format.
     */
    protected Set<Integer> mPhotoFormats = new HashSet<>();
    protected Set<Integer> mPreviewFormats = new HashSet<>();
    protected Set<FocusMode> mFocusModes = EnumSet.noneOf(FocusMode.class);
    protected Set<FlashMode> mFlashModes = EnumSet.noneOf(FlashMode.class);
    protected Set<SceneMode> mSceneModes = EnumSet.noneOf(SceneMode.class);
    protected Set<WhiteBalance> mWhiteBalances = EnumSet.noneOf(WhiteBalance.class);
    protected Set<Feature> mFeatures = EnumSet.noneOf(Feature.class);
    /**
     * The compensation index range and the EV size of one index; all three stay 0 when a camera2
     * device reports no range or step.
     */
    protected int mMinExposure;
    protected int mMaxExposure;
    protected float mExposureStep;

    /**
     * From the camera1 parameters of the opened camera.
     */
    public static CameraCapabilities fromParameters(String id, Camera.CameraInfo info, Camera.Parameters p) {
        CameraCapabilities c = new CameraCapabilities();
        c.mCameraId = id;
        c.mOrientation = info.orientation;
        // Facing comes from CameraInfo, not from the parameters, so the caller must pass the info
        // for the same camera id.
        c.mFacingFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Each list is rebuilt as new app Size objects, so later changes to the Parameters do not
        // touch them.
        addSizes(c.mPreviewSizes, p.getSupportedPreviewSizes());
        addSizes(c.mPhotoSizes, p.getSupportedPictureSizes());
        // Without a separate list the video sizes are the preview sizes.
        addSizes(c.mVideoSizes, p.getSupportedVideoSizes() != null ? p.getSupportedVideoSizes() : p.getSupportedPreviewSizes());
        // Either format list may be null, which leaves that set empty.
        if (p.getSupportedPictureFormats() != null) {
            c.mPhotoFormats.addAll(p.getSupportedPictureFormats());
        }
        if (p.getSupportedPreviewFormats() != null) {
            c.mPreviewFormats.addAll(p.getSupportedPreviewFormats());
        }
        List<String> modes = p.getSupportedFocusModes();
        // A constant is kept when its camera1 name is in the reported list; a null list adds
        // nothing.
        for (FocusMode m : FocusMode.values()) {
            if (modes != null && modes.contains(m.cam1)) {
                c.mFocusModes.add(m);
            }
        }
        modes = p.getSupportedFlashModes();
        for (FlashMode m : FlashMode.values()) {
            if (modes != null && modes.contains(m.cam1)) {
                c.mFlashModes.add(m);
            }
        }
        modes = p.getSupportedSceneModes();
        for (SceneMode m : SceneMode.values()) {
            if (modes != null && modes.contains(m.cam1)) {
                c.mSceneModes.add(m);
            }
        }
        modes = p.getSupportedWhiteBalance();
        for (WhiteBalance m : WhiteBalance.values()) {
            if (modes != null && modes.contains(m.cam1)) {
                c.mWhiteBalances.add(m);
            }
        }
        // Copied as reported; a camera that reports 0 for both reads as unsupported in
        // supportsExposureCompensation.
        c.mMinExposure = p.getMinExposureCompensation();
        c.mMaxExposure = p.getMaxExposureCompensation();
        c.mExposureStep = p.getExposureCompensationStep();
        if (p.isZoomSupported()) {
            c.mFeatures.add(Feature.ZOOM);
        }
        if (p.isAutoExposureLockSupported()) {
            c.mFeatures.add(Feature.AUTO_EXPOSURE_LOCK);
        }
        if (p.isAutoWhiteBalanceLockSupported()) {
            c.mFeatures.add(Feature.AUTO_WHITE_BALANCE_LOCK);
        }
        // Areas count as a feature when at least one area is allowed.
        if (p.getMaxNumFocusAreas() > 0) {
            c.mFeatures.add(Feature.FOCUS_AREA);
        }
        if (p.getMaxNumMeteringAreas() > 0) {
            c.mFeatures.add(Feature.METERING_AREA);
        }
        return c;
    }

    /**
     * From the camera2 characteristics of one camera id.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static CameraCapabilities fromCharacteristics(String id, CameraCharacteristics ch) {
        CameraCapabilities c = new CameraCapabilities();
        c.mCameraId = id;
        // Missing keys fall back to orientation 0 and not front-facing, rather than failing.
        Integer orientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
        c.mOrientation = orientation == null ? 0 : orientation;
        Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
        c.mFacingFront = facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
        StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) {
            // Preview sizes are the SurfaceTexture outputs, photo sizes the JPEG outputs and video
            // sizes the MediaRecorder outputs; a missing map leaves all three lists and both
            // format sets empty.
            addSizes(c.mPreviewSizes, map.getOutputSizes(SurfaceTexture.class));
            addSizes(c.mPhotoSizes, map.getOutputSizes(ImageFormat.JPEG));
            addSizes(c.mVideoSizes, map.getOutputSizes(MediaRecorder.class));
            for (int format : map.getOutputFormats()) {
                c.mPhotoFormats.add(format);
                c.mPreviewFormats.add(format);
            }
        }
        Float minFocus = ch.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        for (int af : ints(ch.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES))) {
            // For AF off, a minFocus of null or 0 keeps FIXED and drops INFINITY, while a value
            // such as 10 keeps INFINITY and drops FIXED; every other AF mode is kept on a plain
            // constant match.
            for (FocusMode m : FocusMode.values()) {
                // AF off is a fixed lens without a focus distance, else a lens held at infinity.
                if (m.cam2 == af && (af != CameraMetadata.CONTROL_AF_MODE_OFF
                        || (m == FocusMode.FIXED) == (minFocus == null || minFocus == 0f)))
                    c.mFocusModes.add(m);
            }
        }
        Boolean flash = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // Without a flash unit no AE mode becomes a flash mode, so the set stays empty and
        // supportsFlash gives false.
        if (flash != null && flash) {
            for (int ae : ints(ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES))) {
                for (FlashMode m : FlashMode.values()) {
                    // AE mode ON matches both OFF and TORCH, so a device with a flash gets both;
                    // the flash AE modes add AUTO, ON and RED_EYE when they are listed.
                    if (m.cam2 == ae) {
                        c.mFlashModes.add(m);
                    }
                }
            }
        }
        for (int s : ints(ch.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES))) {
            for (SceneMode m : SceneMode.values()) {
                if (m.cam2 == s) {
                    c.mSceneModes.add(m);
                }
            }
        }
        for (int wb : ints(ch.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES))) {
            for (WhiteBalance m : WhiteBalance.values()) {
                if (m.cam2 == wb) {
                    c.mWhiteBalances.add(m);
                }
            }
        }
        // Both keys must be present, or min, max and step stay 0. For a range of -12 to 12 with a
        // step of 1/6, the fields become -12, 12 and about 0.167.
        Range<Integer> range = ch.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational step = ch.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        if (range != null && step != null) {
            c.mMinExposure = range.getLower();
            c.mMaxExposure = range.getUpper();
            c.mExposureStep = step.floatValue();
        }
        Float zoom = ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // A maximum digital zoom of exactly 1 means no zoom, so only values above 1 add ZOOM.
        if (zoom != null && zoom > 1f) {
            c.mFeatures.add(Feature.ZOOM);
        }
        // The lock keys exist from API 23; the camera2 path runs from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Boolean.TRUE.equals(ch.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE))) {
                c.mFeatures.add(Feature.AUTO_EXPOSURE_LOCK);
            }
            if (Boolean.TRUE.equals(ch.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE))) {
                c.mFeatures.add(Feature.AUTO_WHITE_BALANCE_LOCK);
            }
        }
        // At least one AF region means focus areas are available; the AE region count does the
        // same for metering.
        Integer regions = ch.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (regions != null && regions > 0) {
            c.mFeatures.add(Feature.FOCUS_AREA);
        }
        regions = ch.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (regions != null && regions > 0) {
            c.mFeatures.add(Feature.METERING_AREA);
        }
        return c;
    }

    /**
     * Turns a missing mode array into an empty one, so the loops above need no null checks.
     */
    private static int[] ints(int[] a) {
        return a == null ? new int[0] : a;
    }

    /**
     * Both overloads convert the API's size type into the app's Size and skip a null source.
     */
    private static void addSizes(List<Size> list, List<Camera.Size> sizes) {
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                list.add(new Size(s.width, s.height));
            }
        }
    }

    private static void addSizes(List<Size> list, android.util.Size[] sizes) {
        if (sizes != null) {
            for (android.util.Size s : sizes) {
                list.add(new Size(s.getWidth(), s.getHeight()));
            }
        }
    }

    public String getCameraId() {
        return mCameraId;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public boolean isFacingFront() {
        return mFacingFront;
    }

    /**
     * These getters hand out the live collections, so a caller that changes one changes this
     * object for every later caller.
     */
    public List<Size> getSupportedPreviewSizes() {
        return mPreviewSizes;
    }

    public List<Size> getSupportedPhotoSizes() {
        return mPhotoSizes;
    }

    public List<Size> getSupportedVideoSizes() {
        return mVideoSizes;
    }

    public Collection<FocusMode> getSupportedFocusModes() {
        return mFocusModes;
    }

    public Collection<FlashMode> getSupportedFlashModes() {
        return mFlashModes;
    }

    public Set<Integer> getSupportedPhotoFormats() {
        return mPhotoFormats;
    }

    public Collection<Integer> getSupportedPreviewFormats() {
        return mPreviewFormats;
    }

    public int getMinExposureCompensation() {
        return mMinExposure;
    }

    public int getMaxExposureCompensation() {
        return mMaxExposure;
    }

    public float getExposureCompensationStep() {
        return mExposureStep;
    }

    /**
     * Each supports overload is a plain membership test on the set that the factory filled.
     */
    public boolean supports(Feature f) {
        return mFeatures.contains(f);
    }

    public boolean supports(FlashMode m) {
        return mFlashModes.contains(m);
    }

    public boolean supports(FocusMode m) {
        return mFocusModes.contains(m);
    }

    public boolean supports(SceneMode m) {
        return mSceneModes.contains(m);
    }

    public boolean supports(WhiteBalance m) {
        return mWhiteBalances.contains(m);
    }

    /**
     * A flash is there when any mode other than OFF is offered.
     */
    public boolean supportsFlash() {
        // Any mode other than OFF counts; for example, a camera2 device with a flash and only AE
        // mode ON still has TORCH, so this gives true.
        for (FlashMode m : mFlashModes) {
            if (m != FlashMode.OFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lens can focus when it offers a mode other than the fixed ones.
     */
    public boolean supportsFocus() {
        for (FocusMode m : mFocusModes) {
            // A set holding only FIXED, INFINITY, or nothing gives false; AUTO or MACRO alone
            // gives true.
            if (m != FocusMode.FIXED && m != FocusMode.INFINITY) {
                return true;
            }
        }
        return false;
    }

    public boolean supportsFocusAreas() {
        return supports(Feature.FOCUS_AREA);
    }

    public boolean supportsMeteringAreas() {
        return supports(Feature.METERING_AREA);
    }

    public boolean supportsExposureCompensation() {
        // A range of -2 to 2 gives true and 0 to 0 gives false; a range on one side only, such as
        // 0 to 3, still counts.
        return mMinExposure != 0 || mMaxExposure != 0;
    }

    public boolean supportsSceneMode() {
        // Any listed scene mode counts, including AUTO on its own.
        return !mSceneModes.isEmpty();
    }

    public boolean supportsWhiteBalance() {
        return !mWhiteBalances.isEmpty();
    }

    public boolean supportsZoom() {
        return supports(Feature.ZOOM);
    }
}
