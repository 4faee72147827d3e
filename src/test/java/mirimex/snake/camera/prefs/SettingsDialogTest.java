/*
 * Drives the settings dialog of a running MainActivity under Robolectric by clicking its tabs,
 * spinners, radio buttons and seek bar, then reads App.getSettings() to see what each control
 * stored. setUp starts the app and waits until the camera is available and the main menu is open.
 * open() then clicks the camera page's settings button and finds the dialog by its tag. tab()
 * selects a page and returns the view of that page's fragment, and pick(), click() and shown()
 * work only on that view. The upgrade test counts lines logged under UpgraderBase.TAG to follow
 * the purchase.
 */
package mirimex.snake.camera.prefs;

import static org.junit.Assert.*;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppRun;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.CameraCapabilities.FocusMode;
import mirimex.snake.camera.camera.CameraCapabilities.SceneMode;
import mirimex.snake.camera.camera.ui.MainMenu;
import mirimex.snake.camera.pro.ProConfig;
import mirimex.snake.camera.tafQuickMenu.Action;
import mirimex.snake.camera.tafQuickMenu.MenuManager;
import mirimex.snake.camera.utils.Size;

import com.privenex.taflib.helpers.UpgraderBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import playbilling.PlayBilling;

/** Jobs 12 and 17: the settings dialog's four tabs through their controls, and the upgrade answered unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    /**
     * The activity under test, set in setUp for each test; every helper reaches the camera page
     * and the dialog through it.
     */
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        AppRun.device(true, AppRun.PERMISSIONS);
        a = AppRun.start().get();
        ready();
    }

    void ready() throws Exception {
        // Needs both an available controller and an open main menu. The menu is read by reflection
        // from the private field mMainMenu, so renaming that field breaks every test here. The
        // rows test calls this again after switching cameras, so the new camera is ready before
        // the dialog is opened.
        AppRun.waitFor("camera", 5000, () -> a.getCameraController() != null && a.getCameraController().isAvailable()
                && ((MenuManager) ReflectionHelpers.getField(a.getAppUi().getCameraUi(), "mMainMenu")).isOpen());
    }

    View cameraPage(int id) {
        // Views are searched in the camera UI's fragment view, not in the activity, so whatever
        // getCameraUi returns must be a Fragment.
        return ((Fragment) a.getAppUi().getCameraUi()).getView().findViewById(id);
    }

    SettingsDialog open() {
        cameraPage(R.id.iv_settings).performClick();
        // The pause lets the click's fragment transaction run; before it runs, findFragmentByTag
        // finds nothing and the cast hands null to the caller.
        AppRun.idle(300);
        return (SettingsDialog) a.getSupportFragmentManager().findFragmentByTag(SettingsDialog.TAG);
    }

    /** Selects tab i by its tab and returns the view of its page. */
    View tab(SettingsDialog d, int i, Class<? extends Fragment> page) {
        ((TabLayout) d.getView().findViewById(R.id.tab_layout)).getTabAt(i).select();
        // The pause lets the selected page's fragment be created before the child fragments are
        // searched.
        AppRun.idle(300);
        // Pages are found by class among the dialog's child fragments rather than by index. The
        // first match wins, and a page that is not there fails the test.
        for (Fragment f : d.getChildFragmentManager().getFragments())
            if (page.isInstance(f)) return f.getView();
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** Picks the spinner's entry with this label. */
    void pick(View page, int id, String label) {
        Spinner s = page.findViewById(id);
        Adapter adapter = s.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).equals(label)) {
                s.setSelection(i);
                // The pause lets the selection reach the settings before the caller asserts.
                AppRun.idle(200);
                return;
            }
        throw new AssertionError("no entry " + label);
    }

    void click(View page, int id) {
        page.findViewById(id).performClick();
    }

    boolean shown(View page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachTabStoresItsSettings() throws Exception {
        SettingsDialog d = open();
        View g = tab(d, 0, GeneralSettingsFragment.class);
        click(g, R.id.radio_shutter_sound_off);
        pick(g, R.id.sound_styles, "Style 3");
        pick(g, R.id.volkey_actions, "Shutter");
        click(g, R.id.radio_location_on);
        // General settings are read without a camera id, while the photo and video settings below
        // are read for camera "0".
        assertFalse(App.getSettings().getEnableShutterSound());
        // Labels and stored values differ: "Style 3" is stored as "3" and "Shutter" as "shutter".
        assertEquals("3", App.getSettings().getSoundStyle());
        assertEquals("shutter", App.getSettings().getVolumeButtonsActivator());
        assertTrue(App.getSettings().getEnableLocationRecording());

        View p = tab(d, 1, PhotoSettingsFragment.class);
        pick(p, R.id.picture_sizes, "0.3M pixels (640  x 480)");
        pick(p, R.id.preview_sizes, "0.9M pixels (1280  x 720)");
        pick(p, R.id.focus_modes, "Continuous video");
        pick(p, R.id.scene_modes, "Night");
        click(p, R.id.radio_flip_h_on);
        click(p, R.id.radio_flip_v_on);
        // The label "0.3M pixels (640  x 480)" ends up as a Size of 640 by 480.
        assertEquals(new Size(640, 480), App.getSettings().getPictureSize("0"));
        assertEquals(new Size(1280, 720), App.getSettings().getPreviewSize("0"));
        assertEquals(FocusMode.CONTINUOUS_VIDEO, App.getSettings().getFocusMode("0"));
        assertEquals(SceneMode.NIGHT, App.getSettings().getSceneMode("0"));
        assertTrue(App.getSettings().getFlipH("0") && App.getSettings().getFlipV("0"));

        View v = tab(d, 2, VideoSettingsFragment.class);
        pick(v, R.id.video_qualities, "640  x 480");
        click(v, R.id.radio_record_audio_off);
        assertEquals(new Size(640, 480), App.getSettings().getVideoSize("0"));
        assertFalse(App.getSettings().getRecordAudio());

        View r = tab(d, 3, RemoteControlSettingsFragment.class);
        ((SeekBar) r.findViewById(R.id.whistleSensitivity_seekbar)).setProgress(35);
        // Calling setProgress(35) directly is enough: both the stored sensitivity and the value
        // label "35 %" follow from it.
        assertEquals(35, App.getSettings().getWhistleSensitivity());
        assertEquals("35 %", ((TextView) r.findViewById(R.id.whistleSensitivity_value)).getText().toString());
    }

    @Test
    public void languageRestartsTheDialogInThatLocale() throws Exception {
        SettingsDialog d = open();
        View g = tab(d, 0, GeneralSettingsFragment.class);
        // The English label is checked first, so the German one later proves the locale changed.
        assertEquals("Ads", ((TextView) g.findViewById(R.id.enable_ads_label)).getText().toString());
        pick(g, R.id.languages, "German");
        AppRun.idle(500);
        assertEquals("de", App.getSettings().getLanguage());
        // The same dialog object d must still be showing after the language change.
        assertTrue(d.getDialog().isShowing());
        // The page is looked up again instead of reusing g, so the label is read from the views
        // now shown.
        g = tab(d, 0, GeneralSettingsFragment.class);
        assertEquals("Werbung", ((TextView) g.findViewById(R.id.enable_ads_label)).getText().toString());
    }

    @Test
    public void rowsWithoutCapabilitiesAreHidden() throws Exception {
        SettingsDialog d = open();
        // On camera "0", the screen flash row is hidden and focus modes are shown; the front
        // camera reverses both.
        assertFalse(shown(tab(d, 0, GeneralSettingsFragment.class), R.id.enableScreenFlash_label));
        assertTrue(shown(tab(d, 1, PhotoSettingsFragment.class), R.id.focus_modes));
        // The dialog is closed first so that the camera page's toggle can be clicked.
        click(d.getView(), R.id.close);
        AppRun.idle(300);
        // The front camera has no flash and a fixed focus.
        cameraPage(R.id.iv_cameraToggle).performClick();
        // Camera ids are strings; the front camera is "1" here. ready() follows so the menu is
        // open again for it.
        AppRun.waitFor("front camera", 5000, () -> "1".equals(a.getCameraController().getCamId()));
        ready();
        // The shown main-menu actions come from the private fields mMainMenu and mDisplayed. None
        // of them may have the flash mode id.
        Map<Action, MenuManager.ActionInfo> menu = ReflectionHelpers.getField(
                ReflectionHelpers.getField(a.getAppUi().getCameraUi(), "mMainMenu"), "mDisplayed");
        for (Action x : menu.keySet())
            assertNotEquals(MainMenu.QMenu.ACTION_FLASH_MODE.val, x.getId());
        d = open();
        View g = tab(d, 0, GeneralSettingsFragment.class);
        assertTrue(shown(g, R.id.enableScreenFlash_label));
        click(g, R.id.radio_enableScreenFlash_on);
        assertTrue(App.getSettings().getEnableScreenFlash());
        View p = tab(d, 1, PhotoSettingsFragment.class);
        // Both the focus spinner and its label must be hidden, while scene modes stay visible.
        assertFalse(shown(p, R.id.focus_modes) || shown(p, R.id.focus_modes_label));
        assertTrue(shown(p, R.id.scene_modes));
    }

    @Test
    public void adsOffStartsThePurchaseAnsweredUnpaid() throws Exception {
        SettingsDialog d = open();
        // Turning ads off starts the upgrade. With no purchase set in PlayBilling, it finishes
        // unpaid.
        click(tab(d, 0, GeneralSettingsFragment.class), R.id.enable_ads_off);
        AppRun.idle(300);
        // Exactly one upgrade request for SKU_PRO and one unpaid finish are expected in the log.
        assertEquals(1, logged("upgrade " + ProConfig.SKU_PRO));
        assertEquals(1, logged("onPurchaseFinished pro false"));
        assertFalse(App.isPro());
        click(d.getView(), R.id.close);
        AppRun.idle(300);
        d = open();
        View g = tab(d, 0, GeneralSettingsFragment.class);
        // After reopening, the ads row is shown with "on" checked, so the unpaid attempt left ads
        // on.
        assertTrue(shown(g, R.id.enableAds_value) && ((RadioButton) g.findViewById(R.id.enable_ads_on)).isChecked());

        // Billing reports a purchase whose signature does not verify against the app's key.
        PlayBilling.setPurchase(new PlayBilling.Purchase(ProConfig.SKU_PRO, "{}", "c2lnbmF0dXJl"));
        try {
            click(g, R.id.enable_ads_off);
            AppRun.idle(300);
        } finally {
            PlayBilling.clearPurchases();
        }
        // The count is 2 because the first attempt's line is still in the log. A purchase that
        // fails verification ends the same way as no purchase.
        assertEquals(2, logged("onPurchaseFinished pro false"));
        assertFalse(App.isPro());
        click(d.getView(), R.id.close);
        AppRun.idle(300);
        // The dialog is reopened once more to check that the rejected purchase also left ads on.
        g = tab(open(), 0, GeneralSettingsFragment.class);
        assertTrue(shown(g, R.id.enableAds_value) && ((RadioButton) g.findViewById(R.id.enable_ads_on)).isChecked());
    }

    /**
     * Counts exact matches among all lines logged under UpgraderBase.TAG during this test. Earlier
     * lines stay, so the counts only grow from one attempt to the next.
     */
    int logged(String msg) {
        int n = 0;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(UpgraderBase.TAG))
            if (l.msg.equals(msg)) n++;
        return n;
    }
}
