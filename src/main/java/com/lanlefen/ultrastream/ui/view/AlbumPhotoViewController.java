/*
 * Shows one photo file fitted into the page with Glide, and loads it again from the same path
 * after a configuration change.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;

/**
 * Photo page of the album detail pager: the photo fitted into the page. A tap reaches the click
 * listener with this view (not an AlbumVideoViewController), which toggles the action bar.
 */
public class AlbumPhotoViewController extends FrameLayout {
    private ImageView mPhotoImage;
    /**
     * Never null; kept so the reload after rotation loads the same file again.
     */
    private String photoPath = "";

    public AlbumPhotoViewController(Context context) {
        super(context);
        initView(context);
    }

    public AlbumPhotoViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mPhotoImage = new ImageView(context);
        mPhotoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is not clickable, so taps fall through to this view's click listener.
        addView(mPhotoImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the photo file at this path (name kept from AlbumVideoViewController).
     */
    public void setVideoImagePath(String path) {
        LogUtil.d(path);
        photoPath = path == null ? "" : path;
        loadImage();
    }

    private void loadImage() {
        // No disk cache: a file under the same path may have been replaced.
        Glide.with(getContext())
                .load(photoPath)
                .placeholder(R.drawable.alum_error_image)
                .error(R.drawable.alum_error_image)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(mPhotoImage);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reload after the rotation so the photo is decoded for the new page size.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loadImage();
            }
        }, 100);
    }
}
