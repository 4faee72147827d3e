/*
 * Wraps one ad key and serializes it as a JSON object holding that key, the shape
 * ApprovalsController puts into its request list.
 */
package com.privenex.tafad.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad key sent to the server for approval.
 */
public class AdSelectionResource {
    private String mKey;

    public AdSelectionResource(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put(AdResource.JsonKey.key, mKey);
    }
}
