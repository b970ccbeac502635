/*
 * Shows one photo or video full screen in a ViewPager that pages over the list for the chosen
 * filter, with a title and share/delete bars that a tap hides or shows. The item in bean is the
 * anchor: initData reads it from the intent, updateViewPage finds it in the list and reads it back
 * from the page actually shown, and onPageSelected keeps it in step. As a result, share, delete
 * and the existence check always act on the visible item. While the screen is resumed, message
 * 2009 checks every second that the file still exists and closes the screen once it is gone; a
 * folder change (2000) reloads the list at the same index.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.MediaFile;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.AlbumBean;
import com.lanlefen.ultrastream.ui.adapter.AlbumDetailPagerAdapter;
import com.lanlefen.ultrastream.ui.biz.BizAlbum;
import com.lanlefen.ultrastream.ui.view.AlbumVideoViewController;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.util.ArrayList;

/**
 * 详情界面
 */
public class AlbumDetailActivity extends SettingBaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {
    private BizAlbum mbiz;
    private ViewPager photoPager;
    private AlbumDetailPagerAdapter photoAapter;
    /**
     * Chooses which list is paged: 0 for all, 1 for photos, 2 for videos. It is read from the
     * intent and is not changed here.
     */
    private int albumType = 0;//0.all 1.photo 2.video
    private TextView titleTextView;
    private AlbumBean bean;//原有界面对应的数据
    /**
     * When true, the title shows the current item's name instead of the filter name.
     */
    private boolean showName = false;
    private View portActionView;
    private View landActionView;
    private View titleView;
    private View titleLayout;

    @Override
    protected void initData() {
        isSettingsUI = false;
        fullScreen();
        bean = (AlbumBean) getIntent().getSerializableExtra("key.media.album.bean");
        mbiz = new BizAlbum(this);
        if (bean == null) {
            bean = (AlbumBean) getIntent().getSerializableExtra(
                    "key.media.album.bean");
        }
        albumType = getIntent()
                .getIntExtra("key.media.album.type", 0);
        showName = getIntent().getBooleanExtra(
                "key.media.album.title.type", false);

    }

    @Override
    protected void initView() {
        setContentView(R.layout.album_detail_activity);
        UiUtil.getInstance().setStatusBarColor(this);
        initTitle();
        initPortView();
        initLandView();
        photoPager = (ViewPager) findViewById(R.id.album_detail_photo_page);
        photoPager.addOnPageChangeListener(this);
    }

    private void initTitle() {
        titleLayout = findViewById(R.id.title_layout);
        titleView = findViewById(R.id.title_view);
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        titleTextView = (TextView) findViewById(R.id.middle_title);
    }

    /**
     * 初始化横屏下的分享和删除按钮
     */
    private void initLandView() {
        landActionView = findViewById(R.id.album_detail_action_land_ll);
        findViewById(R.id.album_detail_share_land_iv).setOnClickListener(this);
        findViewById(R.id.album_detail_delete_land_iv).setOnClickListener(this);
    }

    /**
     * 初始化竖屏下的分享和删除按钮
     */
    private void initPortView() {
        portActionView = findViewById(R.id.album_detail_action_port_ll);
        findViewById(R.id.album_detail_share_port_iv).setOnClickListener(this);
        findViewById(R.id.album_detail_delete_port_iv).setOnClickListener(this);
    }

    /**
     * 通过数据更新UI
     *
     * @return 当前UI是否有未保存的动作，默认不考虑按返回键是否可以退出当前activity
     */
    @Override
    protected boolean upDateViewByData() {
        // Any other albumType leaves the pager unset, and the method returns false in every case.
        switch (albumType) {
            case 0:
                if (showName) {
                    titleTextView.setText(bean.getName());
                } else {
                    titleTextView.setText(R.string.album);
                }
                ArrayList<AlbumBean> dataList = mbiz.getAllData();
                int pos = mbiz.getPosition(dataList, bean);
                updateViewPage(dataList, pos);
                break;
            case 1:
                if (showName) {
                    titleTextView.setText(bean.getName());
                } else {
                    titleTextView.setText(R.string.photo);
                }
                ArrayList<AlbumBean> dataList2 = mbiz.getPhotoData();
                updateViewPage(dataList2, mbiz.getPosition(dataList2, bean));
                break;
            case 2:
                if (showName) {
                    titleTextView.setText(bean.getName());
                } else {
                    titleTextView.setText(R.string.video);
                }
                ArrayList<AlbumBean> dataList3 = mbiz.getVideoData();
                updateViewPage(dataList3, mbiz.getPosition(dataList3, bean));
                break;
        }
        return false;
    }

    /**
     * The title's visibility records whether the bars are shown; refreshConfigUI copies it onto
     * the bar for the current orientation.
     */
    private void hideActionView() {
        titleView.setVisibility(View.GONE);
        landActionView.setVisibility(View.GONE);
        portActionView.setVisibility(View.GONE);
    }

    private void showActionView() {
        titleView.setVisibility(View.VISIBLE);
        // The orientation decides which of the two action bars appears.
        refreshConfigUI(getResources().getConfiguration());
    }

    @Override
    protected void onResume() {
        super.onResume();
        String path = bean == null ? "" : bean.getPath();
        // An empty path (no bean) or a missing file closes the screen at once. Otherwise the
        // one-second check starts, and any pending check is removed first so two loops never run.
        if (!TextUtils.isEmpty(path) && MediaFile.isExist(path)) {
            if (getHandler() != null) {
                // 每秒检查一次文件是否还存在
                getHandler().removeMessages(2009);
                getHandler().sendEmptyMessageDelayed(2009,
                        1000);
            }
        } else {
            UiUtil.showToast(getString(R.string.album_file_n_exist));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the existence check so it does not fire while the screen is hidden.
        getHandler().removeMessages(2009);
    }

    private void updateViewPage(ArrayList<AlbumBean> dataList, int pos) {
        if (dataList.size() > 0) {
            // Clamps the requested index into the list: with 5 items, 7 becomes 4 and -1 becomes
            // 0.
            pos = pos < dataList.size() ? pos : dataList.size() - 1;
            pos = pos >= 0 ? pos : 0;
            showActionView();
            // A new adapter is built on every call, so the pager is fully rebound to the new list.
            photoAapter = new AlbumDetailPagerAdapter();
            photoAapter.setItems(dataList);
            photoAapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a video, the bars follow the video's controls. If the controls were
                    // showing, both are hidden, otherwise both are shown, and hideOrShow then
                    // flips the controls.
                    if (v instanceof AlbumVideoViewController) {// 说明是视频
                        AlbumVideoViewController item = (AlbumVideoViewController) v;
                        if (item.isShow()) {// 此时如果是显示的
                            hideActionView();
                        } else {
                            showActionView();
                        }
                        item.hideOrShow();// 刚好相反
                    } else {
                        // For any other item, the bars toggle according to the title's current
                        // visibility.
                        if (titleView.getVisibility() == View.VISIBLE) {
                            hideActionView();
                        } else {
                            showActionView();
                        }
                    }
                }
            });
            photoPager.setAdapter(photoAapter);
            // Jumps to the page without animation, then reads the item back so bean matches what
            // is displayed after clamping.
            photoPager.setCurrentItem(pos, false);
            bean = photoAapter.getItemData(pos);
        } else {
            try {
                photoAapter.notifyDataSetChanged();
                finish();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2000: // 相册文件夹发生变化
                // The index is taken from the old list before the reload, so after a deletion the
                // neighbour at that index is shown. For example, deleting item 4 of 5 leaves a
                // list of 4, and the clamp lands on index 3.
                int pos = mbiz.getPosition(photoAapter.getData(), bean);
                mbiz.refreshData();
                switch (albumType) {
                    case 0:
                        titleTextView.setText(R.string.album);
                        updateViewPage(mbiz.getAllData(), pos);
                        break;
                    case 1:
                        titleTextView.setText(R.string.photo);
                        updateViewPage(mbiz.getPhotoData(), pos);
                        break;
                    case 2:
                        titleTextView.setText(R.string.video);
                        updateViewPage(mbiz.getVideoData(), pos);
                        break;
                }
                break;
            case 2009: // 检查文件是否还存在
                // Each check schedules the next one after 1000 ms. A null bean or a missing file
                // ends the loop with a toast and closes the screen.
                if (bean != null && MediaFile.isExist(bean.getPath())) {
                    if (getHandler() != null) {
                        getHandler().removeMessages(2009);
                        getHandler().sendEmptyMessageDelayed(2009,
                                1000);
                    }
                } else {
                    UiUtil.showToast(getString(R.string.album_file_n_exist));
                    finish();
                }
                break;
            default:
                return super.handleMessage(msg);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.d("");
        super.onSaveInstanceState(outState);
        // Stores the currently shown item under the same key that the intent extra uses.
        outState.putSerializable("key.media.album.bean", bean);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_back_iv) {
            finish();
        } else if (id == R.id.album_detail_delete_land_iv
                || id == R.id.album_detail_delete_port_iv) {
            // Any playing video is stopped before the current item is deleted or shared. Delete
            // failures, including a missing bean, are only logged.
            AlbumVideoViewController.sendStopVideoBroadCast();
            try {
                mbiz.delete(bean.getPath());
            } catch (Exception e) {
                LogUtil.d("catch Exception");
            }
        } else if (id == R.id.album_detail_share_land_iv
                || id == R.id.album_detail_share_port_iv) {
            AlbumVideoViewController.sendStopVideoBroadCast();
            mbiz.shareSingle(bean);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps bean on the visible page so later share, delete and file checks target it, and
        // stops playback on every page change.
        bean = photoAapter.getItemData(position);
        if (showName) {
            titleTextView.setText(bean.getName());
        }
        // 切换页面时停止视频播放
        AlbumVideoViewController.sendStopVideoBroadCast();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d("" + newConfig.orientation);
        refreshConfigUI(newConfig);
    }

    /**
     * 根据有无title分别设置横竖屏操作按钮的可见性
     *
     * @param newConfig
     */
    private void refreshConfigUI(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landActionView.setVisibility(View.GONE);
            // The bar for the current orientation copies the title's visibility, so bars hidden by
            // a tap stay hidden after rotation; the other bar is always gone.
            portActionView.setVisibility(titleView.getVisibility());
            setTitleLayoutBg();
        } else {
            landActionView.setVisibility(titleView.getVisibility());
            portActionView.setVisibility(View.GONE);
            setTitleLayoutBg();
        }
        // The delete dialog is also reloaded after the layout change.
        mbiz.reloadDeleteDialog();
    }

    /**
     * 设置标题栏背景：横屏背景色为半透明黑色，竖屏背景色为灰色
     */
    private void setTitleLayoutBg() {
        if (UiUtil.getInstance().isLandscape(getResources().getConfiguration())) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.color_4d000000));
        } else {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.color_393939));
        }
    }

    @Override
    public void handleNetWork(int netValue) {

    }
}
