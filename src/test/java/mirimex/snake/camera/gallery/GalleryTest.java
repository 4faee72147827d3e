/*
 * Checks the in-app gallery: files written into the album and registered in MediaStore are paged
 * newest first, and the toolbar edits, shares, opens or deletes the current item. It also checks
 * that the camera page's gallery button opens the newest image, or shows a toast when the gallery
 * is empty. Each test calls start() before add(), since add needs the activity's gallery
 * controller. started() polls for the next activity launched and unwraps chooser intents, and
 * menu() clicks toolbar items through the activity shadow.
 */
package mirimex.snake.camera.gallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import mirimex.snake.camera.AppRun;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;
import mirimex.snake.camera.ui.MainUi;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.yqritc.scalablevideoview.ScalableVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import standin.Camera1Device;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    MainActivity a;
    MainUi ui;

    @Before
    public void setUp() throws Exception {
        AppRun.device(true, AppRun.PERMISSIONS);
        // Every media player reports a 2000 ms duration with no preparation delay, so video pages
        // can play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    void start() {
        a = AppRun.start().get();
        ui = a.getAppUi();
    }

    /** Writes a file into the album and registers it as the app does; age in seconds. */
    Uri add(String name, int age) throws Exception {
        GalleryController g = a.getGalleryController();
        File f = new File(g.getGalleryDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A real 64 by 48 JPEG for names ending in jpg, otherwise a few fixed bytes for the
            // video file.
            out.write(name.endsWith("jpg") ? Camera1Device.jpeg(64, 48, 0) : new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // Backdated by age seconds, so a smaller age is newer: VID_3 at 10 s comes before PHOTO_2
        // at 20 s.
        f.setLastModified(System.currentTimeMillis() - age * 1000L);
        return name.endsWith("jpg") ? g.addImageFileToMediaStore(f, 64, 48, 0, null)
                : g.addVideoFileToMediaStore(f, 64, 48, 1000, null);
    }

    View view(int id) {
        return ((Fragment) ui.getGalleryUi()).getView().findViewById(id);
    }

    ViewPager pager() {
        return (ViewPager) view(R.id.pager);
    }

    /** The inner pager's page at this position, as laid out. */
    View page(int pos) {
        for (int i = 0; i < pager().getChildCount(); i++) {
            View v = pager().getChildAt(i);
            // Pages are matched by left edge, position times pager width, since the child order
            // need not follow page positions.
            if (v.getLeft() == pos * pager().getWidth()) return v;
        }
        return null;
    }

    Intent started(boolean chooser) throws Exception {
        Intent[] i = new Intent[1];
        // The one-slot array lets the lambda keep the intent; each getNextStartedActivity call
        // takes one intent off the queue.
        AppRun.waitFor("activity", 3000, () -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (!chooser) return i[0];
        assertEquals(Intent.ACTION_CHOOSER, i[0].getAction());
        // A chooser carries the real intent in EXTRA_INTENT.
        return i[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    boolean editShown() {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_edit).isVisible();
    }

    void menu(int id) {
        shadowOf(a).clickMenuItem(id);
    }

    @Test
    public void galleryListsNewestFirstAndActs() throws Exception {
        // A default viewer of JPEGs: the toolbar's gallery button.
        ResolveInfo viewer = new ResolveInfo();
        // A resolving activity and an icon give image/jpeg a default viewer, which the toolbar's
        // gallery button uses.
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("image/jpeg"), viewer);
        pm.setApplicationIcon("com.example.viewer", new ColorDrawable());
        start();
        add("PHOTO_1.jpg", 30);
        Uri photo = add("PHOTO_2.jpg", 20);
        add("VID_3.mp4", 10);

        // Page 1 of the main pager is the gallery.
        ui.getPager().setCurrentItem(1);
        // Waits for three items, page 1 laid out and the edit item visible.
        AppRun.waitFor("pages", 3000, () -> pager().getAdapter() != null && pager().getAdapter().getCount() == 3
                && page(1) != null && editShown());
        // Newest first: the video, then the newer photo.
        ScalableVideoView player = page(0).findViewById(R.id.video);
        // Tapping the video page's preview starts playback.
        page(0).findViewById(R.id.preview).performClick();
        assertTrue(player.isPlaying());
        SubsamplingScaleImageView image = page(1).findViewById(R.id.zoom_image);
        // The image view's private uri field shows which item the page holds.
        assertEquals(photo, ReflectionHelpers.getField(image, "uri"));
        // 64 is the width add wrote into the JPEG.
        AppRun.waitFor("image read", 3000, () -> image.getSWidth() == 64);

        pager().setCurrentItem(1);
        // Edit, share and open act on page 1, the newer photo.
        menu(R.id.action_edit);
        Intent edit = started(true);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(photo, edit.getData());
        assertEquals("image/jpeg", edit.getType());
        menu(R.id.action_share);
        Intent share = started(true);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(photo, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The gallery button starts the viewer directly, without a chooser.
        view(R.id.gallery_icon).performClick();
        Intent open = started(false);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(photo, open.getData());

        // The file path is resolved before delete removes the row it comes from.
        File file = new File(a.getGalleryController().getUriPath(photo));
        menu(R.id.action_delete);
        // Delete removes both the file and its MediaStore row.
        assertFalse(file.exists());
        try (Cursor c = a.getContentResolver().query(photo, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // The pager's list refreshes asynchronously after the delete.
        AppRun.waitFor("list refreshed", 3000, () -> pager().getAdapter().getCount() == 2);

        // Home returns to the camera page.
        menu(android.R.id.home);
        AppRun.idle(300);
        assertSame(ui.getCameraUi(), ui.getCurrentUi());
    }

    @Test
    public void galleryButtonOpensLatestImage() throws Exception {
        start();
        add("PHOTO_1.jpg", 30);
        Uri latest = add("PHOTO_2.jpg", 20);
        View page = ((Fragment) ui.getCameraUi()).getView();
        // The camera page's button opens the newest photo, PHOTO_2 at 20 s.
        page.findViewById(R.id.iv_gallery).performClick();
        Intent open = started(false);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(latest, open.getData());
    }

    @Test
    public void emptyGallery() throws Exception {
        start();
        ((Fragment) ui.getCameraUi()).getView().findViewById(R.id.iv_gallery).performClick();
        AppRun.waitFor("toast", 3000, () -> ShadowToast.getTextOfLatestToast() != null);
        // With no items, the camera page's gallery button only shows a toast.
        assertEquals(a.getString(R.string.gallery_alert_empty), ShadowToast.getTextOfLatestToast());
        ui.getPager().setCurrentItem(1);
        AppRun.idle(500);
        // Edit is hidden with nothing shown.
        assertFalse(editShown());
        for (int id : new int[]{R.id.action_edit, R.id.action_delete, R.id.action_share})
            menu(id);
        AppRun.idle(200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
