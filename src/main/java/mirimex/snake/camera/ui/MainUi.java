/*
 * Hosts two pages, a camera module and a gallery, in the pager that UiPager sets up, and
 * implements AppUi on top of it. loadUis picks the camera fragment class from the selected module
 * and from whether the Camera2 API is used, and selectModule rebuilds the whole pager with the new
 * choice. After each setup, onPostSetup keeps every page alive offscreen and turns page changes
 * into visibility and changing callbacks on the UIs. It also marks each newly created UI as
 * visible only when it is the current page.
 */
package mirimex.snake.camera.ui;

import mirimex.snake.camera.camera.CameraUi;
import mirimex.snake.camera.camera1.PhotoModuleLegacy;
import mirimex.snake.camera.camera1.VideoModuleLegacy;
import mirimex.snake.camera.camera2.PhotoModule;
import mirimex.snake.camera.camera2.VideoModule;
import mirimex.snake.camera.gallery.GalleryFragment;
import mirimex.snake.camera.gallery.GalleryUi;
import mirimex.snake.camera.utils.FeatureUtil;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.IndexedHashMap;

public class MainUi extends UiPager implements AppUi, UiPagerAdapter.Listener {
    public static String TAG = MainUi.class.getSimpleName();
    static String CAMERA_UI_TAG = "cameraUiTag";
    static String GALLERY_UI_TAG = "galleryUiTag";

    Context mContext;
    /**
     * Starts as photo; any id other than photo or video also loads the photo module class in
     * loadUis.
     */
    private int mCurrentModule = MODULE_PHOTO;

    public static MainUi newInstance(){
        return new MainUi();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        setRetainInstance(true);
        init();
    }

    private void init(){

    }


    @Override
    protected void loadUis(IndexedHashMap<String, UiPagerAdapter.UiInfo> uis) {
        // Example: MODULE_VIDEO with Camera2 in use gives VideoModule, and without it
        // VideoModuleLegacy.
        String cameraClassName = getPhotoModuleClassName();
        if (mCurrentModule == MODULE_PHOTO)
            cameraClassName = getPhotoModuleClassName();
        else if (mCurrentModule == MODULE_VIDEO)
            cameraClassName = getVideoModuleClassName();

        // The order of these puts is the page order the adapter uses: camera first, then gallery.
        uis.put(CAMERA_UI_TAG, new UiPagerAdapter.UiInfo(CAMERA_UI_TAG, "", cameraClassName));
        uis.put(GALLERY_UI_TAG, new UiPagerAdapter.UiInfo(GALLERY_UI_TAG, "", GalleryFragment.class.getName()));

    }

    @Override
    protected void onPostSetup(){
        // The limit equals the page count, so both fragments stay attached while the other page is
        // shown.
        setOffscreenPageLimit(getUiCount());

        // Tell the UIs when the selected page changes.
        getPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                updateUisVisibility();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Fires on every scroll state change, so the current UI can get onUiChanging
                // several times during one swipe.
                if (getCurrentUi() != null)
                    getCurrentUi().onUiChanging();
            }
        });

        // Covers UIs that the adapter instantiates later, which updateUisVisibility cannot reach
        // because it only sees UIs that already exist.
        getAdapter().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");
    }

    private String getPhotoModuleClassName(){
        return FeatureUtil.useCamera2Api() ?
                PhotoModule.class.getName() :
                PhotoModuleLegacy.class.getName();
    }

    private String getVideoModuleClassName() {
        return FeatureUtil.useCamera2Api() ?
                VideoModule.class.getName() :
                VideoModuleLegacy.class.getName();
    }


    /**
     * Only the current page's UI gets true; every other live UI, including offscreen ones, gets
     * false.
     */
    private void updateUisVisibility(){
        for (BaseUi ui:getAllUis()){
            if (ui == getCurrentUi())
                ui.onUiVisibilityChanged(true);
            else
                ui.onUiVisibilityChanged(false);
        }
    }


    @Override
    public int getCurrentModuleType() {
        return mCurrentModule;
    }

    @Override
    public CameraUi getCameraUi() {
        return (CameraUi) getUi(CAMERA_UI_TAG);
    }

    @Override
    public void showCameraUi() {
        selectUi(CAMERA_UI_TAG);
    }

    @Override
    public GalleryUi getGalleryUi() {
        return (GalleryUi) getUi(GALLERY_UI_TAG);
    }

    @Override
    public void showGalleryUi() {
        selectUi(GALLERY_UI_TAG);
    }


    @Override
    public BaseUi getCurrentUi() {
        return super.getCurrentUi();
    }

    @Override
    public void toggleUiSwiping(boolean toggle) {
        togglePaging(toggle);
    }


    @Override
    public void selectModule(int id) {
        // The id is stored before the rebuild because setup calls loadUis, which reads it to
        // choose the camera class.
        mCurrentModule = id;
        release();
        setup();
    }

    @Override
    public void onCreateUi(BaseUi ui) {
        // getItem records the new UI before it notifies listeners, so getCurrentUi can already
        // find it here.
        ui.onUiVisibilityChanged(ui == getCurrentUi());
    }
}
