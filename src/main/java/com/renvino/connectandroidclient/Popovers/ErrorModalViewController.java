/*
 * Declares an Activity subclass that adds nothing to Activity.
 */
package com.renvino.connectandroidclient.Popovers;

import android.app.Activity;

public class ErrorModalViewController extends Activity {
}
