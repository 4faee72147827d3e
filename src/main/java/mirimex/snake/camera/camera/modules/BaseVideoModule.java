/*
 * Runs the camera's video recording mode: it wires a camera view plugin, a preview plugin and a
 * video plugin together, tracks the module state through their listeners, and drives the shutter,
 * chronometer and gallery thumbnail. The plugins are registered in onPostInit in a fixed order and
 * their listeners are attached in startModule, so both must run before recording starts. A capture
 * request posts a delayed start on the UI handler. The plugin call then runs on the background
 * handler, and the resulting UI changes are posted back to the UI handler. When recording stops,
 * the file is scanned, added to the media store, announced on the event bus and turned into a
 * thumbnail.
 */
package mirimex.snake.camera.camera.modules;

import mirimex.snake.camera.App;
import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.CameraCapabilities.FlashMode;
import mirimex.snake.camera.camera.CameraCapabilities.FocusMode;
import mirimex.snake.camera.camera.CameraSettings;
import mirimex.snake.camera.camera.plugins.ICameraViewPlugin;
import mirimex.snake.camera.camera.plugins.IPreviewPlugin;
import mirimex.snake.camera.camera.plugins.IVideoPlugin;
import mirimex.snake.camera.camera.ui.GraphicOverlay;
import mirimex.snake.camera.camera.ui.MainMenu;
import mirimex.snake.camera.camera.ui.VideoMainMenu;
import mirimex.snake.camera.events.GalleryChangedEvent;
import mirimex.snake.camera.gallery.GalleryManager;
import mirimex.snake.camera.tafQuickMenu.Action;
import mirimex.snake.camera.utils.Size;
import mirimex.snake.camera.utils.Util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;

import com.privenex.taflib.helpers.GraphicsHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BaseVideoModule extends Module {

    public static String TAG = BaseVideoModule.class.getSimpleName();

    //Plugins
    protected ICameraViewPlugin mCameraViewPlugin;
    /**
     * The plugin fields are used without null checks in onPostInit, initView and startModule, so
     * they must be assigned before any of those run.
     */
    protected IVideoPlugin mVideoPlugin;
    protected IPreviewPlugin mPreviewPlugin;

    //UI
    protected GraphicOverlay mPreviewOverlay;
    /**
     * Added as a UI control and made visible only while recording; it is removed and set to GONE
     * again when recording stops.
     */
    protected View mChronoPanel;
    /**
     * Its base is reset to the current elapsed realtime at each start, so it counts from zero for
     * every recording.
     */
    protected Chronometer mChrono;


    @Override
    protected void onInit() {
        super.onInit();
        mMainMenu = new VideoMainMenu(getActivity());
        setEnableRemoteControl(false);
    }

    @Override
    public int getMenuIconRes() {
        return R.drawable.ic_action_module_video;
    }

    @Override
    public int getSubMenuIconRes() {
        return R.drawable.ic_action_default_module;

    }


    @Override
    protected void showHeaderAd() {

    }

    /////////////////////////////////////////////////////////////////
    // Module
    /////////////////////////////////////////////////////////////////

    @Override
    protected void startModule(){
        super.startModule();

        // Listeners are attached here rather than at init, so recording and preview callbacks can
        // only change the state once the module has started.
        mVideoPlugin.addListener(mVideoPluginListener);
        mPreviewPlugin.addListener(mPreviewPluginListener);

    }

    /**
     * When CamUtil.needSwapDimensions is true for the current capabilities, the media store gets
     * s.swap() instead of s. The current location from the location manager is stored with the
     * entry.
     */
    private Uri addToMediaStore(File file, Size s, long duration) {
        LogHelper.log("addToMediaStore");
        if (CamUtil.needSwapDimensions(mCameraController.getCamCapabilities())) {
            s = s.swap();
        }

        Location loc = mAppController.getLocationManager().getCurrentLocation();
        return mAppController.getGalleryController().addVideoFileToMediaStore(file, s.width(), s.height(), duration, loc);
    }

    private Size choosePreviewSizeForRecord(Size videoSize) {
        List<Size> previewSizes = mCameraController.getCamCapabilities().getSupportedPreviewSizes();
        Util.getDisplaySize();

        List<Size> supported = new ArrayList<>();

        double videoRatio = (double) videoSize.getHeight() / videoSize.getWidth();
        int minWidth = videoSize.width();
        int minHeight = videoSize.getHeight();

        if (CamUtil.needSwapDimensions(mCameraController.getCamCapabilities())) {
            videoRatio = (double) videoSize.width() / videoSize.height();
            minWidth = videoSize.height();
            minHeight = videoSize.width();
        }

        for (Size size : previewSizes) {
            if (size.getHeight() == size.getWidth() * videoRatio) {
                if (size.getWidth() >= minWidth && size.getHeight() >= minHeight) {
                    supported.add(size);
                }
            }
        }

        Size chosenSize = null;

        if (supported.size() > 0) {
            chosenSize = Collections.min(supported, new CamUtil.CompareSizesByArea());
        } else {
            LogHelper.log(TAG, "Couldn't find any suitable preview size");
        }

        return chosenSize;
    }

    /////////////////////////////////////////////////////////////////
    // Plugins notification
    /////////////////////////////////////////////////////////////////

    protected IPreviewPlugin.Listener mPreviewPluginListener  = new IPreviewPlugin.Listener(){
        @Override
        public void onPreviewStarted() {
            //Check if recording started
            if (!checkState(STATE_CAPTURING)){
                updateState(FlavoredModule.STATE_READY);
            }
        }

        @Override
        public void onPreviewStopped() {

        }

        @Override
        public void onPreStartPreview() {

        }

        @Override
        public void onError(int errorCode) {

        }
    };

    IVideoPlugin.Listener mVideoPluginListener = new IVideoPlugin.Listener(){
        @Override
        public void onError(int errorCode){
            // Only forwards to the Listener base implementation; no video-specific recovery
            // happens here.
            super.onError(errorCode);
        }

        @Override
        public void onRecordStarted() {
            LogHelper.log(TAG, "onRecordStarted");
            // CAPTURING is set only once the plugin reports that recording really began, not when
            // the request was made.
            updateState(STATE_CAPTURING);
        }

        @Override
        public void onRecordStopped(final File videoFile, final Size size, final long duration) {
            LogHelper.log(TAG, "onRecordStopped");

            // Scanning, the media store insert and thumbnail creation run on the background
            // handler. The state is set to READY below without waiting for them.
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    MediaScannerConnection.scanFile(mContext,
                            new String[]{ videoFile.getPath() }, null, null);

                    Uri uri = addToMediaStore(videoFile, size, duration);
                    // Posted after the media store insert, so subscribers see the new video.
                    EventBus.getDefault().post(new GalleryChangedEvent());
                    // onVideoSaved therefore runs on this background thread and posts its own UI
                    // work.
                    onVideoSaved(uri, videoFile);

                }
            });


            updateState(STATE_READY);


        }
    };

    /////////////////////////////////////////////////////////////////
    // Actions
    /////////////////////////////////////////////////////////////////

    protected void startRecording(){
        // The plugin call runs on the background handler. Only if it reports success are the
        // shutter and chronometer changes posted to the UI handler.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVideoPlugin.startRecording()){

                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            addUiControl(mChronoPanel);
                            setShutterImage(R.drawable.ic_action_stop_recording);
                            setupShutterButtonBackground();

                            mChronoPanel.setVisibility(View.VISIBLE);
                            mChrono.setBase(SystemClock.elapsedRealtime());
                            mChrono.start();

                        }
                    });


                }else{
                    // On failure the shutter and chronometer are left as they were, and the state
                    // returns to READY straight from the background thread.
                    updateState(FlavoredModule.STATE_READY);
                }
            }
        });
    }

    protected void stopRecording(){
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                mVideoPlugin.stopRecording();

                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeUiControl(mChronoPanel);
                        mChrono.stop();
                        setShutterImage(R.drawable.ic_action_start_recording);
                        setupShutterButtonBackground();
                        mChronoPanel.setVisibility(View.GONE);
                        // onRecordStopped also sets READY, so the state ends READY whichever of
                        // the two runs last.
                        updateState(FlavoredModule.STATE_READY);

                    }
                });



            }
        });
    }

    /////////////////////////////////////////////////////////////////
    // Plugins lifecycle
    /////////////////////////////////////////////////////////////////


    @Override
    protected void onPostInit(){
        super.onPostInit();

        //Camera view plugin is registered first
        registerPlugin(mCameraViewPlugin);

        // Order matters: the camera view plugin is registered first, the preview plugin is given
        // it, and the video plugin is given both before its own registration.
        mPreviewPlugin.setCameraViewPlugin(mCameraViewPlugin);
        // The preview starts by itself once registered; its onPreviewStarted callback is what
        // first moves the module to READY.
        mPreviewPlugin.setAutoStartPreview(true);
        registerPlugin(mPreviewPlugin);

        mVideoPlugin.setCameraViewPlugin(mCameraViewPlugin);
        mVideoPlugin.setPreviewPlugin(mPreviewPlugin);
        registerPlugin(mVideoPlugin);

    }




    @Override
    protected void initView(View v) {
        super.initView(v);

        setModuleUi(R.layout.module_video_ui);

        setShutterImage(R.drawable.ic_action_start_recording);

        mChronoPanel = v.findViewById(R.id.chronometer_panel);
        mChrono = v.findViewById(R.id.chronometer);
        mPreviewOverlay = v.findViewById(R.id.preview_overlay);


        //Init plugins
        mCameraViewPlugin.initView(mPreviewContainer);
        // The camera view plugin draws into the preview container, while the preview plugin gets
        // the focus UI it uses for touch focus.
        mPreviewPlugin.initView(mFocusUi);


        // Both the gallery button and the thumbnail open the gallery UI, and do nothing when no
        // app UI is available.
        mGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAppController.getAppUi() != null){
                    mAppController.getAppUi().showGalleryUi();
                }
            }
        });

        mThumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAppController.getAppUi() != null){
                    mAppController.getAppUi().showGalleryUi();
                }
                // After a video is saved, the thumbnail takes the gallery button's place; clicking
                // it switches back to the gallery button.
                switchGalleryBtn(mGalleryBtn);
            }
        });



    }

    @Override
    protected void onPostSetupCamera(){
        super.onPostSetupCamera();
    }


    /////////////////////////////////////////////////////////////////
    // Camera Controller
    /////////////////////////////////////////////////////////////////

    @Override
    protected void captureImpl(Point pos) {
        LogHelper.log(TAG, "captureImpl");


        //Start recording after a short delay
        if (isServiceAvailable()){
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isServiceAvailable()){
                        startRecording();
                    }

                }
            }, 100);
        }



    }

    @Override
    protected void stopCaptureImpl() {
        LogHelper.log(TAG, "stopCaptureImpl");

        //Stop recording after a short delay
        if (isServiceAvailable()){
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isServiceAvailable()){
                        stopRecording();
                    }

                }
            }, 300);
        }

    }



    /**
     * Does nothing for a null file or when the service is unavailable. Otherwise it builds a micro
     * thumbnail from the file, decorates it and shows it on the UI handler.
     */
    public void onVideoSaved(Uri uri, File videoFile) {
        if (videoFile == null){
            return;
        }

        if (isServiceAvailable()){

            int thumbSize = (int) getResources().getDimension(R.dimen.viewport_thumbnail_size);
            Bitmap b = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(),
                    MediaStore.Images.Thumbnails.MICRO_KIND);

            if (b != null){
                // Scaled to a square of the thumbnail dimension without filtering, so the frame's
                // aspect ratio is not kept. createScaledBitmap can return b itself, so b is
                // recycled only when a new bitmap was made.
                Bitmap scaled = Bitmap.createScaledBitmap(b, thumbSize, thumbSize, false);
                if (scaled != b) b.recycle();

                if (scaled != null){

                    // The shadowed copy is the one that gets shown, so scaled can be recycled
                    // right after it is made.
                    final Bitmap decoratedThumb = GraphicsHelper.addShadow(scaled,12, 0,0, Color.WHITE);
                    scaled.recycle();

                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mThumbnailView.setImageBitmap(decoratedThumb);
                            switchGalleryBtn(mThumbnailView);
                        }
                    });
                }


            }else{
                // When no thumbnail can be made from the file, the video's gallery entry is
                // deleted through the gallery controller.
                mAppController.getGalleryController().deleteImage(new GalleryManager.GalleryEntry(uri, videoFile.getPath(), GalleryManager.MediaType.Video));

            }
        }
    }




    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        boolean consumed = false;
        // While IDLE, taps are not consumed. Otherwise a tap focuses at its pixel position if the
        // service is up and touch focus is supported, and only then returns true.
        if (checkState(STATE_IDLE)){
            LogHelper.log(TAG, "state prevents touch to focus");

        }else{

            if (isServiceAvailable() && supportsTouchToFocus()){
                mPreviewPlugin.focus((int)ev.getX(), (int)ev.getY());
                consumed = true;
            }

        }

        return consumed;

    }

    @Override
    protected boolean isCaptureAllowed(){
        boolean allowed;
        // Capture may begin only from READY, PRECAPTURE or CAPTURE. CAPTURING is not in the list,
        // so a capture cannot begin while a recording is running.
        if (checkState(STATE_READY)
                || checkState(STATE_PRECAPTURE)
                || checkState(STATE_CAPTURE)
                ){
            allowed = true;
        }else{
            LogHelper.log(TAG, "Capture not allowed (state "+mState+")");
            allowed = false;
        }

        return allowed;
    }

    @Override
    protected boolean isShutterActionAllowed(){
        boolean allowed;
        // Unlike capture, the shutter also works in CAPTURING, so it can act while a recording is
        // running.
        if (checkState(STATE_READY)
                || checkState(STATE_CAPTURING)
                ){
            allowed = true;
        }else{
            LogHelper.log(TAG, "Shutter action not allowed (state "+mState+")");
            allowed = false;
        }

        return allowed;
    }
    /////////////////////////////////////////////////////////////////
    // App preferences
    /////////////////////////////////////////////////////////////////

    @Override
    protected void setupPreferences(){
        super.setupPreferences();
        String camId = mCameraController.getCamId();
        CameraCapabilities caps = mCameraController.getCamCapabilities();

        //set a default flash if none
        if (caps.supportsFlash() && App.getSettings().getVideoFlashMode(camId) == FlashMode.UNSET){
            if (caps.supports(FlashMode.OFF)){
                App.getSettings().setVideoFlashMode(camId, FlashMode.OFF);
            }else{
                App.getSettings().setVideoFlashMode(camId, caps.getSupportedFlashModes().iterator().next());
            }
        }



    }

    @Override
    protected void setupCameraSettings(CameraSettings settings){

        String camId = mCameraController.getCamId();
        CameraCapabilities caps = mCameraController.getCamCapabilities();

        // Super runs first, so the video-specific values below override whatever it set.
        super.setupCameraSettings(settings);

        settings.setRecordingHintEnabled(true);
        settings.setVideoStabilization(true);

        //Flash
        if (caps.supports(App.getSettings().getVideoFlashMode(camId)) ){
            settings.setFlashMode(App.getSettings().getVideoFlashMode(camId));
        }

        //Resolution
        settings.setVideoSize(App.getSettings().getVideoSize(camId));

        //Focus
        if (settings.getCurrentFocusMode() == FocusMode.CONTINUOUS_PICTURE){
            if (caps.supports(FocusMode.CONTINUOUS_VIDEO)){
                settings.setFocusMode(FocusMode.CONTINUOUS_VIDEO);
            }
        }

    }






    @Override
    protected boolean onMainMenuActionClick(Action a, View anchor){
        return super.onMainMenuActionClick(a, anchor);
    }

    @Override
    protected boolean onMainMenuActionSelected(Action a, Action selection){
        mCameraController.getCamCapabilities();
        boolean consumed;

        // Flash choices are stored per camera id as the video flash mode, and onSettingsChanged
        // tells the controller to apply them. All other actions go to super.
        if (a.getId() == MainMenu.QMenu.ACTION_FLASH_MODE.val) {
            FlashMode newVal = (FlashMode) selection.getValue();
            App.getSettings().setVideoFlashMode(mCameraController.getCamId(), newVal);
            mCameraController.onSettingsChanged();

            consumed = true;

        }else{
            consumed = super.onMainMenuActionSelected(a, selection);
        }

        return consumed;
    }


}
