/*
 * Decodes images from resources or files at reduced memory cost and scales them to an exact size.
 * Each decode reads only the bounds first, then picks a power-of-two sample factor with
 * calculateInSampleSize and decodes at that factor. createScaleBitmap then stretches the result to
 * the requested width and height and recycles the intermediate bitmap. Failures are logged and the
 * methods return null.
 */
package com.lanlefen.nlib.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Keeps doubling while both the halved height and the halved width, divided by the factor,
     * still exceed the request. For 4000x3000 with a 500x500 request, the halves are 2000x1500;
     * the factor goes 1, 2, 4 and stops when 2000/4 = 500 is no longer above 500. A factor of 4
     * decodes at 1000x750.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            inSampleSize = 1;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        } else {
            inSampleSize = 1;
        }
        return inSampleSize;
    }

    /**
     * Scales to exactly width by height without filtering, ignoring aspect ratio. When a new
     * bitmap is produced the original is recycled, so callers must not use orgBitmap afterwards.
     */
    public static Bitmap createScaleBitmap(Bitmap orgBitmap, int width, int height) {
        Bitmap bitmap = Bitmap.createScaledBitmap(orgBitmap, width, height, false);
        if (orgBitmap != bitmap) {
            orgBitmap.recycle();
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
            // memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            LogUtil.localLog(Integer.valueOf(reqWidth), Integer.valueOf(reqHeight), Integer.valueOf(options.inSampleSize), Integer.valueOf(options.outWidth), Integer.valueOf(options.outHeight));
            options.inJustDecodeBounds = false;
            bitmap = createScaleBitmap(BitmapFactory.decodeResource(res, resId, options), reqWidth, reqHeight);
        } catch (Exception e) {
            LogUtil.e("decodeSampledBitmapFromResource", e);
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmapFromFd(String pathName, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            bitmap = createScaleBitmap(BitmapFactory.decodeFile(pathName, options), reqWidth, reqHeight);
            LogUtil.localLog(Integer.valueOf(reqWidth), Integer.valueOf(reqHeight), Integer.valueOf(options.inSampleSize), Integer.valueOf(bitmap.getByteCount()), Integer.valueOf(bitmap.getWidth()), Integer.valueOf(bitmap.getHeight()));
        } catch (Exception e) {
            LogUtil.e("decodeSampledBitmapFromFd", e);
        }
        return bitmap;
    }
}
