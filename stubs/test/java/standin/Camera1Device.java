// Stand-in for the device's camera hardware on the camera1 path (with the display's surface for a
// SurfaceView): registers a back and a front camera with Robolectric's ShadowCamera, and, through
// the shadows below (registered for every run in src/test/resources/robolectric.properties), opens
// each camera with its own parameters, completes auto focus and hands takePicture a JPEG of the
// picture size.
package standin;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

@SuppressWarnings("deprecation")
public class Camera1Device {
    private static final Map<Integer, String> sParameters = new HashMap<>();

    private static final String COMMON = "preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p;"
            + "picture-format=jpeg;picture-format-values=jpeg;jpeg-quality=95;rotation=0;"
            + "preview-fps-range=15000,30000;preview-fps-range-values=(15000,30000);"
            + "exposure-compensation=0;min-exposure-compensation=-12;max-exposure-compensation=12;"
            + "exposure-compensation-step=0.1666667;auto-exposure-lock=false;auto-exposure-lock-supported=true;"
            + "auto-whitebalance-lock=false;auto-whitebalance-lock-supported=true;whitebalance=auto;"
            + "whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;recording-hint=false;";

    private static final String BACK = COMMON + "preview-size=640x480;preview-size-values=1920x1080,1280x720,640x480,320x240;"
            + "picture-size=2048x1536;picture-size-values=2048x1536,1920x1080,1280x960,640x480;"
            + "video-size=1920x1080;video-size-values=1920x1080,1280x720,640x480;"
            + "flash-mode=off;flash-mode-values=off,auto,on,torch;"
            + "focus-mode=auto;focus-mode-values=auto,continuous-picture,continuous-video,infinity;"
            + "max-num-focus-areas=1;max-num-metering-areas=1;"
            + "zoom=0;max-zoom=8;zoom-ratios=100,125,150,175,200,250,300,350,400;zoom-supported=true;"
            + "scene-mode=auto;scene-mode-values=auto,portrait,landscape,night,sports;"
            + "video-stabilization=false;video-stabilization-supported=true";

    // No flash (no flash-mode-values), a fixed lens, no zoom.
    private static final String FRONT = COMMON + "preview-size=640x480;preview-size-values=1280x720,640x480,320x240;"
            + "picture-size=1600x1200;picture-size-values=1600x1200,1280x720,640x480;"
            + "video-size=1280x720;video-size-values=1280x720,640x480;"
            + "focus-mode=fixed;focus-mode-values=fixed;max-num-focus-areas=0;max-num-metering-areas=1;"
            + "zoom-supported=false;scene-mode=auto;scene-mode-values=auto";

    /**
     * Registers back camera 0 (orientation 90, with flash) and front camera 1 (270, without).
     */
    public static void install() {
        ShadowCamera.clearCameraInfo();
        add(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, BACK);
        add(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, FRONT);
    }

    private static void add(int id, int facing, int orientation, String parameters) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(id, info);
        sParameters.put(id, parameters);
    }

    /**
     * A real JPEG of the given size in four colours (top left red, top right green, bottom left
     * blue, bottom right white), so flips and turns show; an Exif orientation tells the rotation.
     */
    public static byte[] jpeg(int width, int height, int rotation) {
        try {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int[] colors = {0xff0000, 0x00ff00, 0x0000ff, 0xffffff};
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) row[x] = colors[(y < height / 2 ? 0 : 2) + (x < width / 2 ? 0 : 1)];
                img.setRGB(0, y, width, 1, row, 0, width);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            byte[] file = out.toByteArray();
            int tag = rotation == 90 ? 6 : rotation == 180 ? 3 : rotation == 270 ? 8 : 1;
            // APP1 "Exif": big-endian TIFF, one IFD entry: Orientation (0x0112), SHORT, 1.
            byte[] app1 = {(byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                    0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) tag, 0, 0, 0, 0, 0, 0};
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            jpeg.write(file, 0, 2);
            jpeg.write(app1);
            jpeg.write(file, 2, file.length - 2);
            return jpeg.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A camera opened with its device's parameters. Parameters are handed out as copies, as the
     * driver does, so only setParameters changes the camera.
     */
    @Implements(Camera.class)
    public static class Camera1 extends ShadowCamera {
        @RealObject private Camera mCamera;
        private Handler mHandler;

        @Implementation
        protected static Camera open(int id) {
            Camera camera = ShadowCamera.open(id);
            Camera1 shadow = Shadow.extract(camera);
            // Callbacks go to the looper of the thread that opened the camera.
            shadow.mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            Camera.Parameters params = camera.getParameters();
            params.unflatten(sParameters.get(id));
            camera.setParameters(params);
            return camera;
        }

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ClassParameter.from(Camera.class, mCamera));
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }

        @Implementation
        @Override
        protected void autoFocus(final Camera.AutoFocusCallback callback) {
            super.autoFocus(callback);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAutoFocus(true, mCamera);
                }
            });
        }

        @Implementation
        @Override
        protected void cancelAutoFocus() {
            super.cancelAutoFocus();
            mHandler.removeCallbacksAndMessages(null);
        }

        /**
         * Like the driver: needs a running preview, and stops it once the picture is taken.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (!isPreviewing()) throw new RuntimeException("takePicture failed");
            Camera.Parameters params = getParameters();
            // The shutter, raw and JPEG callbacks all run inside this call, before takePicture
            // returns; on a device they come later, posted to the looper the camera was opened on.
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, mCamera);
            stopPreview();
            if (jpeg != null) {
                Camera.Size size = params.getPictureSize();
                jpeg.onPictureTaken(jpeg(size.width, size.height, params.getInt("rotation")), mCamera);
            }
        }
    }

    /**
     * A SurfaceView whose surface is created once it is attached and laid out with a size, then
     * changed with each new size and destroyed when it is detached, as the display does.
     */
    @Implements(SurfaceView.class)
    public static class PreviewSurface extends ShadowSurfaceView
            implements ViewTreeObserver.OnGlobalLayoutListener, View.OnAttachStateChangeListener {
        @RealObject private SurfaceView mView;
        private int mWidth = -1, mHeight;

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            mView.removeOnAttachStateChangeListener(this);
            mView.addOnAttachStateChangeListener(this);
            mView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        @Override
        public void onGlobalLayout() {
            int w = mView.getWidth(), h = mView.getHeight();
            if (w == 0 || h == 0 || (w == mWidth && h == mHeight)) return;
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            if (mWidth < 0) {
                for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
            }
            mWidth = w;
            mHeight = h;
            // The pixel format is fixed here; on a device surfaceChanged reports the format
            // requested through the holder.
            holder.emitSurfaceChanged(PixelFormat.RGBX_8888, w, h);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        /**
         * Only detaching destroys the surface here; on a device a SurfaceView also destroys it
         * when the view or its window stops being visible, and creates it again when shown.
         */
        @Override
        public void onViewDetachedFromWindow(View v) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (mWidth < 0) return;
            mWidth = -1;
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceDestroyed(holder);
        }
    }
}
