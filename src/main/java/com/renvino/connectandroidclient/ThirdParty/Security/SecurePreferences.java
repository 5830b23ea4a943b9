package com.renvino.connectandroidclient.ThirdParty.Security;

import android.content.Context;

/**
 * SharedPreferences whose keys and values are kept encrypted in the app's private storage, as
 * provided by the secure-preferences library.
 */
public class SecurePreferences extends com.securepreferences.SecurePreferences {

    public SecurePreferences(Context context) {
        super(context);
    }
}
