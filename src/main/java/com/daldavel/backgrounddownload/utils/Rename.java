/*
 * Renames a downloaded file so that its name matches the last path segment of its source URL, and
 * returns the path callers should use afterwards. The file stays in its own directory. A file
 * already holding the target name is deleted first, and the rename is tried up to ten times. Any
 * outcome without a successful rename returns the input path unchanged.
 */
package com.daldavel.backgrounddownload.utils;

import java.io.File;

public class Rename {
    private static final String TAG = "Rename";

    public static String invoke(String url, String filePath) {
        if (url == null || filePath == null)
            return filePath;

        // The text after the last '/' becomes the new name. For example, a url ending in
        // /media/clip.mp4 gives clip.mp4. With no '/', lastIndexOf gives -1, so the whole url is
        // used.
        String name = url.substring(url.lastIndexOf('/') + 1, url.length());
        File oldFile = new File(filePath);

        if (oldFile.getName().equals(name)) {
            Log.d(TAG, "PASSED " + "no need to change " + oldFile.getName() + " → " + name + " ( " + filePath + " )");
            return filePath;
        }

        // The new file is built against the old file's parent, so only the name changes.
        File newFile = new File(oldFile.getParentFile(), name);

        if (oldFile.exists()) {
            if (newFile.exists()) {
                // If the clashing file cannot be removed, the rename is abandoned and the original
                // path is returned.
                boolean deleted = newFile.delete();
                if (!deleted) {
                    Log.d(TAG, "PASSED " + "same name exists " + oldFile.getName() + " → " + name + " ( " + filePath + " )");
                    return filePath;
                } else {
                    Log.d(TAG, "DELETED " + "file deleted. " + filePath);
                }
            }

            // The loop stops at the first success. If all ten attempts fail, filePath keeps its
            // input value.
            for (int i = 0; i < 10; i++) {
                if (oldFile.renameTo(newFile)) {
                    filePath = newFile.getPath();
                    Log.d(TAG, "SUCCEED " + "file rename succeed " + oldFile.getName() + " → " + name + " ( " + filePath + " )");
                    break;
                }
                Log.d(TAG, "FAILED " + "file rename failed " + oldFile.getName() + " → " + name + " ( " + filePath + " )");
            }
        } else {
            Log.d(TAG, "FAILED " + "file not found " + oldFile.getName() + " → " + name + " ( " + filePath + " )");
        }

        return filePath;
    }
}
