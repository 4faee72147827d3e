/*
 * Issues a GET for the settings resource and reports the parsed result through the callback on
 * HttpClient's worker thread, with true only alongside a non-null object.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONObject;

/**
 * Fetches the settings resource and parses it into SettingsRessource.
 */
public class SettingsController extends ResourceController {
    public static String TAG = SettingsController.class.getSimpleName();

    public SettingsController(Context context, HttpClient httpClient) {
        super(context, httpClient);
    }

    public void getSettings(final HttpClient.RequestCallback<SettingsRessource> cb) {
        httpClient().runGetRequest(AdServer.API_URL + "/settings", new HttpClient.RequestCallback<String>() {
            @Override
            public void onResult(boolean result, String data) {
                SettingsRessource settings = null;
                try {
                    // A failed request, unparsable JSON or a missing required field all leave
                    // settings null, reported as (false, null).
                    if (result)
                        settings = SettingsRessource.fromJson(new JSONObject(data));
                } catch (Exception e) {
                    LogHelper.logx(e);
                }
                cb.onResult(settings != null, settings);
            }
        });
    }
}
