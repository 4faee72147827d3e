/*
 * Static camera helpers for listing camera ids, choosing preview, frame and picture sizes against
 * a canvas size, orientation arithmetic for preview and JPEG output, copying a location into
 * camera settings, and rectangle and matrix conversions. Size selection first filters sizes by
 * bounds and aspect-ratio tolerance in getSizesByRatio. It then picks the smallest area or the
 * closest ratio, widening the tolerance step by step and falling back to the nearest height.
 * Display rotation is read through the WindowManager of the App context.
 */
package mirimex.snake.camera.camera;

import mirimex.snake.camera.App;
import mirimex.snake.camera.camera2.Cam2Util;
import mirimex.snake.camera.utils.ApiHelper;
import mirimex.snake.camera.utils.Size;
import mirimex.snake.camera.utils.Util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.privenex.taflib.helpers.CameraHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CamUtil {
    public static String TAG = CamUtil.class.getSimpleName() ;

    private static final int MAX_PREVIEW_WIDTH = Integer.MAX_VALUE;

    private static final int MAX_PREVIEW_HEIGHT = Integer.MAX_VALUE;

    /**
     * Camera2 ids come first on Lollipop or newer. Camera1 indices are then added as decimal
     * strings only when absent, so camera2 ids "0","1" with a Camera1 count of 2 yield ["0","1"].
     * Camera2 failures, including AssertionError, leave just the Camera1 ids. Any other failure
     * yields an empty list.
     */
    public static List<String> getCameraList(){

        List<String> camList;
        try {
            camList = new ArrayList<>();


            //get Camera2 list
            if(ApiHelper.isLOrHigher()){
                try{
                    camList.addAll(Arrays.asList(Cam2Util.getManager().getCameraIdList()));
                } catch (Exception | AssertionError e){ }
            }

            //get Camera1 list
            int camera1Count = CameraHelper.getCamera1Count();
            for(int i = 0 ; i < camera1Count ; i++){
                if(!camList.contains(""+i)) {
                    camList.add("" + i);
                }
            }

        }
        catch (Exception e){
            LogHelper.logx(e);
            camList = new ArrayList<>();
        }
        return camList;
    }


    /**
     * Compares two {@code Size}s based on their areas.
     */
    public static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * For 90 or 270 the preview is swapped first, then the width is scaled to the target height
     * keeping the preview's aspect, then swapped back. Preview 1280x720, target height 540,
     * orientation 0 gives 1280*540/720 = 960, so 960x540. Orientation 90 makes the preview
     * 720x1280, the width 720*540/1280 = 303, and the result 540x303.
     */
    public static Size getFrameSizeForTarget(Size previewSize,Size target, int orientation){
        if( orientation == 90 ||  orientation == 270) {
            previewSize = new Size(previewSize.height(), previewSize.width());
        }

        int width = (int)( (float)(previewSize.width() *  target.getHeight()) / (float)previewSize.height());
        int height = target.getHeight();

        Size retSize;
        if( orientation != 90 && orientation != 270 ) {
            retSize = new Size(width, height);
        }
        else{
            retSize = new Size(height, width);
        }
        return retSize;
    }

    public static Size getDefaultFrameSize(CameraCapabilities capabilities, Size canvasSize){

        // Half the canvas becomes the lower size bound in getSizesByRatio, while the full canvas
        // only sets the target ratio. With a swap, canvas 1080x1920 gives min 1920x1080, ideal
        // 960x540 and ratio 1.778.
        Size idealFrameSize = new Size(canvasSize.width() / 2, canvasSize.height() / 2);
        Size maxSize = new Size(Integer.MAX_VALUE, Integer.MAX_VALUE);
        Size minSize = new Size(canvasSize);
        boolean swappedDimensions = CamUtil.needSwapDimensions(capabilities);
        if (swappedDimensions) {
            minSize = minSize.swap();
            maxSize = maxSize.swap();
            idealFrameSize = idealFrameSize.swap();

        }

        List<Size> supportedSizes =  capabilities.getSupportedPreviewSizes();
        Size optimalFrameSize = null;
        LogHelper.log("OptimalFrameSize 1");
        final float ratioTolerance = 0.3f;
        optimalFrameSize = CamUtil.chooseMinSizeByRatio(supportedSizes, ratioTolerance, minSize, idealFrameSize, maxSize);

        if (optimalFrameSize == null) {
            // fall back to a wider ratio tolerance
            LogHelper.log("OptimalFrameSize 2");
            optimalFrameSize = CamUtil.chooseMinSizeByRatio(supportedSizes, 0.5f, minSize, idealFrameSize, maxSize);
        }

        // Last fallback: the size whose height is nearest the min height, ignoring ratio and
        // bounds. Ties keep the earlier size because of the strict less-than. An empty list leaves
        // null.
        if( optimalFrameSize == null){
            LogHelper.log("Optimal frame size last");
            double height_diff = Double.MAX_VALUE ;
            for(Size size : supportedSizes )
            {
                if(Math.abs(size.height() - minSize.height()) < height_diff)
                {
                    optimalFrameSize  = size ;
                    height_diff = Math.abs(size.height() -  minSize.height()) ;
                }

            }
        }

        LogHelper.log("optimal frame size " + optimalFrameSize);

        return optimalFrameSize;

    }

    /**
     * Any other mode gives true, including null.
     */
    public static boolean needAutoFocusCall(CameraCapabilities.FocusMode focusMode){
        return (focusMode != CameraCapabilities.FocusMode.INFINITY &&
                focusMode != CameraCapabilities.FocusMode.FIXED &&
                focusMode != CameraCapabilities.FocusMode.EXTENDED_DOF &&
                focusMode != CameraCapabilities.FocusMode.CONTINUOUS_VIDEO);
    }

    /**
     * Front sensor at 270 with display at 90: (270+90)%360 = 0, mirrored to (360-0)%360 = 0. Back
     * sensor at 90 with display at 0: (90-0+360)%360 = 90.
     */
    public static int getPreviewOrientation(CameraCapabilities capabilities){

        int displayOrientation = getDisplayRotation();
        int result;
        if (capabilities.isFacingFront()) {
            result = (capabilities.getOrientation() + displayOrientation) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (capabilities.getOrientation() - displayOrientation + 360) % 360;
        }

        // Re-normalizes into 0..359.
        result = 360 + result;
        result = result % 360;
        return result;
    }

    /**
     * ORIENTATION_UNKNOWN gives 0. Otherwise 44 rounds to 0, 45 to 90, and 330 to 360. A back
     * sensor at 90 with 330 gives (360+90+360)%360 = 90. A front sensor at 270 with 330 gives
     * (-360+270+360)%360 = 270.
     */
    public static int getJpegOrientation(CameraCapabilities capabilities, int orientation) {
        int or;
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            or = 0;
        } else {
            // Round device orientation to a multiple of 90.
            int roundedOrientation = (orientation + 45) / 90 * 90;

            // Reverse device orientation for front-facing cameras
            if (capabilities.isFacingFront()) {
                roundedOrientation = -roundedOrientation;
            }

            or = (roundedOrientation + capabilities.getOrientation() + 360) % 360;
        }
        return or;
    }



    protected static boolean orientationIsValid(int displayOrientation) {
        // Only divisibility is checked, so values such as 450 or -90 also pass.
        if (displayOrientation % 90 != 0) {
            Log.e(TAG, "Provided display orientation is not divisible by 90");
            return false;
        }
        return true;
    }

    public static int getDisplayRotation() {
        WindowManager wm = (WindowManager) App.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        // Any rotation value outside the four Surface constants falls through to 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }


    public static void setGpsParameters(CameraSettings settings, Location loc) {

        // Clear previous GPS location from the parameters.
        settings.clearGpsData();

        final boolean recordLocation = loc != null;

        // We always encode GpsTimeStamp
        final double lat = recordLocation ? loc.getLatitude() : 0d;
        final double lon = recordLocation ? loc.getLongitude() : 0d;
        // A location at exactly latitude 0 and longitude 0 is treated the same as no location:
        // zero coordinates, the current time in seconds, and a null provider.
        final boolean hasLatLon = lat != 0d || lon != 0d;

        if (!hasLatLon) {
            // reset the gps data to null
            settings.setGpsData(new CameraSettings.GpsData(
                    0, 0, 0, System.currentTimeMillis()/1000, null));

        } else {

            Log.d(TAG, "Set gps location");

            // for NETWORK_PROVIDER location provider, we may have
            // no altitude information, but the driver needs it, so
            // we fake one.
            // for GPS_PROVIDER, if the altitude information is not available,
            // we also need to fake one. Otherwise, we will have TAG_GPS_ALTITUDE_REF
            // without TAG_GPS_ALTITUDE, which is wrong.
            double alt = 0;
            if (loc.hasAltitude()) {
                alt = loc.getAltitude();
            }

            // Location time is in milliseconds and is converted to seconds. A zero time is
            // replaced with the current time. The provider name is upper-cased, so it must not be
            // null.
            long utcTime = loc.getTime()/1000;
            utcTime = utcTime == 0 ? System.currentTimeMillis()/1000 : utcTime;
            settings.setGpsData(new CameraSettings.GpsData(loc.getLatitude(), loc.getLongitude(),
                    alt, utcTime, loc.getProvider().toUpperCase()));
        }
    }


    /**
     * True when sensor and display are a quarter turn apart. Sensor 90 with ROTATION_0 gives true,
     * and sensor 90 with ROTATION_90 gives false. An unknown rotation is logged and gives false.
     */
    public static boolean needSwapDimensions(CameraCapabilities capabilities){
        final int orientation = capabilities.getOrientation();
        WindowManager wm = (WindowManager) App.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = wm.getDefaultDisplay().getRotation();
        int swappedDimensions = 0;
        // Swap the dimension depending on the display orientation if necessary
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (orientation == 90 || orientation == 270) {
                    // We need to switch dimension for natural portrait-mode devices
                    swappedDimensions = 1;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (orientation == 0 || orientation == 180) {
                    // We need to switch dimension for natural landscape-mode devices
                    swappedDimensions = 1;
                }
                break;
            default:
                Log.e(TAG, "Display rotation is invalid: " + displayRotation);
        }

        return swappedDimensions == 1;
    }



    public static Size getDefaultPictureSize(CameraCapabilities capabilities) {

        Size canvas = new Size(Util.getDisplaySize());

        // Picks the largest photo size by area. Collections.max throws NoSuchElementException on
        // an empty list.
        return Collections.max(capabilities.getSupportedPhotoSizes(), new CompareSizesByArea());

    }

    public static Size getDefaultPreviewSize(CameraCapabilities capabilities, Size canvasSize) {
        // Integer.MAX_VALUE on both sides leaves the size effectively unbounded.
        return     getDefaultPreviewSize(capabilities, canvasSize, new Size(Integer.MAX_VALUE, Integer.MAX_VALUE));
    }

    /**
     * Search order: smallest area within ratio tolerance 0.1, then 0.2. Next, closest ratio within
     * 0.1, 0.3, then 0.5. Then nearest height among sizes strictly below maxSize, and finally
     * nearest height overall.
     */
    public static Size getDefaultPreviewSize(CameraCapabilities capabilities, Size canvasSize, Size maxSize) {

        Size idealSize = new Size(canvasSize.width() / 2, canvasSize.height() / 2);
        Size minSize = new Size(canvasSize);

        boolean swappedDimensions = needSwapDimensions(capabilities);
        if (swappedDimensions) {
            minSize = minSize.swap();
            idealSize = idealSize.swap();
            // maxSize is swapped with the others so all three bounds share one orientation.
            maxSize = maxSize.swap();

        }

        List<Size> supportedSizes =  capabilities.getSupportedPreviewSizes();
        Size optimalSize = null;

        if( optimalSize == null) {
            optimalSize = CamUtil.chooseMinSizeByRatio(supportedSizes, 0.1f, minSize, idealSize, maxSize);
        }
        if( optimalSize == null) {
            optimalSize = chooseMinSizeByRatio(supportedSizes, 0.2f, minSize, idealSize, maxSize);
        }

        if (optimalSize == null) {
            optimalSize = CamUtil.chooseSizeByClosestRatio(supportedSizes, (float) 1 / 10, minSize, idealSize, maxSize);
        }

        if (optimalSize == null) {
            optimalSize = CamUtil.chooseSizeByClosestRatio(supportedSizes, 0.3f, minSize, idealSize, maxSize);
        }

        if (optimalSize == null) {
            optimalSize = CamUtil.chooseSizeByClosestRatio(supportedSizes, 0.5f, minSize, idealSize, maxSize);
        }

        if( optimalSize == null){
            LogHelper.log("Optimal preview size before last try");
            double height_diff = Double.MAX_VALUE ;
            for(Size size : supportedSizes)
            {
                // These bounds are strict, unlike the inclusive bounds in getSizesByRatio.
                if(size.width() < maxSize.width() && size.height() < maxSize.height() && Math.abs(size.height() - minSize.height()) < height_diff)
                {
                    optimalSize  = size ;
                    height_diff = Math.abs(size.height() -  minSize.height()) ;
                }
            }
        }

        if( optimalSize == null){
            LogHelper.log("Optimal preview size last try");
            double height_diff = Double.MAX_VALUE ;
            for(Size size : supportedSizes )
            {
                if(Math.abs(size.height() - minSize.height()) < height_diff)
                {
                    optimalSize  = size ;
                    height_diff = Math.abs(size.height() -  minSize.height()) ;
                }

            }
        }


        return optimalSize;

    }


    /**
     * The target ratio comes from minSize, so min 1920x1080 gives 1.778. At tolerance 0.1,
     * 1280x720 passes and 1440x1080 (ratio 1.333, off by 0.444) fails. 1440x1080 passes only at
     * 0.5. Null sizes give null.
     */
    public static Size chooseMinSizeByRatio(List<Size> sizes, double targetRatioTolerance,  Size minSize, Size idealSize, Size maxSize ) {

        Size optimalSize = null;

        if (sizes != null) {
            double targetRatio = (double) minSize.width() / minSize.height();

            List<Size> filteredSizes = getSizesByRatio( sizes, targetRatioTolerance,  targetRatio, idealSize,  maxSize );
            if( filteredSizes.size() > 0)
                optimalSize = Collections.min( filteredSizes, new CompareSizesByArea());
            LogHelper.log("chooseMinSizeByRatio " +targetRatioTolerance);

        }

        return optimalSize;
    }


    /**
     * Same filter as chooseMinSizeByRatio, but the kept size is the one whose ratio is nearest the
     * target, regardless of area. Null sizes or an empty filter give null.
     */
    public static Size chooseSizeByClosestRatio(List<Size> sizes, double targetRatioTolerance, Size minSize, Size idealSize, Size maxSize) {

        Size optimalSize = null;

        if (sizes != null) {
                double targetRatio = (double) minSize.width() / minSize.height();
                List<Size> filteredSizes = getSizesByRatio( sizes, targetRatioTolerance,  targetRatio, idealSize,  maxSize );

                if( filteredSizes.size() > 0)
                    optimalSize = Collections.min( filteredSizes, new CompareSizesByRatioDistance(targetRatio));

        }
        return optimalSize;
    }

    /*
     * get sizes within the given bounds whose ratio is close to the target ratio
     */
    public static List<Size> getSizesByRatio(List<Size> sizes, double targetRatioTolerance, double targetRatio, Size idealSize, Size maxSize) {

        List<Size> filteredSizes = null;

        if (sizes == null ) {
            filteredSizes = null;
        } else {
            filteredSizes = new ArrayList<>();

            for (Size size : sizes) {
                if (	size.width() < idealSize.width() || size.height() < idealSize.height() ||
                        size.width() > maxSize.width() || size.height() > maxSize.height()) {
                    continue;
                }
                double ratio = (double) size.width() / size.height();
                if (Math.abs(ratio - targetRatio) > targetRatioTolerance) {
                    continue;
                }

                filteredSizes.add(size);
            }
        }
        return filteredSizes;
    }


    // return min value if val < min, max value if val > max
    public static int clamp(int val, int min, int max){
        // Max is checked first, so when min is greater than max the result is max: clamp(5, 10, 3)
        // gives 3.
        if(val > max) return max;
        if(val < min) return min;
        return val;
    }

    public static float clamp(float val, float min, float max){
        if(val > max) return max;
        if(val < min) return min;
        return val;
    }

    /**
     * Each edge is rounded on its own by Math.round, which rounds halves upward: 1.5 gives 2 and
     * -1.5 gives -1.
     */
    public static void  rectFToRect(RectF rf, Rect r){
        r.left = Math.round(rf.left);
        r.top = Math.round(rf.top);
        r.right = Math.round(rf.right);
        r.bottom = Math.round(rf.bottom);
    }

    public static Rect rectFToRect(RectF rf){
        Rect r = new Rect();
        rectFToRect(rf, r);
        return r;
    }
    public static RectF  rectToRectF(Rect r){
        return new RectF(r.left, r.top, r.right, r.bottom);

    }

    /**
     * Maps driver coordinates onto the active rect by mirroring, then rotating, then scaling and
     * centering. With no mirror, rotation 0 and a 1080x1920 rect, (-1000,-1000) maps to (0,0) and
     * (1000,1000) to (1080,1920).
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation, Rect activeRect) {
        // Need mirror for front camera.
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        // Camera driver coordinates range from (-1000, 1000).
        // UI coordinates range from (0, width) and (0, height).
        matrix.postScale(activeRect.width() / 2000f, activeRect.height() / 2000f);
        matrix.postTranslate(activeRect.width() / 2f, activeRect.height() / 2f);
    }



    // Compare two sizes by the distance of their aspect ratio from the target ratio
    public static class CompareSizesByRatioDistance implements Comparator<Size> {

        /**
         * The ratio that size ratios are measured against, as width divided by height.
         */
        double mTargetRatio;
        CompareSizesByRatioDistance(double ratio){
            mTargetRatio = ratio;
        }
        @Override
        public int compare(Size lhs, Size rhs) {

            // Target 1.778: 1280x720 is off by 0 and 1440x1080 by 0.444, so the result is -1 and
            // 1280x720 sorts first.
            return (int)Math.signum(  Math.abs((double) lhs.getWidth() / lhs.getHeight() - mTargetRatio) - Math.abs((double) rhs.getWidth() / rhs.getHeight() - mTargetRatio));
        }

    }


    /**
     * Compares two sizes by area, in descending order.
     */
    public static class SizeDescComparator implements Comparator<Size> {
        @Override
        public int compare(Size size1, Size size2) {
            // Operands are reversed relative to CompareSizesByArea, so sorting puts the largest
            // area first.
            return Long.signum((long) size2.getWidth() * size2.getHeight() -
                    (long) size1.getWidth() * size1.getHeight());

        }
    }
}
