/*
 * Posts a list of ad keys to the approvals endpoint and turns the JSON array reply into
 * ApprovalResource objects. The request runs on HttpClient's worker thread, so the callback fires
 * there, except when building the request fails and it fires at once on the caller's thread. Every
 * path reports to cb once, with true only alongside a non-null list.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.tafad.ads.AdSelectionResource;
import com.privenex.tafad.ads.ApprovalResource;
import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a selection of ad keys and reads back the approvals the server holds for them. Keys the
 * server does not know are absent from the reply.
 */
public class ApprovalsController extends ResourceController {
    public static String TAG = ApprovalsController.class.getSimpleName();

    public interface JsonKey {
        public String ads = "ads";
    }

    public ApprovalsController(Context context, HttpClient httpClient) {
        super(context, httpClient);
    }

    public void getApprovals(List<AdSelectionResource> selection, final HttpClient.RequestCallback<List<ApprovalResource>> cb) {
        try {
            JSONArray jsonAds = new JSONArray();
            for (AdSelectionResource ad : selection) {
                jsonAds.put(ad.toJson());
            }
            // The body has the form {"ads": [{key}, ...]}, one object per selected key; an empty
            // selection still sends an empty array.
            JSONObject body = new JSONObject().put(JsonKey.ads, jsonAds);

            httpClient().runPostRequest(AdServer.API_URL + "/approvals", body, new HttpClient.RequestCallback<String>() {
                @Override
                public void onResult(boolean result, String data) {
                    List<ApprovalResource> approvals = null;
                    try {
                        if (result) {
                            // The reply must be a top-level JSON array; an object or malformed
                            // text throws and is reported as failure.
                            JSONArray json = new JSONArray(data);
                            approvals = new ArrayList<>();
                            for (int i = 0; i < json.length(); i++) {
                                approvals.add(ApprovalResource.fromJson(json.getJSONObject(i)));
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.logx(e);
                        // Resets to null so a partly filled list is never passed on after a bad
                        // element.
                        approvals = null;
                    }
                    cb.onResult(approvals != null, approvals);
                }
            });
        } catch (Exception e) {
            LogHelper.logx(e);
            cb.onResult(false, null);
        }
    }
}
