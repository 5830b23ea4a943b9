/*
 * Hands a bitmap with its title and description to MediaStore's insertImage, returning the stored
 * image's URI string, or null when the insert fails.
 */
package com.renvino.connectandroidclient.ThirdParty;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Saves a bitmap into the device's image gallery.
 */
public class SaveImage {

    public static String insertImage(ContentResolver contentResolver, Bitmap source, String title, String description) {
        return MediaStore.Images.Media.insertImage(contentResolver, source, title, description);
    }
}
