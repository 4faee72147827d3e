/*
 * Extends AdResource for app ads: it sets the type to APP, adds a package name, and keeps a rating
 * of its own that takes the place of the base class's rating in both the accessors and the JSON.
 */
package com.privenex.tafad.ads;

import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONObject;

public class AppAdResource extends AdResource {

    public interface JsonKey{
        public final static String packageName = "packageName";
        public final static String rating = "rating";
    }

    private String mPackageName = "";
    private float mRating = 0.0f;


    public AppAdResource() {
        super();
        setType(AdResource.Type.APP);
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }



    public float getRating() {
        return mRating;
    }

    public void setRating(float rating) {
        mRating = rating;
    }


    /**
     * Both JsonKey interfaces use the key rating, so this put replaces the value written by
     * super.toJson with this class's own rating.
     */
    public JSONObject toJson() {
        JSONObject result = super.toJson();
        try {
            if(mPackageName != null) result.put(JsonKey.packageName, mPackageName);
            result.put(JsonKey.rating, mRating);

        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }
}
