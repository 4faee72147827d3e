// Stand-in for the device's video recorder and the media framework's reader of what it wrote,
// through the shadows below (registered for every run in
// src/test/resources/robolectric.properties). Robolectric's ShadowMediaRecorder writes no file:
// Recorder.stop() writes a small placeholder at the output path (bytes, not a real MP4) and tells
// ShadowMediaMetadataRetriever its size, duration and middle frame (one solid colour), the frame
// that ThumbnailUtils.createVideoThumbnail reads. Retriever adds the scaled frame call that
// ThumbnailUtils makes on SDK 35 and Robolectric leaves native.
package standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoRecorderDevice {
    /**
     * The colour of every recorded frame.
     */
    public static final int FRAME_COLOR = Color.BLUE;

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long mStartTime;

        @Implementation
        @Override
        protected void start() {
            super.start();
            mStartTime = SystemClock.elapsedRealtime();
        }

        /**
         * Like the device: only a started recording stops, and its file is then complete.
         */
        @Implementation
        @Override
        protected void stop() {
            if (getState() != STATE_RECORDING) throw new IllegalStateException("stop called in an invalid state");
            super.stop();
            // Unlike a real recording, the duration is the SystemClock time between start and
            // stop, so under Robolectric's clock it grows only as the test advances that clock.
            long duration = SystemClock.elapsedRealtime() - mStartTime;
            String path = new File(getOutputPath()).getAbsolutePath();
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            } catch (IOException e) {
                throw new RuntimeException("stop failed.", e);
            }
            int width = getVideoWidth(), height = getVideoHeight();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(FRAME_COLOR);
            // ThumbnailUtils asks for the frame at half the duration (in microseconds).
            ShadowMediaMetadataRetriever.addFrame(path, duration * 1000 / 2, frame);
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        /**
         * A frame added with addScaledFrame, else the frame at that time scaled to fit, keeping its
         * aspect.
         */
        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                              MediaMetadataRetriever.BitmapParams params) {
            // The params argument is ignored here, whereas the framework decodes the frame in the
            // config that params prefers.
            Bitmap scaled = getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
            if (scaled != null) return scaled;
            Bitmap frame = getFrameAtTime(timeUs, option);
            if (frame == null) return null;
            float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
            return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
        }
    }
}
