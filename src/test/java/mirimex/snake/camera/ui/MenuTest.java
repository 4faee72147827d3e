/*
 * Drives the camera page's menus through their real views and checks both what App.getSettings()
 * stores and what reaches the camera. Menus are reached by reflection on the camera UI's private
 * fields mMainMenu, mModuleMenu and mRemoteControl, and on the main menu's mDisplayed map.
 * choose() clicks a menu item, then its sub-item. applied() waits until
 * Camera2Device.sLastRepeatingRequest carries the expected value for a key. The second test
 * switches the page between PhotoModule and VideoModule through the module menu.
 */
package mirimex.snake.camera.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.support.v4.app.Fragment;
import android.view.View;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppRun;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;
import mirimex.snake.camera.ad.AdHouse;
import mirimex.snake.camera.camera.CameraCapabilities.FlashMode;
import mirimex.snake.camera.camera.CameraCapabilities.WhiteBalance;
import mirimex.snake.camera.camera.CameraUi;
import mirimex.snake.camera.camera.ui.CameraMenu;
import mirimex.snake.camera.camera.ui.MainMenu.QMenu;
import mirimex.snake.camera.camera2.PhotoModule;
import mirimex.snake.camera.camera2.VideoModule;
import mirimex.snake.camera.remoteControl.RemoteControl;
import mirimex.snake.camera.tafQuickMenu.Action;
import mirimex.snake.camera.tafQuickMenu.MenuManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import standin.Camera2Device;

/** Jobs 7 and 11 on the camera2 path: the module menu and the main quick menu, through their views. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        AppRun.device(true, AppRun.PERMISSIONS);
        a = AppRun.start().get();
    }

    CameraUi page() {
        // Looked up on every call, because switching module replaces the camera UI object.
        return a.getAppUi().getCameraUi();
    }

    CameraMenu menu(String field) {
        return ReflectionHelpers.getField(page(), field);
    }

    /** Clicks the menu's button, then its i-th shown item. */
    void pick(int button, String field, int i) {
        ((Fragment) page()).getView().findViewById(button).performClick();
        // Index i counts only the views the menu shows now, in display order.
        List<View> v = menu(field).getDisplayedViews();
        v.get(i).performClick();
    }

    /** Clicks the shown main-menu item with this id (a sub-menu's items show once it is open). */
    View item(int id) {
        // mDisplayed holds only the shown items, so a sub-item can be found only after its parent
        // has been clicked.
        Map<Action, MenuManager.ActionInfo> shown = ReflectionHelpers.getField(menu("mMainMenu"), "mDisplayed");
        for (Map.Entry<Action, MenuManager.ActionInfo> e : shown.entrySet())
            if (e.getKey().getId() == id) {
                e.getValue().view.performClick();
                return e.getValue().view;
            }
        throw new AssertionError("no menu item " + id);
    }

    void choose(QMenu menu, QMenu choice) throws Exception {
        item(menu.val);
        item(choice.val);
        AppRun.idle(100);
    }

    /** Waits until the camera's repeating request holds this value. */
    void applied(CaptureRequest.Key<Integer> key, int value) throws Exception {
        // Checks the latest repeating request on each poll, so it passes only once the choice has
        // reached the device. The caller must first have waited for a request to exist, because a
        // null request would make get() throw.
        AppRun.waitFor(key.getName() + " " + value, 5000, () -> Integer.valueOf(value).equals(Camera2Device.sLastRepeatingRequest.get(key)));
    }

    @Test
    public void mainMenuChoicesAreStoredPerCameraAndApplied() throws Exception {
        // The open menu and a first repeating request are both needed before choose() and
        // applied() can be used.
        AppRun.waitFor("menu", 5000, () -> menu("mMainMenu").isOpen() && Camera2Device.sLastRepeatingRequest != null);
        choose(QMenu.ACTION_FLASH_MODE, QMenu.ACTION_FLASH_ON);
        assertEquals(FlashMode.ON, App.getSettings().getFlashMode("0"));
        // Flash mode is stored per camera id, so camera "1" keeps its own value.
        assertNotEquals(FlashMode.ON, App.getSettings().getFlashMode("1"));
        applied(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        choose(QMenu.ACTION_WHITE_BALANCE, QMenu.ACTION_WB_DAYLIGHT);
        assertEquals(WhiteBalance.DAYLIGHT, App.getSettings().getWhiteBalance("0"));
        applied(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT);
        choose(QMenu.ACTION_EXPOSURE_COMPENSATION, QMenu.ACTION_EXPOSURE_PLUS_2);
        // PLUS_2 is stored as 1f but reaches the request as 12, so the stored value and the
        // request value use different scales.
        assertEquals(1f, App.getSettings().getAECompensation("0"), 0f);
        applied(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 12);
        choose(QMenu.ACTION_SHOT_COUNTDOWN, QMenu.ACTION_SHOT_COUNTDOWN_3S);
        // Countdown and grid mode are read without a camera id.
        assertEquals(3, App.getSettings().getShotCountdown());

        // The grid overlay starts visible and must be GONE once grid mode is "off".
        View grid = ((Fragment) page()).getView().findViewById(R.id.grid_overlay);
        assertEquals(View.VISIBLE, grid.getVisibility());
        choose(QMenu.ACTION_GRID_MODE, QMenu.ACTION_GRID_OFF);
        assertEquals("off", App.getSettings().getGridMode());
        assertEquals(View.GONE, grid.getVisibility());

        // Remote control is detecting from the start and must stop once remote mode is "disabled".
        assertTrue(((RemoteControl) ReflectionHelpers.getField(page(), "mRemoteControl")).isDetecting());
        choose(QMenu.ACTION_REMOTEMODE, QMenu.ACTION_REMOTEMODE_DISABLED);
        assertEquals("disabled", App.getSettings().getRemoteMode());
        assertFalse(((RemoteControl) ReflectionHelpers.getField(page(), "mRemoteControl")).isDetecting());

        item(QMenu.ACTION_ABOUT.val);
        // The about item must start FragmentWrapperActivity with FRAGMENT_ABOUT in KEY_FRAGMENT.
        Intent about = shadowOf(a).getNextStartedActivity();
        assertEquals(FragmentWrapperActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(FragmentWrapperActivity.FRAGMENT_ABOUT, about.getIntExtra(FragmentWrapperActivity.KEY_FRAGMENT, 0));

        // A house app opens its market page and is not offered again.
        item(QMenu.ACTION_ADS.val);
        Map<Action, MenuManager.ActionInfo> shown = ReflectionHelpers.getField(menu("mMainMenu"), "mDisplayed");
        Action app = null;
        // Takes the last shown action whose parent is the ads item. If none is shown, app stays
        // null and the next line throws.
        for (Action x : shown.keySet())
            if (x.getParent() != null && x.getParent().getId() == QMenu.ACTION_ADS.val) app = x;
        String pkg = (String) app.getValue();
        item(app.getId());
        // The link must end with "details?id=" and the app's package, and AdHouse must then report
        // that package as visited.
        Intent market = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString(), market.getDataString().endsWith("details?id=" + pkg));
        assertTrue(new AdHouse().getAdVisited(pkg));
    }

    @Test
    public void moduleMenuSwitchesPhotoAndVideo() throws Exception {
        // pick() needs the module menu's views built, so this waits for isSetup as well as the
        // controller.
        AppRun.waitFor("camera", 5000, () -> page().getCameraController() != null && menu("mModuleMenu").isSetup());
        assertTrue(page() instanceof PhotoModule);
        // Item 1 of the module menu leads to video and item 0 to photo, as the waits that follow
        // require.
        pick(R.id.module_menu, "mModuleMenu", 1);
        AppRun.waitFor("video module", 5000, () -> page() instanceof VideoModule && menu("mModuleMenu").isSetup()
                && page().getCameraController().isAvailable());
        assertEquals(AppUi.MODULE_VIDEO, a.getAppUi().getCurrentModuleType());
        pick(R.id.module_menu, "mModuleMenu", 0);
        AppRun.waitFor("photo module", 5000, () -> page() instanceof PhotoModule && page().getCameraController() != null
                && page().getCameraController().isAvailable());
    }
}
