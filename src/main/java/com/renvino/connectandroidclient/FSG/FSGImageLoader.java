/*
 * Caches media fetched from the FensaLio data service as files in the app's cache directory, one
 * file per ID, with the extension telling the kind apart: .mp4 video, .png and .jpg images, .pdf
 * attachments. Each helpMeGet method first looks for the cached file and calls the matching
 * get...FromService method only when the file is absent. That method downloads the bytes with
 * ServiceData.GetImage and writes them under the same name, so later calls are served from disk.
 * The is...Cached methods do the same lookup without downloading. Callers must set context and
 * tokenID first, because every path calls context.getCacheDir() and the helpMeGet methods pass the
 * tokenID field to the service.
 */
package com.renvino.connectandroidclient.FSG;

import android.content.Context;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.IFensaLioEvents;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.FensaLio.WebServices.ServiceData.VectorByte;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Sets itself as the event handler on both the ServiceData and Service1 clients it creates, which
 * is why it implements both IFensaLioEvents interfaces.
 */
public class FSGImageLoader implements IFensaLioEvents, com.FensaLio.WebServices.Service1.IFensaLioEvents {

    /**
     * Session token for the service; only the helpMeGet methods read this field, while the
     * get...FromService methods use their own parameter of the same name.
     */
    public String tokenID;
    /**
     * Supplies getCacheDir() for every cache path, so it must be set before any lookup or
     * download.
     */
    public Context context;

    public boolean isVideoCachedWithID(String IDWanted) {
        // An empty ID returns false without touching the file system; otherwise the result is just
        // whether <ID>.mp4 exists in the cache directory.
        if (IDWanted.length() > 0) {
            File VideoCacheFile = new File(context.getCacheDir(), IDWanted + ".mp4");
            if (VideoCacheFile.exists()) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    public File helpMeGetVideoWithID(String IDWanted) {
        if (IDWanted.length() > 0) {
            File imageFile = new File(context.getCacheDir(), IDWanted + ".mp4");
            if (imageFile.exists()) {
                return imageFile;
            }
            else {
                // Cache miss: download now; the result is null when the service returns nothing or
                // storing fails, so callers must handle null.
                imageFile = getVideoFromService(IDWanted,tokenID);
                return imageFile;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Downloads the bytes for IDWanted and stores them as <ID>.mp4 in the cache, returning that
     * file. It returns null when GetImage returns null or throws, or when writing fails. For
     * example, ID "42" ends up as cacheDir/42.mp4. Video comes through the same GetImage call as
     * the images; only the file extension differs.
     */
    public File getVideoFromService(String IDWanted, String tokenID) {
        File imageFile = null;

        VectorByte image;
        byte[] buffer = null;
        ServiceData ws = new ServiceData();
        // Events raised during this request go to this object's callbacks.
        ws.eventHandler = this;

        FileOutputStream fos;


        try {
            image = ws.GetImage(tokenID, IDWanted);
            if (image != null) {
                File cacheFile = new File(context.getCacheDir(), IDWanted + ".mp4");
                try {
                    fos = new FileOutputStream(cacheFile);
                    try {
                        buffer = image.toBytes();
                        fos.write(buffer);
                    } finally {
                        // Closing in finally releases the file handle even when write throws.
                        fos.close();
                    }
                    imageFile = cacheFile;

                } catch (Exception e) {
                    // A failed write deletes the partly written file so that a later exists()
                    // check does not report it as cached.
                    cacheFile.delete();
                    e.printStackTrace();
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageFile;
    }

    /**
     * Same check as isVideoCachedWithID, for <ID>.png.
     */
    public boolean isPNGImageCachedWithID(String IDWanted) {
        if (IDWanted.length() > 0) {
            File imageCacheFile = new File(context.getCacheDir(), IDWanted + ".png");
            if (imageCacheFile.exists()) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Same cache-then-download path as helpMeGetVideoWithID, for <ID>.png.
     */
    public File helpMeGetPNGImageWithID(String IDWanted) {
        if (IDWanted.length() > 0) {
            File imageFile = new File(context.getCacheDir(), IDWanted + ".png");
            if (imageFile.exists()) {
                return imageFile;
            }
            else {
                imageFile = getPNGImageFromService(IDWanted,tokenID);
                return imageFile;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Same download-and-store steps as getVideoFromService, writing <ID>.png.
     */
    public File getPNGImageFromService(String IDWanted, String tokenID) {
        File imageFile = null;

        VectorByte image;
        byte[] buffer = null;
        ServiceData ws = new ServiceData();
        ws.eventHandler = this;

        FileOutputStream fos;


        try {
            image = ws.GetImage(tokenID, IDWanted);
            if (image != null) {
                File cacheFile = new File(context.getCacheDir(), IDWanted + ".png");
                try {
                    fos = new FileOutputStream(cacheFile);
                    try {
                        buffer = image.toBytes();
                        fos.write(buffer);
                    } finally {
                        fos.close();
                    }
                    imageFile = cacheFile;

                } catch (Exception e) {
                    cacheFile.delete();
                    e.printStackTrace();
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageFile;
    }

    /**
     * Same check, for <ID>.jpg.
     */
    public boolean isImageCachedWithID(String IDWanted) {
        if (IDWanted.length() > 0) {
            File imageCacheFile = new File(context.getCacheDir(), IDWanted + ".jpg");
            if (imageCacheFile.exists()) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }

    }

    /**
     * Same cache-then-download path, for <ID>.jpg.
     */
    public File helpMeGetImageWithID(String IDWanted) {
        if (IDWanted.length() > 0) {
            File imageFile = new File(context.getCacheDir(), IDWanted + ".jpg");
            if (imageFile.exists()) {
                return imageFile;
            }
            else {
                imageFile = getImageFromService(IDWanted,tokenID);
                return imageFile;
            }
        }
        else {
            return null;
        }
    }

    //fetches the user from the service and returns it as a JSON string
    public String getAndCacheUser(String tokenID, String UserTokenID) {

        // Starts as an empty object, so a failed GetUser call or an unparseable reply still
        // returns "{}" rather than null; nothing is written to the cache directory.
        JSONObject UserJson = new JSONObject();
        Service1 service = new Service1();
        service.eventHandler = this;

        try {
            UserJson = new JSONObject(service.GetUser(tokenID, UserTokenID));
        } catch (Exception e) {
            e.printStackTrace();
        }


        return UserJson.toString();

    }


    /**
     * Same download-and-store steps, writing <ID>.jpg.
     */
    public File getImageFromService(String IDWanted, String tokenID) {
        File imageFile = null;

        VectorByte image;
        byte[] buffer = null;
        ServiceData ws = new ServiceData();
        ws.eventHandler = this;

        FileOutputStream fos;


        try {
            image = ws.GetImage(tokenID, IDWanted);
            if (image != null) {
                File cacheFile = new File(context.getCacheDir(), IDWanted + ".jpg");
                try {
                    fos = new FileOutputStream(cacheFile);
                    try {
                        buffer = image.toBytes();
                        fos.write(buffer);
                    } finally {
                        fos.close();
                    }
                    imageFile = cacheFile;

                } catch (Exception e) {
                    cacheFile.delete();
                    e.printStackTrace();
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageFile;
    }

    public boolean isAttachmentCachedWithID(String IDWanted) {
        if (IDWanted.length() > 0) {
            File imageCacheFile = new File(context.getCacheDir(), IDWanted + ".pdf");
            if (imageCacheFile.exists()) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Cache-then-download for <ID>.pdf attachments, using the tokenID field for the download.
     */
    public File helpMeGetAttachmentWithID(String IDWanted) {
        File imageFile = new File(context.getCacheDir(), IDWanted + ".pdf");
        if (imageFile.exists()) {
            return imageFile;
        }
        else {
            imageFile = getAttachmentFromService(IDWanted,tokenID);
            return imageFile;
        }
    }

    /**
     * Downloads through the same GetImage call and writes <ID>.pdf. If GetImage returns null,
     * toBytes throws, the inner catch logs it, and the result stays null.
     */
    public File getAttachmentFromService(String IDWanted, String tokenID) {
        File imageFile = null;

        VectorByte image;
        byte[] buffer = null;
        ServiceData ws = new ServiceData();
        ws.eventHandler = this;

        FileOutputStream fos;


        try {
            image = ws.GetImage(tokenID, IDWanted);
            File cacheFile = new File(context.getCacheDir(), IDWanted + ".pdf");
            try {
                buffer = image.toBytes();
                fos = new FileOutputStream(cacheFile);
                fos.write(buffer);
                fos.close();
                imageFile = cacheFile;

            } catch (Exception e) {
                e.printStackTrace();
            }



        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageFile;
    }

    public void clearOutImagesOver90DaysOld() {

    }

    /**
     * All four callbacks have empty bodies, so service events raised during the downloads and the
     * GetUser call have no effect here; results come only from the return values.
     */
    @Override
    public void FensaLioFinishedWithException(Exception ex) {

    }

    @Override
    public void FensaLioFinished(String methodName, Object Data) {

    }

    @Override
    public void FensaLioStartedRequest() {

    }

    @Override
    public void FensaLioEndedRequest() {

    }
}
