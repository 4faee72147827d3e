/*
 * Checks CamUtil's preview size and VideoUtil's default video size against camera2
 * characteristics. back() reads camera "0" from the installed Camera2Device, and video() builds
 * characteristics whose only data is a stream configuration map with the given output sizes. The
 * tests compare the chosen sizes with expected width and height pairs.
 */
package mirimex.snake.camera.camera;

import static org.junit.Assert.*;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import mirimex.snake.camera.App;
import mirimex.snake.camera.utils.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import standin.Camera2Device;

/** The rule "sizes chosen for preview and video", on camera2 characteristics. */
@RunWith(RobolectricTestRunner.class)
public class SizesTest {

    static CameraCapabilities back() throws Exception {
        // Installs the camera2 device so CameraManager can report camera "0".
        Camera2Device.install();
        CameraManager m = App.getContext().getSystemService(CameraManager.class);
        return CameraCapabilities.fromCharacteristics("0", m.getCameraCharacteristics("0"));
    }

    /** A camera that records these sizes. */
    static CameraCapabilities video(int... wh) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Reads the arguments as width, height pairs, two at a time; an odd count would index past
        // the end.
        for (int i = 0; i < wh.length; i += 2) map.addOutputSize(new android.util.Size(wh[i], wh[i + 1]));
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(ch)).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // Camera id "2" with nothing set but the output sizes.
        return CameraCapabilities.fromCharacteristics("2", ch);
    }

    @Test
    public void previewSizeFitsTheView() throws Exception {
        CameraCapabilities caps = back();
        // A portrait view on a sensor turned by 90: the smallest size of the view's ratio that is at
        // least half the view.
        assertEquals(new Size(1280, 720), CamUtil.getDefaultPreviewSize(caps, new Size(1080, 1920)));
        // A 720x960 view is 3:4 with half 360x480, which gives 640x480.
        assertEquals(new Size(640, 480), CamUtil.getDefaultPreviewSize(caps, new Size(720, 960)));
        // A 2160x3840 view with half 1080x1920 gives 1920x1080.
        assertEquals(new Size(1920, 1080), CamUtil.getDefaultPreviewSize(caps, new Size(2160, 3840)));
    }

    @Test
    public void defaultVideoSizeIsTheLargestUpTo1080p() throws Exception {
        assertEquals(new Size(1920, 1080), VideoUtil.getDefaultVideoSize(back()));
        // 3840x2160 is above 1080p, so 1280x720 is chosen.
        assertEquals(new Size(1280, 720), VideoUtil.getDefaultVideoSize(video(3840, 2160, 1280, 720)));
        // When both sizes are above 1080p, 3840x2160 is expected over 4096x2160.
        assertEquals(new Size(3840, 2160), VideoUtil.getDefaultVideoSize(video(4096, 2160, 3840, 2160)));
    }
}
