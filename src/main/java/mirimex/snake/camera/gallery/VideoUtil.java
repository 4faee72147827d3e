/*
 * Adapts a ScalableVideoView to MediaController.MediaPlayerControl, passing playback calls
 * straight to the view and answering the capability queries with fixed values.
 */
package mirimex.snake.camera.gallery;

import android.widget.MediaController;

import com.yqritc.scalablevideoview.ScalableVideoView;

public class VideoUtil {
    /**
     * Lets a MediaController drive the video view.
     */
    public static MediaController.MediaPlayerControl createMediaPlayerControl(final ScalableVideoView view) {
        // Each call reaches the view when it is made, so the controller always sees the view's
        // current duration, position and playing state.
        return new MediaController.MediaPlayerControl() {
            @Override
            public void start() {
                view.start();
            }

            @Override
            public void pause() {
                view.pause();
            }

            @Override
            public int getDuration() {
                return view.getDuration();
            }

            @Override
            public int getCurrentPosition() {
                return view.getCurrentPosition();
            }

            @Override
            public void seekTo(int pos) {
                view.seekTo(pos);
            }

            @Override
            public boolean isPlaying() {
                return view.isPlaying();
            }

            @Override
            public int getBufferPercentage() {
                // local files are fully available
                return 100;
            }

            @Override
            public boolean canPause() {
                // Pausing and seeking in both directions are always offered, whatever state the
                // view is in.
                return true;
            }

            @Override
            public boolean canSeekBackward() {
                return true;
            }

            @Override
            public boolean canSeekForward() {
                return true;
            }

            @Override
            public int getAudioSessionId() {
                // A fixed 0 is returned; no session id is taken from the view.
                return 0;
            }
        };
    }
}
