// Stand-in for the device's camera hardware on the camera2 path (with the display's SurfaceTexture
// for a TextureView): registers a back and a front camera with Robolectric's CameraManager, and,
// through the shadows below (registered for every run in
// src/test/resources/robolectric.properties), completes still captures and hands the app's
// ImageReader a JPEG image of the reader's size (Camera1Device.jpeg).
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Camera2Device {
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21; // how the stream map keys JPEG

    /**
     * The last repeating request and the last single capture the app sent.
     */
    public static volatile CaptureRequest sLastRepeatingRequest;
    public static volatile CaptureRequest sLastCapture;
    /**
     * Every single capture the app sent, in order.
     */
    public static final List<CaptureRequest> sCaptures = Collections.synchronizedList(new ArrayList<CaptureRequest>());

    /**
     * Registers back camera "0" (with flash) and front camera "1" (without).
     */
    public static void install() {
        sLastRepeatingRequest = null;
        sLastCapture = null;
        sCaptures.clear();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadow = Shadow.extract(manager);
        shadow.addCamera("0", camera(false));
        shadow.addCamera("1", camera(true));
    }

    static CameraCharacteristics camera(boolean front) {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(ch);
        s.set(CameraCharacteristics.LENS_FACING, front ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, front ? 270 : 90);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, front ? new Rect(0, 0, 2560, 1920) : new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, !front);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, front ? new int[]{CameraMetadata.CONTROL_AE_MODE_ON}
                : new int[]{CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH,
                CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE});
        // The front lens has a fixed focus.
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, front ? new int[]{CameraMetadata.CONTROL_AF_MODE_OFF}
                : new int[]{CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, front ? 0f : 10f);
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AWB_MODE_AUTO,
                CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{CameraMetadata.CONTROL_SCENE_MODE_DISABLED,
                CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT, CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE,
                CameraMetadata.CONTROL_SCENE_MODE_NIGHT, CameraMetadata.CONTROL_SCENE_MODE_SPORTS});
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, front ? 2f : 4f);
        s.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, front ? 0 : 1);

        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        int[][] sizes = front ? new int[][]{{640, 480}, {1280, 720}} : new int[][]{{640, 480}, {1280, 720}, {1920, 1080}};
        for (int[] size : sizes) {
            Size sz = new Size(size[0], size[1]);
            map.addOutputSize(sz); // SurfaceTexture and MediaRecorder
            map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, sz);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return ch;
    }

    /**
     * A JPEG image: one plane holding the file.
     */
    static class JpegImage extends Image {
        private final int mWidth, mHeight;
        private final long mTimestamp;
        private final Plane[] mPlanes;

        JpegImage(int width, int height, long timestamp, final byte[] jpeg) {
            mWidth = width;
            mHeight = height;
            mTimestamp = timestamp;
            mPlanes = new Plane[]{new Plane() {
                private final ByteBuffer mBuffer = ByteBuffer.wrap(jpeg);
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return mBuffer; }
            }};
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return mWidth; }
        @Override public int getHeight() { return mHeight; }
        @Override public long getTimestamp() { return mTimestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return mPlanes; }
        /**
         * close does nothing here, so the image stays usable; closing a real Image frees its
         * buffer, and later calls on it throw IllegalStateException.
         */
        @Override public void close() { }
    }

    /**
     * Capture session: a capture completes on the given handler (started, image to every JPEG
     * reader it targets, completed, sequence completed); an AF trigger locks the focus.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        private static final AtomicInteger sSequence = new AtomicInteger();
        @RealObject private CameraCaptureSession mSession;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            // A repeating request only gets recorded: no frames, callbacks or images follow,
            // unlike a device, which calls the callback for every frame until the request is
            // stopped or replaced.
            sLastRepeatingRequest = request;
            return sSequence.incrementAndGet();
        }

        @Implementation
        protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
                              Handler handler) {
            sLastCapture = request;
            sCaptures.add(request);
            final int sequence = sSequence.incrementAndGet();
            Handler h = handler != null ? handler : new Handler(Looper.myLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    complete(request, callback, sequence);
                }
            });
            return sequence;
        }

        private void complete(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, int sequence) {
            long timestamp = SystemClock.elapsedRealtimeNanos();
            // The sequence id is passed where a frame number goes, here and as the last frame
            // number of onCaptureSequenceCompleted; on a device frame numbers count frames apart
            // from sequence ids.
            if (callback != null) callback.onCaptureStarted(mSession, request, timestamp, sequence);
            Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
            for (Surface target : targets) {
                WeakReference<ImageReader> ref = Reader.sReaders.get(target);
                ImageReader reader = ref == null ? null : ref.get();
                if (reader != null && reader.getImageFormat() == ImageFormat.JPEG) {
                    Reader shadow = Shadow.extract(reader);
                    // The same sensor as camera1's: the JPEG's Exif orientation tells JPEG_ORIENTATION.
                    Integer rotation = request.get(CaptureRequest.JPEG_ORIENTATION);
                    shadow.deliver(new JpegImage(reader.getWidth(), reader.getHeight(), timestamp,
                            Camera1Device.jpeg(reader.getWidth(), reader.getHeight(), rotation == null ? 0 : rotation)));
                }
            }
            if (callback == null) return;
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            // The first result after a trigger is FOCUSED_LOCKED, any other INACTIVE, even for the
            // fixed-focus front camera; on a device a trigger scans first, may end
            // NOT_FOCUSED_LOCKED, the lock holds until cancelled, and AF mode off keeps INACTIVE.
            int afState = trigger != null && trigger == CameraMetadata.CONTROL_AF_TRIGGER_START ?
                    CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED : CameraMetadata.CONTROL_AF_STATE_INACTIVE;
            callback.onCaptureCompleted(mSession, request, TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, afState).setSequenceId(sequence).build());
            callback.onCaptureSequenceCompleted(mSession, sequence, sequence);
        }
    }

    /**
     * ImageReader that the camera fills: acquire returns the delivered images, never a real buffer.
     */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        static final Map<Surface, WeakReference<ImageReader>> sReaders =
                Collections.synchronizedMap(new WeakHashMap<Surface, WeakReference<ImageReader>>());
        @RealObject private ImageReader mReader;
        private final ArrayDeque<Image> mImages = new ArrayDeque<>();

        @Implementation
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            sReaders.put(surface, new WeakReference<>(mReader));
            return surface;
        }

        /**
         * Queues the image and tells the reader's listener, on its handler.
         */
        void deliver(Image image) {
            synchronized (mImages) {
                mImages.add(image);
            }
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(mReader)));
        }

        @Implementation
        protected Image acquireLatestImage() {
            // Images queue without bound and maxImages is never checked; a real reader throws
            // IllegalStateException when the app already holds maxImages images.
            synchronized (mImages) {
                while (mImages.size() > 1) mImages.poll().close();
                return mImages.poll();
            }
        }
    }

    /**
     * TextureView whose SurfaceTexture comes once it is attached and laid out with a size, as the
     * display gives it at the first frame.
     */
    @Implements(TextureView.class)
    public static class Texture extends ShadowTextureView {
        @RealObject private TextureView mView;

        @Implementation
        protected void onAttachedToWindow() {
            reflector(TextureViewReflector.class, mView).onAttachedToWindow();
            mView.post(new Runnable() {
                @Override
                public void run() {
                    makeAvailable();
                }
            });
        }

        @Override
        @Implementation
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            makeAvailable();
        }

        private void makeAvailable() {
            int w = mView.getWidth(), h = mView.getHeight();
            // Once the texture exists nothing more is reported: no onSurfaceTextureSizeChanged on
            // a new size and, as detaching is not handled, no onSurfaceTextureDestroyed; a real
            // TextureView calls both.
            if (mView.getSurfaceTexture() != null || !mView.isAttachedToWindow() || w == 0 || h == 0) return;
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(w, h);
            ReflectionHelpers.setField(TextureView.class, mView, "mSurface", texture);
            if (mView.getSurfaceTextureListener() != null) {
                mView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, w, h);
            }
        }

        @ForType(TextureView.class)
        interface TextureViewReflector {
            @Direct
            void onAttachedToWindow();
        }
    }
}
