/*
 * The app's single activity. onCreate builds the background thread, sensors, sounds, gallery
 * controller, ads and upgrader, then adds MainUi once by tag. onResume and onPause start and stop
 * orientation tracking and gallery observing as a pair, and onDestroy releases what onCreate
 * built. The pages reach all of this through the AppController getters, which return the fields
 * set in onCreate.
 */
package mirimex.snake.camera;

import mirimex.snake.camera.ad.AdHelper;
import mirimex.snake.camera.ad.AdHouse;
import mirimex.snake.camera.camera.CameraUi;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.gallery.GalleryController;
import mirimex.snake.camera.media.SoundClips;
import mirimex.snake.camera.pro.Upgrader;
import mirimex.snake.camera.ui.MainUi;
import mirimex.snake.camera.utils.LocationManager;
import mirimex.snake.camera.utils.MotionManager;
import mirimex.snake.camera.utils.OrientationManager;

import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Hosts MainUi (camera and gallery pages) and owns what AppController hands to them.
 */
public class MainActivity extends AppCompatActivity implements AppController {
    public static String TAG = MainActivity.class.getSimpleName();
    /**
     * The tag under which MainUi is added and found again; getAppUi and the restore check both
     * depend on it.
     */
    static String MAIN_UI_TAG = "mainUiTag";

    private HandlerThread mBackgroundThread;
    private GalleryController mGalleryController;
    private AdHelper mAdHelper;
    private AdHouse mAdHouse;
    private Upgrader mUpgrader;
    private OrientationManager mOrientationManager;
    private LocationManager mLocationManager;
    private SoundClips mSoundClips;
    private MotionManager mMotionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Started first: the gallery controller and the pages' modules post to it.
        mBackgroundThread = new HandlerThread("AppBackground");
        mBackgroundThread.start();

        mSoundClips = new SoundClips();
        mMotionManager = new MotionManager(this);
        mLocationManager = new LocationManager(this);
        mOrientationManager = new OrientationManager(this);
        // setup runs here so the controller is ready before onResume calls startObservingGallery.
        mGalleryController = new GalleryController(this, this);
        mGalleryController.setup();
        mAdHelper = new AdHelper(this);
        mAdHouse = new AdHouse();
        mAdHouse.load();
        mUpgrader = new Upgrader(this);

        // After a configuration change the fragment manager restores MainUi itself, so adding it
        // again would stack a second copy.
        if (getSupportFragmentManager().findFragmentByTag(MAIN_UI_TAG) == null) {
            // commit is asynchronous, so getAppUi can still return null until the transaction has
            // run.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, MainUi.newInstance(), MAIN_UI_TAG).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");
        mOrientationManager.resume();
        mGalleryController.startObservingGallery();
    }

    @Override
    protected void onPause() {
        // Everything started in onResume is stopped here, which keeps them balanced across pause
        // and resume.
        mOrientationManager.pause();
        mGalleryController.stopObservingGallery();
        // The camera module turns it on again, as the settings say, when it sets up the camera.
        mLocationManager.recordLocation(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGalleryController.release();
        mAdHelper.release();
        mSoundClips.release();
        // quitSafely lets messages that are already due run, then stops the looper; it comes last,
        // after the components that use the thread are released.
        mBackgroundThread.quitSafely();
    }

    /**
     * The controller of the camera page's module; null before the pages exist.
     */
    @Override
    public ICameraController getCameraController() {
        MainUi ui = getAppUi();
        // A null adapter means the pages are not built yet, so there is no camera page to ask.
        if (ui == null || ui.getAdapter() == null) return null;
        CameraUi cameraUi = ui.getCameraUi();
        return cameraUi == null ? null : cameraUi.getCameraController();
    }

    @Override
    public HandlerThread getBackgroundThread() {
        return mBackgroundThread;
    }

    @Override
    public SoundClips getSoundManager() {
        return mSoundClips;
    }

    @Override
    public MotionManager getMotionManager() {
        return mMotionManager;
    }

    @Override
    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    @Override
    public OrientationManager getOrientationManager() {
        return mOrientationManager;
    }

    @Override
    public GalleryController getGalleryController() {
        return mGalleryController;
    }

    @Override
    public MainUi getAppUi() {
        // Null before the add transaction runs; the cast holds because only MainUi is added under
        // this tag.
        return (MainUi) getSupportFragmentManager().findFragmentByTag(MAIN_UI_TAG);
    }

    @Override
    public AdHelper adHelper() {
        return mAdHelper;
    }

    @Override
    public AdHouse adHouse() {
        return mAdHouse;
    }

    public Upgrader getUpgrader() {
        return mUpgrader;
    }
}
