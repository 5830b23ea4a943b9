/*
 * Keeps one app-wide JSON object as a user cache, reset to an empty object in onCreate and read or
 * replaced through the getter and setter.
 */
package com.renvino.connectandroidclient.FSG;

import android.app.Application;

import org.json.JSONObject;

public class MyApplication extends Application {

    JSONObject userCache;

    public JSONObject getUserCache() {
        return userCache;
    }

    public void setUserCache(JSONObject userCache) {
        this.userCache = userCache;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // initialize for any data
        userCache = new JSONObject();
    }
}
