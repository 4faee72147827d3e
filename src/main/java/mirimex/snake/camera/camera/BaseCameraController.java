/*
 * Holds the camera settings, capabilities, camera wrapper, registered plugins and listeners, and
 * passes lifecycle events to them. setup must run before most other calls: it stores a weak
 * reference to the app controller, builds a handler on that controller's background looper, and
 * builds a main-looper handler. Camera close and camera setup work is posted to the background
 * handler, while settings changes run on the calling thread. release queues the close, then drops
 * the background handler, the listeners and pending UI callbacks, so a later setup builds
 * everything again. Camera count, camera ids, front-facing status and openCamera return fixed
 * defaults or do nothing here.
 */
package mirimex.snake.camera.camera;

import mirimex.snake.camera.AppController;
import mirimex.snake.camera.camera.plugins.ICameraViewPlugin;
import mirimex.snake.camera.camera.plugins.IPlugin;
import mirimex.snake.camera.camera.plugins.IPreviewPlugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;

public class BaseCameraController implements ICameraController {

    private static final String TAG = BaseCameraController.class.getSimpleName() ;
    protected WeakArrayList<ICameraController.Listener> mListeners;
    protected WeakArrayList<IPlugin>   mPlugins;
    protected boolean mIsSetup;
    /**
     * Held weakly, so isAvailable reports unavailable once the app controller is no longer
     * reachable.
     */
    protected WeakReference<AppController> mAppControllerPtr;

    protected Handler mBackgroundHandler;
    protected Handler mUiHandler;
    protected CameraSettings mRecordSettings;
    protected CameraSettings mPreviewSettings;
    protected CameraSettings mPictureSettings;
    protected int mState;
    protected CameraCapabilities mCamCapabilities;
    protected ICameraWrapper mCamera;
    protected String mCamId;
    protected boolean mIsCameraSetup;
    protected ICameraViewPlugin mCameraViewPlugin;
    protected Context mContext;

    public BaseCameraController(Context context) {
        super();

        // The state is 1 from construction until setup sets it to 0.
        mState = 1;
        mContext = context;
        init();
    }


    private void init(){

        mIsSetup = false;
        mListeners = new WeakArrayList<>();
        mPlugins = new WeakArrayList<IPlugin>();
    }


    public boolean isCameraSetup() {
        return mIsCameraSetup;
    }


    public boolean isFrontCamera() {
        return false;
    }


    public String getNextCamId() {
        return null;
    }


    public int getCameraCount() {
        return 0;
    }


    public String getFirstCamId() {
        return null;
    }


    public void setZoomRatio(float ratio) {

        // Zoom is applied only when isAvailable passes and the capabilities report zoom support.
        // Preview and picture settings get the same ratio before the preview plugin refreshes. Any
        // exception, including one from an unregistered preview plugin, is logged and swallowed.
        if(isAvailable()) {
            try {
                if (mCamCapabilities.supports(CameraCapabilities.Feature.ZOOM)) {

                    mPictureSettings.setZoomRatio(ratio);
                    mPreviewSettings.setZoomRatio(ratio);

                    mPreviewPlugin.updatePreview();
                }
            }
            catch (Exception e){ LogHelper.logx(e);}
        }
    }

    /* IController */
    @Override
    public synchronized void setup(AppController appController) {

        // Repeated setup calls are ignored until release has cleared mIsSetup.
        if(!mIsSetup) {
            // The weak reference must be stored before startBackgroundThread, which reads it to
            // find the background looper.
            updateState(0);
            mAppControllerPtr = new WeakReference<AppController>(appController);

            startBackgroundThread();
            mUiHandler = new Handler(Looper.getMainLooper());
            mIsSetup = true;
        }
    }


    @Override
    public void addListener(Listener listener){
        mListeners.addUnique(listener);
    }


    @Override
    public void removeListener(Listener listener){
        mListeners.remove(listener);
    }

    @Override
    public CameraCapabilities getCameraCapabilities() {
        return mCamCapabilities;
    }

    @Override
    public synchronized void release() {
        if(mIsSetup){
            // The close is queued on the background thread after the tasks already there. The rest
            // is torn down at once, so a setup that follows straight away (the camera toggle
            // restarts the module) is not undone by a teardown still waiting in the queue.
            closeCamera();
            // closeCamera has already posted its runnable on this handler. Any later call that
            // posts to mBackgroundHandler needs a new setup first.
            mBackgroundHandler = null;
            mListeners.clear();
            // Passing null drops every callback and message still pending on the main-looper
            // handler.
            mUiHandler.removeCallbacksAndMessages(null);
            mIsSetup = false;
        }
    }

    @Override
    public synchronized int getState() {
        return mState;
    }

    @Override
    public synchronized void openCamera(String id) {

    }

    @Override
    public synchronized void closeCamera() {
        // Runs on the background looper in a fixed order: other plugins are closed first, then the
        // preview plugin, then the camera-view plugin, then the wrapper. If any step throws, the
        // remaining steps are skipped and mIsCameraSetup keeps its old value.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    for(IPlugin plugin : mPlugins) {
                        if(plugin != mPreviewPlugin && plugin != mCameraViewPlugin ) {
                            plugin.onCloseCamera();
                        }
                    }

                    mPreviewPlugin.onCloseCamera();
                    mCameraViewPlugin.onCloseCamera();

                    if (mCamera != null) {
                        mCamera.close();
                    }
                    mIsCameraSetup = false;
                }
                catch (Exception e){
                    LogHelper.logx(e);
                }

            }
        });
    }

    @Override
    public void switchCamera() {

        if(isAvailable()) {
            try {
                // The next id is read before the close is posted, and openCamera is called
                // straight away on the calling thread.
                updateState(3);

                String nextId = getNextCamId();
                closeCamera();
                openCamera(nextId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public ICameraWrapper getCameraWrapper() {
        return mCamera;
    }

    @Override
    public void emitError(int errorCode) {
        // Listeners are notified synchronously on the calling thread.
        for(Listener l : mListeners){
            l.onCameraError(errorCode);
        }
    }

    @Override
    public void onViewSizeChanged(int width, int height) {
        if(isAvailable()) {
            for (IPlugin plugin : mPlugins) {
                plugin.onViewSizeChanged(width, height);
            }
        }
    }

    @Override
    public CameraCapabilities getCamCapabilities(){
        return mCamCapabilities;
    }
    public CameraSettings getPreviewSettings(){
        return mPreviewSettings;
    }
    public CameraSettings getPictureSettings(){
        return mPictureSettings;
    }
    public CameraSettings getRecordSettings(){
        return mRecordSettings;
    }

    public CameraSettings getSettings(){
        return mPreviewSettings;
    }


    public String getCamId(){
        return mCamId;
    }

    protected synchronized void updateState(int state){
        LogHelper.log(TAG, "updateState " + state);
        mState = state;
    }

    protected synchronized boolean checkState(int state){
        return mState == state;
    }


    @Override
    public void registerPlugin(IPlugin plugin){

        mPlugins.addUnique(plugin);
        // Because of the else-if, a plugin implementing both interfaces becomes only the preview
        // plugin. A later plugin of the same kind replaces the stored field.
        if(plugin instanceof IPreviewPlugin){
            mPreviewPlugin = (IPreviewPlugin)plugin;
        }
        else if(plugin instanceof ICameraViewPlugin){
            mCameraViewPlugin = (ICameraViewPlugin) plugin;
        }
    }

    public void setupCameraSettings() {

        // Each listener gets a new array ordered preview, picture, record. The flag is set even
        // when there are no listeners.
        for(Listener l : mListeners){
            l.onSetupCameraParams(new CameraSettings[]{mPreviewSettings, mPictureSettings, mRecordSettings});
        }
        mIsCameraSetup = true;
    }

    @Override
    public void onSettingsChanged() {

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {

            }
        });

        try {

            // Settings are pushed to listeners on the calling thread before plugins are told. An
            // exception stops the remaining plugins from being notified.
            setupCameraSettings();
            for (IPlugin plugin : mPlugins) {
                plugin.onSettingsChanged();
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }

    }

    public IPreviewPlugin getPreviewPlugin() {
        return mPreviewPlugin;
    }

    @Override
    public boolean isAvailable(){
        boolean ret = true;

        // The checks run in this order so the open check is reached only after setup has run, and
        // it needs mCamera to be set by then.
        if( !mIsSetup ){
            ret = false;
            LogHelper.log("Camera controller not setup");
        }
        else if(!mCamera.isOpen()){
            ret = false;
            LogHelper.log("Camera not open");
        }
        else if(mAppControllerPtr.get() == null){
            ret = false;
            LogHelper.log("AppController not available");
        }


        return ret;
    }
    protected  IPreviewPlugin  mPreviewPlugin;


    private void startBackgroundThread() {

        // No thread is started here. The handler reuses the app controller's background looper, so
        // that controller must still be reachable.
        mBackgroundHandler = new Handler(mAppControllerPtr.get().getBackgroundThread().getLooper());
    }

    protected void setupCamera(){

        // Posted so that, in this order, plugins see the opened camera, listeners receive the
        // settings, plugins get the post-setup call, then listeners do. An exception skips every
        // later step.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for(IPlugin plugin : mPlugins){
                        plugin.onCameraOpened();
                    }
                    setupCameraSettings();

                    for(IPlugin plugin : mPlugins){
                        plugin.onPostSetupCamera();
                    }

                    for(Listener l : mListeners){
                        l.onPostSetupCamera();
                    }
                }
                catch (Exception e){
                    LogHelper.logx(e);
                }
            }
        });
    }

}
