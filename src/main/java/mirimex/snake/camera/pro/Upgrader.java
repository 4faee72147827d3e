/*
 * Connects the library upgrade helper to this app: it passes the license key and product
 * identifier to the base, reads the saved pro flag from App, and forwards state changes to
 * ProHelper.
 */
package mirimex.snake.camera.pro;

import mirimex.snake.camera.App;

import android.app.Activity;

import com.privenex.taflib.helpers.UpgraderBase;

public class Upgrader extends UpgraderBase{
    static String TAG = Upgrader.class.getSimpleName();

    public Upgrader(Activity activity) {
        super(activity, ProConfig.GOOGLE_PLAY_KEY, ProConfig.SKU_PRO);
    }

    @Override
    protected boolean getSavedProState() {
        return App.isPro();
    }
    @Override
    protected void updateProState(boolean isPro) {
        ProHelper.updateProState(isPro);
    }
}
