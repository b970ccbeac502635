/*
 * Fetches the firmware update policy from several mirror servers in parallel, keeping the first
 * response that parses, and picks the firmware packages a given box may install. Each round
 * cancels the shared queue, then tags one network-only request per server with its list index. The
 * response callbacks either record the winning index and hand the policy to a one-shot listener,
 * or report failure after every server has failed. `getUpdateResBean` then matches the box's
 * product, hardware and firmware IDs and version against the policy, and returns the newer
 * packages, capped at the nearest forced update and sorted newest first.
 */
package com.lanlefen.ultrastream.manager;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.ultrastream.db.bean.updatepolicy.ReqBean;
import com.lanlefen.ultrastream.db.bean.updatepolicy.ResBean;
import com.lanlefen.ultrastream.db.bean.updatepolicy.UpdatePolicy;
import com.lanlefen.ultrastream.db.bean.updatepolicy.UpdatePolicyBean;
import com.lanlefen.ultrastream.utils.Utils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ArtUpdateManager implements OnResponseListener<String> {

    private UpdatePolicy policy;
    private int canUsePostion = -1;
    private int failCount = 0;
    private ArrayList<String> serverUrls = new ArrayList<>();
    private static ArtUpdateManager instance;
    private OnUpdateNetCallBack callback;
    private static final long isForceUpdate = 1;
    /**
     * One queue is kept for the lifetime of the singleton so each new round can cancel the
     * previous round's requests.
     */
    RequestQueue queue;

    private ArtUpdateManager() {
        serverUrls.add("http://10.0.0.30");
        serverUrls.add("http://updates-a.example");
        serverUrls.add("http://updates-b.example");
        queue = NoHttp.newRequestQueue();
    }

    public static ArtUpdateManager getInstance() {
        if (null == instance) {
            synchronized (ArtUpdateManager.class) {
                if (null == instance) {
                    instance = new ArtUpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Clears the round state and cancels outstanding requests before re-sending, so responses from
     * an older round do not decide the server or the failure count.
     */
    private void request() {
        policy = null;
        canUsePostion = -1;
        failCount = 0;
        queue.cancelAll();
        for (int i = 0; i<serverUrls.size(); i++){
            Request<String> request = new StringRequest(serverUrls.get(i)+"/upgrade/Class/Firmware/Streamer10.json");
            request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
            queue.add(i, request, this);
        }
    }

    public void request(OnUpdateNetCallBack callback) {
        this.callback = callback;
        request();
    }

    public void setCallback(OnUpdateNetCallBack callback){
        this.callback = callback;
    }

    @Override
    public void onStart(int what) {

    }

    @Override
    public void onSucceed(int what, Response<String> response) {
        // The first parsed response fixes `canUsePostion`; every response after it is dropped.
        if (canUsePostion != -1){
            return;
        }
        if (response.responseCode() == 200){
            String results = response.get();
            UpdatePolicy updatePolicy = GsonUtil.parseJsonWithGson(results, UpdatePolicy.class);
            if (null == updatePolicy){
                addFailCount();
                return;
            }
            canUsePostion = what;
            policy = updatePolicy;
            if (null != callback && null != policy) {
                callback.OnUpdateNet(true, policy);
                callback = null;
            }
        }else {
            addFailCount();
        }
    }

    @Override
    public void onFailed(int what, Response<String> response) {
        addFailCount();
    }

    /**
     * A failure is reported only when all servers have failed. Once one server has succeeded, at
     * most size − 1 failures can arrive, so no failure callback follows a success.
     */
    private synchronized void addFailCount() {
        failCount++;
        if (failCount >= serverUrls.size()){
            if (null != callback) {
                callback.OnUpdateNet(false, null);
                callback = null;
            }
            failCount = 0;
        }
    }

    @Override
    public void onFinish(int what) {

    }

    /**
     * Uses the policy from the last successful round; before one exists the list is empty and this
     * returns false.
     */
    public boolean hasNewUpdate(NmdBoxInfo boxInfo) {
        return getUpdateResBean(policy, boxInfo).size() > 0;
    }

    /**
     * 获取符合的更新包
     *
     * @return 可更新的固件包列表
     */
    public ArrayList<ResBean> getUpdateResBean(UpdatePolicy policy, NmdBoxInfo boxInfo) {
        // Always returns a list, never null; it is empty when either input is null or nothing
        // matches.
        ArrayList<ResBean> versionArray = new ArrayList<>();
        if (null == policy || null == boxInfo) {
            return versionArray;
        }
        try {
            List<ResBean> resBeans=null;
            boolean isExactFirm = false;
            String fv = boxInfo.getFirmwareVer();
            // With firmware "2.3.15", `v` becomes "2.3" and `mainFv` becomes "2". A version with
            // fewer than two dots makes `substring` throw, which the catch below turns into an
            // empty result.
            String v = fv.substring(0, fv.indexOf(".", fv.indexOf(".") + 1));//主版本.次版本
            String mainFv = v.substring(0, v.indexOf(".", 1));//主版本

            // Only entries whose product ID, hardware version and firmware ID all equal the box's
            // are considered. A full-version match stops the search at once. A major.minor match
            // is kept, but scanning continues in case a full match follows.
            L:for (UpdatePolicyBean updatePolicyBean : policy.getUpdatePolicy()) {
                ReqBean reqBean = updatePolicyBean.getReq();
                if (    reqBean.getProductID().equals(""+boxInfo.getProductID()) &&
                        reqBean.getHardwareVersion().equals(boxInfo.getHardwareVer()) &&
                        reqBean.getFirmwareID().equals(""+boxInfo.getFirmwareID())
                ){
                    //依次匹配完整版本、主次版本、主版本
                    if (boxInfo.getFirmwareVer().equals(reqBean.getFirmwareVersion())){
                        resBeans = updatePolicyBean.getRes();
                        break L;//break标签
                    }
                    if (v.equals(reqBean.getFirmwareVersion())) {
                        resBeans = updatePolicyBean.getRes();
                        isExactFirm = true;
                        continue;
                    }
                    // A major-only match is used only while no major.minor match has been seen, so
                    // the more specific entry is never overwritten by a looser one.
                    if (!isExactFirm && mainFv.equals(reqBean.getFirmwareVersion())) {
                        resBeans = updatePolicyBean.getRes();
                    }
                }
            }
            if (null == resBeans){
                return versionArray;
            }
            ArrayList<ResBean> canUseResBean = new ArrayList<>();
            String forceUpdateVer = "";
            // Only packages strictly newer than the box firmware are kept. If several are forced,
            // `forceUpdateVer` ends up as the last one in list order.
            for (ResBean res : resBeans) {
                // 判断是否具有比当前固件版本更新的版本要更新
                if (compareFirmVer(boxInfo.getFirmwareVer(), res.getFirmwareVersion()) > 0) {
                    if (isForceUpdateVer(res.getProperty())){
                        forceUpdateVer = res.getFirmwareVersion();
                    }
                    canUseResBean.add(res);
                }
            }
            // 判断是否有强制更新的固件的版本
            //      有强制更新版本
            //              将从本版到强制更新版本中间的具有更新的版本加入可更新的列表中
            //      无
            //              将所有更新版本加入可更新列表中
            if (!TextUtils.isEmpty(forceUpdateVer)){
                // With the box at 1.0.0 and newer packages 1.0.1, 1.1.0 (forced) and 1.2.0, only
                // 1.0.1 and 1.1.0 are kept.
                for (ResBean res : canUseResBean) {
                    if (compareFirmVer(res.getFirmwareVersion(), forceUpdateVer) >= 0){
                        versionArray.add(res);
                    }
                }
            }else {
                versionArray.addAll(canUseResBean);
            }
        } catch (Exception e) {
            LogUtil.e("catch exception:" + e.toString());
        }
        // Lists of zero or one entry need no sorting.
        if (versionArray.size() < 2) {
            return versionArray;
        }
        // The comparator returns 1 when `o2` is newer, which places newer versions first, e.g.
        // [1.0.1, 1.1.0] becomes [1.1.0, 1.0.1].
        Collections.sort(versionArray, new Comparator<ResBean>() {
            @Override
            public int compare(ResBean o1, ResBean o2) {
                return compareFirmVer(o1.getFirmwareVersion(), o2.getFirmwareVersion());
            }
        });
        return versionArray;
    }
    /**
     * 比较本地固件版本以及服务器版本号,判断是否需要固件升级
     *
     * @param firmVer 本地版本号
     * @param otherFirmVer 服务器版本号
     * @return 0为一样的版本，1为第二个版本比第一个版本新，-1为第二个版本比第一个版本旧或版本格式不符
     */
    public int compareFirmVer(String firmVer, String otherFirmVer) {
        // Only versions with exactly three dot-separated parts are compared, numerically, so
        // "1.2.9" vs "1.10.0" gives 1; "1.2" vs "1.2.0" gives -1.
        String[] firmVers = firmVer.split("\\.");
        String[] otherFirmVers = otherFirmVer.split("\\.");
        if (firmVers.length == 3 && otherFirmVers.length == 3) {
            int firstMainVer = Utils.parseInt(firmVers[0]);
            int firstMinorVer = Utils.parseInt(firmVers[1]);
            int firstRevisionVer = Utils.parseInt(firmVers[2]);
            int secondMainVer = Utils.parseInt(otherFirmVers[0]);
            int secondMinorVer = Utils.parseInt(otherFirmVers[1]);
            int secondRevisionVer = Utils.parseInt(otherFirmVers[2]);
            if (firstMainVer < secondMainVer) {
                return 1;
            } else if (firstMainVer == secondMainVer && firstMinorVer < secondMinorVer) {
                return 1;
            } else if (firstMainVer == secondMainVer && firstMinorVer == secondMinorVer && firstRevisionVer < secondRevisionVer) {
                return 1;
            } else if (firstMainVer == secondMainVer && firstMinorVer == secondMinorVer && firstRevisionVer == secondRevisionVer) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns the base address of the accepted server, or "" before any server has been accepted
     * in the current round.
     */
    public String getServerUrl(){
        if (canUsePostion == -1) {
            return "";
        }
        return serverUrls.get(canUsePostion);
    }

    /**
     * A package property of exactly 1 marks a forced update; any other value is optional.
     */
    public boolean isForceUpdateVer(int property) {
        return 1 == property;
    }

    /**
     * `isSucceed` is true together with the parsed policy, or false with null once every server
     * has failed.
     */
    public interface OnUpdateNetCallBack {
        void OnUpdateNet(boolean isSucceed, UpdatePolicy policy);
    }
}
