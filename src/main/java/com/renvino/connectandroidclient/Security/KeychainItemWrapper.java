/*
 * Declares an empty class with no fields or methods.
 */
package com.renvino.connectandroidclient.Security;

public class KeychainItemWrapper {
}
