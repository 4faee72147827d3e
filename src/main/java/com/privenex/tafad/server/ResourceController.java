/*
 * Stores the context and the HttpClient passed in, exposing the client to subclasses so every
 * resource call runs on the same worker thread.
 */
package com.privenex.tafad.server;

import android.content.Context;

/**
 * Base of the server resource calls, which go through the shared HttpClient.
 */
public class ResourceController {
    protected Context mContext;
    private HttpClient mHttpClient;

    public ResourceController(Context context, HttpClient httpClient) {
        mContext = context;
        mHttpClient = httpClient;
    }

    protected HttpClient httpClient() {
        return mHttpClient;
    }
}
