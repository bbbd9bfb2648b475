/*
 * Holds request options that apply copies onto a DownloadManager.Request together with the
 * destination URI, so one settings object can configure many requests.
 */
package com.daldavel.backgrounddownload.utils;

import android.app.DownloadManager;
import android.net.Uri;

public class DownloadManagerRequestSetting {
    /**
     * -1 sets every bit of the network-type mask, so every network flag is included.
     */
    public int allowedNetworkType = -1;
    public boolean allowedOverMetered = true;
    public boolean allowedOverRoaming = true;
    public String description = null;
    public String mimeType = null;
    /**
     * Shown while the download runs.
     */
    public int notificationVisibility = DownloadManager.Request.VISIBILITY_VISIBLE;
    public String title = null;

    /**
     * Every field is pushed on each call, including a null title, description or MIME type.
     */
    public void apply(DownloadManager.Request req, Uri destUri) {
        req.setDestinationUri(destUri);
        req.setAllowedNetworkTypes(this.allowedNetworkType);
        req.setAllowedOverMetered(this.allowedOverMetered);
        req.setAllowedOverRoaming(this.allowedOverRoaming);
        req.setDescription(this.description);
        req.setMimeType(this.mimeType);
        req.setNotificationVisibility(this.notificationVisibility);
        req.setTitle(this.title);
    }
}
