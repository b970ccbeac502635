/*
 * Runs one connection attempt to a device access point on a background thread and reports it
 * through ConnectListener. onStart fires first. doInBackground succeeds at once if Wi-Fi is
 * already on the target SSID; otherwise it starts ConnectAPManager.autoConnectWifi and polls until
 * connected, failed or timed out. onEnd then receives the ConnectApResult, and a cancelled task
 * reports a CANCEL result instead.
 */
package com.lanlefen.ultrastream.manager.wifi;

import android.os.AsyncTask;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.NetWorkUtil;
import com.lanlefen.ultrastream.StreamArtApplication;

public class ConnectApAsyncTask extends AsyncTask<Void,Void,ConnectApResult> {
    public static final String TAG="ConnectApAsyncTask";
    /**
     * Polling limit in milliseconds, 30 s counted from firstConnectTime.
     */
    private static final long maxConnectTime=30000L;
    private String ssid;
    private String password;
    private int type;
    private ConnectListener mListener;
    private ConnectAPManager mConnectAPManager;
    /**
     * Per task; the constructor resets it to 0.
     */
    private long firstConnectTime; //首次连接时间
    /**
     * Set by the listener passed to autoConnectWifi and read by the polling loop; volatile so a
     * write from another thread is seen by the loop.
     */
    private volatile boolean connectFailed;

    public ConnectApAsyncTask(ConnectAPManager connectAPManager,String ssid,String password,int type, ConnectListener listener){
        this.ssid=ssid;
        this.password=password;
        this.type=type;
        this.mListener=listener;
        this.mConnectAPManager=connectAPManager;
        firstConnectTime=0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener!=null){
            mListener.onStart(ssid);
        }
    }

    @Override
    protected ConnectApResult doInBackground(Void... voids) {
        // Without a manager the task returns null, and onPostExecute hands that null to onEnd.
        if (mConnectAPManager==null){
            return null;
        }
        firstConnectTime=System.currentTimeMillis();
        ConnectApResult result=new ConnectApResult();
        result.ssid=ssid;
        boolean isWifiConnected= NetWorkUtil.isWifiConnected(StreamArtApplication.getContext());
        if (isWifiConnected&&ConnectAPManager.getInstance().isThisDeviceAP(ssid)){ //当前连接的就是此设备Ap
            result.isSuccess=true;
            result.resultCode=ConnectApResult.SUCCESS;
        }else{
            boolean connection= mConnectAPManager.autoConnectWifi(ssid, password, type, new ActionListener() {
                @Override
                public void onSuccess() {
                    LogUtil.localLog("connect wifi onSuccess(), wait ip address available");
                }

                @Override
                public void onSuccess(Object data) {
                    LogUtil.localLog("connect wifi onSuccess() :",data);
                }

                @Override
                public void onFailure(int reason) {
                    LogUtil.localLog("connect wifi onFailure(), reason:"+reason);
                    connectFailed=true;
                }
            });
            // false means the configuration could not be set up or enabled, so the task fails
            // without polling.
            if (!connection){
                result.resultCode=ConnectApResult.FAIL;
                return result;
            }
            // Poll once a second until Wi-Fi is connected, the request reports failure, or 30 s
            // have passed since firstConnectTime. There is always at least one 1 s sleep.
            do {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG,e);
                }
                isWifiConnected= NetWorkUtil.isWifiConnected(StreamArtApplication.getContext());
            }while (!isWifiConnected&&!connectFailed&&(System.currentTimeMillis()-firstConnectTime)<maxConnectTime);
            // Being connected is not enough, because the current SSID must also equal the target,
            // so joining another network within 30 s still fails. On success resultCode keeps its
            // default 0, which equals SUCCESS.
            boolean isSuccess=NetWorkUtil.isWifiConnected(StreamArtApplication.getContext())&&ConnectAPManager.getInstance().isThisDeviceAP(ssid);
            result.isSuccess=isSuccess;
            if (!isSuccess){ //超时或者连接 不是的目标AP
                result.resultCode=ConnectApResult.FAIL;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(ConnectApResult connectApResult) {
        super.onPostExecute(connectApResult);
        if (mListener!=null){
            mListener.onEnd(connectApResult);
        }
    }

    @Override
    protected void onCancelled(ConnectApResult connectApResult) {
        super.onCancelled(connectApResult);
        if (mListener!=null){
            mListener.onEnd(new ConnectApResult(false,ConnectApResult.CANCEL,ssid));
        }
    }

    /**
     * Both callbacks run on the main thread, around the background work; onEnd may receive null.
     */
    public interface ConnectListener{

        void onStart(String ssid);

        void onEnd(ConnectApResult result);
    }

    /**
     * onSuccess(Object) carries extra data such as the Network from the request-based path;
     * onFailure gets -1 when no reason code is available.
     */
    public interface ActionListener{

        void onSuccess();

        void onFailure(int reason);

        void onSuccess(Object o);
    }
}
