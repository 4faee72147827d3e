/*
 * Builds a small auto-closing quick menu with one action each for the photo and video modules.
 * setup first applies the button layout and backgrounds, then calls setupModuleMenu to add the two
 * actions, each carrying its ModuleValues entry as its value. The action ids come from this
 * class's own QMenu enum.
 */
package mirimex.snake.camera.camera.ui;

import mirimex.snake.camera.AppController;
import mirimex.snake.camera.R;
import mirimex.snake.camera.prefs.ModuleValues;
import mirimex.snake.camera.tafQuickMenu.Action;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class ModuleMenu extends CameraMenu {
    public static String TAG = ModuleMenu.class.getSimpleName();
    public ModuleMenu(Activity context) {
        super(context);
    }

    @Override
    public void setup(AppController appCtrl) {
        super.setup(appCtrl);

        setOrientation(0);
        // Expands in direction 1, whereas the main menu uses 3.
        setExpansionDirection(1);
        setActionWidth((int)mContext.getResources().getDimension(R.dimen.viewport_button_size));
        setActionHeight((int)mContext.getResources().getDimension(R.dimen.viewport_button_size));
        setActionPadding((int)mContext.getResources().getDimension(R.dimen.viewport_button_padding));
        setActionsSpacing((int)mContext.getResources().getDimension(R.dimen.viewport_button_spacing));

        setRootShift(0);

        Drawable normalBkgd = ContextCompat.getDrawable(mContext, R.drawable.camera_btn_selector);
        Drawable selectedBkgd = ContextCompat.getDrawable(mContext, R.drawable.camera_btn_selected_selector);

        setActionNormalBackground(normalBkgd);
        setActionSelectedBackground(selectedBkgd);

        // Auto-close is set before the actions are added; setupModuleMenu runs last so it uses the
        // configuration above.
        setAutoCloseable(true);
        setupModuleMenu();

        
    }
    private void setupModuleMenu(){

        Action photo = buildAction(ModuleMenu.QMenu.ACTION_MODULE_PHOTO.val, R.drawable.ic_action_module_photo);
        photo.setValue(ModuleValues.PHOTO);

        Action video = buildAction(ModuleMenu.QMenu.ACTION_MODULE_VIDEO.val, R.drawable.ic_action_module_video);
        video.setValue(ModuleValues.VIDEO);

        addAction(photo);
        addAction(video);
    }

    /**
     * Numbered like the main menu's enum, so PHOTO is 1 and VIDEO is 2. These ids overlap the main
     * menu's CAMERA_VIEW and CAMERA_FRONT and are distinct only within this menu.
     */
    public enum QMenu {
        ACTION_MODULE_PHOTO(1), ACTION_MODULE_VIDEO;

        public int val;

        QMenu() {
            this(Counter.nextValue);

        }

        QMenu(int val) {
            this.val = val;
            Counter.nextValue = val + 1;
        }

        /**
         * Nested so the enum constructors may write it; they cannot touch the enum's own static
         * fields.
         */
        private static class Counter {
            private static int nextValue = 0;
        }
    }
}
