/*
 * Declares an empty class with no fields or methods.
 */
package com.renvino.connectandroidclient.Popovers;

public class ContactStaffChooserPopoverViewController {
}
