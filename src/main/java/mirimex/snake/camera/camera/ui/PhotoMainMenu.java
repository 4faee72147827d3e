/*
 * Photo main menu that adds only a log tag to its flavored parent class.
 */
package mirimex.snake.camera.camera.ui;

import android.app.Activity;

public class PhotoMainMenu extends FlavoredPhotoMainMenu {
    public static String TAG = PhotoMainMenu.class.getSimpleName();
    public PhotoMainMenu(Activity context) {
        super(context);
    }

}
