/*
 * Shows the album folder's photos and videos in a grid. In browse mode a tap opens an item; in
 * edit mode several items can be chosen and then shared or deleted. Three switches pick the filter
 * (all, photo, video), BizAlbum supplies the filtered lists, and upDateViewByData rebuilds the
 * title, buttons and adapter from the two mode fields, albumType and actionType. The folder
 * watcher posts codes to handleMessage, which reloads the data and returns to browse mode.
 * Scrolling to the end is message 2001, and 300 ms later message 2002 reveals the adapter's bottom
 * item.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.AlbumBean;
import com.lanlefen.ultrastream.ui.adapter.AlbumAdapter;
import com.lanlefen.ultrastream.ui.biz.BizAlbum;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.Constants;
import com.lanlefen.ultrastream.utils.SDCardListener;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.util.ArrayList;
import java.util.List;

//相册界面
public class AlbumActivity extends SettingBaseActivity implements View.OnClickListener,
        SwitchButton.OnCheckedChangeListener, AlbumAdapter.OnAlbumClickListener {
    private TextView titleTextView;
    private ImageView leftImageView;
    private TextView rightTextView;
    /**
     * Also the index into sbs, whose order is all, photo, video, so the switch at this index is
     * the one shown as checked.
     */
    private int albumType = 0; //0.all 1.photo 2.video
    protected RecyclerView albumGrid;
    private AlbumAdapter albumAdapter;
    private BizAlbum mbiz;
    /**
     * Whether the next refresh scrolls to the last item; onResume clears it when the data is
     * unchanged so the scroll position is kept.
     */
    private boolean gotoBottom = true;
    private List<SwitchButton> sbs = new ArrayList<>();
    private ImageView shareiv;
    private ImageView deleteiv;
    private int actionType = 0; // 0 浏览 。1 编辑相册。
    /**
     * Grid span count and the width of the footer cell; a value of 6 belongs to the landscape
     * subclass.
     */
    protected int gridColumns = 3;
    private SDCardListener sdCardListener;

    @Override
    protected void initData() {
        isSettingsUI = false;
        mbiz = new BizAlbum(this);
        sbs = new ArrayList<SwitchButton>();
        Point p = AndroidUtil.getDeviceSize(this);
        // The shorter screen side is used so the result does not depend on orientation: 1080x2340
        // gives 1080 and 4 columns, while 720x1280 gives 720 and 3 columns.
        int maxVal = Math.min(p.x, p.y);
        if (maxVal >= 1080) {
            gridColumns = 4;
        } else {
            gridColumns = 3;
        }
        sdCardListener = new SDCardListener(AndroidUtil
                .getFilePath(Constants.ALBUM)) {
            @Override
            public void onDirChangeNotify() {
                if (mbiz != null && getHandler() != null) {
                    // 相册文件夹发生变化
                    getHandler().sendEmptyMessage(2000);
                }
            }
        };

    }

    @Override
    protected void initView() {
        setContentView(R.layout.album_activity);
        initTitle();
        sbs.add((SwitchButton) findViewById(R.id.album_all_sb));
        sbs.add((SwitchButton) findViewById(R.id.album_photo_sb));
        sbs.add((SwitchButton) findViewById(R.id.album_video_sb));
        for (SwitchButton sb : sbs) {
            sb.setOnCheckedChangeListener(this);
        }

        albumGrid = (RecyclerView) findViewById(R.id.album_gridview);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, gridColumns);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // When the adapter reports a bottom item, the last position spans the whole row. With 3
        // columns, 10 media and a bottom item, position 10 gets span 3 and positions 0 to 9 get
        // span 1.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (albumAdapter.getBottomCount() != 0) {
                    if (position == albumAdapter.getItemCount() - 1) {
                        return gridColumns;
                    } else {
                        return 1;
                    }
                } else {
                    return 1;
                }
            }
        });
        albumGrid.setLayoutManager(gridLayoutManager);
        // The third argument is false only for the 6-column landscape grid.
        albumAdapter = new AlbumAdapter(this, gridColumns, gridColumns != 6);
        albumGrid.setAdapter(albumAdapter);
        shareiv = (ImageView) findViewById(R.id.album_share_iv);
        shareiv.setEnabled(false);
        shareiv.setOnClickListener(this);
        deleteiv = (ImageView) findViewById(R.id.album_delete_iv);
        deleteiv.setEnabled(false);
        deleteiv.setOnClickListener(this);
    }

    private void initTitle() {
        leftImageView = (ImageView) findViewById(R.id.left_back_iv);
        titleTextView = (TextView) findViewById(R.id.middle_title);
        rightTextView = (TextView) findViewById(R.id.right_cancle_tv);
        leftImageView.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mbiz is created in initData, so initData must already have run by this point or this
        // call fails.
        mbiz.checkWriteStoragePermission();
    }

    /**
     * 通过数据更新UI
     *
     * @return 当前UI是否有未保存的动作，默认不考虑按返回键是否可以退出当前activity
     */
    @Override
    protected boolean upDateViewByData() {
        // Browse mode shows the back button and the filter switches, with "select" on the right.
        // Edit mode hides them, shows share and delete, and the right text becomes "cancel".
        if (actionType == 0) {
            titleTextView.setText(R.string.album);
            rightTextView.setText(R.string.select);
            leftImageView.setVisibility(View.VISIBLE);
            for (SwitchButton sb : sbs) {
                sb.setVisibility(View.VISIBLE);
            }
            shareiv.setVisibility(View.GONE);
            deleteiv.setVisibility(View.GONE);
        } else {
            updateDeleteView();
            rightTextView.setText(R.string.cancel);
            leftImageView.setVisibility(View.GONE);
            for (SwitchButton sb : sbs) {
                sb.setVisibility(View.GONE);
            }
            shareiv.setVisibility(View.VISIBLE);
            deleteiv.setVisibility(View.VISIBLE);
        }
        albumAdapter.setType(actionType, albumType);
        upDateViewByAlbumType(gotoBottom);
        return true;
    }

    @Override
    public boolean onBackKeyDown() {
        finish();
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Only the dialog that carries the storage-permission code opens the app's system
            // settings page. A message without a dialog bean is reported as unhandled.
            case 1007: // 去设置界面获取写存储权限
                Bundle b = msg.getData();
                HintDialogBean hintDialogBean = (HintDialogBean) b
                        .getSerializable("key.hint.dialog.bean");
                if (hintDialogBean == null) {
                    return false;
                }
                if ("album.not.found.setting_write_external_storage"
                        .equals(hintDialogBean.getCode())) {
                    UIHelp.goToAppDetailSettings(this);
                }
                break;
            case 2000: // 相册文件夹发生变化
                // Any open delete dialog is dismissed and edit mode is dropped, because the chosen
                // items may no longer exist after a folder change.
                mbiz.hideDeleteDialog();
                mbiz.refreshData();
                actionType = 0;
                upDateViewByData();
                break;
            case 2008: // 回到浏览模式
                actionType = 0;
                upDateViewByData();
                break;
            case 2001: // 滚动到底部
                // Scrolls to the last media item, or to position 0 when the list is empty.
                albumGrid.scrollToPosition(Math.max(albumAdapter.getDataSize() - 1, 0));
                bizHandler.sendEmptyMessageDelayed(2002, 300);
                break;
            case 2002: // 显示底部
                // The message is still passed on to the base handler after this.
                albumAdapter.notifyShowBottom();
                return super.handleMessage(msg);
            default:
                return super.handleMessage(msg);
        }
        return true;
    }

    @Override
    protected void onResume() {
        mbiz.onResume();
        // The listener is set through a static method, so it is attached only while this screen is
        // in the foreground and is cleared in onPause.
        AlbumAdapter.setOnAlbumClickListener(this);
        // A size mismatch between the adapter and the current filtered list means the files
        // changed while the screen was away. In that case edit mode is dropped and the next
        // refresh jumps to the end.
        if (albumAdapter.getDataSize() != mbiz.getDataByType(albumType)
                .size()) {
            actionType = 0;
            mbiz.hideDeleteDialog();
            gotoBottom = true;
        } else {
            gotoBottom = false;
        }
        super.onResume();
        if (sdCardListener != null) {
            sdCardListener.startWatching();// 开始监听相册文件夹下相应格式的文件变化
        }
    }

    @Override
    protected void onPause() {
        mbiz.onPause();
        if (sdCardListener != null) {
            sdCardListener.stopWatching();
        }
        super.onPause();
        AlbumAdapter.setOnAlbumClickListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
        sdCardListener = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_back_iv) {
            finish();
        } else if (id == R.id.right_cancle_tv) {
            // Toggles between browse and edit. gotoBottom is cleared only for this refresh, so
            // switching modes keeps the scroll position.
            actionType = actionType == 0 ? 1 : 0;
            gotoBottom = false;
            upDateViewByData();
            gotoBottom = true;
        } else if (id == R.id.album_share_iv) {
            mbiz.shareMultipleImage(albumAdapter
                    .getChoosedList());
        } else if (id == R.id.album_delete_iv) {
            mbiz.delete(albumAdapter
                    .getChoosedList());
        }
    }

    @Override
    public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.album_all_sb) {
            // Tapping the filter that is already active would uncheck it, so the toggle is undone
            // and nothing reloads.
            if (albumType == 0) {
                buttonView.setChecked(!isChecked);
                return;
            }
            albumType = 0;
        } else if (id == R.id.album_photo_sb) {
            if (albumType == 1) {
                buttonView.setChecked(!isChecked);
                return;
            }
            albumType = 1;
        } else if (id == R.id.album_video_sb) {
            if (albumType == 2) {
                buttonView.setChecked(!isChecked);
                return;
            }
            albumType = 2;
        }

        upDateViewByData();
        scrollToBottom();

    }

    /**
     * 滚动到列表底部
     */
    private void scrollToBottom() {
        bizHandler.sendEmptyMessage(2001);
    }

    /**
     * 通过相册类型是所有，图片或者像频
     *
     * @param gotoBottom
     */
    private void upDateViewByAlbumType(boolean gotoBottom) {
        int size = sbs.size();
        for (int i = 0; i < size; i++) {
            SwitchButton sb = sbs.get(i);
            // Exactly the switch that matches albumType is checked, which keeps the three filters
            // mutually exclusive.
            sb.setChecked(i == albumType);
        }
        albumAdapter.setData(mbiz.getDataByType(albumType));
        if (gotoBottom) {
            scrollToBottom();
        }
        bizHandler.sendEmptyMessageDelayed(2002, 300);
    }


    @Override
    public void handleNetWork(int netValue) {

    }

    @Override
    public void onAlbumClick(int position) {
        if (actionType == 0) {
            // In browse mode the detail screen opens for the tapped item, with the current
            // orientation, the intent's "id" extra and full.
            UIHelp.goToAlbumDetailActivity(this, getRequestedOrientation(), (AlbumBean) albumAdapter.getItem(position)
                    , getIntent().getStringExtra("id"), full);
        } else {
            // In edit mode only the title and the button state are refreshed from the adapter's
            // chosen list.
            updateDeleteView();
        }
    }

    /**
     * 调整编辑删除图片的标题栏
     */
    private void updateDeleteView() {
        // The title depends on how many items are chosen and how many of them are images. One
        // image gives the single-photo text and one video gives the single-video text. With 3
        // chosen, 3 images give the n-photos text, 0 images give the n-videos text, and 1 or 2
        // images give the mixed text.
        int size = albumAdapter.getChoosedList().size();
        if (size == 0) {
            titleTextView.setText(R.string.select_0_title);
        } else if (size == 1) {
            if (albumAdapter.getSelectImageCount() == 1) {
                titleTextView.setText(R.string.select_1_pic_title);
            } else {
                titleTextView.setText(R.string.select_1_video_title);
            }
        } else {
            if (albumAdapter.getSelectImageCount() == size) {
                titleTextView.setText(String.format(getString(R.string.select_n_pics_title), "" + size));
            } else {
                if (albumAdapter.getSelectImageCount() == 0) {
                    titleTextView.setText(String.format(getString(R.string.select_n_videos_title), "" + size));
                } else {
                    titleTextView.setText(String.format(getString(R.string.select_n_title), "" + size));
                }
            }
        }
        // Share and delete are enabled only while at least one item is chosen.
        deleteiv.setEnabled(size != 0);
        shareiv.setEnabled(size != 0);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 4000) { // 请求写存储权限。
            // Only the first grant result is checked. If it is granted, the list is reloaded and
            // scrolled to the end; otherwise a toast is shown.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                upDateViewByAlbumType(true);
            } else {
                UiUtil.showToast("Request permission write external storage denied");
            }
        }
    }
}
