/*
 * Reacts to a refreshed Firebase instance-ID token by queuing RegistrationIntentService work,
 * which fetches the token and stores it.
 */
package com.renvino.connectandroidclient.GCM;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "MyInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        RegistrationIntentService.enqueueWork(this, intent);
    }
}
