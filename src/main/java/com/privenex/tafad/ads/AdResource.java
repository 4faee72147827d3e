/*
 * Holds one ad's display data and turns it into a JSONObject for sending. Each value has its own
 * getter and setter and starts as empty text, zero, or the APP type. toJson writes the text fields
 * that are not null and cuts title, subtitle and description to the Limits lengths; the JSON field
 * names come from JsonKey, which AppAdResource extends with keys of its own.
 */
package com.privenex.tafad.ads;

import com.privenex.tafad.db.BaseEntity;
import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONObject;

public class AdResource extends BaseEntity {

    private static int TITLE_MAX_SIZE = 100;
    private static int DESCRIPTION_MAX_SIZE = 1000;
    private static int SUBTITLE_MAX_SIZE = 100;
    private static int ICON_URL_MAX_SIZE = 1000;
    private static int IMAGE_URL_MAX_SIZE = 1000;
    private static int KEY_MAX_SIZE = 1000;


    /**
     * Integer codes kept in mAdType through getType and setType; a new instance starts as APP.
     */
    public interface Type {
        public final static int APP = 1;
        public final static int CONTENT = 2;
    }
    public interface Platform {
        public final static int ANDROID = 1;
        public final static int IOS = 2;
        public final static int WEB = 3;
    }

    /**
     * Character caps that toJson applies. Of these, toJson reads only title, subtitle and
     * description; URLs and the key are written at full length.
     */
    public interface Limits {
        public final static int title = 100;
        public final static int subtitle = 100;
        public final static int description = 1000;
        public final static int iconUrl = 300;
        public final static int imageUrl = 300;

        public final static int key = 100;
    }

    /**
     * Field names of the object built by toJson; target carries mTargetUrl, and subtitle carries
     * the text exposed as the call to action.
     */
    public interface JsonKey{
        public final static String title = "title";
        public final static String description = "description";
        public final static String target = "target";
        public final static String rating = "rating";
        public final static String icon = "icon";
        public final static String image = "image";
        public final static String type = "type";
        public final static String status = "status";
        public final static String subtitle = "subtitle";
        public final static String providerKey = "providerKey";
        public final static String key = "key";
    }



    private String mId = "";

    private String mTitle = "";
    private String mSubtitle = "";

    private String mDescription = "";

    private String mIconUrl = "";
    private String mImageUrl = "";

    private String mTargetUrl = "";

    private float mRating = 0.0f;

    private int mAdType = AdResource.Type.APP;
    /**
     * Written to JSON under status; starts at 1 and changes only through setStatus.
     */
    private int mAdStatus = 1;

    /**
     * Key of the provider the ad came from; AdsPool groups ads by this value.
     */
    private String mProviderKey = "";
    private String mKey = "";

    public AdResource() {

    }


    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }



    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * The call-to-action text lives in mSubtitle, so it is written to JSON under subtitle and
     * truncated to Limits.subtitle.
     */
    public String getCallToAction() {
        return mSubtitle;
    }

    public void setCallToAction(String action) {
        this.mSubtitle = action;
    }


    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }


    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.mTargetUrl = targetUrl;
    }


    public String getProviderKey() {
        return mProviderKey;
    }

    public void setProviderKey(String providerKey) {
        this.mProviderKey = providerKey;
    }



    public int getType() {
        return mAdType;
    }

    public void setType(int adType) {
        this.mAdType = adType;
    }


    public int getStatus() {
        return mAdStatus;
    }

    public void setStatus(int status) {
        this.mAdStatus = status;
    }


    public float getRating() {
        return mRating;
    }

    public void setRating(float rating) {
        mRating = rating;
    }



    /**
     * Builds a new object on each call. A text field set to null is left out rather than written,
     * so clearing a field with null drops its key. Example: a 150-character title is written as
     * its first 100 characters. If a put throws, for example on a NaN rating, the exception is
     * logged and the fields added so far are returned.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            if(mKey != null)
                result.put(JsonKey.key, mKey);

            if(mTitle != null)
                result.put(JsonKey.title, mTitle.substring(0, Math.min(mTitle.length(), Limits.title) ));

            if(mSubtitle != null)
                result.put(JsonKey.subtitle, mSubtitle.substring(0, Math.min(mSubtitle.length(), Limits.subtitle) ));

            if(mTargetUrl != null) result.put(JsonKey.target, mTargetUrl);

            if(mDescription  != null)
                result.put(JsonKey.description, mDescription.substring(0, Math.min(mDescription.length(), Limits.description) ));
            if(mIconUrl != null)  result.put(JsonKey.icon, mIconUrl);
            if(mImageUrl != null)  result.put(JsonKey.image, mImageUrl);

            result.put(JsonKey.type, mAdType);
            result.put(JsonKey.status, mAdStatus);
            if(mProviderKey != null) result.put(JsonKey.providerKey, mProviderKey);

            result.put(JsonKey.rating, mRating);



        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }
    /**
     * Short debug text with only the title, target URL and status, one per line.
     */
    public String toString() {
        String result ="";
        result += "Title : "+mTitle +"\n";
        result += "Target : "+mTargetUrl +"\n";
        result += "Status : "+mAdStatus +"\n";


        return result;
    }
}
