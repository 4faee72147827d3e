/*
 * Static video helpers. getProfileForSize matches a camera's CamcorderProfile to an exact frame
 * size, and getDefaultVideoSize picks a starting recording size from the capabilities.
 */
package mirimex.snake.camera.camera;

import mirimex.snake.camera.utils.Size;

import android.media.CamcorderProfile;

import com.privenex.taflib.helpers.LogHelper;

import java.util.Collections;
import java.util.List;

public class VideoUtil {
    public static String TAG = VideoUtil.class.getSimpleName();

    /**
     * Fixed sizes are tried from largest to smallest, then the generic HIGH and LOW. The first
     * profile whose frame matches exactly is returned, so a HIGH profile is returned only when no
     * fixed quality matches.
     */
    private static final int[] QUALITIES = {
            CamcorderProfile.QUALITY_2160P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_QVGA,
            CamcorderProfile.QUALITY_QCIF, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW};

    // Sizes above 1080p are left out of the default, as few encoders take them.
    private static final int MAX_DEFAULT_AREA = 1920 * 1080;

    /**
     * The camera's profile whose frame is exactly this size, or null when it has none.
     */
    public static CamcorderProfile getProfileForSize(String camId, Size size) {
        try {
            // A camera id that is not numeric throws here; the exception is logged, and the method
            // returns null.
            int id = Integer.parseInt(camId);
            for (int quality : QUALITIES) {
                // hasProfile is checked before get, so only qualities the camera lists are
                // fetched.
                if (!CamcorderProfile.hasProfile(id, quality)) continue;
                CamcorderProfile profile = CamcorderProfile.get(id, quality);
                if (profile.videoFrameWidth == size.width() && profile.videoFrameHeight == size.height())
                    return profile;
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return null;
    }

    /**
     * The largest supported video size up to 1080p, else the smallest one; 640x480 when the camera
     * lists none. Never null.
     */
    public static Size getDefaultVideoSize(CameraCapabilities capabilities) {
        List<Size> sizes = capabilities.getSupportedVideoSizes();
        Size best = null;
        for (Size s : sizes) {
            // The area is computed as a long, so the multiplication cannot overflow for large
            // sizes.
            long area = (long) s.width() * s.height();
            // The cap is inclusive. For [1280x720, 1920x1080, 3840x2160] the result is 1920x1080,
            // whose area of 2073600 equals the cap.
            if (area <= MAX_DEFAULT_AREA && (best == null || area > (long) best.width() * best.height())) best = s;
        }
        // When every size is above the cap, for example [3840x2160, 4096x2160], the smallest by
        // area (3840x2160) is chosen. An empty list falls through to 640x480.
        if (best == null && !sizes.isEmpty()) best = Collections.min(sizes, new CamUtil.CompareSizesByArea());
        return best != null ? best : new Size(640, 480);
    }
}
