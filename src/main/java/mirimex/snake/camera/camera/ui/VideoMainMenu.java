/*
 * Builds the video module's quick menu from the MainMenu setup helpers. Every sub-menu opens
 * toward direction 2, and the about entry is added last.
 */
package mirimex.snake.camera.camera.ui;

import mirimex.snake.camera.App;
import mirimex.snake.camera.camera.CameraCapabilities;

import android.app.Activity;

/**
 * Main quick menu of the video module. It leaves out remote mode, which video turns off, and its
 * flash item shows the video flash setting that BaseVideoModule stores.
 */
public class VideoMainMenu extends MainMenu {
    public static String TAG = VideoMainMenu.class.getSimpleName();

    public VideoMainMenu(Activity context) {
        super(context);
    }

    @Override
    protected void onCreateMenuContent() {
        setupFlash(2);
        setupWhiteBalance(2);
        setupExposure(2);
        setupCountdownTimer(2);
        setupGridMode(2);
        setupAbout();
    }

    @Override
    protected CameraCapabilities.FlashMode getSelectedFlashMode() {
        return App.getSettings().getVideoFlashMode(mCamId);
    }
}
