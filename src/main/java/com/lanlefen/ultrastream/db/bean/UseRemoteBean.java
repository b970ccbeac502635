/*
 * Turns a stored box entity into display states for a remote-control view. The constructor reads
 * the entity's settings and status once and maps the signal, network, streaming, recording and USB
 * disk readings to the STATE_ON/OFF/ERROR codes, which callers test with isON, isOFF and isError.
 * getLivings can rewrite the stored living list in place before returning it. The static
 * getRemaingTimeString builds a two-unit duration label from localized resource strings. equals
 * compares the Gson JSON of both objects.
 */
package com.lanlefen.ultrastream.db.bean;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxParameter;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxRecord;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdDisk;
import com.lanlefen.streamsdk.bean.boxstatus.NmdSDInfo;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.entity.BoxEntity;

import java.util.ArrayList;

public class UseRemoteBean {

    /**
     * Display state codes: 0 is on, 1 is off, 2 is error; a bean built with the no-arg constructor
     * keeps the field defaults below (recording and living error, wifi, wired and hdmi on, usb
     * off).
     */
    public final static int STATE_ON = 0;
    public final static int STATE_OFF = 1;
    public final static int STATE_ERROR = 2;

    // 录制状态
    private int recstate = STATE_ERROR;

    // 直播状态
    private int livestate = STATE_ERROR;

    // 无线状态，
    private int wifistate = STATE_ON;

    // 有线状态，
    private int ethstate = STATE_ON;

    // hdmi 输入状态，（信号传入状态）
    private int hdmistate = STATE_ON;

    // usb 连线状态
    private int usbstate = STATE_OFF;

    /**
     * Sum of the video and audio bitrates; stays 0 when no entity is supplied.
     */
    private int bitrate = 0;

    private int lastRecStatus = 0;

    private NmdDisk usb;
    private NmdDisk sdCard;
    private NmdSDInfo sdInfo;

    private ArrayList<NmdBoxLiving> livings;
    private String onlineIp;
    private NmdBoxRecord record;
    private int productID;


    public UseRemoteBean() {

    }

    /**
     * A null entity returns before any field is set, so the defaults stay and id, sn, usb and
     * livings stay null; for a non-null entity the setting, status, parameter, signal, net, disk
     * and infobox objects are dereferenced without checks.
     */
    public UseRemoteBean( BoxEntity entity, String onlineIp) {
        if(entity == null){
            return;
        }
        NmdBoxSetting setting = entity.getInfosetting();
        NmdBoxStatus status = entity.getInfostatus();

        NmdBoxParameter parameter = setting.getParameter();
        // 视频与音频比特率之和
        this.bitrate = parameter.getVideoBitrate() + parameter.getAudioBitrate();

        // 信号传入状态
        this.hdmistate = status.getSignal().getSignalStatus() == 1 ? STATE_ON : STATE_OFF;

        // 无线网络连接状态
        this.wifistate = TextUtils.isEmpty(status.getNet().getWifiIP()) ? STATE_OFF : STATE_ON;

        // 有线网络连接状态
        this.ethstate = TextUtils.isEmpty(status.getNet().getEthIP())? STATE_OFF : STATE_ON;

        // 直播状态
        this.livestate = BoxStatus.isLiving(status.getStatus()) ? STATE_ON : STATE_OFF;

        // 录制状态
        this.recstate = BoxStatus.isRecord(status.getStatus()) ? STATE_ON : STATE_OFF;

        this.id = entity.getId();
        this.sn = entity.getSerialnumber();

        this.usb = status.getDisk();
        this.sdCard = status.getSD();
        this.sdInfo = status.getSDInfo();

        // Disk status 0 maps to off and 1 to on; any other code, for example 2, maps to error.
        if(usb.getDiskStatus() == 0){
            this.usbstate = STATE_OFF;
        }else if(usb.getDiskStatus() == 1){
            this.usbstate = STATE_ON;
        }else{
            this.usbstate = STATE_ERROR;
        }

        // getLivings can later clear and refill this same list, so that change is visible to every
        // holder of it.
        this.livings = setting.getUsedLivings();

        this.lastRecStatus = status.getLastRecStatus();

        this.onlineIp = onlineIp;

        this.record = setting.getRecord();

        this.productID = entity.getInfobox().getProductID();

    }



    public void setRecstate(int recstate) {
        this.recstate = recstate;
    }

    public void setLivestate(int livestate) {
        this.livestate = livestate;
    }

    public void setEthstate(int ethstate) {
        this.ethstate = ethstate;
    }

    public void setHdmistate(int hdmistate) {
        this.hdmistate = hdmistate;
    }

    public void setUsbstate(int usbstate) {
        this.usbstate = usbstate;
    }

    public void setWifistate(int wifistate) {
        this.wifistate = wifistate;
    }

    public int getRecstate() {
        return recstate;
    }

    public int getLivestate() {
        return livestate;
    }

    public int getEthstate() {
        return ethstate;
    }

    public int getHdmistate() {
        return hdmistate;
    }

    public int getUsbstate() {
        return usbstate;
    }

    public int getWifistate() {
        return wifistate;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * These public fields are also part of the Gson JSON that equals compares.
     */
    public String id;
    public String sn;

    /**
     * Requires at least two entries, since it reads index 0 and 1. When the first has type 100 and
     * the second has isUsed 0, the list is emptied and refilled with the first object twice after
     * renaming it to the resource text, so both slots show the same entry.
     */
    public ArrayList<NmdBoxLiving> getLivings() {
        NmdBoxLiving living_one = livings.get(0);
        if(living_one.getType() == 100 && livings.get(1).getIsUsed() == 0){
            // 当前主码是RTSP server模式 并且 子码没开启
            String RTSP_string = StreamArtApplication.getResourcesString(R.string.remote_living_rtsp_noconnect);
            livings.clear();
            living_one.setName(RTSP_string);

            livings.add(living_one);
            livings.add(living_one);
        }
        return livings;
    }

    public NmdDisk getUsb() {
        return usb;
    }

    public NmdDisk getSdCard() {
        return sdCard;
    }

    public NmdSDInfo getSdInfo() {
        return sdInfo;
    }

    public int getbitrate() {
        return bitrate;
    }

    /**
     * Rounds remain up to whole units of 60, then splits into hours. Example: 3661 gives 61, and
     * 61*60 < 3661 raises it to 62, so hour 1 and remainder 2 give "01 hr 02 min". Below 24 hours
     * the label shows hours and minutes; from 24 up to 23999 hours it shows days and hours (100
     * hours gives 04 days 04 hr); from 24000 on it shows 365-day years and days.
     */
    public static String getRemaingTimeString(long remain){
        // The cast binds to remain before the division, so the long is narrowed to int first.
        int time_hour_minute = (int) remain / 60;
        if(time_hour_minute * 60 < remain){
            time_hour_minute ++ ;
        }
        String result = "";
        int time_hour = time_hour_minute / 60;
        if(time_hour < 24){
            result = jointString( time_hour, time_hour_minute - time_hour * 60,
                    R.string.usb_drive_estimated_recording_time_hr, R.string.usb_drive_estimated_recording_time_min);
        }else if(time_hour >= 24 && time_hour < 24000){
            int time_day = time_hour / 24;
            result = jointString( time_day, time_hour - time_day * 24,
                    R.string.usb_drive_estimated_recording_time_day, R.string.usb_drive_estimated_recording_time_hr);
        }else{
            int time_day = time_hour / 24;
            int time_year = time_day / 365;
            time_day = time_day - time_year * 365;
            result = jointString( time_year, time_day, R.string.usb_drive_estimated_recording_time_year,
                    R.string.usb_drive_estimated_recording_time_day);
        }

        return result;
    }

    public static boolean isON(int state){
        return state == STATE_ON;
    }

    public static boolean isError(int state){
        return state == STATE_ERROR;
    }

    public static boolean isOFF(int state){
        return state == STATE_OFF;
    }

    /**
     * Builds "MM unitMM mm unitmm", with each value below 10 padded with a leading zero (5 becomes
     * "05") and units taken from resources.
     */
    private static String jointString(int MM, int mm, int unit_MM, int unit_mm){
        StringBuffer sbuffer = new StringBuffer();

        if(MM < 10){
            sbuffer.append("0");
        }
        sbuffer.append(MM);

        sbuffer.append(" ");
        sbuffer.append(StreamArtApplication.getResourcesString(unit_MM));
        sbuffer.append(" ");

        if(mm < 10){
            sbuffer.append("0");
        }
        sbuffer.append(mm);

        sbuffer.append(" ");
        sbuffer.append(StreamArtApplication.getResourcesString(unit_mm));
        return sbuffer.toString();
    }


    public int getLastRecStatus() {
        return lastRecStatus;
    }

    public String getOnlineIp() {
        return onlineIp;
    }


    /**
     * Two beans count as equal only when their full Gson serializations match as strings.
     */
    @Override
    public boolean equals(Object obj) {
        return GsonUtil.toJson(this).equals(GsonUtil.toJson(obj));
    }

    public NmdBoxRecord getRecord() {
        return record;
    }

    public int getProductID() {
        return productID;
    }
}
