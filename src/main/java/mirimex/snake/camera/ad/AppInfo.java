/*
 * Immutable description of one promoted app: package name, icon resource id, title and
 * description, set once in the constructor and read through getters.
 */
package mirimex.snake.camera.ad;

/**
 * An app promoted by AdHouse.
 */
public class AppInfo {
    private final String mPackageName;
    /**
     * A drawable resource id, not a bitmap.
     */
    private final int mIcon;
    private final String mTitle;
    private final String mDescription;

    public AppInfo(String packageName, int iconRes, String title, String description) {
        mPackageName = packageName;
        mIcon = iconRes;
        mTitle = title;
        mDescription = description;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
