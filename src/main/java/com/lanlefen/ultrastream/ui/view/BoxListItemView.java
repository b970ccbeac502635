/*
 * Renders one device row in a list and lets the user swipe it left to reveal a delete and admin
 * menu. setData or a status-change broadcast feeds a BoxListBean into setUpdateData, which picks
 * one of four renderers by online type; these fill the name, the timers, the snapshot image and
 * the bottom action bar. The snapshot is polled from the device over HTTP about every ten seconds,
 * saved to external storage and kept, rounded, in a static cache keyed by serial number. All rows
 * share static state: the click listener, the open and moving row ids, the open row, the bitmap
 * cache and the list of registered receivers. Local broadcasts keep at most one row open and close
 * the others when a new drag begins.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.NetWorkUtil;
import com.lanlefen.nlib.utils.glide.GlideRoundTransform;
import com.lanlefen.nlib.utils.glide.GlideSimpleTarget;
import com.lanlefen.nlib.view.LoweImageView;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateLiving;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateRecord;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateUpgrade;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.BoxListBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.manager.wifi.ConnectAPManager;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BoxListItemView extends RelativeLayout implements View.OnClickListener, StreamNetCallBack.OnRateUpgradeListener, StreamNetCallBack.OnRateRecordListener, StreamNetCallBack.OnRateLivingListener {

    /**
     * Sent by open() so that every other row's mReceiver closes itself.
     */
    private static final String OPEN_BOX_ITEM = "open_box_item";
    //离开当前页面
    public static final String ACTION_ACTIVITY_STAUTS = "action_activity_stauts";
    public static final String ACTIVITY_STAUTS = "activity_stauts";
    public static final String ON_PAUSE = "on_pause";
    public static final String ON_DESTORY = "on_destory";
    /**
     * Sent when a finger goes down on a row; other rows receive it and close unless their id
     * equals moveId.
     */
    public static final String MOVE_BOX_ITEM_START = "move_box_item_start";
    public static final String MOVE_BOX_ITEM_STOP = "move_box_item_stop";
    public static final String BOX_STAUTS_OR_SETTING_CHANGE = "box_stauts_or_setting_change";
    /**
     * Id of the row now swiped open, shared by all rows; empty means no row is open. releaseRes
     * sets it to null.
     */
    private static String openId = "";
    /**
     * Id of the row under the finger from ACTION_DOWN until the touch ends; empty otherwise.
     */
    private static String moveId = "";
    /**
     * Row most recently opened, so needClose and setOnBoxClickListener can close it from another
     * row.
     */
    private static BoxListItemView openView;

    public enum BoxClickType {
        CLICK_TYPE_DELETE,
        CLICK_TYPE_FIND_DEVICE,
        CLICK_TYPE_RECORD,
        CLICK_TYPE_REMOTE,
        CLICK_TYPE_SETTING,
        CLICK_TYPE_CONFIGURE_WIFI,
        CLICK_TYPE_AUTH,
        CLICK_TYPE_INIT,
        CLICK_TYPE_TEST,
        CLICK_TYPE_CONNECT_DEVICE_AP,
        CLICK_TYPE_OPEN_AP_MODE,
    }

    private View foundDevice;
    private View testDevice;
    private View
            bottom_Offline,
            bottomAction,
            bottomSettings,
            bottom_OnLineAction,
            bottomAction1,
            bottomAction2,
            recUnusual;
    private TextView boxName, boxNoSingal, bottom_TextWaring, bottomActionTV1, bottomActionTV2;
    private LoweImageView middle_BoxImage0;

    private TimeView middle_StreamTime, middle_RecordTime;
    private ImageView middle_PlayerIcon;
    /**
     * Shared by every row; most render, polling and broadcast paths return early while it is null,
     * so setting it to null freezes all rows.
     */
    private static OnBoxClickListener mListener;
    private BoxListBean mBean;
    /**
     * True once open() runs, false once close() runs; while true, polling and status refreshes are
     * skipped.
     */
    private boolean isOpen = false;
    /**
     * False while a finger is down, so status broadcasts only set needUpdate and the refresh waits
     * for the touch to end.
     */
    private boolean canUpdate = true;
    private boolean needUpdate = false;
    /**
     * Last drawable resource given to Glide for the snapshot view; a repeated placeholder or error
     * image is set directly instead of starting another Glide load, and -1 marks a real snapshot.
     */
    private int prePicId = -1;
    /**
     * Width in pixels of the revealed menu; swipe thresholds, the open position and the clamp in
     * moveStep are all derived from it.
     */
    private static final int maxWidth = (int) StreamArtApplication.getContext().getResources().getDimension(R.dimen.length_90dp);
    /**
     * Rounded snapshots keyed by serial number, shared across rows so a row rebound to the same
     * device reuses the image.
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Receivers registered through setUpdateData, kept so a receiver is registered once and so all
     * can be unregistered together.
     */
    private static ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
    private View rightSlideMenuView, deleteView, itemView;

    public BoxListItemView(Context context) {
        super(context);
        initView(context);
    }

    public BoxListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BoxListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private IntentFilter mFilter;
    /**
     * Reads updatePercent when it runs, so a value of 45 shows the upgrade string filled with
     * "45%".
     */
    private Runnable updateBottomUpgrade = new Runnable() {
        @Override
        public void run() {
            updateBottomWorning(String.format(getContext().getString(R.string.device_in_update), updatePercent + "%"));
        }
    };

    /**
     * Snapshot polling loop; it runs only while the row is visible, a listener is set and the row
     * is closed, and stops once the image view's tag no longer matches this bean's serial number.
     */
    private Runnable imageUrlRunnable = new Runnable() {
        @Override
        public void run() {
            if (getVisibility() == VISIBLE && mListener != null && !isOpen) {
                if (mBean == null) {
                    return;
                }
                loadByGlide();
                // Drops any queued copy first so only one poll stays scheduled per row.
                BoxListItemView.this.removeCallbacks(imageUrlRunnable);
                String serialNumber = mBean.getSerialnumber();
                if (!serialNumber.equals(middle_BoxImage0.getViewTag())) {
                    return;
                }
                // Age of the last request: one made 3000 ms ago gives time1 = 3000 and the next
                // poll runs 3000 ms later; a request time of 0 gives a huge age and falls back to
                // 11 s.
                long time1 = System.currentTimeMillis() - middle_BoxImage0
                        .getRequestPicTime();
                if (time1 > 0 && time1 < 11 * 1000)
                    BoxListItemView.this.postDelayed(imageUrlRunnable, time1);
                else BoxListItemView.this.postDelayed(imageUrlRunnable, 11 * 1000);
            }
        }
    };

    private CenterCrop centerCrop = new CenterCrop(StreamArtApplication.getContext());
    private float roundpx = getResources().getDimensionPixelSize(R.dimen.length_6dp);
    private GlideRoundTransform glideRoundTransform = new GlideRoundTransform(StreamArtApplication.getContext(), roundpx);
    /**
     * Registered per row in initView and unregistered by that row on the destroy broadcast.
     */
    private BroadcastReceiver mActivitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent == null) {
                return;
            }
            //如果该界面停留到后台，则把计时器暂停
            if (ACTION_ACTIVITY_STAUTS.equals(intent.getAction())) {
                // Pausing stops both timers and the snapshot poll; setUpdateData resumes the
                // timers with onUiPause(false).
                if (ON_PAUSE.equals(intent.getStringExtra(ACTIVITY_STAUTS))) {
                    if (middle_RecordTime != null)
                        middle_RecordTime.getTimeLayout().onUiPause(true);
                    if (middle_StreamTime != null)
                        middle_StreamTime.getTimeLayout().onUiPause(true);
                    BoxListItemView.this.removeCallbacks(imageUrlRunnable);
                } else if (ON_DESTORY.equals(intent.getStringExtra(ACTIVITY_STAUTS))) {
                    StreamArtApplication.unregisterLocalReceiver(mActivitReceiver);
                }
            }
        }
    };

    /**
     * Registered lazily in setUpdateData; every branch requires a listener, a bean with an id and
     * a visible row.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mListener != null && mBean != null && null != intent
                    && !TextUtils.isEmpty(mBean.getId()) && !TextUtils.isEmpty(intent.getAction())
                    && BoxListItemView.this.getVisibility() == VISIBLE) {
                String action = intent.getAction();
                if (action.equals(BOX_STAUTS_OR_SETTING_CHANGE)) {
                    // The extra "id" picks the changed device; a row that is open neither
                    // refreshes nor flags needUpdate, and catches up when moveStep brings it back
                    // to 0.
                    if (mBean.getId().equals(intent.getStringExtra("id"))) {//是当前设备的修改 暂停跟新
                        if (canUpdate) {
                            if (!isOpen) {
                                setUpdateData(null);
                            }
                        } else {
                            needUpdate = true;
                        }
                    }
                } else if (action.equals(OPEN_BOX_ITEM)) {
                    // Reacts to another row opening: any row whose id differs from openId animates
                    // closed.
                    if (TextUtils.isEmpty(openId) || !openId.equals(mBean.getId())) {
                        close(false);
                    }
                } else if (action.equals(MOVE_BOX_ITEM_START)) {
                    if (!TextUtils.isEmpty(moveId)
                            && !moveId.equals(mBean.getId())) {
                        close(false);
                    }
                }
            }
        }
    };

    private int updatePercent = 0;

    /**
     * Builds the filter for mReceiver but defers its registration to setUpdateData; the
     * activity-status receiver is registered at once.
     */
    private void initView(Context context) {
        mFilter = new IntentFilter();
        mFilter.addAction(OPEN_BOX_ITEM);
        mFilter.addAction(MOVE_BOX_ITEM_START);
        mFilter.addAction(BOX_STAUTS_OR_SETTING_CHANGE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ACTIVITY_STAUTS);
        StreamArtApplication.registerLocalReceiver(mActivitReceiver, filter);
        LayoutInflater.from(context).inflate(R.layout.box_list_item, this, true);
        foundDevice = findViewById(R.id.box_click_find_device);

        foundDevice.setOnClickListener(this);
        testDevice = findViewById(R.id.box_click_test_device);
        testDevice.setOnClickListener(this);


        boxName = (TextView) findViewById(R.id.box_name_tv);
        boxNoSingal = (TextView) findViewById(R.id.box_no_signal);
        middle_StreamTime = (TimeView) findViewById(R.id.stream_timeview);
        middle_RecordTime = (TimeView) findViewById(R.id.record_timeview);
        middle_BoxImage0 = (LoweImageView) findViewById(R.id.box_image_iv0);
        middle_PlayerIcon = (ImageView) findViewById(R.id.box_image_player_icon);
        middle_PlayerIcon.setOnClickListener(this);
        bottom_Offline = findViewById(R.id.text_warning_offline_tv);
        bottom_TextWaring = (TextView) findViewById(R.id.text_warning_tv);

        // The warning icon is sized to 11dp square and placed on the left of the warning text.
        Drawable drawable = context.getResources().getDrawable(R.drawable.setting_warning_2);
        int mPadingLeft = UiUtil.getInstance().dimenToPx(R.dimen.length_11dp);
        drawable.setBounds(0, 0, mPadingLeft, mPadingLeft);
        bottom_TextWaring.setCompoundDrawables(drawable, null, null, null);

        bottomAction = findViewById(R.id.next_action_tip_ll);
        bottomAction1 = findViewById(R.id.next_action_tip_ll_1);
        bottomAction2 = findViewById(R.id.next_action_tip_ll_2);
        bottomAction1.setOnClickListener(this);
        bottomAction2.setOnClickListener(this);
        bottomActionTV1 = (TextView) findViewById(R.id.next_action_tip_tv1);
        bottomActionTV2 = (TextView) findViewById(R.id.next_action_tip_tv2);

        bottom_OnLineAction = findViewById(R.id.login_success_bottom);
        findViewById(R.id.next_action_record).setOnClickListener(this);
        findViewById(R.id.next_action_remote).setOnClickListener(this);
        bottomSettings = findViewById(R.id.next_action_setting);
        bottomSettings.setOnClickListener(this);
        recUnusual = findViewById(R.id.record_unusual_info);
        rightSlideMenuView = findViewById(R.id.box_item_menu);
        deleteView = findViewById(R.id.box_item_menu_layout);
        findViewById(R.id.box_item_menu_delete).setOnClickListener(this);
        findViewById(R.id.box_item_menu_admin).setOnClickListener(this);
        itemView = findViewById(R.id.box_item);
    }

    /**
     * A reset request time on first bind forces the first poll to fetch a snapshot instead of
     * trusting the cache window.
     */
    public void setData(BoxListBean bean) {
        if (mBean == null && middle_BoxImage0 != null) {
            middle_BoxImage0.setRequestPicTime(0);
        }
        // Skips the rebind when this bean is the row now swiped open, so list refreshes do not
        // snap the open menu shut; any other bean snaps closed and is rendered.
        if (TextUtils.isEmpty(openId) || !openId.equals(bean.getId())) {
            close(true);
            setUpdateData(bean);
        }
    }

    /**
     * With a null bean the current device is reloaded from BoxDao by serial number, and if none is
     * found an empty bean is used; the result is always true, and without a listener nothing is
     * rendered.
     */
    private boolean setUpdateData(BoxListBean bean) {
        if (mListener == null) {
            return true;
        }
        if (middle_RecordTime != null) {
            middle_RecordTime.getTimeLayout().onUiPause(false);
        }
        if (middle_StreamTime != null) {
            middle_StreamTime.getTimeLayout().onUiPause(false);
        }
        if (bean == null && mBean != null) {
            BoxEntity boxEntity = BoxDao.getDao().getEntityBySN(mBean.getSerialnumber());
            if (boxEntity != null) {
                bean = new BoxListBean(boxEntity);
            }
        }
        if (bean == null) {
            bean = new BoxListBean();
        }
        // The shared list prevents the same receiver from being registered twice across rebinds.
        if (!receivers.contains(mReceiver)) {
            StreamArtApplication.registerLocalReceiver(mReceiver, mFilter);
            receivers.add(mReceiver);
            LogUtil.localLog("add BroadcastReceiver..." + mReceiver.toString());
        }
        mBean = bean;
        // Tags the image view with the serial number; async image callbacks compare this tag to
        // drop results for a device the row no longer shows.
        middle_BoxImage0.setViewTag(mBean.getSerialnumber());
        needUpdate = false;

        // Types 2 and 3 drop the rate listeners because those renderers show no live timers or
        // upgrade progress; other values render nothing.
        switch (mBean.getOnlineType()) {
            case 0:
                ethOnline();
                break;
            case 1:
                wifiOnline();
                break;
            case 2:
                StreamManager.removeRateUpgradeListener(this, mBean.getSerialnumber());
                StreamManager.removeRateLivingListener(this);
                StreamManager.removeRateRecordListener(this);
                bleOnline();
                break;
            case 3:
                StreamManager.removeRateUpgradeListener(this, mBean.getSerialnumber());
                StreamManager.removeRateLivingListener(this);
                StreamManager.removeRateRecordListener(this);
                offline();
                break;
        }
        return true;
    }

    private void ethOnline() {
        foundDevice.setEnabled(true);
        testDevice.setEnabled(false);
        boxName.setText(mBean.getBoxname());
        boxName.setEnabled(true);

        //顶部图片
        setTopImageResource(mBean.getAuthStatus() == 1 ? R.drawable.ethernet_connected_login : R.drawable.ethernet_connected);
        //中间界面
        middleNetOnline(mBean.getEthip());
        //底部界面
        bottomNetOnLine(mBean.getLastRecStatus());
    }

    private void wifiOnline() {
        // Without any network the previous rendering is kept unchanged.
        if (!NetWorkUtil.isAvailableNetwork(getContext())) {//无网络的情况不刷新界面状态
            return;
        }
        foundDevice.setEnabled(true);
        testDevice.setEnabled(false);
        boxName.setText(mBean.getBoxname());
        boxName.setEnabled(true);

        // When the phone is on a device access point the AP icon is used and the signal level is
        // ignored.
        if (ConnectAPManager.getInstance().isDeviceAP()) {
            //顶部图片
            setTopImageResource(mBean.getAuthStatus() == 1 ? R.drawable.ap_connected_login : R.drawable.ap_connected);
        } else {
            if (mBean.getAuthStatus() == 1) {
                // Signal buckets: a level of -40 picks icon 3, -60 picks icon 2, and -80 picks
                // icon 1.
                int wifiLevel = mBean.getWifiLevel();
                if (wifiLevel > -50) {
                    setTopImageResource(R.drawable.wifi_connected_login_3);
                } else if (wifiLevel > -70) {
                    setTopImageResource(R.drawable.wifi_connected_login_2);
                } else {
                    setTopImageResource(R.drawable.wifi_connected_login_1);
                }
            } else {
                setTopImageResource(R.drawable.wifi_connected1);
            }
        }
        //中间界面
        middleNetOnline(mBean.getWifiip());
        //底部界面
        bottomNetOnLine(mBean.getLastRecStatus());
    }

    /**
     * Bluetooth-only device: find and test are disabled, the middle shows the offline image, and
     * the bottom bar depends on the phone's own Wi-Fi and Ethernet state.
     */
    private void bleOnline() {
        foundDevice.setEnabled(false);
        testDevice.setEnabled(false);
        boxName.setText(mBean.getBoxname());
        boxName.setEnabled(true);
        //顶部图片
        setTopImageResource(R.drawable.bluetooth_connected);
        //中间界面
        middleOffLine(mBean);

        //底部界面
        bottom_Offline.setVisibility(View.GONE);

        boolean isWifiConnect = NetWorkUtil.isWifiConnected(getContext());
        boolean isEthConnect = NetWorkUtil.isEthernetConnected(getContext());
        // First branch: phone on a device AP, or on no network at all.
        if (isWifiConnect && ConnectAPManager.getInstance().isDeviceAP() || (!isWifiConnect && !isEthConnect)) {
            // Phone is on this device's own AP and the bean knows its Wi-Fi IP, so the IP is
            // handed to StreamManager and a connecting message is shown.
            if (isWifiConnect && !TextUtils.isEmpty(mBean.getWifiip()) && ConnectAPManager.getInstance().isThisDeviceAP(mBean.getSerialnumber())) {
                updateBottomWorning(getContext().getResources().getString(R.string.connect_device));
                StreamManager.getInstance().insertWifiIp(mBean);
            } else {
                updateBottomAction(R.string.connect_device_ap);
            }
        } else {
            if (mBean.getNetconnecting()) {
                updateBottomWorning(getContext().getResources().getString(R.string.connect_device));
            } else if (!isWifiConnect && isEthConnect) {
                // Ethernet-only phone and a device with neither IP: the record is marked offline
                // in the database and rendered offline here.
                if (TextUtils.isEmpty(mBean.getWifiip()) && TextUtils.isEmpty(mBean.getEthip())) {
                    BoxDao.getDao().updateBleOfflineByAddress(mBean.getBleAddress());
                    offline();
                } else {
                    updateBottomWorning(getContext().getResources().getString(R.string.connect_device));
                }
            } else {
                // Phone on ordinary Wi-Fi: offers both configuring the device's Wi-Fi and joining
                // its AP.
                updateBottomAction(R.string.configure_device_wifi, R.string.connect_device_ap);
            }
        }
    }

    private void offline() {
        foundDevice.setEnabled(false);
        testDevice.setEnabled(false);
        boxName.setText(mBean.getBoxname());
        boxName.setEnabled(false);
        //顶部图片
        setTopImageResource(R.drawable.offline);
        //中间界面
        middleOffLine(mBean);
        bottom_Offline.setVisibility(View.VISIBLE);
        bottom_OnLineAction.setVisibility(View.GONE);
        bottomAction.setVisibility(View.GONE);
        bottom_TextWaring.setVisibility(View.GONE);
    }

    /**
     * Stops polling and drops the cached snapshot for this serial number, so a later online render
     * starts from the saved file or the placeholder.
     */
    private void middleOffLine(BoxListBean mBean) {

        boxNoSingal.setVisibility(View.INVISIBLE);

        middle_RecordTime.setEnabled(false);
        // The final argument tells the timer which kind it is: 0 for record, 1 for stream,
        // matching middleNetOnline.
        middle_RecordTime.setData(mBean.getSerialnumber(), "", false, 0);

        middle_StreamTime.setEnabled(false);
        middle_StreamTime.setData(mBean.getSerialnumber(), "", false, 1);

        middle_PlayerIcon.setVisibility(View.GONE);

        removeCallbacks(imageUrlRunnable);
        middle_BoxImage0.setRequestPicTime(0);
        if (bitmapCache != null && bitmapCache.containsKey(mBean.getSerialnumber())) {
            bitmapCache.remove(mBean.getSerialnumber());
        }
        // If the placeholder was the last Glide load, it is set directly to avoid another Glide
        // request.
        if (prePicId == R.drawable.box_image_list_item_bg) {
            middle_BoxImage0.setImageDrawable(getResources().getDrawable(R.drawable.box_image_list_item_bg));
        } else {
            prePicId = R.drawable.box_image_list_item_bg;
            Glide.with(getContext())
                    .load(R.drawable.box_image_list_item_bg)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(centerCrop, glideRoundTransform)
                    .into(middle_BoxImage0);
        }
    }

    /**
     * Each timer is enabled from the status bits, and the matching rate listener is added or
     * removed so live rates reach only rows that show them.
     */
    private void middleNetOnline(String ip) {
        boxNoSingal.setVisibility(mBean.hasHdmi() ? View.INVISIBLE : View.VISIBLE);
        middle_RecordTime.setEnabled(BoxStatus.isRecord(mBean.getStatus()));
        middle_RecordTime.setData(mBean
                        .getSerialnumber(), ip,
                BoxStatus.isRecord(mBean.getStatus()), 0);

        if (BoxStatus.isRecord(mBean.getStatus())) {
            StreamManager.addRateRecordListener(this);
        } else {
            StreamManager.removeRateRecordListener(this);
        }
        middle_StreamTime.setEnabled(BoxStatus.isLiving(mBean.getStatus()));
        middle_StreamTime.setData(mBean
                        .getSerialnumber(), ip,
                BoxStatus.isLiving(mBean.getStatus()), 1);

        if (BoxStatus.isLiving(mBean.getStatus())) {
            StreamManager.addRateLivingListener(this);
        } else {
            StreamManager.removeRateLivingListener(this);
        }
        removeCallbacks(imageUrlRunnable);
        // With HDMI the cached or saved snapshot is shown at once and polling starts on the next
        // frame; without HDMI the error image replaces it.
        if (mBean.hasHdmi()) {
            setDeviceOnlineDefaultBitmap();
            BoxListItemView.this.post(imageUrlRunnable);
        } else {
            if (prePicId == R.drawable.main_list_error_image) {
                middle_BoxImage0.setImageDrawable(getResources().getDrawable(R.drawable.main_list_error_image));
            } else {
                prePicId = R.drawable.main_list_error_image;
                Glide.with(getContext())
                        .load(R.drawable.main_list_error_image)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(centerCrop, glideRoundTransform)
                        .into(middle_BoxImage0);
            }

        }

        // The play icon is hidden while the device reboots, resets, upgrades, awaits first setup,
        // is locked by another user, or is not authorized.
        if (BoxStatus.isBoxRebooting(mBean.getStatus())
                || BoxStatus.isBoxResetAll(mBean.getStatus())
                || BoxStatus.isUpgrade(mBean.getStatus())
                || BoxStatus.isFirst(mBean.getStatus())
                || (BoxStatus.isOccupied(mBean.getStatus()) && !AndroidUtil.isThis
                (getContext(), mBean.getLockUserMap()))
                || mBean.getAuthStatus() == 0) {
            middle_PlayerIcon.setVisibility(View.GONE);
        } else {
            middle_PlayerIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks run in priority order: upgrade, reboot, reset, occupied by another user, first setup,
     * unauthorized, then the normal action bar.
     */
    private void bottomNetOnLine(int recStatus) {
        bottom_Offline.setVisibility(View.GONE);//底部offline界面
        NmdRateUpgrade rateUpgrade;
        if (BoxStatus.isUpgrade(mBean.getStatus())) {
            rateUpgrade = StreamManager.getInstance()
                    .getRateUpgrade(mBean.getSerialnumber());
            // For most upgrade results the percentage is shown; the value -15 shows a separate
            // message instead. Both register for further progress.
            if (rateUpgrade.getUpgrade_Result() != -15) {
                updatePercent = rateUpgrade.getPercent();
                this.post(updateBottomUpgrade);
            } else {
                updateBottomWorning(getContext().getString(R.string.device_in_update_ble));
            }
            StreamManager.addRateUpgradeListener(this,
                    mBean.getSerialnumber());
            return;
        } else {
            // Outside an upgrade, stored progress and the listener for this serial number are
            // cleared so stale percentages are not shown later.
            if (!TextUtils.isEmpty(mBean.getSerialnumber())) {
                StreamManager.getInstance().removeRateUpgrades(
                        mBean.getSerialnumber());
                StreamManager.removeRateUpgradeListener(this, mBean
                        .getSerialnumber());
            }
        }
        if (BoxStatus.isBoxRebooting(mBean.getStatus())) {
            updateBottomWorning(getResources().getString(R.string.device_rebooting));
            return;
        }
        if (BoxStatus.isBoxResetAll(mBean.getStatus())) {
            updateBottomWorning(getResources().getString(R.string.device_in_being_reset));
        } else if (BoxStatus.isOccupied(mBean.getStatus())
                && !AndroidUtil.isThis(getContext(), mBean.getLockUserMap())) {
            updateBottomWorning(getResources().getString(R.string.device_in_use));
        } else if (BoxStatus.isFirst(mBean.getStatus())) {
            updateBottomAction(R.string.device_in_first);
        } else if (mBean.getAuthStatus() == 0) {//盒子未授权
            updateBottomAction(R.string.pair_to_device);
        } else {
            bottomAction.setVisibility(View.GONE);
            bottom_TextWaring.setVisibility(View.GONE);

            // Any record status other than 0 shows the unusual-recording marker; an isSettings
            // value of 1 hides the settings button.
            recUnusual.setVisibility(recStatus == 0 ? View.GONE : View.VISIBLE);
            bottomSettings.setVisibility(mBean.getIsSettings() == 1 ? View.GONE : View.VISIBLE);
            bottom_OnLineAction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a plain warning text and hides both action bars, so only one bottom area is visible.
     */
    private void updateBottomWorning(String worning) {
        bottom_TextWaring.setText(worning);
        bottom_TextWaring.setVisibility(View.VISIBLE);
        bottom_OnLineAction.setVisibility(View.GONE);
        bottomAction.setVisibility(View.GONE);
    }

    /**
     * -1 is the marker for no second action.
     */
    private void updateBottomAction(int Action) {
        updateBottomAction(Action, -1);
    }

    /**
     * The action's string resource is used both as the label and, in onClick, to decide which
     * callback type a tap sends.
     */
    private void updateBottomAction(int Action1, int Action2) {
        bottom_OnLineAction.setVisibility(View.GONE);
        bottom_TextWaring.setVisibility(View.GONE);
        setBottomActionDrawable(bottomActionTV1, Action1);

        if (Action2 != -1) {
            setBottomActionDrawable(bottomActionTV2, Action2);
            bottomActionTV2.setText(Action2);
            bottomAction2.setVisibility(View.VISIBLE);
        } else {
            bottomAction2.setVisibility(View.GONE);
        }

        bottomActionTV1.setText(Action1);
        bottomAction.setVisibility(View.VISIBLE);
    }

    /**
     * The connect-AP and configure-Wi-Fi actions get their own icon on the left; any other action
     * gets an arrow on the right.
     */
    private void setBottomActionDrawable(TextView
                                                 view, int Action) {

        if (Action == R.string.connect_device_ap) {
            Drawable drawable = getResources().getDrawable(R.drawable.boxlist_connect_hot);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            view.setCompoundDrawables(drawable, null, null, null);
        } else if (Action == R.string.configure_device_wifi) {
            Drawable drawable = getResources().getDrawable(R.drawable.boxlist_config_wifi);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            view.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.box_list_arrow);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            view.setCompoundDrawables(null, null, drawable, null);
        }
    }

    /**
     * Most buttons first call needClose, so a tap while some row is open may only close it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.box_click_test_device:
                if (needClose()) {
                    return;
                }
                doBack(BoxClickType.CLICK_TYPE_TEST);
                break;
            case R.id.box_click_find_device:
                if (needClose()) {
                    return;
                }
                doBack(BoxClickType.CLICK_TYPE_FIND_DEVICE);
                break;
            // Delete detaches this row from broadcasts, polling and rate listeners before
            // notifying the listener, as the row is expected to leave the list.
            case R.id.box_item_menu_delete:
                openId = "";
                if (null != mReceiver) {
                    StreamArtApplication.unregisterLocalReceiver(mReceiver);
                    if (receivers.contains(mReceiver)) {
                        receivers.remove(mReceiver);
                    }
                    if (null != imageUrlRunnable) {
                        removeCallbacks(imageUrlRunnable);
                    }
                }
                StreamManager.removeRateUpgradeListener(this,
                        null != mBean ? mBean.getSerialnumber() : "");
                StreamManager.removeRateLivingListener(this);
                StreamManager.removeRateRecordListener(this);
                doBack(BoxClickType.CLICK_TYPE_DELETE);
                break;
            // The admin entry only closes the menu with animation.
            case R.id.box_item_menu_admin:
                openId = "";
                close(false);
                break;
            case R.id.box_image_player_icon:
                if (needClose()) {
                    return;
                }
                // The icon may be hidden but still receive this id, so the visibility check stops
                // hidden taps.
                if (middle_PlayerIcon.getVisibility() == View.VISIBLE) {
                    doBack(BoxClickType.CLICK_TYPE_RECORD);
                }
                break;
            case R.id.next_action_record:
                if (needClose()) {
                    return;
                }
                doBack(BoxClickType.CLICK_TYPE_RECORD);
                break;
            case R.id.next_action_remote:
                if (needClose()) {
                    return;
                }
                doBack(BoxClickType.CLICK_TYPE_REMOTE);
                break;
            case R.id.next_action_setting:
                if (needClose()) {
                    return;
                }
                doBack(BoxClickType.CLICK_TYPE_SETTING);
                break;
            case R.id.next_action_tip_ll_1:
                if (needClose()) {
                    return;
                }
                // Maps the label set by updateBottomAction back to a click type by comparing it
                // with the same string resources.
                if (bottomActionTV1.getText().equals(getContext().getString(R.string.device_in_first))) {
                    doBack(BoxClickType.CLICK_TYPE_INIT);
                } else if (bottomActionTV1.getText().equals(getContext().getString(R.string.pair_to_device))) {
                    doBack(BoxClickType.CLICK_TYPE_AUTH);
                } else if (bottomActionTV1.getText().equals(getContext().getString(R.string.configure_device_wifi))) {
                    doBack(BoxClickType.CLICK_TYPE_CONFIGURE_WIFI);
                } else if (bottomActionTV1.getText().equals(getContext().getString(R.string.connect_device_ap))) {
                    doBack(BoxClickType.CLICK_TYPE_CONNECT_DEVICE_AP);
                }
                break;
            case R.id.next_action_tip_ll_2:
                if (needClose()) {
                    return;
                }
                if (bottomActionTV2.getText().equals(getContext().getString(R.string.connect_device_ap))) {
                    doBack(BoxClickType.CLICK_TYPE_CONNECT_DEVICE_AP);
                }
                break;
        }
    }

    /**
     * If some row is open, openId is cleared; when that row is this one it animates closed and the
     * click is swallowed (true), otherwise the other open row is closed and the click proceeds
     * (false).
     */
    private boolean needClose() {
        if (!TextUtils.isEmpty(openId)) {
            openId = "";
            if (isOpen) {
                close(false);
                return true;
            } else {
                if (null != openView) {
                    openView.close(false);
                }
            }
        }
        return false;
    }

    /**
     * Status icon is drawn to the right of the device name at its own minimum size.
     */
    private void setTopImageResource(int resId) {
        Drawable drawable = boxName.getContext().getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        boxName.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Needs a non-null mBean. Returns -1 when no request is made, or the milliseconds left in the
     * 10 s cache window: a cached image requested 4000 ms ago returns 6000 without reloading.
     */
    private long loadByGlide() {
        String ip = mBean.getOnlineIp();
        String serialnumber = mBean.getSerialnumber();
        if (middle_BoxImage0 == null) {
            return -1;
        }
        if (!mBean.hasHdmi() || TextUtils.isEmpty(ip)) {
            middle_BoxImage0.setRequestPicTime(0);
            return -1;
        }
        // A tag that differs from the serial number means the view now shows another device, so no
        // request is made.
        if (!TextUtils.isEmpty(serialnumber) && serialnumber.equals(middle_BoxImage0.getViewTag())) {
            long time = System.currentTimeMillis() - middle_BoxImage0
                    .getRequestPicTime();
            if (time < 10 * 1000 && bitmapCache.get(serialnumber) != null) {
                return 10 * 1000 - time;
            }
        } else {
            return -1;
        }
        // The request time is stamped before loading, so the window and the poll delay count from
        // the request, not from its arrival.
        middle_BoxImage0.setRequestPicTime(System
                .currentTimeMillis());//记录请求缓存的时间

        Glide.with(getContext())
                .load("http://" + mBean.getOnlineIp()
                        + "/tmp/sbox-snapshot/sbox-quarter.jpg")
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(centerCrop)
                .into(new GlideSimpleTarget(serialnumber, new GlideSimpleTarget.OnResourReadyCallBack() {
                    @Override
                    public void onResourceReady(final GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation, final String sourcenumber) {
                        if (resource == null || TextUtils.isEmpty(sourcenumber)
                                || mBean == null
                                || mBean.isOffline()
                                || mListener == null) {
                            return;
                        }
                        // The converted bitmap and the replaced cache entry are both recycled in
                        // finally, so only the rounded copy stays in memory.
                        Bitmap resBitmap = null;
                        Bitmap oldBitmap = null;
                        try {
                            resBitmap = UiUtil.getInstance().drawableToBitmap(resource);

                            // Saves the full snapshot under boxImages/<serial>.jpeg;
                            // setDeviceOnlineDefaultBitmap reads it back with the same folder and
                            // name arguments after the cache is cleared.
                            AndroidUtil.saveImageToSDCard(StreamArtApplication.getContext(), resBitmap, "boxImages", sourcenumber + ".jpeg");
                            if (mListener != null) {
                                oldBitmap = bitmapCache.remove(sourcenumber);
                                // The rounded copy is sized to the image view's current width and
                                // height with the shared corner radius.
                                bitmapCache.put(sourcenumber, GlideRoundTransform.roundCrop(resBitmap, middle_BoxImage0.getWidth(), middle_BoxImage0.getHeight(), roundpx));
                                // Shown only if the row still displays the same device; otherwise
                                // the image stays cached for later use.
                                if (getVisibility() == VISIBLE
                                        && middle_BoxImage0.getViewTag().equals(sourcenumber)) {
                                    middle_BoxImage0.setImageBitmap(bitmapCache.get(sourcenumber));
                                }
                            }
                        } catch (Exception e) {
                            // a failed snapshot just keeps the current image
                        } finally {
                            try {
                                if (null != resBitmap) {
                                    resBitmap.recycle();
                                }
                                if (null != oldBitmap) {
                                    oldBitmap.recycle();
                                }
                            } catch (Exception e) {
                                LogUtil.localLog("bitmap recycle fail. " + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable, final String sourcenumber) {
                        if (mListener == null
                                || middle_BoxImage0 == null
                                || TextUtils.isEmpty(sourcenumber)
                                || !sourcenumber.equals(middle_BoxImage0
                                .getViewTag())
                                || getVisibility() != VISIBLE)
                            return;
                        // An existing cached image or a saved file is kept on failure.
                        if (bitmapCache.containsKey(sourcenumber)) {
                            return;
                        }
                        String path = AndroidUtil.getExternalFilePath(StreamArtApplication.getContext(), "boxImages", mBean.getSerialnumber() + ".jpeg");
                        File file = new File(path);
                        if (file.exists() && file.canRead()) {
                            return;
                        }
                        // With nothing else available a placeholder bitmap is cached, so later
                        // calls within the 10 s window see a cached entry and skip reloading.
                        bitmapCache.put(sourcenumber, UiUtil.getInstance()
                                .drawableToBitmap(getResources()
                                        .getDrawable(R.drawable.box_image_list_item_bg)));
                    }
                }));
        return -1;
    }

    /**
     * Picks what to show before the first poll: a cached snapshot, otherwise the saved file loaded
     * through Glide, otherwise the placeholder.
     */
    private synchronized void setDeviceOnlineDefaultBitmap() {
        if (!middle_BoxImage0.getViewTag().equals(mBean.getSerialnumber())
                || mListener == null) {
            return; //是否同一条数据
        }

        if (!bitmapCache.containsKey(mBean.getSerialnumber())) {
            String path = AndroidUtil.getExternalFilePath(StreamArtApplication.getContext(), "boxImages", mBean.getSerialnumber() + ".jpeg");
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                // -1 makes a later placeholder request go through Glide again instead of being
                // skipped by the prePicId check.
                prePicId = -1;
                Glide.with(getContext())
                        .load(path)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(centerCrop)
                        .into(new GlideSimpleTarget(mBean.getSerialnumber(), new GlideSimpleTarget.OnResourReadyCallBack() {
                            @Override
                            public void onResourceReady(final GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation, final String sourcenumber) {
                                if (resource == null || TextUtils.isEmpty(sourcenumber)
                                        || mBean == null
                                        || mBean.isOffline()
                                        || mListener == null) {
                                    return;
                                }
                                // Unlike the network path, the replaced cache entry is not
                                // recycled here, and only the converted bitmap is.
                                Bitmap resBitmap = UiUtil.getInstance().drawableToBitmap(resource);
                                if (mListener != null) {
                                    bitmapCache.put(sourcenumber, GlideRoundTransform.roundCrop(resBitmap, middle_BoxImage0.getWidth(), middle_BoxImage0.getHeight(), roundpx));
                                    if (getVisibility() == VISIBLE
                                            && middle_BoxImage0.getViewTag().equals(sourcenumber)) {
                                        middle_BoxImage0.setImageBitmap(bitmapCache.get(sourcenumber));
                                    }
                                }
                                if (null != resBitmap) {
                                    resBitmap.recycle();
                                }
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable, String sourcenumber) {
                            }
                        }));
                return;
            }
        }
        // containsKey alone is not enough, because a null value can be stored, so the value is
        // checked as well.
        if (bitmapCache.containsKey(mBean.getSerialnumber()) && bitmapCache.get(mBean.getSerialnumber()) != null) {
            prePicId = -1;
            middle_BoxImage0.setImageBitmap(bitmapCache.get(mBean.getSerialnumber()));
        } else if (prePicId != R.drawable.box_image_list_item_bg) {
            prePicId = R.drawable.box_image_list_item_bg;
            Glide.with(getContext())
                    .load(R.drawable.box_image_list_item_bg)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(centerCrop, glideRoundTransform)
                    .into(middle_BoxImage0);
        }
    }


    /**
     * Passes the bean id to the shared listener; it needs mBean set once a listener exists.
     */
    public void doBack(BoxClickType type) {
        if (mListener != null) {
            mListener.OnClick(type, mBean.getId());
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Any open row snaps closed without animation and openId is cleared, so no row stays open
        // across the change.
        if (isOpen) {
            close(true);
            openId = "";
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // On return from the background every row snaps shut except the recorded open one; the
        // catch absorbs an exception such as mBean still being null before setData.
        if (visibility == VISIBLE) {
            // 程序从后台回来
            try {
                if (TextUtils.isEmpty(openId) || !openId.equals(mBean.getId())) {
                    close(true);
                }
            } catch (Exception e) {
            }
        }

    }

    // 输入升级进度
    @Override
    public void OnRateUpgrade(String ip, NmdRateUpgrade upgrade,
                              String sourceNumber) {
        // Progress is applied only to the row showing this serial number, and post runs the text
        // update on the view's thread.
        if (null != mBean && !TextUtils.isEmpty(mBean.getSerialnumber())
                && mBean.getSerialnumber().equals(sourceNumber)
                && getVisibility() == VISIBLE) {
            updatePercent = upgrade.getPercent();
            BoxListItemView.this.post(updateBottomUpgrade);
        }
    }

    // 输入录制码率信息
    @Override
    public void OnRateRecord(String ip, NmdRateRecord record,
                             String sourceNumber) {
        // Record rates reach the timer only when serial number and IP both match this row and the
        // result code is 2 or 0.
        if (null != middle_RecordTime
                && null != middle_RecordTime.getTimeLayout()
                && null != mBean
                && !TextUtils.isEmpty(mBean.getSerialnumber())
                && !TextUtils.isEmpty(mBean.getOnlineIp())
                && sourceNumber.equals(mBean.getSerialnumber())
                && ip.equals(mBean.getOnlineIp())
                && getVisibility() == VISIBLE
                && (record.getRecord_Result() == 2 || record.getRecord_Result() == 0)) {
            middle_RecordTime.getTimeLayout().OnRateRecord(ip, record, sourceNumber, mBean.getOnlineIp());
        }
    }

    // 输入直播码率信息
    @Override
    public void OnRateLiving(String ip, NmdRateLiving living,
                             String sourceNumber) {
        if (null != middle_StreamTime
                && null != middle_StreamTime.getTimeLayout()
                && null != mBean
                && !TextUtils.isEmpty(mBean.getSerialnumber())
                && !TextUtils.isEmpty(mBean.getOnlineIp())
                && sourceNumber.equals(mBean.getSerialnumber())
                && ip.equals(mBean.getOnlineIp())
                && getVisibility() == VISIBLE) {
            middle_StreamTime.getTimeLayout().OnRateLiving(ip, living, sourceNumber, mBean.getOnlineIp());
        }
    }

    /**
     * Swipe state: start point of the gesture, last horizontal distance (positive means the finger
     * moved left), and whether the slop has been passed.
     */
    private float startX = 0;
    private float startY = 0;
    private float dix = 0;
    private boolean moved = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The play icon is disabled while the finger is down, so a swipe that starts on it
                // does not also trigger a click.
                middle_PlayerIcon.setEnabled(false);
                startX = event.getRawX();
                startY = event.getRawY();
                moveId = mBean.getId();
                Intent intent2 = new Intent();
                intent2.setAction(MOVE_BOX_ITEM_START);
                StreamArtApplication.sendLocalBroadcast(intent2);
                // Status refreshes wait until release; the default branch re-enables them and
                // applies any deferred refresh.
                canUpdate = false;
                moved = false;
                break;
            default:
                // up, cancel and any other action end the swipe
                middle_PlayerIcon.setEnabled(true);
                canUpdate = true;
                moved = false;
                moveId = "";
                Intent intent = new Intent();
                intent.setAction(MOVE_BOX_ITEM_STOP);
                StreamArtApplication.sendLocalBroadcast(intent);
                // After a left drag the row opens once it passed 10% of maxWidth; otherwise it
                // needs 90%. With maxWidth 270 these are 27 and 243 pixels.
                if (dix > 0) {
                    if (currentStep > maxWidth * 0.1) {
                        open();
                    } else {
                        close(false);
                    }
                } else {
                    if (currentStep > maxWidth * 0.9) {
                        open();
                    } else {
                        close(false);
                    }
                }
                // Applies a status change that arrived during the touch and was deferred by
                // mReceiver.
                if (needUpdate && mBean != null) {
                    setUpdateData(null);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                dix = (startX - event.getRawX());
                if (!moved) {
                    // Movement up to 10 pixels is treated as a tap; past that the start point is
                    // reset so the swipe measures from there.
                    if (Math.abs(dix) > 10.0) {
                        startX = event.getRawX();
                        startY = event.getRawY();
                        moved = true;
                    }
                } else {
                    // A mainly horizontal move stops the parent list from taking the gesture.
                    if (Math.abs(dix) > Math.abs(startY - event.getRawY())) {
                        this.requestDisallowInterceptTouchEvent(true);//向父布局获取事件
                    }
                    // Offset is 0.67 of the finger distance, added to maxWidth when already open:
                    // closed with dix 100 gives 67; open with dix -90 gives 270 - 60 = 210 when
                    // maxWidth is 270.
                    moveStep((isOpen ? maxWidth : 0) + (int) (dix * 0.67));
                }
                break;
        }
        return true;
    }

    /**
     * True snaps to 0 at once; false animates in ten steps, for example from 270 at 27 pixels per
     * 5 ms tick. Below 10 the step is 0 and postMoveClose jumps straight to 0.
     */
    private void close(boolean ab) {
        isOpen = false;
        if (ab) {
            moveStep(0);
        } else {
            dclosewidth = currentStep / 10;
            BoxListItemView.this.postDelayed(postMoveClose, 5);
        }
    }

    /**
     * Records this row as the open one and broadcasts so other rows close, then animates toward
     * maxWidth.
     */
    private void open() {
        isOpen = true;
        openId = mBean.getId();
        openView = this;
        Intent intent = new Intent();
        intent.setAction(OPEN_BOX_ITEM);
        StreamArtApplication.sendLocalBroadcast(intent);
        // Step size is a tenth of the distance, at least 1: from 60 with maxWidth 270 it is 21,
        // reaching 270 after ten ticks.
        dopenwidth = Math.max(1, Math.abs(currentStep - maxWidth) / 10);
        BoxListItemView.this.postDelayed(postMoveOpen, 5);
    }

    private int dclosewidth = 1;
    private Runnable postMoveClose = new Runnable() {
        @Override
        public void run() {
            // A zero step means the next tick goes straight to 0, and the loop stops at 0.
            int toValue = 0;
            if (dclosewidth > 0) {
                toValue = currentStep - dclosewidth;
                if (toValue < 0) {
                    toValue = 0;
                }
            }
            moveStep(toValue);
            if (toValue != 0) {
                BoxListItemView.this.postDelayed(postMoveClose, 5);
            }
        }
    };

    private Runnable postMoveOpen = new Runnable() {
        @Override
        public void run() {
            // Works from either side of maxWidth, since a drag can overshoot up to three times
            // maxWidth; each side clamps at maxWidth and stops there.
            int toValue = maxWidth;
            if (currentStep > maxWidth) {
                toValue = currentStep - dopenwidth;
                if (toValue < maxWidth) {
                    toValue = maxWidth;
                }
            } else if (currentStep < maxWidth) {
                toValue = currentStep + dopenwidth;
                if (toValue > maxWidth) {
                    toValue = maxWidth;
                }
            }
            moveStep(toValue);
            if (toValue != maxWidth) {
                BoxListItemView.this.postDelayed(postMoveOpen, 5);
            }
        }
    };

    private int dopenwidth = 1;
    private int currentStep = 0;

    /**
     * Clamps the offset to 0..3 × maxWidth and skips repeated values, so backgrounds and layout
     * change only when the offset changes.
     */
    private void moveStep(int step) {
        if (step < 0) {
            step = 0;
        }
        if (step > maxWidth * 3) {
            step = maxWidth * 3;
        }
        if (currentStep == step) {
            return;
        }
        currentStep = step;
        if (step == 0) {
            bottom_OnLineAction.setBackgroundResource(R.drawable.box_list_bottom_action_bg2);
            bottomAction.setBackgroundResource(R.drawable.box_list_bottom_action_bg2);
            itemView.setBackgroundResource(R.drawable.box_list_item_bg);
        } else {
            bottom_OnLineAction.setBackgroundResource(R.drawable.box_list_bottom_action_bg2_move);
            bottomAction.setBackgroundResource(R.drawable.box_list_bottom_action_bg2_move);
            itemView.setBackgroundResource(R.color.color_393939);
        }
        if (step > 0) {
            deleteView.setVisibility(View.VISIBLE);
            rightSlideMenuView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.GONE);
            rightSlideMenuView.setVisibility(View.GONE);
        }
        // The menu slides in from the right edge as the item slides left by the same amount; both
        // use layout directly instead of translation.
        rightSlideMenuView.layout(itemView.getWidth() - step, rightSlideMenuView.getTop(), itemView.getWidth(), rightSlideMenuView.getBottom());
        itemView.layout(-step, itemView.getTop(), itemView.getWidth() - step, itemView.getBottom());
        // When the open row returns fully to 0, it stops being the open row and reloads its data
        // from the database.
        if (step == 0 && !TextUtils.isEmpty(openId) && openId.equals(mBean.getId())) {
            openId = "";
            setUpdateData(null);
        }
    }

    /**
     * A first listener snaps any open row closed; a null listener unregisters every receiver in
     * the list and clears it, and the listener is then stored for all rows.
     */
    public static void setOnBoxClickListener(OnBoxClickListener
                                                     listener) {
        if (mListener == null
                && !TextUtils.isEmpty(openId) && openView != null) {
            openView.close(true);
            openView = null;
        }
        if (receivers != null && listener == null) {
            for (BroadcastReceiver receiver : receivers) {
                StreamArtApplication.unregisterLocalReceiver(receiver);
                LogUtil.localLog("remove1 BroadcastReceiver..." + receivers
                        .size() + " " + receiver.toString());
            }
            receivers.clear();
        }

        mListener = listener;
    }

    public static interface OnBoxClickListener {
        public void OnClick(BoxClickType type, String id);
    }

    /**
     * Sums the bytes of all cached bitmaps and logs the total in megabytes: 3145728 bytes logs
     * 3.0.
     */
    public static long getBitmapCacheByteCount() {
        long byteCounts = 0;
        if (bitmapCache != null) {
            Set<Map.Entry<String, Bitmap>> entrySet = bitmapCache.entrySet();
            for (Map.Entry<String, Bitmap> entry : entrySet) {
                byteCounts = byteCounts + entry.getValue().getByteCount();
            }
        }
        LogUtil.localLog("byteCounts = " + byteCounts + " (" + 1F * byteCounts / 1024 / 1024 + ")");
        return byteCounts;
    }

    /**
     * Recycles every cached bitmap before clearing, so no bitmap from the map is usable after
     * this.
     */
    public static void releaseBitmapCache() {
        if (bitmapCache != null) {
            Set<Map.Entry<String, Bitmap>> entrySet = bitmapCache.entrySet();
            for (Map.Entry<String, Bitmap> entry : entrySet) {
                Bitmap bitmap = entry.getValue();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            bitmapCache.clear();

        }
    }

    /**
     * Sets the cache, the receiver list and the shared ids to null; the two cache methods above
     * check for null and return without error afterwards.
     */
    public static void releaseRes() {
        try {
            BoxListItemView.releaseBitmapCache();
            if (bitmapCache != null) {
                bitmapCache = null;
            }
            if (receivers != null) {
                for (BroadcastReceiver receiver : receivers) {
                    StreamArtApplication.unregisterLocalReceiver(receiver);
                    LogUtil.localLog("remove2 BroadcastReceiver..." +
                            receivers.size() + " " + receiver.toString());
                }
                receivers.clear();
                receivers = null;
            }
            openView = null;
            mListener = null;
            openId = null;
            moveId = null;
        } catch (Exception e) {
            LogUtil.e("Exception : " + e.getMessage());
        }
    }

}
