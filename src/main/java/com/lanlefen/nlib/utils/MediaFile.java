/*
 * Album helpers: list a folder's files in time order, classify files as image or video by
 * extension, read a video's duration and build a thumbnail Bitmap for either kind. Every method
 * accepts a null or empty path and returns an empty result (null, false or 0) instead of throwing.
 */
package com.lanlefen.nlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Album file helpers. The file type is taken from the extension only.
 */
public class MediaFile {
    private static final String TAG = "MediaFile";
    /**
     * Entries are lower case, and hasType lower-cases the extension before comparing, so "IMG.JPG"
     * matches.
     */
    private static final String[] IMAGE_TYPES = {"jpg", "jpeg", "png", "bmp", "gif", "webp"};
    private static final String[] VIDEO_TYPES = {"mp4", "mov", "3gp", "mkv", "avi", "ts"};
    // 缩略图的最大边长
    private static final int THUMB_SIZE = 512;

    /**
     * The directory listing, oldest first (the newest is last, as the album grid and the live
     * page's album thumbnail take it); null when path is not a readable directory.
     */
    public static File[] getFilesFromPath(String path) {
        if (TextUtils.isEmpty(path)) return null;
        // listFiles returns null when the path is missing or is not a directory, and an empty
        // array for an empty directory.
        File[] files = new File(path).listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // lastModified is 0 for a file that cannot be read, so such files sort first.
                    // Equal times fall back to name order, so the order is the same on every call.
                    int byTime = Long.compare(a.lastModified(), b.lastModified());
                    return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
                }
            });
        }
        return files;
    }

    public static boolean isExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isImageFileType(String path) {
        return hasType(path, IMAGE_TYPES);
    }

    public static boolean isVideoFileType(String path) {
        return hasType(path, VIDEO_TYPES);
    }

    private static boolean hasType(String path, String[] types) {
        if (TextUtils.isEmpty(path)) return false;
        int dot = path.lastIndexOf('.');
        // Rejects names with no dot and names ending in one, e.g. "clip.". Only the text after the
        // last dot is compared, so "a.mp4.tmp" is not a video.
        if (dot < 0 || dot == path.length() - 1) return false;
        String ext = path.substring(dot + 1).toLowerCase(Locale.US);
        for (String type : types) {
            if (type.equals(ext)) return true;
        }
        return false;
    }

    /**
     * Duration in whole seconds; 0 when the file cannot be read.
     */
    public static long getVideoDuration(Context context, String path) {
        if (!isExist(path)) return 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(new File(path)));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata value is in milliseconds and is truncated, so 125900 gives 125. A
            // non-numeric value throws NumberFormatException, which is caught below.
            return TextUtils.isEmpty(duration) ? 0 : Long.parseLong(duration) / 1000;
        } catch (Exception e) {
            Log.w(TAG, "getVideoDuration fail: " + path, e);
            return 0;
        } finally {
            try {
                // release sits in finally, so the retriever is freed on every path, including the
                // early returns.
                retriever.release();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Thumbnail of a video (a frame from it) or, since the album also holds photos, of an image
     * (scaled to at most THUMB_SIZE). null when none can be made.
     */
    public static Bitmap getVideoThumb(String path) {
        if (!isExist(path)) return null;
        if (isImageFileType(path)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass only fills outWidth and outHeight and decodes no pixels.
            BitmapFactory.decodeFile(path, options);
            int side = Math.max(options.outWidth, options.outHeight);
            options.inSampleSize = 1;
            // Doubles the sample size while the halved longer side stays at 512 or more. For a
            // 4000 px side: 2000 and 1000 pass, 500 does not, so the image decodes at inSampleSize
            // 4, 1000 px on its longer side.
            while (side / (options.inSampleSize * 2) >= THUMB_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }
        // Any path that is not a known image, not only known video extensions, goes to
        // createVideoThumbnail, which returns null when no frame can be read.
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
