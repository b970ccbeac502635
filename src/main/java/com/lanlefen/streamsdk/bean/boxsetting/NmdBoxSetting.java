/*
 * Parses the device's whole settings record from one ByteBuffer and merges later updates into it.
 * The constructor reads a mask and a reserved field, then hands the same buffer to each sub-block
 * parser in a fixed order. It also reads two fixed-size arrays, keeping only the counted entries.
 * Mask bits name which groups a record carries. update copies just those groups from a newer
 * record, and the isSettings* queries test single bits. The live-stream helpers choose the first
 * two used livings and compare the main video parameters against fixed limits. They return true
 * only when LiveStream is 0.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import com.lanlefen.nlib.utils.ByteBufferUtils;
import com.lanlefen.nlib.utils.LogUtil;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class NmdBoxSetting implements Serializable {
    /**
     * Each constant is a single bit of Mask that marks one settings group; isStatus tests them,
     * and update uses them to pick which groups to copy.
     */
    private static final int NmdSettings_Name = 0x00010000;
    private static final int NmdSettings_Passwd = 0x00020000;
    private static final int NmdSettings_Date = 0x00040000;
    private static final int NmdSettings_Parameter = 0x00080000;
    private static final int NmdSettings_Wifi = 0x00100000;
    private static final int NmdSettings_Eth = 0x00200000;
    private static final int NmdSettings_AP = 0x00400000;
    private static final int NmdSettings_Volume = 0x00800000;
    private static final int NmdSettings_Living = 0x01000000;
    private static final int NmdSettings_Settings = 0x02000000;
    private static final int NmdSettings_Color = 0x04000000;
    private static final int NmdSettings_Record = 0x10000000;
    private static final int NmdSettings_Ext = 0x20000000;
    private static final int NmdSettings_SoftAP = 0x40000000;


    /**
     * Bit set of NmdSettings_* flags; it drives every isSettings* query and, through them, which
     * groups update replaces.
     */
    private int Mask;
    private String resv;
    private NmdBoxName Name;
    private NmdBoxPasswd Passwd;
    private NmdBoxDate Date;
    private NmdBoxParameter Parameter;
    private NmdBoxNet Wifi;
    private NmdBoxNet Eth;
    private NmdBoxNet Mobile;
    private NmdBoxAP AP;
    private NmdBoxVolume Volume;
    private NmdBoxLiving Living;

    /**
     * Number of valid entries among the parameter slots in the buffer; only that many go into
     * parameters.
     */
    private int Parameter2Count;
    private ArrayList<NmdBoxParameter> parameters;

    /**
     * Number of valid entries among the living slots in the buffer; only that many go into
     * livings.
     */
    private int Living2Count;
    private ArrayList<NmdBoxLiving> livings;

    private int RecStream;
    private int LiveStream;
    private int AppStream;

    private int IsSettings;
    private NmdBoxColor Color;
    private NmdBoxRecord Record;

    private NmdBoxExt Ext;
    private NmdBoxSoftAP SoftAP;

    /**
     * Reads every block in the order below, and each sub-object moves the shared buffer on;
     * moving, adding or removing a read shifts every later field.
     */
    public NmdBoxSetting(ByteBuffer buffer) {
        Mask = ByteBufferUtils.getInt(buffer);
        resv = ByteBufferUtils.getString(buffer, 12);
        Name = new NmdBoxName(buffer);
        Passwd = new NmdBoxPasswd(buffer);
        Date = new NmdBoxDate(buffer);
        Parameter = new NmdBoxParameter(buffer);
        Wifi = new NmdBoxNet(buffer);
        Eth = new NmdBoxNet(buffer);
        Mobile = new NmdBoxNet(buffer);
        AP = new NmdBoxAP(buffer);
        Volume = new NmdBoxVolume(buffer);
        Living = new NmdBoxLiving(buffer);
        Parameter2Count = ByteBufferUtils.getInt(buffer);
        parameters = new ArrayList<>();
        // Both slots are always read so the buffer moves past the whole array; for example,
        // Parameter2Count 1 reads two and keeps one, a count of 0 or less keeps none, and a count
        // above 2 keeps both.
        for (int i = 0; i < 2; i++) {
            NmdBoxParameter parameter = new NmdBoxParameter(buffer);
            if (i < Parameter2Count) {
                parameters.add(parameter);
            }
        }
        Living2Count = ByteBufferUtils.getInt(buffer);
        livings = new ArrayList<>();
        // Same pattern with 16 slots: all 16 are consumed and the first Living2Count are kept, so
        // at most 16 are kept whatever the count says.
        for (int i = 0; i < 16; i++) {
            NmdBoxLiving living = new NmdBoxLiving(buffer);
            if (i < Living2Count) {
                livings.add(living);
            }
        }
        RecStream = ByteBufferUtils.getInt(buffer);
        LiveStream = ByteBufferUtils.getInt(buffer);
        AppStream = ByteBufferUtils.getInt(buffer);
        IsSettings = ByteBufferUtils.getInt(buffer);
        Color = new NmdBoxColor(buffer);
        Record = new NmdBoxRecord(buffer);
        Ext = new NmdBoxExt(buffer);
        SoftAP = new NmdBoxSoftAP(buffer);
    }

    public String getResv() {
        return resv;
    }

    public int getMask() {
        return Mask;
    }

    public NmdBoxAP getAP() {
        return AP;
    }

    public NmdBoxDate getDate() {
        return Date;
    }

    public NmdBoxLiving getLiving() {
        return Living;
    }

    public NmdBoxName getName() {
        return Name;
    }

    public NmdBoxNet getEth() {
        return Eth;
    }

    public NmdBoxNet getWifi() {
        return Wifi;
    }

    public NmdBoxNet getMobile() {
        return Mobile;
    }

    public NmdBoxParameter getParameter() {
        return Parameter;
    }

    public ArrayList<NmdBoxParameter> getParameter2() {
        return parameters;
    }


    public NmdBoxPasswd getPasswd() {
        return Passwd;
    }

    public NmdBoxVolume getVolume() {
        return Volume;
    }


    public void setResv(String resv) {
        this.resv = resv;
    }

    public void setAP(NmdBoxAP AP) {
        this.AP = AP;
    }

    public void setDate(NmdBoxDate date) {
        this.Date = date;
    }


    public void setEth(NmdBoxNet eth) {
        this.Eth = eth;
    }

    public void setLiving(NmdBoxLiving living) {
        this.Living = living;
    }

    public void setMask(int mask) {
        this.Mask = mask;
    }

    public void setName(NmdBoxName name) {
        this.Name = name;
    }

    public void setParameter(NmdBoxParameter parameter) {
        this.Parameter = parameter;
    }

    public void setPasswd(NmdBoxPasswd passwd) {
        this.Passwd = passwd;
    }


    public void setVolume(NmdBoxVolume volume) {
        this.Volume = volume;
    }

    public void setWifi(NmdBoxNet wifi) {
        this.Wifi = wifi;
    }

    public void setMobile(NmdBoxNet mobile) {
        this.Mobile = mobile;
    }

    public boolean isSettingsName() {
        return isStatus(NmdSettings_Name, Mask);
    }

    public boolean isSettingsPasswd() {
        return isStatus(NmdSettings_Passwd, Mask);
    }

    public boolean isSettingsDate() {
        return isStatus(NmdSettings_Date, Mask);
    }

    public boolean isSettingsParameter() {
        return isStatus(NmdSettings_Parameter, Mask);
    }

    public boolean isSettingsWifi() {
        return isStatus(NmdSettings_Wifi, Mask);
    }

    public boolean isSettingsEth() {
        return isStatus(NmdSettings_Eth, Mask);
    }

    public boolean isSettingsAP() {
        return isStatus(NmdSettings_AP, Mask);
    }

    public boolean isSettingsVolume() {
        return isStatus(NmdSettings_Volume, Mask);
    }

    public boolean isSettingsLiving() {
        return isStatus(NmdSettings_Living, Mask);
    }

    public boolean isSettingsDisplaySetting() {
        return isStatus(NmdSettings_Settings, Mask);
    }

    public boolean isSettingsColor() {
        return isStatus(NmdSettings_Color, Mask);
    }

    public boolean isSettingsRecord() {
        return isStatus(NmdSettings_Record, Mask);
    }

    public boolean isSettingsExt() {
        return isStatus(NmdSettings_Ext, Mask);
    }

    public boolean isSettingsSoftAP() {
        return isStatus(NmdSettings_SoftAP, Mask);
    }

    public int getIsSettings() {
        return IsSettings;
    }

    /**
     * Takes Mask from newSetting first, so each isSettings* check below tests the incoming mask
     * rather than the old one; groups whose bit is clear keep their current values. Most groups
     * are assigned by reference, so this object then shares those sub-objects with newSetting.
     */
    public void update(NmdBoxSetting newSetting) {
        this.Mask = newSetting.Mask;
        if (isSettingsName()) {
            this.Name = newSetting.Name;
        }
        if (isSettingsPasswd()) {
            this.Passwd = newSetting.Passwd;
        }
        if (isSettingsDate()) {
            // Date is merged in place through NmdBoxDate.update instead of being replaced, so an
            // empty NmdBoxDate is created first when there is none.
            if(this.Date == null){
                this.Date = new NmdBoxDate();
            }
            this.Date.update(newSetting.Date);
        }
        if (isSettingsParameter()) {
            // The parameter bit also carries the second parameter list, its count and all three
            // stream ints, so these move together.
            this.Parameter = newSetting.Parameter;
            this.Parameter2Count = newSetting.Parameter2Count;
            this.parameters = newSetting.parameters;
            this.RecStream = newSetting.RecStream;
            this.LiveStream = newSetting.LiveStream;
            this.AppStream = newSetting.AppStream;
        }
        if (isSettingsWifi()) {
            this.Wifi = newSetting.Wifi;
        }
        if (isSettingsEth()) {
            this.Eth = newSetting.Eth;
        }
        if (isSettingsVolume()) {
            this.Volume = newSetting.Volume;
        }
        if (isSettingsAP()) {
            this.AP = newSetting.AP;
        }
        if (isSettingsLiving()) {
            // The living bit carries the living list and its count along with the main living
            // block.
            this.Living = newSetting.Living;
            this.Living2Count = newSetting.Living2Count;
            this.livings = newSetting.livings;
        }
        if (isSettingsDisplaySetting()) {
            this.IsSettings = newSetting.IsSettings;
        }
        if (isSettingsColor()) {
            this.Color = newSetting.Color;
        }

        if (isSettingsRecord()) {
            this.Record = newSetting.Record;
        }

        if (isSettingsExt()) {
            this.Ext = newSetting.Ext;
        }

        if (isSettingsSoftAP()) {
            this.SoftAP = newSetting.SoftAP;
        }


    }

    public ArrayList<NmdBoxLiving> getLivings() {
        return livings;
    }

    public int getLiving2Count() {
        return Living2Count;
    }

    public int getParameter2Count() {
        return Parameter2Count;
    }

    public void setLiveStream(int liveStream) {
        LiveStream = liveStream;
    }

    public int getLiveStream() {
        return LiveStream;
    }

    public void setRecStream(int recStream) {
        RecStream = recStream;
    }

    public int getRecStream() {
        return RecStream;
    }

    public NmdBoxColor getColor() {
        return Color;
    }

    public void setColor(NmdBoxColor color) {
        Color = color;
    }


    public NmdBoxRecord getRecord() {
        return Record;
    }

    public void setRecord(NmdBoxRecord Record) {
        this.Record = Record;
    }


    public NmdBoxExt getExt() {
        return Ext;
    }

    public void setExt(NmdBoxExt Ext) {
        this.Ext = Ext;
    }


    public NmdBoxSoftAP getSoftAP() {
        return SoftAP;
    }

    public void setSoftAP(NmdBoxSoftAP SoftAP) {
        this.SoftAP = SoftAP;
    }


    public int getAppStream() {
        return AppStream;
    }

    public void setAppStream(int appStream) {
        AppStream = appStream;
    }

    /**
     * Collects the first two livings with IsUsed equal to 1, then pads with default NmdBoxLiving
     * objects, so the result always has exactly two entries; for example, one used living gives
     * that living followed by a new default one.
     */
    public ArrayList<NmdBoxLiving> getUsedLivings(){
        ArrayList<NmdBoxLiving> usedLivings = new ArrayList<>();
        for(NmdBoxLiving living : livings){
            if(living.getIsUsed() == 1&&usedLivings.size()<2){
                usedLivings.add(living);
            }
        }
        // Two passes are enough: after the first loop the list holds at most two, and each pass
        // adds one entry until it reaches two.
        for(int i = 0;i<2;i++){
            if(usedLivings.size()<2){
                usedLivings.add(new NmdBoxLiving());
            }
        }
        return usedLivings;
    }


    /**
     * Only when LiveStream is 0: returns true if either of the two used livings is a FaceBook
     * living and the main parameter block breaks a limit in paramIsOutRange.
     */
    public boolean checkFBOutRange() {
        if(getLiveStream() == 0) {
            ArrayList<NmdBoxLiving> usedLivings = getUsedLivings();
            NmdBoxLiving livingInfo1 = usedLivings.get(0);
            NmdBoxLiving livingInfo2 = usedLivings.get(1);
            if ((livingInfo1 != null && NmdBoxLiving.isFaceBookLiving(livingInfo1)) || (livingInfo2 != null && NmdBoxLiving.isFaceBookLiving(livingInfo2))) {
                if (paramIsOutRange(getParameter())) {
                    return true;
                }

            }
        }
        return false;
    }
    /**
     * Same test as above, but against the given values instead of the stored parameter; for
     * example, width 1920 with height 720 returns true because the width exceeds 1280.
     */
    public boolean checkFBOutRange(int width,int height,int duration,int videoBitrate) {
        if(getLiveStream() == 0) {
            ArrayList<NmdBoxLiving> usedLivings = getUsedLivings();
            NmdBoxLiving livingInfo1 = usedLivings.get(0);
            NmdBoxLiving livingInfo2 = usedLivings.get(1);
            if ((livingInfo1 != null && NmdBoxLiving.isFaceBookLiving(livingInfo1)) || (livingInfo2 != null && NmdBoxLiving.isFaceBookLiving(livingInfo2))) {
                LogUtil.d(" height:" +height+" width:" +width+" duration:"+duration+" videoBitrate:"+videoBitrate);
                if (height > 720 || width > 1280||duration < 333333||videoBitrate>4096) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Checks one given living rather than the two used ones, and still requires LiveStream to be
     * 0.
     */
    public boolean checkFBOutRange(NmdBoxLiving livingInfo) {
        if(getLiveStream() == 0) {
            if ((NmdBoxLiving.isFaceBookLiving(livingInfo) && paramIsOutRange(getParameter()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Out of range when height exceeds 720, width exceeds 1280, duration is below 333333 or video
     * bitrate exceeds 4096; a null param is logged and yields false.
     */
    private boolean paramIsOutRange(NmdBoxParameter param) {
        LogUtil.d(param == null?" param is null": (" height:" +param.getHeight()+" width:" +param.getWidth()+" duration:"+param.getDuration()+" videoBitrate:"+param.getVideoBitrate()));
        if (param != null && (param.getHeight() > 720 || param.getWidth() > 1280||param.getDuration()<333333||param.getVideoBitrate()>4096)) {
            return true;

        }
        return false;
    }

    /**
     * True only when LiveStream is 0 and both entries from getUsedLivings have IsUsed equal to 1,
     * meaning two livings are active together.
     */
    public boolean isMoreStreamLiveUsed(){
        if(getLiveStream() == 0) {
            ArrayList<NmdBoxLiving> usedLivings = getUsedLivings();
            NmdBoxLiving livingInfo1 = usedLivings.get(0);
            NmdBoxLiving livingInfo2 = usedLivings.get(1);
            if(livingInfo1 != null
                    &&livingInfo1.getIsUsed() == 1
                    &&livingInfo2 != null
                    &&livingInfo2.getIsUsed() == 1){
                return true;
            }
        }
        return false;
    }
    /**
     * Only when LiveStream is 0: either of the two entries from getUsedLivings must be in use and
     * have that type for a true result.
     */
    public boolean isRtspStreamLiveUsed(){
        if(getLiveStream() == 0) {
            ArrayList<NmdBoxLiving> usedLivings = getUsedLivings();
            NmdBoxLiving livingInfo1 = usedLivings.get(0);
            NmdBoxLiving livingInfo2 = usedLivings.get(1);
            // 100 is the RTSP live type
            if((livingInfo1 != null
                    &&livingInfo1.getIsUsed() == 1
                    &&livingInfo1.getType() == 100)||(livingInfo2 != null
                    &&livingInfo2.getIsUsed() == 1
                    &&livingInfo2.getType() == 100)){
                return true;
            }
        }
        return false;
    }
    /**
     * Compares only the video bitrate of the main parameter block against 4096, and only when
     * LiveStream is 0; a null parameter gives false.
     */
    public boolean checkBig4MBitrate() {
        if(getLiveStream() == 0){
            NmdBoxParameter parameter = getParameter();
            if (parameter != null&&  parameter.getVideoBitrate()>4096) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only if every bit of tester is set in mask; for example, mask 0x00030000 passes for
     * NmdSettings_Name and NmdSettings_Passwd but not for NmdSettings_Date.
     */
    private boolean isStatus(int tester, int mask) {
        return tester == (tester & mask);
    }
}
