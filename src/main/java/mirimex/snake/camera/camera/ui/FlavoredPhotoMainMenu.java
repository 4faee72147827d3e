/*
 * Builds the photo module's quick menu by calling the MainMenu setup helpers in turn. Every
 * sub-menu opens toward direction 2, and the about entry is added last.
 */
package mirimex.snake.camera.camera.ui;

import android.app.Activity;

/**
 * Main quick menu of the photo module: the camera settings, countdown, grid, remote mode and
 * about. Sub-menus expand to the right (direction 2).
 */
public class FlavoredPhotoMainMenu extends MainMenu {
    public static String TAG = FlavoredPhotoMainMenu.class.getSimpleName();

    public FlavoredPhotoMainMenu(Activity context) {
        super(context);
    }

    @Override
    protected void onCreateMenuContent() {
        setupFlash(2);
        setupWhiteBalance(2);
        setupExposure(2);
        setupCountdownTimer(2);
        setupGridMode(2);
        setupRemoteMode(2);
        setupAbout();
    }
}
