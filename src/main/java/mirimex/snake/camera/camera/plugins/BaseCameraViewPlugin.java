/*
 * Provides a default camera-view plugin whose lifecycle hooks are mostly empty, for subclasses to
 * fill in. setup stores the app controller and module. start then fetches the camera controller
 * and its wrapper from the app controller. initView keeps the container that the preview view is
 * placed into. openCamera uses the stored controller, so it depends on start having run first, and
 * until a subclass overrides them, readiness is reported false and no drawing surface is offered.
 */
package mirimex.snake.camera.camera.plugins;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppController;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.camera.ICameraWrapper;
import mirimex.snake.camera.camera.modules.IModule;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.taflib.helpers.LogHelper;

public class BaseCameraViewPlugin  implements ICameraViewPlugin
{
    static public String TAG = BaseCameraViewPlugin.class.getSimpleName();

    protected AppController mAppController;
    protected ICameraController mCameraController;
    protected ICameraWrapper mCamera;
    protected boolean mIsSetup;
    protected ViewGroup mPreviewContainer;
    protected View mCameraView;
    /**
     * Bound to the main looper, so work posted here runs on the UI thread no matter which thread
     * builds the plugin.
     */
    protected Handler mUiHandler = new Handler(Looper.getMainLooper());
    protected IModule mModule;


    public void setup(AppController appController, IModule module)
    {
        mAppController = appController;
        mModule = module;
    }

    @Override
    public void start()
    {
        // Fetched here rather than in setup, so mCameraController and mCamera stay null until
        // start is called.
        mCameraController = mAppController.getCameraController();
        mCamera = mCameraController.getCameraWrapper();

    }


    public void onStarted()
    {
    }

    @Override
    public void stop()
    {
        mIsSetup = false;
    }

    public void onCameraOpened()
    {
    }

    public void onCloseCamera()
    {
    }

    @Override
    public void onViewSizeChanged(int width, int height)
    {

    }

    @Override
    public void onSettingsChanged()
    {

    }

    @Override
    public void onPostSetupCamera()
    {

    }



    @Override
    public boolean isReady()
    {
        return false;
    }
    public void rollback()
    {

    }
    public void onViewInitialized()
    {

    }

    @Override
    public View getCameraView()
    {
        return mCameraView;
    }

    @Override
    public void initView(ViewGroup previewContainer)
    {
        mPreviewContainer = previewContainer;

    }

    @Override
    public Surface getSurface()
    {
        return null;
    }

    protected void onSurfaceSizeChanged(int width, int height)
    {
    }





    /**
     * When no camera id has been saved yet, the controller's first camera id is stored in settings
     * before opening, so later opens reuse it. Any exception from the lookup or the open is logged
     * and swallowed, leaving the camera unopened with no signal to the caller.
     */
    protected void openCamera()
    {
        // Open camera
        try
        {
            // first time it might be null, let's try to automatically set it up here
            if ( App.getSettings().getCameraId() == null )
            {
                App.getSettings().setCameraId(mCameraController.getFirstCamId());
            }
            mCameraController.openCamera(App.getSettings().getCameraId());
        }
        catch (Exception e)
        {
            LogHelper.logx(e);
        }
    }
}
