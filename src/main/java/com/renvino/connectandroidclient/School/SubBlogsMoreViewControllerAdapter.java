/*
 * Declares an empty class with no fields or methods.
 */
package com.renvino.connectandroidclient.School;

public class SubBlogsMoreViewControllerAdapter {
}
