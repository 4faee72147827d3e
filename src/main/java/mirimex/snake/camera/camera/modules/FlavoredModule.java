/*
 * A camera screen fragment that holds the controls shared by photo and video modules: the shutter
 * button, the main and module menus, the zoom slider, the gallery slot, the header ad panel and
 * the whistle remote control. The capture bodies are empty hooks. onCreate runs init, which builds
 * helpers and runs the onInit and onPostInit hooks; it then hands every collected plugin to the
 * camera controller and sets each one up. onResume starts the module once the main permissions are
 * granted, and onPause stops it. Starting adds mCameraControllerListener, whose callbacks run
 * setupCameraParams and later onPostSetupCamera to show controls and the remote control. A
 * synchronized int state gates shooting: a shot needs READY or PRECAPTURE and more than one second
 * since mLastShotTimeMs.
 */
package mirimex.snake.camera.camera.modules;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppController;
import mirimex.snake.camera.R;
import mirimex.snake.camera.ad.AdHelper;
import mirimex.snake.camera.ad.AdInfo;
import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.CameraSettings;
import mirimex.snake.camera.camera.CameraUi;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.camera.VideoUtil;
import mirimex.snake.camera.camera.plugins.ICameraViewPlugin;
import mirimex.snake.camera.camera.plugins.IPlugin;
import mirimex.snake.camera.camera.plugins.IPreviewPlugin;
import mirimex.snake.camera.camera.ui.CameraMenu;
import mirimex.snake.camera.camera.ui.CameraOverlay;
import mirimex.snake.camera.camera.ui.FocusOverlay;
import mirimex.snake.camera.camera.ui.GraphicOverlay;
import mirimex.snake.camera.camera.ui.GridLines;
import mirimex.snake.camera.camera.ui.ICameraViewPort;
import mirimex.snake.camera.camera.ui.IViewPort;
import mirimex.snake.camera.camera.ui.MainMenu;
import mirimex.snake.camera.camera.ui.ModuleMenu;
import mirimex.snake.camera.events.GalleryChangedEvent;
import mirimex.snake.camera.permission.EasyPermissions;
import mirimex.snake.camera.permission.PermissionCallbacks;
import mirimex.snake.camera.permission.PermissionUtil;
import mirimex.snake.camera.prefs.GridModeValues;
import mirimex.snake.camera.prefs.RemoteModeValues;
import mirimex.snake.camera.prefs.SettingsDialog;
import mirimex.snake.camera.prefs.VolumeButtonsActivatorValues;
import mirimex.snake.camera.remoteControl.RemoteControl;
import mirimex.snake.camera.remoteControl.sound.SoundControlListener;
import mirimex.snake.camera.tafQuickMenu.Action;
import mirimex.snake.camera.tafQuickMenu.MenuManager;
import mirimex.snake.camera.ui.AppUi;
import mirimex.snake.camera.ui.FragmentWrapperActivity;
import mirimex.snake.camera.utils.FeatureUtil;
import mirimex.snake.camera.utils.OnGestureTouchListener;
import mirimex.snake.camera.utils.OrientationManager;
import mirimex.snake.camera.utils.Size;
import mirimex.snake.camera.utils.UiUtil;
import mirimex.snake.camera.utils.Util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.AnimHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.taflib.ui.custom.CustomVerticalSeekBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Key handling serves the volume buttons, CameraUi receives visibility and tap callbacks from the
 * app UI, IModule exposes the view port and plugin hooks, and SoundControlListener receives
 * whistle events. captureImpl and stopCaptureImpl are empty here, so a shot only does work in a
 * type that fills them in.
 */
public class FlavoredModule extends Fragment
        implements View.OnKeyListener,
        CameraUi,
        IModule,
        SoundControlListener
		{

    /**
     * Milliseconds. checkCaptureThrottle needs strictly more than this since mLastShotTimeMs, so a
     * shot exactly 1000 ms later is refused and one at 1001 ms passes.
     */
    protected static final long CAPTURE_THROTTLE = 1000;
    /**
     * mCurrentViewsOrientation takes this value at construction and again whenever initView runs.
     */
    protected static final int INITIAL_VIEWS_ORIENTATION = 0 ;
    public static String TAG = FlavoredModule.class.getSimpleName();

    /**
     * Capture state codes stored in mState through updateState and compared with checkState.
     * isCaptureAllowed accepts READY and PRECAPTURE, and onShutterAction treats CAPTURING as a
     * request to stop.
     */
    protected static int STATE_IDLE = 0;
    protected static int STATE_BUSY = 1;
    protected static int STATE_CAPTURE = 2;
    protected static int STATE_PRECAPTURE = 3;
    protected static int STATE_READY = 4;
    protected static int STATE_STOP_CAPTURE = 5;
    protected static int STATE_CAPTURING = 6;

    private RequestManager mGlide;
    protected Context mContext;
    /**
     * Built in init with the no-argument constructor, so it uses the looper of the thread running
     * onCreate, which is the main thread. Every view change from background work is posted through
     * it.
     */
    protected Handler mUiHandler;
    /**
     * Null until the first startModule. It posts onto the looper of the controller's background
     * thread, and stopBackgroundThread only clears its queue.
     */
    protected Handler mBackgroundHandler;
    /**
     * Screen rotation relative to the display's natural orientation, read in startModule. It is
     * passed with the device angle to every rotateView and animateViewRotation call so that icons
     * stay upright.
     */
    protected int mScreenOrientationAngle;

    protected AppController mAppController;

    protected ImageView mShutterBtn;
    protected ImageView mMenuBtn;
    protected ImageView mModuleMenuBtn;
    protected ImageView mGalleryBtn;
    protected ProgressBar mGallerySpinner;
    protected ImageView mSettingsBtn;
    protected ImageView mCameraToggleBtn;

    /**
     * The view that currently fills the gallery slot: the gallery button, the thumbnail or the
     * spinner. It is null until switchGalleryBtn first runs, which then treats the gallery button
     * as active.
     */
    protected View mActiveGalleryBtn;

    /**
     * Drawable resource for the shutter. Values of 0 or less are skipped by
     * setupShutterButtonBackground, so the button keeps its layout image.
     */
    protected int mShutterImageRes;

    protected ImageView mThumbnailView;
    protected GraphicOverlay mPreviewOverlay;
    protected FrameLayout mPreviewContainer;
    protected TextView mZoomMinusView;
    protected FocusOverlay mFocusUi;
    protected CameraOverlay mCameraOverlay;
    protected GridLines mGridOverlay;
    protected ViewGroup mModuleContent;
    protected View mModuleUi;

    private int ADS_TYPE_DEV = 1;
    private int ADS_TYPE_VENDOR = 2;
    private int mAdsType;


    protected MainMenu mMainMenu;
    protected ModuleMenu mModuleMenu;
    protected View mFreezeOverlay;

    /**
     * The camera view plugin whose view is added to and removed from mPreviewContainer.
     * registerPlugin only assigns it for plugins that are not also IPreviewPlugin.
     */
    protected ICameraViewPlugin mCameraViewPlugin;
    protected ICameraController mCameraController;
    protected SettingsDialog mSettingsDialog;
    protected RemoteControl mRemoteControl;

    /**
     * setupRemoteControl does nothing unless this is true.
     */
    protected boolean mEnableRemoteControl;
    /**
     * Wait before a whistle-triggered shot when no countdown is set.
     */
    protected int REMOTE_SHOT_DELAY_MS = 1000;

    protected boolean mMainPermissionDenied;

    protected ImageView mAdsIcon;
    protected TextView mAdsText;
    protected View mAdsPanel;
    /**
     * Draws ads into the panel views bound in setupAdsPanel. It is built in init even when the ads
     * feature is off.
     */
    AdsViewer mAdViewer;
    private AdHelper mAdHelper;


    public static FlavoredModule newInstance() {
        return new FlavoredModule();
    }


    protected CustomVerticalSeekBar mZoomSlider;
    protected LinearLayout mZoomPanel;
    /**
     * Registered with the orientation manager in onActivityCreated and removed in onDestroy.
     */
    protected OrientationListenerImpl mOrientationListener;
    protected Point mSubModuleMenuPos;

    /**
     * True between startModule and stopModule. stopModule returns early when it is false, so
     * repeated pauses do not release twice, and onAdsReady only shows ads while it is true.
     */
    protected boolean mIsModuleStarted;
    /**
     * Set to the time init runs and not updated in this class. With CAPTURE_THROTTLE, any shot
     * requested within the first second after creation is refused.
     */
    protected long mLastShotTimeMs;

    /**
     * Plugins in registration order. registerPlugin adds each one at most once through addUnique,
     * and every lifecycle hook (setup, start, onStarted, stop, onViewInitialized) loops over this
     * list.
     */
    protected WeakArrayList<IPlugin> mPlugins;
    protected IPreviewPlugin mPreviewPlugin;
    /**
     * Attached to mCameraOverlay in startModule. onUiChanging reads its isTouchDown flag to keep
     * controls hidden while a finger is on the preview.
     */
    protected PreviewTouchGestureListener mPreviewTouchGestureListener;
    protected PermissionCallbacks mMainPermissionCallbacks;

    protected ViewGroup mRootView;
    protected ViewGroup mCameraViewPortRoot;
    protected ViewGroup mTopControlPanel;
    protected RelativeLayout mBottomControlPanel;

    /**
     * Views turned to match the device orientation. rotateViews animates only the visible ones.
     */
    protected List<View> mRotatableViews;
    /**
     * Views shown and hidden together by showUiControls and hideUiControls. areUiControlsShown
     * judges the whole group by the settings button alone.
     */
    protected List<View> mUiControls;

    protected int mCurrentViewsOrientation = INITIAL_VIEWS_ORIENTATION;
    /**
     * Written only through updateState; the log lines read it directly.
     */
    protected int mState ;


    SettingsDialog.Listener mSettingsDialogListener = new SettingsDialog.Listener() {
        @Override
        public void onRequireRestart() {

        }
    };

    /**
     * Installed on the main menu by setupMenu. Each callback forwards to an overridable onMainMenu
     * method, so a subclass changes menu behaviour by overriding those methods and not this
     * object.
     */
    MenuManager.ActionListener mMainMenuListener = new MenuManager.ActionListener() {
        @Override
        public boolean onActionClick(Action action, View view) {
            return onMainMenuActionClick(action, view);
        }

        @Override
        public boolean onActionOpened(Action action, MenuManager.ActionInfo info) {
            return onMainMenuActionOpened(action, info);
        }

        @Override
        public boolean onActionClosed(Action action, MenuManager.ActionInfo info) {
            return onMainMenuActionClosed(action, info);
        }

        @Override
        public boolean onActionSelected(Action action, Action menuAction) {
            return onMainMenuActionSelected(action, menuAction);
        }

        @Override
        public void onActionViewCreated(Action action, View actionView) {
            onMenuActionViewCreated(action, actionView);
        }
    };

    /**
     * Installed on the module menu by setupMenu. Only clicks and new action views are handled; the
     * opened, closed and selected callbacks return false.
     */
    MenuManager.ActionListener mModuleMenuListener = new MenuManager.ActionListener() {
        @Override
        public boolean onActionClick(Action action, View view) {
            return onModuleMenuActionClick(action, view);
        }

        @Override
        public boolean onActionOpened(Action action, MenuManager.ActionInfo info) {
            return false;
        }

        @Override
        public boolean onActionClosed(Action action, MenuManager.ActionInfo info) {
            return false;
        }

        @Override
        public boolean onActionSelected(Action action, Action menuAction) {
            return false;
        }

        @Override
        public void onActionViewCreated(Action action, View actionView) {
            onMenuActionViewCreated(action, actionView);
        }
    };

    /**
     * Clicks go to onSubModuleSelected, which returns false here. New action views are rotated
     * like the other menus.
     */
    protected MenuManager.ActionListener mSubModuleMenuListener = new MenuManager.ActionListener() {
        @Override
        public boolean onActionClick(Action action, View view) {
            return onSubModuleSelected(action);
        }

        @Override
        public boolean onActionOpened(Action action, MenuManager.ActionInfo info) {
            return false;
        }

        @Override
        public boolean onActionClosed(Action action, MenuManager.ActionInfo info) {
            return false;
        }

        @Override
        public boolean onActionSelected(Action action, Action menuAction) {
            return false;
        }

        @Override
        public void onActionViewCreated(Action action, View actionView) {
            onMenuActionViewCreated(action, actionView);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        init();
    }

    /**
     * Order matters: the helpers and lists must exist before the subclass hooks run, and the hooks
     * run before the plugin loops so that plugins they register are included.
     */
    protected void init(){
        mGlide = Glide.with(mContext);

        mIsModuleStarted = false;
        mMainPermissionDenied = false;
        // The host activity must implement AppController, or this cast throws ClassCastException.
        mAppController = (AppController)getActivity();

        mPlugins = new WeakArrayList<>();
		
        mUiHandler = new Handler();

        mModuleMenu = new ModuleMenu(getActivity());
        mOrientationListener = new OrientationListenerImpl();

        mRotatableViews = new ArrayList<>();
        mUiControls = new ArrayList<>();

        mLastShotTimeMs = System.currentTimeMillis();
        mSettingsDialog = new SettingsDialog();
        mRemoteControl = new RemoteControl(mContext);
        mPreviewTouchGestureListener = new PreviewTouchGestureListener(mContext);


        String mainPermissionMessage = mContext.getResources().getString(R.string.permission_main_request);
        // Ties this fragment, the main permission set and the rationale text together. onResume
        // passes it to the request, and onRequestPermissionsResult hands the results back to it.
        mMainPermissionCallbacks = new PermissionCallbacks(
                this, PermissionUtil.MAIN_PERMISSIONS,
                10,
                mainPermissionMessage
        );

		// The subclass hooks run here, before the two loops below, so any plugin added through
		// registerPlugin inside them is registered with the controller and set up.
		onInit();
		onPostInit();
		
        // Register plugins with the camera controller and set them up
        for(IPlugin plugin : mPlugins){
            mCameraController.registerPlugin(plugin);
        }
        for(IPlugin plugin : mPlugins){
            // Setup runs in a second pass, after every plugin has been registered, and each plugin
            // receives the controller and this module as its UI.
            plugin.setup(mAppController, this);
        }

		
		// The listener is attached only when the ads feature is on. Without it onAdsReady never
		// fires, and startModule's own readiness check is the only path to showing ads.
		mAdHelper = mAppController.adHelper();
		mAdViewer = new AdsViewer(mContext, mAdHelper.client() );

		if(FeatureUtil.hasAds()){
			mAdHelper.client().addListener(mAdClientListener);
		}

        // The module starts idle. startModule moves it to BUSY.
        updateState(STATE_IDLE);
    }
	
	/**
	 * Empty hook that runs during init, before plugins are handed to the controller.
	 */
	protected void onInit(){
	
	}
	
	/**
	 * Empty hook that runs right after onInit, still before the plugin loops.
	 */
	protected void onPostInit(){
	
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        mAppController.getOrientationManager().addOnOrientationChangeListener(
                mOrientationListener);

        int deviceOrientation = mAppController.getOrientationManager().getDeviceOrientation()
                .getDegrees();
        for(View view : mRotatableViews){
            UiUtil.rotateView(view, mScreenOrientationAngle,
                    deviceOrientation);

        }
    }

    @Override
    public void onResume(){
        super.onResume();
        LogHelper.log(TAG, "onResume");
        if (!PermissionUtil.hasPermissionsGranted(mContext, PermissionUtil.MAIN_PERMISSIONS)) {
            PermissionUtil.requestMainPermissions(mContext, mMainPermissionCallbacks);
        } else {
            startModule();
        }
    }

    @Override
    public void onPause(){
        LogHelper.log(TAG, "onPause");

        stopModule();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAppController.getOrientationManager().removeOnOrientationChangeListener(mOrientationListener);

        try {
            if (mSettingsDialog.isVisible() && mSettingsDialog.isAdded()) {
                mSettingsDialog.dismissAllowingStateLoss();
            }
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }
	
	/**
	 * Adds the plugin once and records it by type. A plugin that implements both interfaces
	 * becomes only the preview plugin, and a later plugin of the same kind replaces the earlier
	 * one. It is also passed to the controller when one exists; otherwise init's loop registers
	 * it.
	 */
	protected void registerPlugin(IPlugin plugin){
        mPlugins.addUnique(plugin);
        if(plugin instanceof IPreviewPlugin){
            mPreviewPlugin = (IPreviewPlugin)plugin;

        }else if(plugin instanceof ICameraViewPlugin){
            mCameraViewPlugin = (ICameraViewPlugin)plugin;
        }

        if(mCameraController != null){
            mCameraController.registerPlugin(plugin);
        }

    }

    /**
     * Returns the module to READY after a shot. The brightness boost is posted to the UI thread so
     * this can be called from the background thread, while the state changes at once without
     * waiting for the post.
     */
    protected void resetState() {
        LogHelper.log(TAG, "onPictureCaptureSequenceCompleted " + mState);


        mUiHandler.post(new Runnable() {
			@Override
            public void run() {
                Util.boostBrightness(getActivity());
            }
        });

        updateState(STATE_READY);

    }

    /**
     * Hides the panel and drops it from mUiControls so showUiControls cannot reveal it empty.
     * showHeaderAd adds it back only once an ad is on screen. Ads load only for non-pro builds.
     */
    protected void setupAds() {
		mAdViewer.hide();
		if(mUiControls.contains(mAdViewer.getAdsPanel())) mUiControls.remove(mAdViewer.getAdsPanel());
		
		if (!App.isPro()) {
			mAdHelper.load();
		}
		
    }

    /**
     * Posted to the UI thread, and it does nothing unless the camera UI is the current app UI, so
     * ads that arrive while another screen is shown are not drawn.
     */
    private void showAds() {
        if (!App.isPro()) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
					
                    if (mAppController.getAppUi() != null
                            && mAppController.getAppUi().getCurrentUi() == mAppController.getAppUi().getCameraUi()) {

                        updateAdsSelection();
                    }
                }
            });

        }


    }
	
	/**
	 * Does nothing once the user has hidden the header ad or when the client has no ad to give.
	 * Otherwise the panel joins mUiControls on the UI thread just before the ad is drawn, so later
	 * show and hide passes include it.
	 */
	protected void showHeaderAd(){
		if(!mAdHelper.getHideHeaderAd()){
			final AdResource ad = mAdHelper.client().requestAd();
			if(ad != null){
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						
						if(!mUiControls.contains(mAdViewer.getAdsPanel())) mUiControls.add(mAdViewer.getAdsPanel());
						
						mAdViewer.showAd(ad);
						
					}
				});
			}
		}
	}


    /**
     * Ad errors are logged here rather than thrown, so callers such as onUiVisibilityChanged carry
     * on.
     */
    protected void updateAdsSelection(){
		LogHelper.log(TAG, "updateAdsSelection  ");
        try{
			showHeaderAd();
        }catch(Exception e){
            LogHelper.logx(e);
        }

    }

    /**
     * Binds the panel, title, icon and action views to the viewer and starts hidden. The hide
     * button sets the flag that showHeaderAd checks, hides the panel and takes it out of
     * mUiControls so showUiControls will not bring it back.
     */
    protected void setupAdsPanel(View rootView) {
        ViewGroup adPanel = rootView.findViewById(R.id.ad_panel);
        TextView adTitle = rootView.findViewById(R.id.ad_title);
        ImageView adIcon = rootView.findViewById(R.id.ad_icon);
        ImageView adDownload = rootView.findViewById(R.id.ad_action);
        mAdViewer.setAdsPanel(adPanel);
        mAdViewer.setTitleView(adTitle);
        mAdViewer.setIconView(adIcon);
        mAdViewer.setActionButton(adDownload);
        mAdViewer.hide();

        ImageView adHide = rootView.findViewById(R.id.ad_hide);
        adHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdHelper.setHideHeaderAd(true);
                mAdViewer.hide();
				
				if(mUiControls.contains(mAdViewer.getAdsPanel())) mUiControls.remove(mAdViewer.getAdsPanel());

            }
        });

        adDownload.setImageDrawable(UiUtil.addShadow(mContext, R.drawable.ic_ad_download));
        adHide.setImageDrawable(UiUtil.addShadow(mContext, R.drawable.ic_ad_hide));
    }

    /**
     * Created with a reference to this module as soon as the object is constructed. init only
     * attaches it to the ads client when the ads feature is on.
     */
    AdClientListener mAdClientListener = new AdClientListener(this);

    // Holds the module weakly so the ads client does not keep it alive
    static class AdClientListener implements AdsClient.Listener {
        WeakReference<FlavoredModule> outerPtr;

        public AdClientListener(FlavoredModule module){
            outerPtr = new WeakReference<>(module);
        }

        @Override
        public void onClientReady() {}

        @Override
        public void onAdsReady(List<AdResource> result) {
            FlavoredModule module = outerPtr.get();
            if(module == null) return;

            LogHelper.log(TAG, "onAdsReady " + result.size());
            if(module.mIsModuleStarted){
                module.showAds();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mMainPermissionCallbacks);
    }

    /**
     * Only the ON value shows the grid. Every other value uses GONE, so the grid takes no layout
     * space.
     */
    protected void setupGrid(){
        if (App.getSettings().getGridMode().equals(GridModeValues.ON)) {
            mGridOverlay.setVisibility(View.VISIBLE);
        } else {
            mGridOverlay.setVisibility( View.GONE);
        }

    }

    /**
     * Every module type other than video keeps the photo icon. Background and shadowed icon are
     * applied on each call, so it can be re-run after a module switch.
     */
    protected void updateModuleMenuBtn(){

        int res = R.drawable.ic_action_module_photo;
        int moduleTypeId = mAppController.getAppUi().getCurrentModuleType();
        if(moduleTypeId == AppUi.MODULE_VIDEO){
            res = R.drawable.ic_action_module_video;
        }
        Drawable drawable = UiUtil.addShadow(mContext, res);
        ViewHelper.setBackground(mContext, mModuleMenuBtn, R.drawable.camera_btn_selector);
        mModuleMenuBtn.setImageDrawable(drawable);
    }

    protected void setEnableRemoteControl(boolean state){
        mEnableRemoteControl = state;
        // Outside READY the flag is just stored and takes effect at the next setupRemoteControl
        // call. In READY the running remote control is released first.
        if(checkState( STATE_READY)) {
            mRemoteControl.release();
            setupRemoteControl();
        }
    }
	
    @Override
    public Context getContext(){
        return mContext;
    }

    protected Handler getUiHandler(){
        return mUiHandler;
    }

    protected Handler getBackgroundHandler(){
        return mBackgroundHandler;
    }

    /**
     * Duplicates are not filtered here, unlike the contains checks used for the ad and zoom
     * panels.
     */
    protected void addUiControl(View uiControl){
        mUiControls.add(uiControl);
    }

    protected void addUiControls(List<View> controls){
        mUiControls.addAll(controls);
    }

    protected void removeUiControl(View control){
        mUiControls.remove(control);
    }

    protected void addRotatableView(View view){
        mRotatableViews.add(view);
    }

    protected void addRotatableViews(List<View> views){
        mRotatableViews.addAll(views);
    }

    /**
     * Inflating with a null parent drops the layout params of the XML root; the View overload
     * replaces them with MATCH_PARENT.
     */
    protected void setModuleUi(int id){

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mModuleUi = inflater.inflate(id, null);
        setModuleUi(mModuleUi);
    }

    /**
     * Before initView has found mModuleContent the view is only stored and not attached. Otherwise
     * it replaces whatever module content was there.
     */
    protected void setModuleUi(View view){
        mModuleUi = view;
        if(mModuleContent != null){
            mModuleContent.removeAllViews();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mModuleContent.addView(mModuleUi, params);
        }
    }

    /**
     * Before initView has found the shutter button the resource is only stored, and
     * setupShutterButton applies it later.
     */
    protected void setShutterImage(int rId){
        mShutterImageRes = rId;
        if(mShutterBtn != null){
            setupShutterButtonBackground();
        }
    }

    /**
     * New menu action views are turned to the current device angle at once, so they appear upright
     * without waiting for the next orientation change.
     */
    protected void onMenuActionViewCreated( Action action, View actionView){
        int deviceOrientation = mAppController.getOrientationManager().getDeviceOrientation().getDegrees();
        UiUtil.rotateView(actionView, mScreenOrientationAngle, deviceOrientation);
    }

    // Called on UI thread
    protected boolean onMainMenuActionClick( Action action, View view){
        if (!isServiceAvailable()) return true;

        if (action.getId() == MainMenu.QMenu.ACTION_ABOUT.val ) {
            Intent intent = new Intent(getActivity(), FragmentWrapperActivity.class);
            intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_ABOUT);
            startActivity(intent);

            return true;

        }else if(action.getParent().getId() == MainMenu.QMenu.ACTION_ADS.val){
			String key = (String)action.getValue();
            if(key.contains("privenex")){
                // House ad click event
                key = (String) action.getValue();
                mAppController.adHouse().onAdClicked(key);
            }else{
                // Ads client click event
                LogHelper.log(TAG, "key "+ key);
			
                if(FeatureUtil.hasAds()){
                    mAdHelper.client().notifyAdClick( key);
                }
			}


            return true;
        }

        return false;
    }

    // called on UI thread
    protected boolean onMainMenuActionOpened( Action action, MenuManager.ActionInfo info){

        if(action.getId() == MainMenu.QMenu.ACTION_ADS.val ) {
            if(info != null){
                if(info.titleView != null){
                    info.titleView.setText("ads");
                }
            }

            if(FeatureUtil.hasAds()){
                List<Action> childs = action.getSubActions();
                for(Action child : childs){

                    String id = (String)child.getValue();
                    mAdHelper.client().notifyAdImpression(id);
                }
            }


        }

        return true;
    }

    // called on UI thread
    protected boolean onMainMenuActionClosed( Action action, MenuManager.ActionInfo info){
        if(action.getId() == MainMenu.QMenu.ACTION_ADS.val ) {
            info.titleView.setText("Apps");
        }

        return true;
    }

    // called on UI thread
    protected boolean onMainMenuActionSelected( Action action, final Action menuAction){
        if (!isServiceAvailable()) return true;

        if (action.getId() == MainMenu.QMenu.ACTION_FLASH_MODE.val ) {
            CameraCapabilities.FlashMode flashMode = (CameraCapabilities.FlashMode)menuAction.getValue();
            App.getSettings().setFlashMode(mCameraController.getCamId(), flashMode);
            mCameraController.onSettingsChanged();
            return true;

        }else if(action.getId() == MainMenu.QMenu.ACTION_SHOT_COUNTDOWN.val){
            int seconds = (Integer)menuAction.getValue();
            App.getSettings().setShotCountdown(seconds);
            return true;

        } else if(action.getId() == MainMenu.QMenu.ACTION_GRID_MODE.val) {
            String mode = (String)menuAction.getValue();
            App.getSettings().setGridMode(mode);
            setupGrid();
            return true;

        } else if(action.getId() == MainMenu.QMenu.ACTION_WHITE_BALANCE.val){
            CameraCapabilities.WhiteBalance mode = (CameraCapabilities.WhiteBalance)menuAction.getValue();
            App.getSettings().setWhiteBalance(mCameraController.getCamId(), mode);
            mCameraController.onSettingsChanged();
            return true;

        }else if(action.getId() == MainMenu.QMenu.ACTION_EXPOSURE_COMPENSATION.val){
            // The menu value must be a boxed Float, and likewise an Integer for the countdown and
            // a String for the grid, or the cast throws ClassCastException.
            float value = (Float)menuAction.getValue();
            App.getSettings().setAECompensation(mCameraController.getCamId(), value);
            mCameraController.onSettingsChanged();
            return true;
        }

        return false;
    }


    protected boolean onModuleMenuActionClick(Action action, View view){
        return onModuleSelected(action);
    }

    protected boolean onModuleMenuActionSelected( Action action, final Action menuAction){
        return false;
    }

    protected boolean onSubModuleMenuActionClick(Action action, View view) {
        return onSubModuleSelected(action) ;
    }

    protected boolean onSubModuleMenuActionSelected( Action action, final Action menuAction){
        return false;
    }

    /**
     * Switches only when the chosen type differs from the current one, yet it returns true for
     * both known actions even when nothing changes. Other actions return false.
     */
    protected boolean onModuleSelected(Action action){
        LogHelper.log(TAG, "onModuleSelected");
        LogHelper.log(TAG, "getCurrentModuleType "+ mAppController.getAppUi().getCurrentModuleType());

        if( mAppController.getAppUi() == null) return false;

        if(action.getId() == ModuleMenu.QMenu.ACTION_MODULE_PHOTO.val){
            LogHelper.log(TAG, "ACTION_MODULE_PHOTO");
            if(mAppController.getAppUi().getCurrentModuleType() != AppUi.MODULE_PHOTO) {
                mAppController.getAppUi().selectModule(AppUi.MODULE_PHOTO);
            }
            return true;

        }else if(action.getId() == ModuleMenu.QMenu.ACTION_MODULE_VIDEO.val){
            LogHelper.log(TAG, "ACTION_MODULE_VIDEO");
            if( mAppController.getAppUi().getCurrentModuleType() != AppUi.MODULE_VIDEO) {
                mAppController.getAppUi().selectModule(AppUi.MODULE_VIDEO);
            }
            return true;
        }

        return false;
    }

    protected boolean onSubModuleSelected(Action action){
        return false;
    }


    /**
     * Uses the looper of a background thread owned by the AppController, so the thread outlives
     * this module and is never quit here.
     */
    private void startBackgroundThread() {
        mBackgroundHandler = new Handler(mAppController.getBackgroundThread().getLooper());
    }

    /**
     * Clears pending posts only. The shared looper keeps running for the next startModule.
     */
    private void stopBackgroundThread() {
        if(mBackgroundHandler != null){
            mBackgroundHandler.removeCallbacksAndMessages(null);
        }
    }
	
    /**
     * Synchronized together with checkState so that the UI thread and the background thread see
     * the same value.
     */
    protected synchronized void updateState(int state){
        LogHelper.log(TAG, "updateState " + state);
        mState = state;
    }

    protected synchronized boolean checkState(int state){
        if(mState  == state) return true;
        return false;
    }


    static class MenuButtonOnClickListener implements View.OnClickListener {
        CameraMenu menu;

        public MenuButtonOnClickListener(CameraMenu menu){
            this.menu = menu;
        }

        @Override
        public void onClick(View v) {

        }
    }


    /**
     * In SHUTTER mode only key-up fires, so one press gives one capture. In ZOOM mode every event
     * moves the slider 3 steps, or the repeat count for ACTION_MULTIPLE, downwards for volume
     * down, clamped to 1 to 100. From 50 a volume-down press sends down and up events: 47, then
     * 44. The clamp keeps the slider off 0, so zoom reached this way stays at least 1.01.
     */
    public void onVolumeButtonActivatorEvent(int keyCode, KeyEvent event) {
        String activatorPref = App.getSettings().getVolumeButtonsActivator();

        if (activatorPref.equals(VolumeButtonsActivatorValues.SHUTTER)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (isShutterActionAllowed()) {
                    capture();
                }
            }
        } else if (activatorPref.equals(VolumeButtonsActivatorValues.ZOOM)) {
            int increment = 3;
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                increment = event.getRepeatCount();
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                increment *= -1;
            }
            int step = mZoomSlider.getProgress() + increment;
            step = LangHelper.clamp(step, 1, 100);

            mZoomSlider.setProgressAndMoveThumb(step);
        }
    }

    /**
     * The remote control is rebuilt so that a changed remote mode or sensitivity takes effect, and
     * camera settings are pushed only while the controller is available.
     */
    protected void onSettingsChanged(){
        mRemoteControl.release();
        setupRemoteControl();

        if(mCameraController.isAvailable()){
            mCameraController.onSettingsChanged();
        }

    }

    protected void onOrientationChanged(int orientation){
        rotateViews(orientation);
    }


    /**
     * Menus are rotated only once they are set up. Hidden rotatable views are skipped, and
     * showUiControls calls this again after making them visible so they catch up.
     */
    void rotateViews(int deviceOrientation){

        if(mMainMenu.isSetup()){
            List<View> views = mMainMenu.getDisplayedViews();
            if(views != null) {
                for (View view : views) {
                    UiUtil.animateViewRotation(view, mScreenOrientationAngle, deviceOrientation);
                }
            }

        }

        if(mModuleMenu.isSetup()) {
            List<View> views = mModuleMenu.getDisplayedViews();
            if(views != null) {
                for (View view : views) {
                    UiUtil.animateViewRotation(view, mScreenOrientationAngle, deviceOrientation);
                }
            }
        }

        for(View view : mRotatableViews){
            if(view.getVisibility() == View.VISIBLE){
                UiUtil.animateViewRotation(view, mScreenOrientationAngle, deviceOrientation);
            }
        }

    }

    /**
     * True only when the current focus mode needs explicit autofocus calls and the camera accepts
     * metering or focus areas. Continuous modes therefore report false.
     */
    public boolean supportsTouchToFocus(){
        if (CamUtil.needAutoFocusCall(mCameraController.getPreviewSettings().getCurrentFocusMode())) {
            if (mCameraController.getCamCapabilities().supportsMeteringAreas()
                    || mCameraController.getCamCapabilities().supportsFocusAreas()) {
                return true;
            }
        }else{
            return false;
        }
        return false;
    }

    /**
     * Order: background handler first so the zoom listener and settings posts have a target, then
     * the orientation angle, BUSY state, the controller listener and controller setup, plugin
     * start, camera view, touch listener and zoom reset. The state stays BUSY until resetState or
     * a subclass changes it.
     */
    protected void startModule(){
        mIsModuleStarted = true;

		Util.boostBrightness(getActivity());
		
        startBackgroundThread();
		
		if(FeatureUtil.hasAds()){
			if(mAdHelper.client().isReady()){
				if(mAdHelper.client().areAdsAvailable()){
					showAds();
				}
			}
		}

        mScreenOrientationAngle = DisplayHelper.getRelativeScreenOrientationAngle(mContext);

		
        updateState(STATE_BUSY);
		
        LogHelper.log(TAG, "startModule");

        mCameraController.addListener(mCameraControllerListener);

        mCameraController.setup(mAppController);

		onStartModule();

        // Emptied first so a restart, such as a camera switch, does not stack a second camera
        // view.
        mPreviewContainer.removeAllViews();
        setupCameraView();
		
        mCameraOverlay.setOnTouchListener(mPreviewTouchGestureListener);
        // Progress 0 maps to a zoom ratio of 0 in the slider listener, which posts it to the
        // background handler when the service is available.
        mZoomSlider.setProgress(0);
        onModuleStarted();

        //check for updates album and thumbnail
        EventBus.getDefault().post(new GalleryChangedEvent());

    }

    protected void onStartModule(){
        for(IPlugin plugin : mPlugins){
            plugin.start();
        }
    }
	
	protected void onModuleStarted(){
        for(IPlugin plugin : mPlugins){
            plugin.onStarted();
        }
	}

    // Stops the module if it was started
    protected void stopModule(){
		// Releases the controller first, then the remote control, overlay and menus. It then
		// removes the camera view and stops the plugins, and clears background posts last.
		if(!mIsModuleStarted) return;
		
        mIsModuleStarted = false;
        mCameraController.release();
        mRemoteControl.release();
        mCameraOverlay.release();
        mMainMenu.release();
        mModuleMenu.release();
        mPreviewContainer.removeView(mCameraViewPlugin.getCameraView());
 
        for(IPlugin plugin : mPlugins){
            plugin.stop();
        }
		
		stopBackgroundThread();
    }

    /**
     * Adds the camera plugin's view to the preview container that startModule has just emptied.
     */
    protected void setupCameraView(){

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mPreviewContainer.addView(mCameraViewPlugin.getCameraView());
    }

    /**
     * BUSY makes isCaptureAllowed refuse shots while the camera changes, and the menus are
     * released because they are built for the current camera.
     */
    protected void prepareUiForCameraSwitch(){
        updateState( STATE_BUSY);
        mMainMenu.release();
        mModuleMenu.release();
    }

    /**
     * Builds a new RemoteControl each time, so callers release the old one first. Whistle
     * detection starts only in WHISTLE mode, with the percent setting scaled to 0..1, so 75
     * becomes 0.75. Any other mode only gets the listener and setup. Failures are logged and leave
     * the new instance in place.
     */
    protected void setupRemoteControl(){

        if(mEnableRemoteControl){
            try{

                String mode = App.getSettings().getRemoteMode();
                mRemoteControl = new RemoteControl(mContext);
                if ( mode.equals(RemoteModeValues.WHISTLE)) {
                    mRemoteControl.setSensitivity(App.getSettings().getWhistleSensitivity() / 100f);
                    mRemoteControl.startWhistleDetection();

                }
                mRemoteControl.addListener(this);
                mRemoteControl.setup(mAppController, mPreviewOverlay);

            }catch(Exception e){
                LogHelper.logx(e);
            }

        }
    }

    /**
     * The settings button stands in for the whole group, so this is only accurate while every
     * control is shown or hidden together.
     */
    protected boolean areUiControlsShown(){
        return mSettingsBtn.getVisibility() == View.VISIBLE;
    }

    /**
     * Controls use GONE, so they free their layout space, and open menus are closed as well.
     */
    protected void hideUiControls(){

        for(View view: mUiControls){
            view.setVisibility(View.GONE);
        }

        if (mMainMenu.isOpen()) {
            mMainMenu.close();
        }

        if (mModuleMenu.isOpen()) {
            mModuleMenu.close();
        }
    }

    /**
     * The main menu is placed next to its button the first time and opened if closed. The rotation
     * runs after visibility changes because rotateViews skips hidden views.
     */
    protected void showUiControls(){
        for(View view : mUiControls){
            view.setVisibility(View.VISIBLE);
        }


        if(!mMainMenu.hasDisplayPos()){
            mMainMenu.setPosForView(mMenuBtn);
        }

        if(!mMainMenu.isOpen()){
            mMainMenu.showAtPos();
        }

        rotateViews(mAppController.getOrientationManager().getDeviceOrientation().getDegrees());

    }

    /**
     * Each stored size is replaced by a default when it is unset or not supported by this camera,
     * for example after switching to a camera with other sizes. The preview default uses the
     * camera view's current size, which is 0x0 before layout. Focus prefers AUTO, then
     * CONTINUOUS_PICTURE, then the first supported mode; flash prefers OFF, then the first
     * supported mode. next() throws NoSuchElementException on an empty set.
     */
    protected void setupPreferences(){
        String cameraId = mCameraController.getCamId();
        CameraCapabilities capabilities = mCameraController.getCamCapabilities();

        if(!App.getSettings().isPictureSizeSet(cameraId) ||
                !capabilities.getSupportedPhotoSizes().contains(App.getSettings().getPictureSize(cameraId))){
            App.getSettings().setPictureSize(cameraId, CamUtil.getDefaultPictureSize(capabilities) );
        }

        if(!App.getSettings().isPreviewSizeSet(cameraId) ||
                !capabilities.getSupportedPreviewSizes().contains(App.getSettings().getPreviewSize(cameraId))){
            Size winSize = new Size(
                    mCameraViewPlugin.getCameraView().getWidth(),
                    mCameraViewPlugin.getCameraView().getHeight()
            );

            App.getSettings().setPreviewSize(cameraId, CamUtil.getDefaultPreviewSize(capabilities, winSize) );
        }

        if(!App.getSettings().isVideoSizeSet(cameraId) ||
                !capabilities.getSupportedVideoSizes().contains(App.getSettings().getVideoSize(cameraId))){
            App.getSettings().setVideoSize(cameraId, VideoUtil.getDefaultVideoSize( capabilities) );
        }

        // SetDefault FocusMode
        if (capabilities.supportsFocus() &&  App.getSettings().getFocusMode(cameraId) == CameraCapabilities.FocusMode.UNSET) {
            if (capabilities.supports(CameraCapabilities.FocusMode.AUTO)) {
                App.getSettings().setFocusMode(cameraId, CameraCapabilities.FocusMode.AUTO);

            } else if (capabilities.supports(CameraCapabilities.FocusMode.CONTINUOUS_PICTURE)) {
                App.getSettings().setFocusMode(cameraId, CameraCapabilities.FocusMode.CONTINUOUS_PICTURE);

            } else {
                CameraCapabilities.FocusMode mode = capabilities.getSupportedFocusModes().iterator().next();
                App.getSettings().setFocusMode(cameraId, mode);
            }
        }

        if (capabilities.supportsFlash() &&
                App.getSettings().getFlashMode(cameraId) == CameraCapabilities.FlashMode.UNSET) {
            //set default flash value
            if (capabilities.supports(CameraCapabilities.FlashMode.OFF)) {
                App.getSettings().setFlashMode(cameraId, CameraCapabilities.FlashMode.OFF);
            } else {
                CameraCapabilities.FlashMode flashMode = capabilities.getSupportedFlashModes().iterator().next();
                App.getSettings().setFlashMode(cameraId, flashMode);
            }

        }
    }

    // Called in the background thread
    protected void setupCameraParams(CameraSettings settings){

        LogHelper.log(TAG, "setupCameraParams");

        App.getSettings().setCameraId(mCameraController.getCamId());

        try{
            setupPreferences();

            mAppController.getLocationManager().recordLocation(App.getSettings().getEnableLocationRecording());

            setupCameraSettings(settings);

            setupMenu();

            // update UI
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mCameraController.getCamCapabilities().supports(CameraCapabilities.Feature.ZOOM) ) {
                        mZoomPanel.setVisibility(View.VISIBLE);
                        // The contains check stops repeated setups from adding the zoom panel
                        // twice.
                        if(!mUiControls.contains(mZoomPanel)) mUiControls.add(mZoomPanel);
                    }
                    resizeCameraPreview();
                }
            });


        }catch(Exception e){
            LogHelper.logx(e);
        }
    }

    /**
     * Preview frames and the recording hint are turned off and JPEG quality is set to 100. Each
     * stored mode is applied only when the camera supports it; otherwise the settings object keeps
     * its previous value. JPEG is chosen when offered, else the first supported format.
     */
    protected void setupCameraSettings(CameraSettings settings){

        String cameraId = mCameraController.getCamId();
        CameraCapabilities camCapabilities = mCameraController.getCamCapabilities();

        settings.setEnablePreviewFrames(false);
        settings.setRecordingHintEnabled(false);

        settings.setPhotoJpegCompressionQuality(100);
        settings.setPhotoSize(App.getSettings().getPictureSize(cameraId));
        settings.setPreviewSize(App.getSettings().getPreviewSize(cameraId));

        if (camCapabilities.supportsExposureCompensation()) {
            settings.setExposureCompensationFactor(
                            App.getSettings().getAECompensation(cameraId),
                            camCapabilities.getMinExposureCompensation(),
                            camCapabilities.getMaxExposureCompensation(),
                            camCapabilities.getExposureCompensationStep()
            );
        }

        if (camCapabilities.supports(App.getSettings().getFlashMode(cameraId))) {
            settings.setFlashMode(App.getSettings().getFlashMode(cameraId));
        }

        if (camCapabilities.supports( App.getSettings().getFocusMode(cameraId))) {
            settings.setFocusMode(App.getSettings().getFocusMode(cameraId));
        }

        if(camCapabilities.supports( App.getSettings().getSceneMode(cameraId))){
            settings.setSceneMode( App.getSettings().getSceneMode(cameraId));
        }

        if(camCapabilities.supports( App.getSettings().getWhiteBalance(cameraId))){
            settings.setWhiteBalance(App.getSettings().getWhiteBalance(cameraId) );
        }

        settings.enableShutterSound(App.getSettings().getEnableShutterSound());

        Set<Integer> photoFormats = camCapabilities.getSupportedPhotoFormats();
        if(photoFormats.contains(ImageFormat.JPEG)){
            settings.setPhotoFormat(ImageFormat.JPEG);
        }else{
            settings.setPhotoFormat(photoFormats.iterator().next());
        }

    }

    /**
     * Up to 3 house ads are put in the main menu for non-pro builds, and an error there does not
     * stop menu setup. View changes are posted because this runs from setupCameraParams on the
     * background thread.
     */
    protected void setupMenu(){
        try {
			if(!App.isPro()){
				List<AdInfo> ads = mAppController.adHouse().getAds(3);
				mMainMenu.setAds(ads);
			}
        }catch(Exception e){
            LogHelper.logx(e);
        }
		
        mMainMenu.setup(mAppController);
        mModuleMenu.setup(mAppController);

        mMainMenu.setActionListener(mMainMenuListener);
        mModuleMenu.setActionListener(mModuleMenuListener);

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The toggle button is shown only when the device has more than one camera.
                if( mCameraController.getCameraCount()> 1) {
                    mCameraToggleBtn.setVisibility(View.VISIBLE);
                    mUiControls.add(mCameraToggleBtn);
                    mRotatableViews.add(mCameraToggleBtn);
                }

                if(!mCameraController.getCamCapabilities().supportsZoom() ) {
                    mZoomPanel.setVisibility(View.GONE);
                    mUiControls.remove(mZoomPanel);
                }

                // Display main menu
                if(mIsUiVisible){
                    mMainMenu.setPosForView(mMenuBtn);
                    if(!mMainMenu.isOpen()){
                        mMainMenu.showAtPos();
                    }

                }

            }
        });

        // Empty hook by default. It runs right after the UI work is posted, not after that work
        // has run.
        onPostMenuSetup();
    }

    protected void onPostMenuSetup(){

    }

    /**
     * Empty hook. setupCameraParams calls it on the UI thread after the zoom panel check.
     */
    protected void resizeCameraPreview(){

    }

    /**
     * Controls appear only if the camera UI is current when the post runs. The remote control is
     * set up on the calling thread without waiting for that post.
     */
    protected void onPostSetupCamera(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mAppController.getAppUi() != null && mAppController.getAppUi().getCurrentUi() == mAppController.getAppUi().getCameraUi()){
                    showUiControls();
                }
            }
        });
        setupRemoteControl();
    }

    protected void onCameraOpened(String cameraId){
        App.getSettings().setCameraId(cameraId);
    }

    /**
     * PRECAPTURE is accepted so that the delayed capture() queued by capture(delay, countdown)
     * passes this check.
     */
    protected boolean isCaptureAllowed(){
        if(checkState(STATE_READY) || checkState(STATE_PRECAPTURE)){
            return true;
        }
        LogHelper.log(TAG, "Capture not allowed");
        return false;
    }

    /**
     * Always allows the shutter here; a subclass can override it to block shots.
     */
    synchronized protected boolean isShutterActionAllowed(){
        return true;
    }

    /**
     * Posts the shutter action so it runs on the UI thread whatever thread calls it.
     */
    protected void shutterActionOnUi(final int delay, final int countdown){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                onShutterAction(delay, countdown);
            }
        });
    }

    protected void capture(){
        capture(null);
    }

    /**
     * Checks the throttle before the state. A shot 400 ms after mLastShotTimeMs is refused and the
     * state is forced to READY. When the throttle passes but the state is not READY or PRECAPTURE,
     * nothing changes.
     */
    protected void capture(Point point){
        if(!isServiceAvailable()) return;

        if(checkCaptureThrottle()){
            if(isCaptureAllowed()){
                updateState(STATE_CAPTURE);
                captureImpl(point);
            }
        }else{
            LogHelper.log(TAG, "shot throttled");
            updateState(STATE_READY);
        }
    }

    /**
     * Acts only while CAPTURING; in any other state the call is ignored.
     */
    protected void stopCapture(){
        LogHelper.log(TAG, "stopCapture " + mState);

        if(checkState(STATE_CAPTURING)){
            updateState(STATE_STOP_CAPTURE);
            stopCaptureImpl();
        }
    }

    /**
     * Moves to PRECAPTURE and turns the overlay to the device angle so the countdown reads
     * upright. A positive countdown runs on the overlay and then calls capture(). Otherwise
     * capture() is posted after delay ms, and a delay of 0 is still posted. The throttle is
     * checked again in capture().
     */
    protected void capture( int delay, int countdown){
		LogHelper.log(TAG, "capture " + mState );
		
        if(checkCaptureThrottle()){
            if(isCaptureAllowed()){
                updateState(STATE_PRECAPTURE);

                int deviceOrientation = mAppController.getOrientationManager().getDeviceOrientation()
                        .getDegrees();
                UiUtil.rotateView(mCameraOverlay, mScreenOrientationAngle,deviceOrientation );

                if(countdown > 0){
                    mCameraOverlay.startShotCountdown(
                            mAppController,
                            countdown,
                            new Runnable() {
                                @Override
                                public void run() {
                                    capture();
                                }
                            }
                    );
                }else{

                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            capture();
                        }
                    }, delay);
                }
            }
        }else{
            LogHelper.log(TAG, "shot throttled");
        }
    }

    /**
     * Empty hook for taking a shot; point is null for shots that are not triggered by a touch.
     */
    protected void captureImpl(Point point){

    }

    protected void captureImpl(){

    }

    /**
     * Empty hook that capture-stop work goes into.
     */
    protected void stopCaptureImpl(){

    }

    /**
     * Synchronized so that both threads read mLastShotTimeMs consistently.
     */
    synchronized boolean checkCaptureThrottle(){
        return System.currentTimeMillis() - mLastShotTimeMs  > CAPTURE_THROTTLE;
    }

    /**
     * Returns a value indicating whether the service is available
     */
    synchronized public boolean isServiceAvailable(){
        boolean result = !(!isAdded() || getActivity().isFinishing() || !mCameraController.isAvailable() );
        if(!result) LogHelper.log(TAG, "service is not available");
        return result;
    }

    /**
     * Like isServiceAvailable but without the camera controller check, so it holds for UI work
     * while the camera is closed.
     */
    synchronized public boolean isUiAvailable(){
        return !(!isAdded() || getActivity().isFinishing() );
    }
	
    /**
     * Exposes the camera toggle and settings buttons to plugins. Both are null before initView.
     */
    IViewPort.Controls mViewPortControls = new IViewPort.Controls() {
        @Override
        public View getSwitchCameraControl() {
            return mCameraToggleBtn;
        }

        @Override
        public View getSettingsControl() {
            return mSettingsBtn;
        }
    };

    /**
     * getCameraView asks the camera plugin on each call, so it reflects the latest registered
     * plugin.
     */
    ICameraViewPort mCameraViewPort = new ICameraViewPort() {
        @Override
        public View getCameraView() {
            return mCameraViewPlugin.getCameraView();
        }

        @Override
        public GraphicOverlay getPreviewOverlay() {
            return mPreviewOverlay;
        }

        @Override
        public ViewGroup getRootView(){
            return mCameraViewPortRoot;
        }
    };
	
	/**
	 * The object getViewPort hands to plugins. Every group it returns is found in initView and is
	 * null before that.
	 */
	IViewPort mViewPort = new IViewPort() {
		@Override
		public IViewPort.Controls getControls() {
			return mViewPortControls;
		}

        @Override
        public ViewGroup getZoomControlPanel(){
            return mZoomPanel;
        }

		@Override
		public ICameraViewPort getCameraViewPort() {
			return mCameraViewPort;
		}

		@Override
		public ViewGroup getRootView(){
			return mRootView;
		}
		
		@Override
		public ViewGroup getModuleView(){
			return mModuleContent;
		}
		
		@Override
		public ViewGroup getBottomControlPanel(){
			return mBottomControlPanel;
		}

        @Override
        public ViewGroup getTopControlPanel(){
            return mTopControlPanel;
        }
	};
	
    /**
     * Clears both view lists, so the method can run again without duplicates. mRotatableViews
     * becomes the controls plus the thumbnail, and setupZoomUi adds the zoom panel after the
     * clear. The bottom panel is raised by the navigation bar inset. Plugins are told through
     * onViewInitialized only at the end.
     */
    protected void initView(View rootView){
		mRootView = rootView.findViewById(R.id.root);
        mShutterBtn = rootView.findViewById(R.id.shutter_btn);
        mMenuBtn = rootView.findViewById(R.id.iv_menu);
        mGalleryBtn = rootView.findViewById(R.id.iv_gallery);
        mCameraOverlay = rootView.findViewById(R.id.camera_overlay);
        mThumbnailView = rootView.findViewById(R.id.iv_thumbnail);
		mPreviewContainer = rootView.findViewById(R.id.preview_container);
        mZoomMinusView = rootView.findViewById(R.id.zoom_minus);
        mFocusUi = rootView.findViewById(R.id.focus_overlay);
        mSettingsBtn = rootView.findViewById(R.id.iv_settings);
        mCameraToggleBtn = rootView.findViewById(R.id.iv_cameraToggle);
        mModuleMenuBtn = rootView.findViewById(R.id.module_menu);
        mPreviewOverlay = rootView.findViewById(R.id.preview_overlay);
        mModuleContent = rootView.findViewById(R.id.module_content) ;
        mGridOverlay = rootView.findViewById(R.id.grid_overlay);
		mBottomControlPanel = rootView.findViewById(R.id.bottom_control_panel);
		mCameraViewPortRoot = rootView.findViewById(R.id.camera_viewport);
        mGallerySpinner = rootView.findViewById(R.id.gallery_spinner);

        mUiControls.clear();
        mUiControls.add(mShutterBtn);
        mUiControls.add(mMenuBtn);
        mUiControls.add(mModuleMenuBtn);
        mUiControls.add(mGalleryBtn);
        mUiControls.add(mZoomMinusView);
        mUiControls.add(mSettingsBtn);

        mRotatableViews.clear();
        mRotatableViews.addAll(mUiControls);
        mRotatableViews.add(mThumbnailView);
		
		mCurrentViewsOrientation = INITIAL_VIEWS_ORIENTATION ;

        int navInset = UiUtil.getNavbarInset(getActivity(), mBottomControlPanel);
        ViewHelper.setBottomMargin(mBottomControlPanel, navInset);
     
       ViewHelper.enableSoftwareLayer(mGalleryBtn);

        setupExpandingMenus();

        mGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppController.getGalleryController().showLatestImage(getActivity());
            }
        });

        // Besides opening the latest image, this hands the gallery slot back to the plain gallery
        // button.
        mThumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppController.getGalleryController().showLatestImage(getActivity());
                switchGalleryBtn(mGalleryBtn);
            }
        });

        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set again on every click. On dismiss the controls return and onSettingsChanged
                // reapplies the settings.
                mSettingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showUiControls();
                        onSettingsChanged();
                    }
                });
                hideUiControls();


                // The dialog is shown only when it is not already showing, visible or added, so
                // fast repeated taps do not add it twice.
                boolean isShowing = mSettingsDialog.getDialog() != null && mSettingsDialog.getDialog().isShowing();

                if(isUiAvailable()){
                    if (!isShowing && !mSettingsDialog.isVisible() && !mSettingsDialog.isAdded()) {
                        try {
                            FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();

                            // A leftover fragment with the same tag is removed first. Running
                            // pending transactions after the removal and again after show applies
                            // both at once, so isAdded is already true on the next tap.
                            Fragment prev = fm.findFragmentByTag(SettingsDialog.TAG);
                            if (prev != null) {
                                fm.beginTransaction().remove(prev).commit();
                            }
                            fm.executePendingTransactions();
                            mSettingsDialog.show(fm, SettingsDialog.TAG);
                            fm.executePendingTransactions();

                        }catch(Exception e){
                            LogHelper.logx(e);
                        }
                    }
                }
            }
        });

        // Moves to BUSY and releases the menus, stops the module fully, saves the next camera id
        // in settings and starts again.
        mCameraToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareUiForCameraSwitch();
                stopModule();

                String nextCamId = mCameraController.getNextCamId();
                App.getSettings().setCameraId(nextCamId);

                startModule();
            }
        });

 
        Drawable drawable = UiUtil.addShadow(mContext, R.drawable.ic_action_menu);
        ViewHelper.setBackground(mContext, mMenuBtn, R.drawable.camera_btn_selector);
        mMenuBtn.setImageDrawable(drawable);

        updateModuleMenuBtn();

        drawable = UiUtil.addShadow(mContext, R.drawable.ic_action_image);
        ViewHelper.setBackground(mContext, mGalleryBtn, R.drawable.camera_btn_selector);
        mGalleryBtn.setImageDrawable(drawable);

        drawable = UiUtil.addShadow(mContext, R.drawable.ic_action_app_settings);
        ViewHelper.setBackground(mContext, mSettingsBtn, R.drawable.camera_btn_selector);
        mSettingsBtn.setImageDrawable(drawable);

        drawable = UiUtil.addShadow(mContext, R.drawable.ic_action_switch_camera);
        ViewHelper.setBackground(mContext, mCameraToggleBtn, R.drawable.camera_btn_selector);
        mCameraToggleBtn.setImageDrawable(drawable);


        setupShutterButton();

        setupZoomUi(rootView);

        setupGrid();

        if(FeatureUtil.hasAds()){
			setupAdsPanel(rootView);
            setupAds();
        }

        onViewInitialized();
    }


    /**
     * Each button toggles its menu. The menu is placed next to its button only the first time, and
     * the same position is used after that.
     */
    protected void setupExpandingMenus(){
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mMainMenu.isOpen()) {
                    if(!mMainMenu.hasDisplayPos()) {
                        mMainMenu.setPosForView(mMenuBtn);
                    }
                    mMainMenu.showAtPos();
                } else {
                    mMainMenu.close();

                }
            }
        });

        mModuleMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mModuleMenu.isOpen()) {
                    if(!mModuleMenu.hasDisplayPos()) {
                        mModuleMenu.setPosForView(mModuleMenuBtn);
                    }
                    mModuleMenu.showAtPos();

                } else {
                    mModuleMenu.close();
                }
            }
        });
    }

    /**
     * Posted to the front of the queue so the spinner replaces the gallery button before other UI
     * work that is already waiting.
     */
    protected void showGallerySpinner(){
        mUiHandler.postAtFrontOfQueue(new Runnable(){
            @Override
            public void run() {
                switchGalleryBtn(mGallerySpinner);
            }
        });

    }

    /**
     * Swaps which view fills the gallery slot and keeps mUiControls pointing at the visible one.
     * From the spinner to the thumbnail, the spinner leaves the list, the thumbnail joins it and
     * the two fade. For any other target the change is instant.
     */
    protected void switchGalleryBtn(View btn){
        LogHelper.log("switchGalleryBtn " + btn);
        int orientation = mAppController.getOrientationManager().getDeviceOrientation()
                .getDegrees();

        UiUtil.rotateView(mGalleryBtn, mScreenOrientationAngle,orientation );
        UiUtil.rotateView(mThumbnailView, mScreenOrientationAngle,orientation );

        if(mActiveGalleryBtn == null){
            mActiveGalleryBtn = mGalleryBtn;
        }

        if(mUiControls.contains(mActiveGalleryBtn)){
            mUiControls.remove(mActiveGalleryBtn);
        }

        if(!mUiControls.contains(btn)){
            mUiControls.add(btn);
        }

        if(btn.equals(mThumbnailView)){
            AnimHelper.switchViewsVisibilityByFade(mActiveGalleryBtn, btn);
        }else{

            mActiveGalleryBtn.setVisibility(View.GONE);
            btn.setVisibility(View.VISIBLE);
        }


        mActiveGalleryBtn = btn;
    }

    /**
     * Re-applies the selector background together with the shadowed icon when a resource is set.
     */
    protected void setupShutterButtonBackground(){
        if(mShutterImageRes > 0){
            Drawable drawable = UiUtil.addShadow(mContext, mShutterImageRes);
            ViewHelper.setBackground(mContext, mShutterBtn, R.drawable.camera_btn_selector);
            mShutterBtn.setImageDrawable(drawable);
        }
    }

    protected void setupShutterButton(){
        setupShutterButtonBackground();

        mShutterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShutterButtonClick();
            }
        });
    }

    /**
     * A tap from the button uses the stored countdown and no extra delay.
     */
    protected void onShutterButtonClick(){
        LogHelper.log(TAG, "onShutterButtonClick state " + mState);
        if(isShutterActionAllowed()){
            onShutterAction(0, App.getSettings().getShotCountdown());
        }
    }

    /**
     * Acts as a toggle: while CAPTURING it stops, otherwise it starts a shot.
     */
    protected void onShutterAction(int delay, int countdown){
        if(checkState(STATE_CAPTURING)){
            stopCapture();
        }else{
            capture(delay, countdown);
        }
    }

    /**
     * The zoom panel starts hidden and is shown by setupCameraParams when the camera supports
     * zoom. The slider height is set to a third of the camera view port height once layout has
     * measured it.
     */
    protected void setupZoomUi(View rootView){
        mZoomSlider = rootView.findViewById(R.id.zoom_slider);
        mZoomPanel = rootView.findViewById(R.id.zoom_panel);
        mZoomPanel.setVisibility(View.GONE);

        mZoomSlider.setMax(100);
        mZoomSlider.setThumbOffset((int)getResources().getDimension(R.dimen.camera_zoom_thumbOffset));
        mUiControls.add(mZoomPanel);

        ViewHelper.addOnGlobalLayoutTask(rootView, new Runnable() {
            @Override
            public void run() {
                ViewHelper.resizeViewHeight(mZoomSlider, getViewPort().getCameraViewPort().getRootView().getMeasuredHeight()/3);
            }
        });

        mZoomSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!isServiceAvailable()) return ;
                // Progress maps to zoom ratio as progress/100, plus 1 when above 0: 0 gives 0, 1
                // gives 1.01, 50 gives 1.5 and 100 gives 2.0. The ratio is applied on the
                // background handler.
                float finalprogress = progress / 100f;
                if (finalprogress > 0) {
                    finalprogress += 1;
                }

                final float zoomRatio = finalprogress;
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCameraController.setZoomRatio(zoomRatio);
                    }
                });

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        LogHelper.log(TAG, "onKey");
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            String activatorPref = App.getSettings().getVolumeButtonsActivator();
            LogHelper.log("activatorPref : "+ activatorPref);
            if(!activatorPref.equals(VolumeButtonsActivatorValues.DISABLED)){
                onVolumeButtonActivatorEvent( keyCode, event );
                return true;
            }
        }

        return false;
    }
	

    /**
     * Every settings object from the controller goes through setupCameraParams. The opened and
     * post-setup callbacks go to this module's hooks.
     */
    protected ICameraController.Listener mCameraControllerListener = new ICameraController.Listener() {
        @Override
        public void onSetupCameraParams(CameraSettings[] paramsArray){
            LogHelper.log("mCameraControllerListener onSetupCameraParams");
            for(CameraSettings params : paramsArray){
                setupCameraParams(params);
            }
        }

        @Override
        public void onCameraOpened(String cameraId) {
            FlavoredModule.this.onCameraOpened(cameraId);
        }

        @Override
        public void onPostSetupCamera() {
            FlavoredModule.this.onPostSetupCamera();
        }

    };

    @Override
    public void onWhistleDetected() {
        if(isServiceAvailable() && isShutterActionAllowed()){
            int countdown = App.getSettings().getShotCountdown();
            int delay = (countdown == 0)?REMOTE_SHOT_DELAY_MS:0;
            shutterActionOnUi(delay, countdown);
        }
    }

    @Override
    public void onException() {
        MsgHelper.toastLong(mContext, getResources().getString(R.string.alert_error_micFailed));
        mRemoteControl.release();
    }

    @Override
    public ICameraController getCameraController(){
        return mCameraController;
    }

    /**
     * Set by onUiVisibilityChanged and read by onUiChanging and the menu setup post.
     */
    protected boolean mIsUiVisible = false;

    @Override
    public void onUiChanging(){
        LogHelper.log(TAG, "onUiChanging mIsUiVisible "+ mIsUiVisible);

        if(!isServiceAvailable()) return;

        if(!mIsUiVisible){
            if(areUiControlsShown()){
                hideUiControls();
            }
        }else{
            if(mPreviewTouchGestureListener.isTouchDown()){
                if(areUiControlsShown()){
                    hideUiControls();
                }
            }else{
                if(!areUiControlsShown()){
                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showUiControls();
                        }
                    }, 10);


                }
            }
        }

    }


    @Override
    public void onUiVisibilityChanged(boolean visible){
        mIsUiVisible = visible;

        LogHelper.log(TAG, "onUiVisibilityChanged "+ visible);

        if(!isServiceAvailable()) return;

        onUiChanging();

        if(visible){
            if(!mRemoteControl.isSetup()){
                setupRemoteControl();
            }

            // Refresh ads once the client is ready
            if(FeatureUtil.hasAds()){

                if(mAdHelper.client().isReady()){
                    updateAdsSelection();
                }

            }

        }else{
            mRemoteControl.release();
        }
    }

	
	@Override
	public boolean onSingleTapUp(MotionEvent event ){
		return false;
	}
	
	@Override
	public int getMenuIconRes(){
		return 0;
	}
	
	@Override
	public int getSubMenuIconRes(){
		return 0;
	}
	
	@Override
	public void onViewInitialized(){
		for(IPlugin plugin : mPlugins){
			plugin.onViewInitialized();
		}
	}
	
	@Override
	public IViewPort getViewPort(){
		return mViewPort;
	}
    /**
     * Orientation changes are posted to the UI thread because rotating views animates them.
     */
    class OrientationListenerImpl implements OrientationManager.OnOrientationChangeListener{

        @Override
        public void onOrientationChanged(OrientationManager orientationManager, OrientationManager.DeviceOrientation orientation) {

            final int degrees = orientation.getDegrees();
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    FlavoredModule.this.onOrientationChanged(degrees);
                }
            });

        }
    }

    /**
     * Tracks whether a finger is on the preview, in addition to the gesture handling of the base
     * class.
     */
    class PreviewTouchGestureListener extends OnGestureTouchListener{

        protected boolean mIsTouchDown = false;
        public PreviewTouchGestureListener(Context context) {
            super(context);
        }

        public boolean isTouchDown(){
            return mIsTouchDown;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(!isServiceAvailable()) return false;

            if(event.getAction() == MotionEvent.ACTION_DOWN ){
                mIsTouchDown = true;
            }else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP ){
                mIsTouchDown = false;
            }

            return super.onTouch(v, event);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            LogHelper.log(TAG, "onSingleTapUp");

            if(!isServiceAvailable()) return false;
            FlavoredModule.this.onSingleTapUp(event);
            return true;
        }
    }

}
