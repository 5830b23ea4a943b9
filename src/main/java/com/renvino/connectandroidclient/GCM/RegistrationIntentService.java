/*
 * Runs as a JobIntentService job that fetches the current Firebase token and writes it to
 * SecurePreferences under "PushToken". The outcome is recorded as SENT_TOKEN_TO_SERVER in the
 * default preferences. REGISTRATION_COMPLETE is broadcast locally whether the job succeeded or
 * failed.
 */
package com.renvino.connectandroidclient.GCM;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvino.connectandroidclient.ThirdParty.Security.SecurePreferences;
import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService extends JobIntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    /**
     * JobIntentService requires every enqueueWork call for this class to use the same job ID.
     */
    static final int JOB_ID = 1000;
    private SharedPreferences inSecurePreferences;
    private SecurePreferences securePreferences;

    public static void enqueueWork(Context context, Intent intent){
        enqueueWork(context, RegistrationIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Locking on the constant string makes concurrent jobs fetch and store the token one
            // at a time.
            synchronized (TAG){
                String token = FirebaseInstanceId.getInstance().getToken();
                Log.i(TAG, "Firebase Registration Token received");
                sendRegistrationToServer(token);
                sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
            }
        } catch (Exception e) {
            // Any exception, including a failed token fetch, records the flag as false.
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void initPrefs() {
        securePreferences = new SecurePreferences(this);
        inSecurePreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Despite its name, this only stores the token locally; commit writes synchronously before the
     * caller sets the flag.
     */
    private void sendRegistrationToServer(String token) {
        initPrefs();
        securePreferences.edit().putString("PushToken", token).commit();
    }

}
