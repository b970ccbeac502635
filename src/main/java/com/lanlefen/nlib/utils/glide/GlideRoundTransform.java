/*
 * Rounds bitmap corners, both for Glide and for direct callers. The transform hook and the static
 * roundCrop each make a target bitmap and hand it with the source to drawRound. drawRound fills
 * the target with the source through a scaled shader but paints only a rounded rectangle, so the
 * corners stay transparent. The transform path keeps the source's own size and ignores Glide's
 * outWidth and outHeight, relying on an earlier crop.
 */
package com.lanlefen.nlib.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that rounds the corners of the (already cropped) bitmap. radius is in px.
 */
public class GlideRoundTransform extends BitmapTransformation {
    private float mRadius;

    public GlideRoundTransform(Context context, float radius) {
        super(context);
        mRadius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) return null;
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // The output takes the incoming bitmap's size, not outWidth/outHeight; ARGB_8888 is needed
        // so the unpainted corners can be transparent.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // pool.get 返回的是透明位图
        if (result == null) {
            // When the pool has no bitmap of this size and config, a fresh one is allocated
            // instead.
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        drawRound(toTransform, result, mRadius);
        return result;
    }

    @Override
    public String getId() {
        // Glide keys cached results by this id, so radii that round to the same whole pixel share
        // a cache entry; e.g. 7.6 and 8.4 both end in 8.
        return getClass().getName() + Math.round(mRadius);
    }

    /**
     * A new width x height bitmap holding src scaled and centre-cropped to fill it, with corners
     * rounded by radius px. A width or height of 0 or less keeps src's size. src is left as is.
     */
    public static Bitmap roundCrop(Bitmap src, int width, int height, float radius) {
        if (src == null) return null;
        // For instance, roundCrop(src, 0, 200, r) ignores the 200 and uses src's full width and
        // height.
        if (width <= 0 || height <= 0) {
            width = src.getWidth();
            height = src.getHeight();
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawRound(src, result, radius);
        return result;
    }

    private static void drawRound(Bitmap src, Bitmap dst, float radius) {
        int width = dst.getWidth();
        int height = dst.getHeight();
        // centre crop: scale so src covers dst, then centre the overflow
        float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Example: a 400x200 source into a 100x100 target gives scale max(0.25, 0.5) = 0.5, so the
        // image becomes 200x100. It then shifts by (100 - 200) / 2 = -50 in x so the middle shows,
        // and by 0 in y.
        matrix.postTranslate((width - src.getWidth() * scale) / 2f, (height - src.getHeight() * scale) / 2f);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The shader maps the source through this matrix, so the round rect drawn below paints
        // cropped pixels without making a scaled copy.
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        Canvas canvas = new Canvas(dst);
        // Only the rounded rectangle is painted, so the corner pixels keep the target's initial
        // transparency.
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
    }
}
