/*
 * Shared string keys: a preference flag for the token upload and a local broadcast action.
 */
package com.renvino.connectandroidclient.GCM;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
