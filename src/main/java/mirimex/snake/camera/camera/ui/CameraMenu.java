/*
 * Keeps the camera id and capabilities that the quick menu is built on. setup reads both from the
 * app's current camera controller, empties the action list and then marks the menu ready. release
 * clears that mark before the base teardown, so isSetup tells whether the cached values belong to
 * a live setup.
 */
package mirimex.snake.camera.camera.ui;

import mirimex.snake.camera.AppController;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.tafQuickMenu.MenuManager;

import android.app.Activity;
import android.content.Context;

/**
 * Quick menu of one camera. setup runs on the background thread, once per settings object of a
 * camera setup and again on every settings change, so each run starts from an empty menu and the
 * subclass builds its actions again.
 */
public class CameraMenu extends MenuManager {
    public static String TAG = CameraMenu.class.getSimpleName();

    protected Context mContext;
    protected CameraCapabilities mCamCapabilities;
    protected String mCamId;
    /**
     * Volatile because setup writes it on the background thread while isSetup may be read on
     * another thread.
     */
    protected volatile boolean mIsSetup;

    public CameraMenu(Activity context) {
        super(context);
        mContext = context;
    }

    public void setup(AppController appController) {
        ICameraController controller = appController.getCameraController();
        mCamCapabilities = controller.getCamCapabilities();
        mCamId = controller.getCamId();
        // Emptied before the flag is set, so a rerun after a settings change never keeps actions
        // built for the previous camera or settings.
        clearActions();
        mIsSetup = true;
    }

    public boolean isSetup() {
        return mIsSetup;
    }

    /**
     * Hook for the subclass to build its actions.
     */
    public void setupActions() {
    }

    @Override
    public void release() {
        mIsSetup = false;
        super.release();
    }
}
