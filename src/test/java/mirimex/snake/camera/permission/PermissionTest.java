/*
 * Checks the startup permission flow: the activity asks for the main permissions before it opens
 * the camera, starts the preview once they are granted and stays idle when they are denied. It
 * also checks that the rationale dialog keeps its text when the activity is recreated. ask()
 * starts the app without permissions, checks the request and that no preview exists yet, then
 * feeds one chosen result back through onRequestPermissionsResult.
 */
package mirimex.snake.camera.permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import mirimex.snake.camera.AppRun;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;
import mirimex.snake.camera.ui.MsgDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.Camera2Device;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /** Starts without permissions; answers the module's request with result. */
    MainActivity ask(int result) throws Exception {
        // Called without permissions, so the activity has to ask.
        AppRun.device(true);
        MainActivity a = AppRun.start().get();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(PermissionUtil.MAIN_PERMISSIONS), Arrays.asList(r.requestedPermissions));
        // No preview may start before an answer.
        assertNull(Camera2Device.sLastRepeatingRequest);
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        // One result per requested permission, all of them the same.
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, result);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        return a;
    }

    @Test
    public void askedWithRationaleThenStarts() throws Exception {
        // Rationale is requested for CAMERA only, which makes the app show its dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity a = ask(PackageManager.PERMISSION_GRANTED);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog shows the main request text while the preview still starts.
        assertEquals(a.getString(R.string.permission_main_request), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        AppRun.waitFor("preview", 5000, () -> Camera2Device.sLastRepeatingRequest != null);
    }

    @Test
    public void rationaleKeepsItsTextWhenRecreated() {
        // A plain FragmentActivity tests MsgDialog on its own.
        ActivityController<FragmentActivity> run = Robolectric.buildActivity(FragmentActivity.class).setup();
        MsgDialog.getInstance("Title", "Message").show(run.get().getSupportFragmentManager(), "rationale");
        AppRun.idle(100);
        // Recreation destroys and rebuilds the activity, and the dialog must come back showing the
        // same message.
        run.recreate();
        AppRun.idle(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Message", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void deniedNoRationaleNoStart() throws Exception {
        ask(PackageManager.PERMISSION_DENIED);
        // With no rationale set, no dialog appears after the denial.
        assertNull(ShadowDialog.getLatestDialog());
        AppRun.idle(1000);
        // A second later there is still no preview.
        assertNull(Camera2Device.sLastRepeatingRequest);
    }
}
