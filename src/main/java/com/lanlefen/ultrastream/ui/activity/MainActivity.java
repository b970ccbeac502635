/*
 * Shows the known boxes either as one card or as a scrolling list with a header, and starts or
 * stops device discovery over Wi-Fi and Bluetooth as network, Bluetooth and location state change.
 * Every lifecycle callback passes through to a BizMain helper created in initData, so that helper
 * must exist before onResume runs. Work arrives as messages in handleMessage: one code rebuilds
 * the list from BoxDao, and hint-dialog results start or put off a version download, cancel a
 * connection or close the screen. Box item clicks come through a static listener on
 * BoxListItemView that is registered only between onResume and onPause.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.NetWorkUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.BoxListBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.manager.wifi.ConnectAPManager;
import com.lanlefen.ultrastream.ui.adapter.BoxAdapter;
import com.lanlefen.ultrastream.ui.biz.BizMain;
import com.lanlefen.ultrastream.ui.view.BoxListItemView;
import com.lanlefen.ultrastream.ui.view.ListHeadView;
import com.lanlefen.ultrastream.ui.view.MainTitleView;
import com.lanlefen.ultrastream.ui.view.SingleListView;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as the click listener for box list items and for the title view.
 */
public class MainActivity extends BaseActivity implements BoxListItemView.OnBoxClickListener,View.OnClickListener {

    /**
     * Content shown while a network or the Wi-Fi radio is available; handleNetWork hides it
     * whenever it shows the no-Wi-Fi view.
     */
    private View hasWifiView;
    /**
     * Shown and hidden together with the permission instructions layout, always through
     * setMaskViewVisibility.
     */
    private View mMaskView;
    private View mPermissionsInstructionsLayout;

    //多个设备
    private ListView nMultDeviceList;
    /**
     * Filled only when there are two or more boxes; with fewer, the single-device view is used
     * instead.
     */
    private BoxAdapter mAdapter;
    /**
     * Header row placed above the list rows, so adapter positions are shifted by
     * getHeaderViewsCount when selecting.
     */
    private ListHeadView nDeviceListhead;

    //单个设备
    private View singleDeviceList;
    private SingleListView nSingleList;

    private MainTitleView titleView;

/**
 * Both no-Wi-Fi fields stay null until showNoWifiView first inflates the view stub.
 */
private TextView noWifiTV;
private View noWifiView;

   private BizMain mBiz;

 /**
  * Message code that handleMessage turns into a call to refreshBoxlist.
  */
 private final static int REFRESH_BOX_LIST = 2000;

@Override
protected void initData() {
    LogUtil.localLog("");
    mAnimType = AnimType.FADE;
    // Created here because onResume, onPause and the message and network handlers all call into
    // it.
    mBiz = new BizMain(this);
}


@Override
protected void initView() {
    setContentView(R.layout.main_activity_layout);

    titleView = (MainTitleView)findViewById(R.id.main_title_view);
    titleView.setOnClickListener(this);
    hasWifiView = findViewById(R.id.main_has_wifi);
    mMaskView = findViewById(R.id.mask_view);
    mPermissionsInstructionsLayout = findViewById(R.id.permissions_instructions_layout);
    initList();
}

private void initList() {
    //单个
    singleDeviceList = findViewById(R.id.single_device_list);
    nSingleList = (SingleListView)findViewById(R.id.list_bottom_view);
    // The single-device view keeps a fixed width taken from UiUtil.getScreenMinWidth, while its
    // height fills the parent.
    ViewGroup.LayoutParams layoutParams = nSingleList.getLayoutParams();
    layoutParams.width = UiUtil.getInstance().getScreenMinWidth(this);
    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    nSingleList.setLayoutParams(layoutParams);
    //多个
    mAdapter = new BoxAdapter(this);
    nMultDeviceList = (ListView) findViewById(R.id.main_device_list);
    nDeviceListhead = new ListHeadView(this);
    nDeviceListhead.setOrientation(LinearLayout.VERTICAL);
    // The header is added before setAdapter, which older ListView versions require for header
    // views.
    nMultDeviceList.addHeaderView(nDeviceListhead);
    nMultDeviceList.setAdapter(mAdapter);

}

@Override
protected void onResume() {

    LogUtil.d(" BlueTooth");
    // Closes a leftover connect.device hint dialog before the base class resumes.
    if(checkHintDialog("connect.device")){
        hideHintDialog();
    }
    super.onResume();
    // The listener is static on BoxListItemView, so it is set here and cleared in onPause to keep
    // clicks from reaching a paused screen.
    BoxListItemView.setOnBoxClickListener(this);
    mBiz.onResume();
    // The warning extra is used once: it is blanked after being passed on, so later resumes with
    // the same intent don't show it again.
    String warning =  getIntent().getStringExtra("key_main_warning");
    if(!TextUtils.isEmpty(warning)){
        mBiz.setWarning(warning);
        getIntent().putExtra("key_main_warning","");
    }
    StreamManager.isMyUpdateFirmware = false;
    if( titleView != null){
        titleView.refreshRedDot();
    }
}

@Override
protected void onPause() {
    LogUtil.d(" BlueTooth");
    super.onPause();
    BoxListItemView.setOnBoxClickListener(null);
    mBiz.onPause();
    // The shared bitmap cache for item views is released each time the screen is paused.
    BoxListItemView.releaseBitmapCache();
}

@Override
protected void onStop() {
    LogUtil.d("");
    // Closes the connect.device dialog again when the screen stops, so it isn't left up in the
    // background.
    if(checkHintDialog("connect.device")){
        hideHintDialog();
    }
    super.onStop();
}

@Override
protected void onDestroy() {
    LogUtil.d("");
    super.onDestroy();
    mBiz.onDestroy();
}

@Override
public boolean onBackKeyDown() {
    return mBiz.onBackKeyDown();
}

@Override
protected boolean upDateViewByData() {
    return false;
}


/**
 * The flag is checked before the lock is taken, so a refresh asked for while one is running is
 * dropped rather than queued.
 */
private Lock refreshListLock = new ReentrantLock();
private static boolean isRefreshing = false;

@Override
public boolean handleMessage(Message msg) {
    // Returns true only for a message it consumes; dialog results with any other code, and unknown
    // codes, fall through to false.
    switch (msg.what) {
        case REFRESH_BOX_LIST:
            refreshBoxlist();
            return true;
        case 1007://立即下载新版本
            HintDialogBean bean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
            LogUtil.d(GsonUtil.toJson(bean));
            // A dialog result is acted on only when its bean code is version.update.
            if (bean != null && "version.update".equals(bean.getCode())) {
                int re = mBiz.goToDownLoadVersion(true);
                // Only -1 and -2 get a toast, one for the app store and one for the browser; any
                // other result is silent.
                if (re == -1) {
                    LogUtil.showToast(this, getString(R.string.open_download_google_play_fail));
                } else if (re == -2) {
                    LogUtil.showToast(this, getString(R.string.open_download_browser_fail));
                }
                return true;
            }
            break;
        case 1008: //稍后下载新版本
            HintDialogBean bean1 = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
            // Putting the update off also runs a fresh network check.
            if (bean1 != null && "version.update".equals(bean1.getCode())) {
                mBiz.goToDownLoadVersion(false);
                mBiz.checkNetWork();
                return true;
            }
            //取消连接设备
            HintDialogBean bean2 = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
            if (bean2 != null && "connect.device".equals(bean2.getCode())) {
                mBiz.cancleConnect();
                return true;
            }
            break;
        case 1010:
            finish();
            return true;

    }
    return false;
}

/**
 * Rebuilds the list from every box in BoxDao. Offline boxes are added as they are. Online boxes
 * are counted, and when one has eonline 1 and a Wi-Fi IP while the helper isn't paused, its Wi-Fi
 * entry is removed from StreamManager and its wonline set to 0. Every box lands in showList, so
 * allCount equals the DAO list size. For example, three boxes with one offline give onLineCount 2
 * and allCount 3, which picks the multi-device list.
 */
private void refreshBoxlist() {
    if(isRefreshing){
        return;
    }
    refreshListLock.lock();
    isRefreshing = true;
    try {
        ArrayList<BoxListBean> allList = BoxDao.getDao().getAllBoxList();
        ArrayList<BoxListBean> showList = new ArrayList<>();
        int onLineCount = 0;
        for (BoxListBean bean : allList) {
            if (bean.isOffline()) {
                showList.add(bean);
            } else {
                onLineCount++;
                String ip = bean.getWifiip();
                if(bean.getEonline() == 1 && !TextUtils.isEmpty(ip)){
                    if(!mBiz.isPause()) {
                        StreamManager.getInstance().removeWifiNet(bean);
                        bean.setWonline(0);
                    }
                }
                showList.add(bean);
            }
        }
        int allCount = showList.size();
        LogUtil.localLog(" refreshBoxlist size: " + allCount + " onLineCount:" + onLineCount);
        // With no boxes, the single view is shown empty, with a null bean, so it can show its
        // header and counts.
        if (allCount == 0) {
            nMultDeviceList.setVisibility(View.GONE);
            singleDeviceList.setVisibility(View.VISIBLE);
            nSingleList.setData(null, false, onLineCount, allCount);
        } else if (allCount == 1) {
            nMultDeviceList.setVisibility(View.GONE);
            singleDeviceList.setVisibility(View.VISIBLE);
            nSingleList.setData(showList.get(0), false, onLineCount, allCount);
        } else {
            nDeviceListhead.setSingle(false, false, onLineCount, allCount);
            mAdapter.setData(showList, false);
            mAdapter.notifyDataSetChanged();
            nMultDeviceList.setVisibility(View.VISIBLE);
            singleDeviceList.setVisibility(View.GONE);
            nSingleList.setData(null, false, 0, 0);

            // An id extra scrolls to that box once and is then blanked; for example, adapter
            // position 2 with one header selects row 3.
            String id = getIntent().getStringExtra("id");
            if (!TextUtils.isEmpty(id)) {
                getIntent().putExtra("id", "");
                int pos = mAdapter.getPosition(id);
                nMultDeviceList.setSelection(pos + nMultDeviceList.getHeaderViewsCount());
            }else {
                // With no id to jump to, the visible rows are redrawn so they pick up the new bean
                // state.
                nMultDeviceList.invalidateViews();
            }
        }
    }catch (Exception e){
        LogUtil.e(" Exception: " + e.getMessage());
    }finally {
        // Runs even after an exception, so a failed refresh doesn't block later ones.
        isRefreshing = false;
        refreshListLock.unlock();
    }

}

@Override
public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
}

/**
 * Returns an empty string when the list or adapter is missing, when the header row (position 0) is
 * first visible, or when the box has no id.
 */
private String getFirstVisiableBoxid(){
    String id = "";
    if(mAdapter != null && nMultDeviceList != null){
        int firstPos = nMultDeviceList.getFirstVisiblePosition();
        if(firstPos > 0){
            BoxListBean bean = mAdapter.getFirstVisiableItem(firstPos);
            String name = (bean == null ) ?"bean is null":bean.getBoxname();
            LogUtil.d(" bean: " + name);
            if(bean != null && !TextUtils.isEmpty(bean.getId())){
                id = bean.getId();
            }
        }

    }
    return id;
}


/**
 * The incoming status is replaced with 1001 when a network is available and 1000 otherwise; the
 * value passed in only goes into the log.
 */
@Override
public void handleNetWork(int status) {
    String msg = " phone_Net_Change  what:" + status;
    if(NetWorkUtil.isAvailableNetwork(this)){
        status = 1001;
    }else {
        status = 1000;
    }
    // With no network and the Wi-Fi radio off, all streams are cleared, Bluetooth boxes are marked
    // offline and both kinds of discovery stop.
    if(status != 1001 && !ConnectAPManager.getInstance().isWifiEnabled()){
        showNoWifiView();
        StreamManager.getInstance().removeAll();
        BoxDao.getDao().closeBlueToOffLine();
        hasWifiView.setVisibility(View.GONE);
        mBiz.stopFoundDeviceByBLUETOOTH();
        mBiz.stopFoundDeviceByWIFI();
    }else {
        hideNoWifiView();
        hasWifiView.setVisibility(View.VISIBLE);

        // With a network, Wi-Fi discovery starts and all IPs are inserted; with only the radio on,
        // streams are cleared and an update broadcast is sent.
        if(status == 1001){
            mBiz.startFoundDeviceByWIFI();
            StreamManager.getInstance().insertAllIp(true);
        }else {
            mBiz.stopFoundDeviceByWIFI();
            StreamManager.getInstance().removeAll();
            StreamManager.getInstance().sendUpdateAllBoxBroadcast();
        }

        boolean isBlueTooth = mBiz.isBizBlueToothEnable();
        int locationStatus = AndroidUtil.isLocationEnable(this);
        boolean hasLocationPermission = AndroidUtil.hasAppliedLocationPermissions(this);
        msg += " isBlueTooth:" + isBlueTooth + " locationStatus:" + locationStatus
                + " hasAppliedLocPermissions:" + hasLocationPermission ;
        if(isBlueTooth){
            // Location status 1 stops BLE discovery, shows the mask only if permission was never
            // requested, asks for permission and marks Bluetooth boxes offline; 2 stops and marks
            // them offline; 0 starts discovery; any other value changes nothing.
            switch (locationStatus){

                case 1://权限被禁止
                    mBiz.stopFoundDeviceByBLUETOOTH();
                    if (!hasLocationPermission) {//没有申请权限
                        setMaskViewVisibility(View.VISIBLE);
                    }
                    mBiz.requestPermission(true,false);
                    BoxDao.getDao().closeBlueToOffLine();
                    break;
                case 2:
                    mBiz.stopFoundDeviceByBLUETOOTH();
                    BoxDao.getDao().closeBlueToOffLine();
                    setMaskViewVisibility(View.GONE);
                    break;
                case 0:
                    mBiz.startFoundDeviceByBLUETOOTH_Down6();
                    setMaskViewVisibility(View.GONE);
                    break;
            }
        }else {
            BoxDao.getDao().closeBlueToOffLine();
            mBiz.stopFoundDeviceByBLUETOOTH();
            setMaskViewVisibility(View.GONE);
        }

        // Both the list header and the single-view header get the same Bluetooth and location
        // state.
        nDeviceListhead.setBlueToothAvailable(isBlueTooth,locationStatus);
        nSingleList.getHeadView().setBlueToothAvailable(isBlueTooth,locationStatus);
        LogUtil.localLog(msg + " -> " + status);
    }

    LogUtil.end("");
}

private void setMaskViewVisibility(int visibility) {
    // Only the mask is checked for null; the instructions layout is expected to exist whenever the
    // mask does.
    if (mMaskView == null){return;}
    mMaskView.setVisibility(visibility);
    mPermissionsInstructionsLayout.setVisibility(visibility);
}

private void hideNoWifiView(){
    // Does nothing if the no-Wi-Fi view was never inflated.
    if(noWifiView == null){
        return;
    }
    noWifiView.setVisibility(View.GONE);
}

private void showNoWifiView(){
    if (noWifiView == null) {
        // On the first call, making the stub visible inflates it, and the inflated views are then
        // looked up by id; later calls just show the view again.
        View noWifiStub = findViewById(R.id.main_no_wifi_vs);
        noWifiStub.setVisibility(View.VISIBLE);
        noWifiView = findViewById(R.id.main_no_wifi);
        noWifiTV = (TextView)findViewById(R.id.main_wifi_unavailable);
        refreshNoWifiTvTop();
    } else {
        noWifiView.setVisibility(View.VISIBLE);
        refreshNoWifiTvTop();
    }
}

private void refreshNoWifiTvTop(){
    // Leaves the margin alone while the no-Wi-Fi view is missing or hidden.
    if(noWifiView == null || noWifiView.getVisibility() != View.VISIBLE){
        return;
    }
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)noWifiTV.getLayoutParams() ;
    // The top margin is 29dp in landscape and 58dp in portrait; onConfigurationChanged doesn't
    // call this, so it updates only when showNoWifiView runs.
    if(UiUtil.getInstance().isLandscape(this)){
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.length_29dp);
    }else {
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.length_58dp);
    }
    noWifiTV.setLayoutParams(layoutParams);
}

@Override
public void OnClick(BoxListItemView.BoxClickType boxClickType, final String boxId) {
    // Box clicks are ignored while the activity is paused.
    if (isPause)
        return;

    switch (boxClickType) {
        case CLICK_TYPE_TEST:
            mBiz.testDevice(boxId);
            break;
        case CLICK_TYPE_FIND_DEVICE:
            mBiz.findDevice(boxId);
            break;
        case CLICK_TYPE_DELETE:
            mBiz.deleteBox(boxId);
            break;
        case CLICK_TYPE_AUTH://需要配对
            mBiz.goToPairDeviceActivity(boxId);
            break;
        case CLICK_TYPE_CONFIGURE_WIFI://配置wifi
            // The Wi-Fi setup and device-hotspot clicks open the same activity, with mode 1 and
            // mode 2.
            mBiz.goToConfDeviceWifiActivity(boxId,1);
            break;
        case CLICK_TYPE_CONNECT_DEVICE_AP://连接设备热点
            mBiz.goToConfDeviceWifiActivity(boxId,2);
            break;
        case CLICK_TYPE_INIT:
            mBiz.goToInitActivity(boxId);
            break;
        case CLICK_TYPE_RECORD:
            // Recording and remote use open the same activity, with mode 0 and mode 1.
            mBiz.goToUseDeviceActivity(boxId,0);
            break;
        case CLICK_TYPE_REMOTE:
            mBiz.goToUseDeviceActivity(boxId,1);
            break;
        case CLICK_TYPE_SETTING:
            mBiz.goToSettingActivity(boxId);
            break;

    }
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
        // For request 3000, a granted location or BLUETOOTH_SCAN permission tries to start BLE
        // discovery and a denied one shows a toast; the mask is hidden in both cases. A denied
        // storage permission only shows a toast, and other request codes are ignored.
        case 3000:
            for (int i = 0; i < grantResults.length; i++) {
                if ( permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                        || permissions[i].equals(Manifest.permission.BLUETOOTH_SCAN)
                        ) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        startFoundDeviceByBLUETOOTH_Down6();
                    } else {
                        UiUtil.showPermissionToast(this,permissions[i]);
                    }
                    setMaskViewVisibility(View.GONE);
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        UiUtil.showPermissionToast(this,permissions[i]);
                    }


                }
            }
            break;
        default:
            break;
    }
}


/**
 * Discovery starts only when AndroidUtil reports location permission, so granting BLUETOOTH_SCAN
 * alone isn't enough.
 */
private void startFoundDeviceByBLUETOOTH_Down6(){
    if(AndroidUtil.hasLocationPermission(this)){
        mBiz.startFoundDeviceByBLUETOOTH_Down6();
    }
}

@Override
public void onClick(View v) {
    // Ignored while paused; the album icon opens the media list and the help icon opens the about
    // screen.
    if(isPause){
        return;
    }
    int id = v.getId();
    if (id == R.id.title_album_iv) {
        UIHelp.goToMediaListActivity(this,false,"");
    } else if (id == R.id.title_help_iv) {
        UIHelp.goToAppAboutActivity(this);
    }
}



}
