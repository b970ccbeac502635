/*
 * Builds one page per AlbumBean in a ViewPager, using a photo controller for type 0 and a video
 * controller for any other type. Each page view is created fresh, added to the container, and
 * returned as its own page key. destroyItem removes it again, so no views are reused. A single
 * click listener set on the adapter gets the page view for photo taps, video taps and some video
 * info events.
 */
package com.lanlefen.ultrastream.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.videoview.NVideoView;
import com.lanlefen.ultrastream.db.bean.AlbumBean;
import com.lanlefen.ultrastream.ui.view.AlbumPhotoViewController;
import com.lanlefen.ultrastream.ui.view.AlbumVideoViewController;

import java.util.ArrayList;

/**
 * 实现相册里，图片、视频之间，通过滑动翻页
 */

public class AlbumDetailPagerAdapter extends PagerAdapter {
	// 显示数据列表
	private ArrayList<AlbumBean> mData = null;
	private View.OnClickListener listener;

	public AlbumDetailPagerAdapter() {
	}

	/**
	 * Keeps the caller's list, not a copy, and does not notify the pager, so the caller must call
	 * notifyDataSetChanged.
	 */
	public void setItems(ArrayList<AlbumBean> data) {
		mData = data;
	}

	/**
	 * Throws a NullPointerException if called before setItems.
	 */
	public AlbumBean getItemData(int position) {
		return mData.get(position);

	}

	public ArrayList<AlbumBean> getData() {
		return mData;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Works because instantiateItem returns the page view itself as the key.
		return arg0 == arg1;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		final AlbumBean bean = mData.get(position);
		View view;
		if (bean.getType() == 0) {
			AlbumPhotoViewController controller = new AlbumPhotoViewController(container.getContext());
			container.addView(controller);
			view = controller;
			controller.setVideoImagePath(bean.getPath());
			controller.setOnClickListener(listener);
		} else {
			final AlbumVideoViewController video = new AlbumVideoViewController(container.getContext());
			container.addView(video);
			view = video;
			// Passes the video controller itself to the listener, not the child view that was
			// tapped.
			video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onClick(video);
				}
			});
			video.setVideoImagePath(bean.getPath());
			video.setOnVideoViewControllerListener(new AlbumVideoViewController.OnVideoViewControllerListener() {
				@Override
				public boolean onInfo(NVideoView NVideoView, int what) {
					// On info code 10004, if the player already has a path, controls follow the
					// play button's checked state and false is returned. With no path yet, it
					// loads the bean's path, shows the controls and returns true. Both branches
					// notify the listener.
					if (what == 10004) {
						if (!TextUtils.isEmpty(NVideoView.getVideoPath())) {
							if (video.getPlay().isChecked()) {
								//已经选中.表明是播放状态
								video.show();
							} else {
								//没有选中,表明是暂停状态
								video.hide();
							}
							if (listener != null)
								listener.onClick(video);
							return false;
						} else {
							NVideoView.setVideoPath(bean.getPath(), 3);
							video.show();
							if (listener != null) {
								listener.onClick(video);
							}
							return true;
						}
					}
					return false;
				}

				@Override
				public boolean onError(NVideoView NVideoView, int what, int extra) {
					return false;
				}
			});
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		LogUtil.start();
		// The object is the view returned by instantiateItem, so removing it undoes the addView
		// done there.
		container.removeView((View) object);
		LogUtil.end();
	}

}
