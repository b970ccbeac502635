/*
 * Fetches the app's update policy from several mirror servers at once and keeps the first usable
 * answer. It then works out which package is newer than the installed app and builds its download
 * address. `request` resets the round and sends one network-only request per entry in
 * `serverUrls`, tagged with that entry's index. The listener methods record which index answered
 * first, or report failure once every server has failed. `getUpdateResBean` and `getDownLoadUri`
 * only give results after a successful round, because both read `policy` and `canUsePostion`.
 */
package com.lanlefen.ultrastream.manager;

import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.StreamArtApplication;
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

public final class AppUpdateManager implements OnResponseListener<String> {

    private  UpdatePolicy policy;
    /**
     * Index into `serverUrls` of the server whose response was accepted; -1 means no response has
     * been accepted yet in this round.
     */
    private int canUsePostion = -1;
    /**
     * Counts responses in this round that failed, had a non-200 code or could not be parsed.
     */
    private int failCount = 0;
    private ArrayList<String> serverUrls = new ArrayList<>();
    private static AppUpdateManager instance;
    /**
     * One-shot listener: it is cleared after it is notified, so each assignment hears at most one
     * result.
     */
    private ArtUpdateManager.OnUpdateNetCallBack callback;


    /**
     * The order of this list fixes the request ids, and `canUsePostion` later indexes back into
     * it.
     */
    private AppUpdateManager() {
        serverUrls.add("http://10.0.0.30");
        serverUrls.add("http://updates-a.example");
        serverUrls.add("http://updates-b.example");
    }

    public static AppUpdateManager getInstance() {
        if (null == instance) {
            synchronized (AppUpdateManager.class) {
                if (null == instance) {
                    instance = new AppUpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Resets the shared state first, so an earlier round's server choice or failure count cannot
     * leak into this one; each call builds a fresh queue.
     */
    private void request() {
        policy = null;
        canUsePostion = -1;
        failCount = 0;
        RequestQueue queue = NoHttp.newRequestQueue();
        for (int i = 0; i<serverUrls.size(); i++){
            Request<String> request = new StringRequest(serverUrls.get(i)+"/upgrade/Class/Software/UltraStreamAndroid.json");
            request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
            // The list index is passed as the request id, so `onSucceed` can record which server
            // answered.
            queue.add(i, request, this);
        }
    }

    public void request(ArtUpdateManager.OnUpdateNetCallBack callback) {
        this.callback = callback;
        request();
    }

    /**
     * Replaces the listener without starting a request; passing null means a pending result is
     * dropped because both notify paths check for null.
     */
    public void setCallback(ArtUpdateManager.OnUpdateNetCallBack callback){
        this.callback = callback;
    }

    @Override
    public void onStart(int what) {

    }

    @Override
    public void onSucceed(int what, Response<String> response) {
        // The first parsed response wins; later responses from any other server are ignored.
        if (canUsePostion != -1){
            return;
        }
        if (response.responseCode() == 200){
            String results = response.get();
            LogUtil.localLog("canUsePostion:"+what+results);
            UpdatePolicy updatePolicy = GsonUtil.parseJsonWithGson(results, UpdatePolicy.class);
            // An unparseable body counts the same as a network failure toward the
            // all-servers-failed threshold.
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
     * Failure is reported only when the count reaches the number of servers, e.g. 3 of 3. If any
     * server succeeded, at most 2 failures remain, so no failure is reported.
     */
    private void addFailCount(){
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

    public boolean hasNewUpdate() {
        return null != getUpdateResBean();
    }

    /**
     * 获取符合的更新包：比当前APP版本更新的最高版本
     *
     * @return 符合的更新包，没有则为null
     */
    public ResBean getUpdateResBean() {
        if (null == policy){
            return null;
        }
        // The running `version` starts at the installed version and is raised on every hit, so the
        // result is the highest newer package across all entries. For example, with the app at
        // 1.0.0 and packages 1.2.0 then 1.1.0, 1.2.0 is taken and 1.1.0 is no longer newer.
        String version = StreamArtApplication.getVersionName();
        ResBean canUseRes = null;
        for (UpdatePolicyBean updatePolicyBean : policy.getUpdatePolicy()) {
            for(ResBean res : updatePolicyBean.getRes()){
                if (compareVersion(res.getSoftwareVersion(), version)){
                    version = res.getSoftwareVersion();
                    canUseRes = res;
                }
            }
        }
        return canUseRes;
    }

    /**
     * Returns true only when `p` is newer, comparing numeric segments left to right, so "1.10"
     * beats "1.9". Strings with different segment counts are always treated as newer.
     */
    private boolean compareVersion(String p, String c){
        String[] parray = p.split("\\.");
        String[] carray = c.split("\\.");
        if (parray.length != carray.length){
            return true;
        }
        for (int i=0;i<parray.length;i++){
            int pi = Utils.parseInt(parray[i]);
            int ci = Utils.parseInt(carray[i]);
            if (pi > ci){
                return  true;
            }else if (pi < ci){
                return false;
            }
        }
        return  false;
    }

    /**
     * The package path is appended straight after the fixed prefix, so it must carry its own
     * leading separator; returns "" until a server has been accepted.
     */
    public String getDownLoadUri(ResBean res){
        if (canUsePostion == -1){
            return "";
        }
        return serverUrls.get(canUsePostion) + "/upgrade/Class/Software" + res.getPackage();
    }
}
