/*
 * Holds app-wide names and switches, and builds photo and video file names from the current time.
 * The video name just built is kept as shared state that other code can read back and clear.
 */
package com.lanlefen.ultrastream.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Constants {

    /**
     * 相册目录名, under the external storage root (AndroidUtil.getFilePath).
     */
    public static final String ALBUM = "UltraStream";

    /**
     * FileProvider authority; must equal the provider's android:authorities in the manifest.
     */
    public static final String FILE_PROVIDER = "com.lanlefen.ultrastream.fileprovider";

    /**
     * true: app updates are downloaded in the browser from the update host; false: Google Play.
     */
    public static final boolean isLocal = true;

    public static final String YOUTUBE_CLIENT_ID = "YOUR_YOUTUBE_CLIENT_ID";
    public static final String YOUTUBE_CLIENT_SECRET = "YOUR_YOUTUBE_CLIENT_SECRET";
    /**
     * Put before a YouTube refresh token so the stored token says where it came from.
     */
    public static final String YOUTUBE_CLIENT_TOKEN_START = "youtube:";

    private static final String IMAGE_PREFIX = "IMG_";
    private static final String IMAGE_SUFFIX = ".jpg";
    private static final String VIDEO_PREFIX = "VID_";
    private static final String VIDEO_SUFFIX = ".mp4";

    /**
     * Name of the video being recorded, null when none.
     */
    private static String currentVideoName = null;

    /**
     * A new formatter per call, so no formatter is shared between threads; names are unique only
     * to the millisecond.
     */
    private static String getTimeName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * New photo name from the current time, e.g. IMG_20240101_120000_123.jpg.
     */
    public static String getNextImageName() {
        // Not synchronized: it touches no shared state.
        return IMAGE_PREFIX + getTimeName() + IMAGE_SUFFIX;
    }

    /**
     * New video name from the current time, e.g. VID_20240101_120000_123.mp4; it becomes the
     * current one.
     */
    public static synchronized String getNextVideoName() {
        // Synchronized like its getter and remover, so all three share one lock and a name set on
        // one thread is seen by the others.
        currentVideoName = VIDEO_PREFIX + getTimeName() + VIDEO_SUFFIX;
        return currentVideoName;
    }

    /**
     * The name last given by getNextVideoName, or null after removeCurrentVideoName.
     */
    public static synchronized String getCurrentVideoName() {
        return currentVideoName;
    }

    public static synchronized void removeCurrentVideoName() {
        // After this, getCurrentVideoName returns null until the next getNextVideoName.
        currentVideoName = null;
    }
}
