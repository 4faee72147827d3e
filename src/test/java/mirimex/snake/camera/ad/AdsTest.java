/*
 * Checks the app's native ad panels with StartApp ads served through AppRun's server. Three ads
 * are approved by the server; a fourth, added in setUp, is unknown to it. The tests check that
 * only approved ads are shown, that impressions and clicks are counted, that the unknown ad is
 * registered with the server, that the gallery page shows an ad, and that a hidden header ad stays
 * hidden.
 */
package mirimex.snake.camera.ad;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import mirimex.snake.camera.AppRun;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;
import mirimex.snake.camera.ui.MainUi;

import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import standin.Camera1Device;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Rated 3 against 4 for the approved ads; added after device(), which empties ADS.
     */
    NativeAdDetails mUnapproved = new NativeAdDetails("Ad app 4", "com.example.app4", "", "", 3f);

    @Before
    public void setUp() throws Exception {
        AppRun.device(true, AppRun.PERMISSIONS);
        // Unknown to the server: not approved.
        StartAppNativeAd.ADS.add(mUnapproved);
    }

    /**
     * Maps the panel's title text back to the NativeAdDetails with that title; null when the panel
     * is missing, hidden or shows an unknown title.
     */
    static NativeAdDetails shown(View page) {
        View panel = page.findViewById(R.id.ad_panel);
        if (panel == null || !panel.isShown()) return null;
        String title = ((TextView) page.findViewById(R.id.ad_title)).getText().toString();
        for (NativeAdDetails ad : StartAppNativeAd.ADS)
            if (ad.getTitle().equals(title)) return ad;
        return null;
    }

    @Test
    public void adsShownCountedAndUnapprovedRegistered() throws Exception {
        MainActivity a = AppRun.start().get();
        MainUi ui = a.getAppUi();
        View camera = ((Fragment) ui.getCameraUi()).getView();
        AppRun.waitFor("header ad", 5000, () -> shown(camera) != null);
        NativeAdDetails header = shown(camera);
        // The header must be one of the approved ads.
        assertNotSame(mUnapproved, header);
        assertTrue(header.getImpressions() > 0);
        camera.findViewById(R.id.ad_panel).performClick();
        // One click on the panel counts exactly one click.
        assertEquals(1, header.getClicks());

        AppRun.waitFor("unapproved ad registered", 5000, () -> !AppRun.sServer.getRegisteredAds().isEmpty());
        JSONObject registered = AppRun.sServer.getRegisteredAds().get(0);
        // The registered key must match adKey for the unknown package, and exactly one ad is
        // registered.
        assertEquals(AppRun.adKey("com.example.app4"), registered.getString("key"));
        assertEquals(1, AppRun.sServer.getRegisteredAds().size());

        // Writes a 64x48 JPEG into the gallery folder and adds it to the media store, so the
        // gallery has a photo page to show an ad on.
        File f = new File(a.getGalleryController().getGalleryDir(), "PHOTO_1.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(Camera1Device.jpeg(64, 48, 0));
        }
        a.getGalleryController().addImageFileToMediaStore(f, 64, 48, 0, null);
        ui.getPager().setCurrentItem(1);
        View gallery = ((Fragment) ui.getGalleryUi()).getView();
        // An array, because the lambda can only capture an effectively final variable and must
        // still hand the found view back.
        View[] page = new View[1];
        AppRun.waitFor("gallery page", 3000, () -> (page[0] = gallery.findViewById(R.id.zoom_image)) != null);
        // The page's ad panel is looked up from the zoom image's parent view.
        NativeAdDetails pageAd = shown((View) page[0].getParent());
        assertNotNull(pageAd);
        assertTrue(pageAd.getImpressions() > 0);
        // The unapproved ad is never shown, on either page.
        assertEquals(0, mUnapproved.getImpressions());
    }

    @Test
    public void hiddenHeaderAdStaysHidden() throws Exception {
        MainActivity a = AppRun.start().get();
        MainUi ui = a.getAppUi();
        View camera = ((Fragment) ui.getCameraUi()).getView();
        AppRun.waitFor("header ad", 5000, () -> shown(camera) != null);
        // Hiding the header ad must hide its panel at once.
        camera.findViewById(R.id.ad_hide).performClick();
        assertNull(shown(camera));
        ui.getPager().setCurrentItem(1);
        AppRun.idle(300);
        ui.getPager().setCurrentItem(0);
        AppRun.waitFor("controls", 2000, () -> camera.findViewById(R.id.shutter_btn).isShown());
        // Still hidden after a trip to the gallery and back.
        assertNull(shown(camera));
    }
}
