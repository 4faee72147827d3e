/*
 * Sends a batch of ads to the promos endpoint as a JSON body and turns the server's JSON array
 * reply into a list of error strings. addAds builds the body and posts it through the shared
 * HttpClient. Its response callback passes the reply to parseErrors and then invokes the caller's
 * callback.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.tafad.ads.AdResource;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdController extends ResourceController {
    public static String TAG = AdController.class.getSimpleName();


    public AdController(Context context, HttpClient httpClient) {
        super(context, httpClient);
    }


    public void addAds(List<AdResource> ads,  final HttpClient.RequestCallback<List<String>> cb) {
        try {
            LogHelper.log(TAG, "addAds ");

            JSONObject body = new JSONObject();

            JSONArray jsonAds = new JSONArray();
            // The break comes after element 100 is added, so at most 101 ads are sent: a list of
            // 150 puts indices 0 to 100 and stops.
            for(int i=0; i<ads.size(); i++) {
                jsonAds.put(ads.get(i).toJson());
                if( i == 100 ) {
                    break;
                }
            }

            body.put(JsonKey.ads, jsonAds);

            httpClient().runPostRequest( RESOURCE_URL, body, new HttpClient.RequestCallback<String>(){
                @Override
                public void onResult(boolean result, String data) {
                    LogHelper.log(TAG, "addAds response "+data);
                    try {
                        if( cb != null) {
                            JSONArray jsonResponse = new JSONArray(data);
                            List<String> errors = parseErrors(jsonResponse);
                            cb.onResult(true, errors);
                        }
                    } catch(Exception e) {
                        LogHelper.logx(e);
                        if( cb != null)
                            cb.onResult(false, null);
                    }

                }
            });

        } catch(Exception e) {
            LogHelper.logx(e);
        }
    }


    /**
     * Each array element must be an object, else getJSONObject throws. key is overwritten on every
     * pass, so only the "name : value" text of the last key the iterator yields is kept, and an
     * empty object adds an empty string.
     */
    private List<String> parseErrors(JSONArray jsonResponse)throws Exception {
        List<String> errors = new ArrayList();
        for(int i=0; i< jsonResponse.length(); i++) {
            JSONObject jsonObject = jsonResponse.getJSONObject(i);
            Iterator<String> iter = jsonObject.keys();
            String key="";
            while (iter.hasNext()) {
                key =  iter.next();
                key = key + " : " + jsonObject.get(key).toString();
            }
            errors.add(key);
        }

        return errors;
    }


    public interface JsonKey {
        public String ads = "ads";
    }

    static String RESOURCE_URL = AdServer.API_URL + "/promos";
}
