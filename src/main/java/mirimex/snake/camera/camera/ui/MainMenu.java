/*
 * Builds the camera screen's main quick menu. setup applies layout and button backgrounds through
 * onConfigureMenu, then setupActions runs the empty onCreateMenuContent hook and, if ads were
 * supplied, appends an ads submenu. Subclasses fill the hook by calling the protected setupX
 * helpers. Each helper builds a parent action whose children carry setting values and marks as
 * selected the child that matches the value stored in App.getSettings(). Action ids come from the
 * QMenu enum, and setAds must run before setupActions for ads to appear.
 */
package mirimex.snake.camera.camera.ui;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppController;
import mirimex.snake.camera.R;
import mirimex.snake.camera.ad.AdInfo;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.prefs.GridModeValues;
import mirimex.snake.camera.prefs.RemoteModeValues;
import mirimex.snake.camera.tafQuickMenu.Action;
import mirimex.snake.camera.utils.Size;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.privenex.taflib.helpers.CameraHelper;

import java.util.ArrayList;
import java.util.List;

public class MainMenu extends CameraMenu {
    public static String TAG = MainMenu.class.getSimpleName();
    /**
     * Ids run on from the previous constant unless given explicitly. CAMERA_VIEW is 1, so
     * CAMERA_FRONT is 2 and GRID_OFF is 34, and ADS jumps to 1000. Inserting a constant shifts
     * every later implicit id, and with it any code that compares against those numbers.
     */
    public enum QMenu {
        ACTION_CAMERA_VIEW(1),
        ACTION_CAMERA_FRONT,
        ACTION_CAMERA_REAR,
        ACTION_FLASH_MODE,
        ACTION_FLASH_AUTO,
        ACTION_FLASH_ON,
        ACTION_FLASH_OFF,
        ACTION_FLASH_TORCH,
        ACTION_WHITE_BALANCE,
        ACTION_WB_AUTO,
        ACTION_WB_CLOUDY,
        ACTION_WB_DAYLIGHT,
        ACTION_WB_FLUORESCENT,
        ACTION_WB_INCANDESCENT,

        ACTION_SHOT_COUNTDOWN,
        ACTION_SHOT_COUNTDOWN_OFF,
        ACTION_SHOT_COUNTDOWN_3S,
        ACTION_SHOT_COUNTDOWN_10S,
        ACTION_SHOT_COUNTDOWN_1S,
        ACTION_SHOT_COUNTDOWN_5S,


        ACTION_SETTINGS,
        ACTION_ABOUT,

        ACTION_EXPOSURE_COMPENSATION,
        ACTION_EXPOSURE_PLUS_2,
        ACTION_EXPOSURE_PLUS_1,
        ACTION_EXPOSURE_ZERO,
        ACTION_EXPOSURE_MINUS_1,
        ACTION_EXPOSURE_MINUS_2
        
        ,ACTION_REMOTEMODE
        ,ACTION_REMOTEMODE_DISABLED
        ,ACTION_REMOTEMODE_WHISTLE
        
        ,ACTION_GRID_MODE
        ,ACTION_GRID_ON
        ,ACTION_GRID_OFF

         ,ACTION_ADS(1000);

        public int val;

        QMenu(){
            // Takes the id one past the previous constant's id.
            this(Counter.nextValue);

        }

        QMenu(int val){
            this.val = val;
            // Each constant advances the shared counter, so the next implicit constant continues
            // from here.
            Counter.nextValue = val + 1;
        }

        /**
         * The counter sits in a nested class because an enum constructor may not read the enum's
         * own non-constant static fields.
         */
        protected static class Counter {
            protected static int nextValue = 0;
        }
    }


    /**
     * Empty by default; setAds replaces it with the caller's list itself, not a copy, and release
     * sets it to null.
     */
    private List<AdInfo> mAds = new ArrayList<>();

    
    public MainMenu(Activity context) {
        super(context);
    }

    /**
     * Layout must be configured before content is created, so onConfigureMenu runs ahead of
     * setupActions.
     */
    @Override
    public void setup(final AppController appCtrl) {
        super.setup(appCtrl);
        onConfigureMenu();
        setupActions();
    }

    @Override
    public void release() {
        super.release();
        // Once this is null, setupActions skips the ads submenu instead of failing.
        mAds = null;
    }

    @Override
    public void setupActions(){
        onCreateMenuContent();
        // setupAds reads ads.get(0), so an empty list must not reach it.
        if(mAds != null && mAds.size()>0){
            setupAds(2, mAds);
        }
    }

    /**
     * Takes effect only on the next setupActions call.
     */
    public void setAds(List<AdInfo> l){
        mAds = l;
    }

    protected void onConfigureMenu(){

        // Every dimension below comes from getDimension as float pixels, and the int cast
        // truncates it.
        setOrientation(0);
        setExpansionDirection(3);
        setActionWidth((int)mContext.getResources().getDimension(R.dimen.viewport_button_size));
        setActionHeight((int)mContext.getResources().getDimension(R.dimen.viewport_button_size));
        setActionPadding((int)mContext.getResources().getDimension(R.dimen.viewport_button_padding));
        setActionsSpacing((int)mContext.getResources().getDimension(R.dimen.viewport_button_spacing));



        Drawable normalBkgd = mContext.getResources().getDrawable(R.drawable.camera_btn_selector);
        Drawable selectedBkgd = mContext.getResources().getDrawable(R.drawable.camera_btn_selected_selector);

        setActionNormalBackground(normalBkgd);
        setActionSelectedBackground(selectedBkgd);
    }
    /**
     * Empty hook; subclasses override it to add their own actions by calling the setup helpers.
     */
    protected void onCreateMenuContent(){

    }

    protected void setupAds(int expansionDir, List<AdInfo> ads){

        // Ad buttons are 1.5 times the standard button size, so a 48 px button gives 72 x 72 px
        // ads.
        int w = (int)(mContext.getResources().getDimension(R.dimen.viewport_button_size)*1.5);
        int h = (int)(mContext.getResources().getDimension(R.dimen.viewport_button_size)*1.5);

        // The submenu shows the first ad's icon as its own.
        Action adsMenu = buildAction(QMenu.ACTION_ADS.val, ads.get(0).getIcon());
        adsMenu.setOrientation(getOrientation(expansionDir));
        adsMenu.setExpansionDirection(expansionDir);
        adsMenu.setMode(1);
        adsMenu.setTitle("Apps");
        // id is incremented before each use, so the first ad gets 1002 and the third gets 1004. Ad
        // ids therefore stay above every other QMenu id.
        int id = QMenu.ACTION_ADS.val + 1;
        for(AdInfo info: ads){
            id++;
            Action ad = buildAction(id, info.getIcon());
            ad.setValue(info.getId());
            ad.setTitle(info.getTitle());
            ad.setSize(new Size(w, h));
            adsMenu.addAction(ad);
        }

        addAction(adsMenu);
    }

    protected void setupAbout(){
        Action about = buildAction(QMenu.ACTION_ABOUT.val, R.drawable.ic_action_about);
        // Uses mode 1, like the ads submenu; the settings pickers below use mode 0.
        about.setMode(1);
        addAction(about);
    }

    protected void setupGridMode(int expansionDir){
        Action gridMode = buildAction(QMenu.ACTION_GRID_MODE.val, R.drawable.ic_action_grid_off);
        gridMode.setOrientation(getOrientation(expansionDir));
        gridMode.setExpansionDirection(expansionDir);
        gridMode.setMode(0);

        Action gridOn = buildAction(QMenu.ACTION_GRID_ON.val, R.drawable.ic_action_grid_on);
        gridOn.setValue(GridModeValues.ON);
        Action gridOff = buildAction(QMenu.ACTION_GRID_OFF.val, R.drawable.ic_action_grid_off);
        gridOff.setValue(GridModeValues.OFF);

        List<Action> allItems = new ArrayList<>();
        allItems.add(gridOn);
        allItems.add(gridOff);
        gridMode.addAction(gridOn);
        gridMode.addAction(gridOff);

        // Selects the child whose string value equals the stored grid mode, or none if nothing
        // matches. The stored value must not be null, because equals is called on it.
        for(Action action: allItems){
            String gridModeId = (String) action.getValue();
            if(App.getSettings().getGridMode().equals(gridModeId)){
                gridMode.setSelectedAction(action);
            }
        }

        addAction(gridMode);
    }

    protected void setupRemoteMode(int expansionDir){
        Action remoteMode = buildAction(QMenu.ACTION_REMOTEMODE.val, R.drawable.ic_action_remotemode_whistle);
        remoteMode.setOrientation(getOrientation(expansionDir));
        remoteMode.setExpansionDirection(expansionDir);
        remoteMode.setMode(0);

        Action remoteModeDisabled = buildAction(QMenu.ACTION_REMOTEMODE_DISABLED.val, R.drawable.ic_action_remotemode_disabled);
        remoteModeDisabled.setValue(RemoteModeValues.DISABLED);
        Action remoteModeWhistle = buildAction(QMenu.ACTION_REMOTEMODE_WHISTLE.val, R.drawable.ic_action_remotemode_whistle);
        remoteModeWhistle.setValue(RemoteModeValues.WHISTLE);

        // A stored remote mode other than DISABLED or WHISTLE leaves no child selected.
        String currentMode = App.getSettings().getRemoteMode();
        if(currentMode.equals(RemoteModeValues.DISABLED)){
            remoteMode.setSelectedAction(remoteModeDisabled);
        } else if (currentMode.equals(RemoteModeValues.WHISTLE)) {
            remoteMode.setSelectedAction(remoteModeWhistle);
        }

        remoteMode.addAction(remoteModeDisabled);
        remoteMode.addAction(remoteModeWhistle);

        addAction(remoteMode);
    }
    protected void setupCameraView(){

        // The switch button is a single leaf action, added only when the helper reports both
        // cameras.
        if(CameraHelper.areBothCamerasSupported()){
            addAction(buildAction(QMenu.ACTION_CAMERA_VIEW.val, R.drawable.ic_action_switch_camera));
        }


    }

    protected void setupFlash(int expansionDir){
        if(mCamCapabilities.supportsFlash()){
            Action flash = buildAction(QMenu.ACTION_FLASH_MODE.val, R.drawable.ic_action_flash_auto);
            flash.setOrientation(getOrientation(expansionDir));
            flash.setExpansionDirection(expansionDir);
            flash.setMode(0);

            Action flashAuto = buildAction(QMenu.ACTION_FLASH_AUTO.val, R.drawable.ic_action_flash_auto);
            flashAuto.setValue(CameraCapabilities.FlashMode.AUTO);

            Action flashOn = buildAction(QMenu.ACTION_FLASH_ON.val, R.drawable.ic_action_flash_on);
            flashOn.setValue(CameraCapabilities.FlashMode.ON);

            Action flashTorch = buildAction(QMenu.ACTION_FLASH_TORCH.val, R.drawable.ic_action_flash_torch);
            flashTorch.setValue(CameraCapabilities.FlashMode.TORCH);

            Action flashOff = buildAction(QMenu.ACTION_FLASH_OFF.val, R.drawable.ic_action_flash_off);
            flashOff.setValue(CameraCapabilities.FlashMode.OFF);

            List<Action> allItems = new ArrayList<>();
            allItems.add(flashAuto);
            allItems.add(flashOn);
            allItems.add(flashTorch);
            allItems.add(flashOff);

            // Only modes the camera supports become children, in the order auto, on, torch, off. A
            // selection is made only if the stored mode is among them.
            for(Action action: allItems){
                CameraCapabilities.FlashMode mode = (CameraCapabilities.FlashMode) action.getValue();
                if(mCamCapabilities.supports(mode)){
                    flash.addAction(action);
                    // Goes through the overridable getter, so subclasses can select from a
                    // different stored flash setting.
                    if(getSelectedFlashMode() == mode){
                        flash.setSelectedAction(action);
                    }
                }
            }
            

            addAction(flash);
        }

        
    }
    /**
     * The stored flash mode the menu marks as selected; the video menu reads the video one.
     */
    protected CameraCapabilities.FlashMode getSelectedFlashMode(){
        return App.getSettings().getFlashMode(mCamId);
    }

    protected void setupWhiteBalance(int expansionDir){
        if(mCamCapabilities.supportsWhiteBalance() ){
            Action wb = buildAction(QMenu.ACTION_WHITE_BALANCE.val, R.drawable.ic_action_wb_auto);
            wb.setOrientation(getOrientation(expansionDir));
            wb.setExpansionDirection(expansionDir);
            wb.setMode(0);

            Action wb_auto = buildAction(QMenu.ACTION_WB_AUTO.val, R.drawable.ic_action_wb_auto);
            wb_auto.setValue(CameraCapabilities.WhiteBalance.AUTO);

            Action wb_cloudy = buildAction(QMenu.ACTION_WB_CLOUDY.val, R.drawable.ic_action_wb_cloudy);
            wb_cloudy.setValue(CameraCapabilities.WhiteBalance.CLOUDY_DAYLIGHT);

            Action wb_daylight = buildAction(QMenu.ACTION_WB_DAYLIGHT.val, R.drawable.ic_action_wb_daylight);
            wb_daylight.setValue(CameraCapabilities.WhiteBalance.DAYLIGHT);

            Action wb_fluorescent = buildAction(QMenu.ACTION_WB_FLUORESCENT.val, R.drawable.ic_action_wb_fluorescent);
            wb_fluorescent.setValue(CameraCapabilities.WhiteBalance.FLUORESCENT);

            Action wb_incandescent = buildAction(QMenu.ACTION_WB_INCANDESCENT.val, R.drawable.ic_action_wb_incandescent);
            wb_incandescent.setValue(CameraCapabilities.WhiteBalance.INCANDESCENT);


            List<Action> allItems = new ArrayList<>();
            allItems.add(wb_auto);
            allItems.add(wb_cloudy);
            allItems.add(wb_daylight);
            allItems.add(wb_fluorescent);
            allItems.add(wb_incandescent);

            // Same filtering as flash: unsupported balances are dropped. Unlike flash, selection
            // reads the stored white balance directly, with no hook to override.
            for(Action action: allItems){
                CameraCapabilities.WhiteBalance mode = (CameraCapabilities.WhiteBalance) action.getValue();
                if(mCamCapabilities.supports(mode)){
                    wb.addAction(action);
                    if(App.getSettings().getWhiteBalance(mCamId) == mode){
                        wb.setSelectedAction(action);
                    }
                }
            }
            
            
            addAction(wb);
        }

        
    }

    protected void setupCountdownTimer(int expansionDir){
        Action timer = buildAction(QMenu.ACTION_SHOT_COUNTDOWN.val, R.drawable.ic_action_timer_off);
        timer.setOrientation(getOrientation(expansionDir));
        timer.setExpansionDirection(expansionDir);
        timer.setMode(0);

        Action timerOff = buildAction(QMenu.ACTION_SHOT_COUNTDOWN_OFF.val, R.drawable.ic_action_timer_off);
        timerOff.setValue(0);
        Action timer1s = buildAction(QMenu.ACTION_SHOT_COUNTDOWN_1S.val, R.drawable.ic_action_timer_1);
        timer1s.setValue(1);
        Action timer3s = buildAction(QMenu.ACTION_SHOT_COUNTDOWN_3S.val, R.drawable.ic_action_timer_3);
        timer3s.setValue(3);
        Action timer5s = buildAction(QMenu.ACTION_SHOT_COUNTDOWN_5S.val, R.drawable.ic_action_timer_5);
        timer5s.setValue(5);
        Action timer10s = buildAction(QMenu.ACTION_SHOT_COUNTDOWN_10S.val, R.drawable.ic_action_timer_10);
        timer10s.setValue(10);

        // The values are seconds. A stored delay of anything other than 0, 1, 3, 5 or 10, say 2,
        // leaves no child selected.
        int delay = App.getSettings().getShotCountdown();
        if(delay == 0) {
            timer.setSelectedAction(timerOff);
        }
        else if(delay == 1) {
            timer.setSelectedAction(timer1s);
        }
        else if(delay == 3) {
            timer.setSelectedAction(timer3s);
        }
        else if(delay == 5) {
            timer.setSelectedAction(timer5s);
        }
        else if(delay == 10) {
            timer.setSelectedAction(timer10s);
        }


        // Children are shown as off, 1, 3, 5, 10. Their ids do not follow that order (3S is 17,
        // 10S is 18, 1S is 19), so id order must not be read as display order.
        timer.addAction(timerOff);
        timer.addAction(timer1s);
        timer.addAction(timer3s);
        timer.addAction(timer5s);
        timer.addAction(timer10s);

        addAction(timer);
    }

    protected void setupExposure(int expansionDir){

        if(mCamCapabilities.supportsExposureCompensation()){
            Action compensation = buildAction(QMenu.ACTION_EXPOSURE_COMPENSATION.val, R.drawable.ic_action_exposure);
            compensation.setOrientation(getOrientation(expansionDir));
            compensation.setExpansionDirection(expansionDir);
            compensation.setMode(0);
            compensation.setDisplayMode(2);

            Action minus2 = buildAction(QMenu.ACTION_EXPOSURE_MINUS_2.val, R.drawable.ic_action_exposure_minus_2);
            minus2.setValue(-1f);
            Action minus1 = buildAction(QMenu.ACTION_EXPOSURE_MINUS_1.val, R.drawable.ic_action_exposure_minus_1);
            minus1.setValue(-0.5f);
            Action zero = buildAction(QMenu.ACTION_EXPOSURE_ZERO.val, R.drawable.ic_action_exposure_zero);
            zero.setValue(0f);
            Action plus1 = buildAction(QMenu.ACTION_EXPOSURE_PLUS_1.val, R.drawable.ic_action_exposure_plus_1);
            plus1.setValue(0.5f);
            Action plus2 = buildAction(QMenu.ACTION_EXPOSURE_PLUS_2.val, R.drawable.ic_action_exposure_plus_2);
            plus2.setValue(1f);

            // Exact float comparison works here because -1, -0.5, 0, 0.5 and 1 are exact in
            // binary. Any other stored value, such as 0.3, selects nothing.
            float aeComp = App.getSettings().getAECompensation(mCamId);
            if(aeComp == -1f) {
                compensation.setSelectedAction(minus2);
            }
            else if(aeComp == -0.5f) {
                compensation.setSelectedAction(minus1);
            }
            else if(aeComp == 0f) {
                compensation.setSelectedAction(zero);
            }
            else if(aeComp == 0.5f) {
                compensation.setSelectedAction(plus1);
            }
            else if(aeComp == 1f) {
                compensation.setSelectedAction(plus2);
            }


            compensation.addAction(minus2);
            compensation.addAction(minus1);
            compensation.addAction(zero);
            compensation.addAction(plus1);
            compensation.addAction(plus2);

            addAction(compensation);
        }


    }

    /**
     * Directions 0 and 2 map to orientation 1 and every other direction to 0. The ads submenu,
     * built with direction 2, therefore gets orientation 1.
     */
    protected int getOrientation(int expansionDir){
        if (expansionDir == 2 ||
                expansionDir == 0)
            return 1;
        else
            return 0;
    }
}
