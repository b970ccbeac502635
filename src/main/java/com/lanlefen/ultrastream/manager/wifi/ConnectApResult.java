/*
 * Result holder for one access-point connection attempt: target SSID, a success flag and a code
 * compared against SUCCESS (0), FAIL (-1) and CANCEL (2).
 */
package com.lanlefen.ultrastream.manager.wifi;

public  class ConnectApResult {
    public static final int SUCCESS=0; //连接成功
    public static final int FAIL=-1; //连接失败
    public static final int CANCEL=2; //取消
    public String ssid;
    public int resultCode;
    public boolean isSuccess=false;
    public ConnectApResult(){

    }
    public ConnectApResult(boolean isSuccess,int resultCode,String ssid){
        this.isSuccess=isSuccess;
        this.resultCode=resultCode;
        this.ssid=ssid;
    }
}
