/*
 * Built from one element of the approvals reply and passed to Repo.updateApprovals, which stores
 * the key and value.
 */
package com.privenex.tafad.ads;

import org.json.JSONObject;

/**
 * The server's answer for one ad key: approval 1 means approved.
 */
public class ApprovalResource {

    public interface JsonKey {
        public String key = "key";
        public String approval = "approval";
    }

    private String mKey;
    private int mApproval;

    public ApprovalResource(String key, int approval) {
        mKey = key;
        mApproval = approval;
    }

    public static ApprovalResource fromJson(JSONObject json) {
        // Missing fields become an empty key and approval 0 rather than throwing.
        return new ApprovalResource(json.optString(JsonKey.key), json.optInt(JsonKey.approval));
    }

    public String getKey() {
        return mKey;
    }

    public int getApproval() {
        return mApproval;
    }
}
