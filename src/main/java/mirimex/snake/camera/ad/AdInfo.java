/*
 * Holds one house ad's title, icon and package name, with the package name returned by getId as
 * the ad's identifier.
 */
package mirimex.snake.camera.ad;

import android.graphics.drawable.Drawable;

public class AdInfo {
    


    private String mTitle;
    private Drawable mIcon;
    private String mPackage;

    public AdInfo(String title, Drawable icon, String packageId) {
        mTitle = title;
        mIcon = icon;
        mPackage = packageId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getId() {
        return mPackage;
    }

    public Drawable getIcon() {
        return mIcon;
    }



}
