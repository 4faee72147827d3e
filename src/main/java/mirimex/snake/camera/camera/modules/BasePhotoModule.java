/*
 * Runs a photo module through its lifecycle steps in this order: onInit builds the menu,
 * onPostInit registers the camera view, preview and photo plugins, startModule attaches the plugin
 * listeners, and initView places the views. A shutter press reaches captureImpl, which may light a
 * white screen and then asks the photo plugin for a picture on the background handler. The
 * plugin's callbacks move the module between READY and CAPTURE and hide the white screen.
 * savePhoto hands the JPEG to the gallery controller, and onPhotoSaved builds the thumbnail off
 * the UI thread and shows it on the UI thread.
 */
package mirimex.snake.camera.camera.modules;

import mirimex.snake.camera.App;
import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.plugins.IPhotoPlugin;
import mirimex.snake.camera.camera.plugins.IPreviewPlugin;
import mirimex.snake.camera.camera.ui.MainMenu;
import mirimex.snake.camera.camera.ui.PhotoMainMenu;
import mirimex.snake.camera.events.GalleryChangedEvent;
import mirimex.snake.camera.gallery.GalleryController;
import mirimex.snake.camera.tafQuickMenu.Action;
import mirimex.snake.camera.utils.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.Image;
import android.media.ThumbnailUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.taflib.helpers.GraphicsHelper;
import com.privenex.taflib.helpers.LogHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Photo twin of BaseVideoModule: the shutter takes a picture through the photo plugin, and the
 * picture is saved to the gallery with the camera's flips, rotation and location. The subclass
 * creates the controller and the plugins in onInit and hands each picture to savePhoto.
 */
public class BasePhotoModule extends Module {
    public static String TAG = BasePhotoModule.class.getSimpleName();

    // Time the white screen is lit before the shot.
    protected static final int SCREEN_FLASH_DELAY_MS = 300;

    /**
     * Assigned by the subclass in onInit; onPostInit dereferences it, so it must be set by then.
     */
    protected IPhotoPlugin mPhotoPlugin;
    /**
     * Created in initView and added last to the root, so it sits above the other children while it
     * is visible.
     */
    protected View mScreenFlash;

    @Override
    protected void onInit() {
        super.onInit();
        mMainMenu = new PhotoMainMenu(getActivity());
        setEnableRemoteControl(true);
    }

    @Override
    public int getMenuIconRes() {
        return R.drawable.ic_action_module_photo;
    }

    @Override
    public int getSubMenuIconRes() {
        return R.drawable.ic_action_default_module;
    }

    @Override
    protected void onPostInit() {
        // Camera view first; the preview plugin needs it and the photo plugin needs both.
        super.onPostInit();
        registerPlugin(mCameraViewPlugin);

        // The plugins are wired to each other before registration, so each registered plugin
        // already holds its dependencies.
        mPreviewPlugin.setCameraViewPlugin(mCameraViewPlugin);
        // The preview starts as soon as the camera is set up.
        mPreviewPlugin.setAutoStartPreview(true);
        registerPlugin(mPreviewPlugin);

        mPhotoPlugin.setCameraViewPlugin(mCameraViewPlugin);
        mPhotoPlugin.setPreviewPlugin(mPreviewPlugin);
        registerPlugin(mPhotoPlugin);
    }

    @Override
    protected void startModule() {
        super.startModule();
        // Plugins drop their listeners on stop, so they are added on every start.
        mPhotoPlugin.addListener(mPhotoPluginListener);
        mPreviewPlugin.addListener(mPreviewPluginListener);
    }

    @Override
    protected void initView(View v) {
        super.initView(v);
        setShutterImage(R.drawable.ic_action_module_photo);

        // The camera view goes into the preview container, and the preview plugin draws its focus
        // ring through mFocusUi.
        mCameraViewPlugin.initView(mPreviewContainer);
        mPreviewPlugin.initView(mFocusUi);

        mScreenFlash = new View(mContext);
        mScreenFlash.setBackgroundColor(Color.WHITE);
        mScreenFlash.setVisibility(View.GONE);
        mRootView.addView(mScreenFlash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /////////////////////////////////////////////////////////////////
    // Plugins notification
    /////////////////////////////////////////////////////////////////

    protected IPreviewPlugin.Listener mPreviewPluginListener = new IPreviewPlugin.Listener() {
        @Override
        public void onPreviewStarted() {
            // A preview restarted during a shot leaves the state to the end of the shot.
            if (!checkState(STATE_CAPTURE)) {
                updateState(STATE_READY);
            }
        }
    };

    // The picture is handled before the listener returns: the camera2 plugin closes the Image then.
    protected IPhotoPlugin.Listener mPhotoPluginListener = new IPhotoPlugin.Listener() {
        @Override
        public void onPictureTaken(byte[] jpegData) {
            BasePhotoModule.this.onPictureTaken(jpegData);
        }

        @Override
        public void onPictureTaken(Image image) {
            BasePhotoModule.this.onPictureTaken(image);
        }

        @Override
        public void onPictureCaptureSequenceCompleted() {
            // A finished sequence and an error both return the module to its resting state. The
            // error path also hides the white screen, because onPictureTaken is not reached.
            resetState();
        }

        @Override
        public void onError(int error) {
            hideScreenFlash();
            resetState();
        }
    };

    /**
     * Gets the JPEG bytes (camera1) or the Image (camera2) of a shot; the subclass saves it.
     */
    protected synchronized void onPictureTaken(Object imageOrJpeg) {
        hideScreenFlash();
    }

    /////////////////////////////////////////////////////////////////
    // Capture
    /////////////////////////////////////////////////////////////////

    @Override
    protected void captureImpl(final Point pos) {
        LogHelper.log(TAG, "captureImpl");
        // The shot time is recorded before the flash delay, so it marks the press and not the
        // exposure.
        mLastShotTimeMs = System.currentTimeMillis();

        boolean screenFlash = needsScreenFlash();
        if (screenFlash) {
            mScreenFlash.setVisibility(View.VISIBLE);
            Util.boostBrightness(getActivity());
        }

        // With the white screen, the shot waits 300 ms so the screen lights the scene; otherwise
        // it is posted with no delay. In both cases it runs on the background handler.
        mBackgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null point takes a plain picture; otherwise the point variant receives the
                // view coordinates.
                boolean started = pos == null ? mPhotoPlugin.takePicture() : mPhotoPlugin.takePicture(pos.x, pos.y);
                // A shot that fails to start hides the white screen and sets READY here, since it
                // produced no picture.
                if (!started) {
                    hideScreenFlash();
                    updateState(STATE_READY);
                }
            }
        }, screenFlash ? SCREEN_FLASH_DELAY_MS : 0);
    }

    /**
     * A front camera without a flash lights the scene with a white screen when the setting is on.
     */
    protected boolean needsScreenFlash() {
        CameraCapabilities caps = mCameraController.getCamCapabilities();
        // All three conditions must hold. A front camera that has a flash, or a back camera, never
        // gets the white screen.
        return caps.isFacingFront() && !caps.supportsFlash() && App.getSettings().getEnableScreenFlash();
    }

    protected void hideScreenFlash() {
        // Called from plugin callbacks and the background handler, so the view change is posted to
        // the UI thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mScreenFlash != null) mScreenFlash.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Saves the JPEG to the album with the camera's flips, the shot's rotation and the location,
     * then shows its thumbnail.
     */
    protected void savePhoto(byte[] jpeg) {
        String camId = mCameraController.getCamId();
        // A bounds-only decode reads the JPEG's width and height without decoding the pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);

        GalleryController.SaveImageTask task = new GalleryController.SaveImageTask(jpeg, bounds.outWidth, bounds.outHeight) {
            @Override
            public void onImageSaved(String savedPath) {
                // orientation here is the task's field, which is assigned below before saveImage,
                // so it carries the shot's rotation.
                onPhotoSaved(savedPath, orientation);
            }
        };
        // The rotation, the flips of the current camera and the current location are all read when
        // the save starts, not when it finishes.
        task.orientation = mPhotoPlugin.getJpegRotation();
        task.hflip = App.getSettings().getFlipH(camId);
        task.vflip = App.getSettings().getFlipV(camId);
        task.location = mAppController.getLocationManager().getCurrentLocation();
        mAppController.getGalleryController().saveImage(task);
    }

    /**
     * Runs on the background thread. Builds a square thumbnail of viewport_thumbnail_size, turned
     * upright; a failed save puts the gallery button back in place of the spinner.
     */
    protected void onPhotoSaved(String path, int orientation) {
        // A null path is a failed save; the gallery button replaces the spinner on the UI thread
        // and no thumbnail is built.
        if (path == null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    switchGalleryBtn(mGalleryBtn);
                }
            });
            return;
        }
        // The gallery change is announced before the service check, so a saved photo is announced
        // even when the thumbnail is skipped.
        EventBus.getDefault().post(new GalleryChangedEvent());
        if (!isServiceAvailable()) return;

        int thumbSize = (int) getResources().getDimension(R.dimen.viewport_thumbnail_size);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Picks a sample size from the shorter side. For example, a 3000x4000 photo with a 150 px
        // thumbnail gives 3000 / 150 = 20, which BitmapFactory rounds down to 16. A photo smaller
        // than the thumbnail gives 0, raised to 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / thumbSize);
        options.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(path, options);
        // An undecodable file leaves the gallery button as it is and shows no thumbnail.
        if (b == null) return;

        // Each intermediate bitmap is recycled once the next one exists.
        Bitmap square = ThumbnailUtils.extractThumbnail(b, thumbSize, thumbSize);
        if (square != b) b.recycle();
        Matrix m = new Matrix();
        // Rotates by the JPEG rotation recorded for the shot, for example 90, so the thumbnail
        // shows upright.
        m.postRotate(orientation);
        Bitmap upright = Bitmap.createBitmap(square, 0, 0, square.getWidth(), square.getHeight(), m, true);
        if (upright != square) square.recycle();
        final Bitmap decoratedThumb = GraphicsHelper.addShadow(upright, 12, 0, 0, Color.WHITE);
        upright.recycle();
        // The view change must happen on the UI thread, since this method runs on the background
        // thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mThumbnailView.setImageBitmap(decoratedThumb);
                switchGalleryBtn(mThumbnailView);
            }
        });
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        // In IDLE taps are ignored; a tap counts as consumed only when a focus request is sent.
        if (checkState(STATE_IDLE)) {
            LogHelper.log(TAG, "state prevents touch to focus");
            return false;
        }
        // The tap is forwarded in view pixels to the preview plugin, and only when the service is
        // available and the module supports touch to focus.
        if (isServiceAvailable() && supportsTouchToFocus()) {
            mPreviewPlugin.focus((int) ev.getX(), (int) ev.getY());
            return true;
        }
        return false;
    }

    /////////////////////////////////////////////////////////////////
    // Menu
    /////////////////////////////////////////////////////////////////

    @Override
    protected boolean onMainMenuActionSelected(Action a, Action selection) {
        // The remote mode is stored as the selection's String value; other actions fall through to
        // the base menu handling.
        if (isServiceAvailable() && a.getId() == MainMenu.QMenu.ACTION_REMOTEMODE.val) {
            App.getSettings().setRemoteMode((String) selection.getValue());
            // Rebuilds the remote control from the stored mode.
            onSettingsChanged();
            return true;
        }
        return super.onMainMenuActionSelected(a, selection);
    }
}
