/*
 * Adapts Glide's SimpleTarget to a callback that also receives a tag fixed when the target is
 * built. When Glide calls onResourceReady or onLoadFailed, each forwards the resource or error
 * plus that tag to the callback. With a null callback, results are simply dropped.
 */
package com.lanlefen.nlib.utils.glide;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Glide target that hands the result to a callback together with a tag given at creation, so the
 * callback can tell which request (e.g. which device) the image belongs to. Loads at the original
 * size.
 */
public class GlideSimpleTarget extends SimpleTarget<GlideDrawable> {
    private String mTag;
    private OnResourReadyCallBack mCallBack;

    public GlideSimpleTarget(String tag, OnResourReadyCallBack callBack) {
        super();
        mTag = tag;
        mCallBack = callBack;
    }

    @Override
    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
        if (mCallBack != null) {
            mCallBack.onResourceReady(resource, glideAnimation, mTag);
        }
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        // The superclass handler runs before the callback is told of the failure.
        super.onLoadFailed(e, errorDrawable);
        if (mCallBack != null) {
            mCallBack.onLoadFailed(e, errorDrawable, mTag);
        }
    }

    /**
     * Both methods get the same tag, so one callback instance can serve many targets and tell
     * their results apart.
     */
    public interface OnResourReadyCallBack {
        void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation, String tag);

        void onLoadFailed(Exception e, Drawable errorDrawable, String tag);
    }
}
