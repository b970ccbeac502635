/*
 * Represents one system log message as an id, a sub-type code, a time, two message arguments and a
 * read flag, and turns the code into display resources. Each sub-type is a private category base
 * plus a small offset. getMainMsgDrawableId, getTitleId and getMsg each switch on that code to
 * pick an icon, a title string id and the message text. getMsg reads its templates through
 * StreamArtApplication.getResourcesString.
 */
package com.lanlefen.ultrastream.db.bean;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;

import java.io.Serializable;

/**
 * 系统日志消息
 * <p>
 * 1000-错误log
 * 2000-警告log
 * 3000-提示log
 */
public class SystemLogMsgBean implements Serializable {
    /**
     * Only the sub-type codes built from these bases are public; for example,
     * SUB_TYPE_WORNING_STOP_RECORDING_NO_USB is 2000 + 2 = 2002.
     */
    private static final int MAIN_TYPE_ERROR = 1000;
    private static final int MAIN_TYPE_WORNING = 2000;
    private static final int MAIN_TYPE_TIP = 3000;

    public static final int SUB_TYPE_ERROR_SYSTEM = MAIN_TYPE_ERROR + 1;

    public static final int SUB_TYPE_WORNING_STOP_RECORDING_SPEED_TOO_LOW = MAIN_TYPE_WORNING + 1;
    public static final int SUB_TYPE_WORNING_STOP_RECORDING_NO_USB = MAIN_TYPE_WORNING + 2;

    public static final int SUB_TYPE_TIP_FIRMWARE_RESET = MAIN_TYPE_TIP + 1;
    public static final int SUB_TYPE_TIP_FIRMWARE_UPGRADE = MAIN_TYPE_TIP + 2;

    /**
     * msg0 and msg1 fill the format placeholders in getMsg; which of them are used depends on the
     * sub-type.
     */
    private long msgId = 0;
    private int subType;
    private long msgTime;
    private String msg0;
    private String msg1;
    private boolean isRead;

    public SystemLogMsgBean(long msgId, int subType, long msgTime, String msg0, String msg1, boolean isRead) {
        this.msgId = msgId;
        this.subType = subType;
        this.msgTime = msgTime;
        this.msg0 = msg0;
        this.msg1 = msg1;
        this.isRead = isRead;
    }

    /**
     * msg1 defaults to empty, and only the firmware-upgrade sub-type formats msg1.
     */
    public SystemLogMsgBean(long msgId, int subType, long msgTime, String msg0, boolean isRead) {
        this(msgId,subType,msgTime,msg0,"",isRead);
    }

    public long getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    /**
     * Both warning sub-types and any unrecognized code share the warning icon, so every code gets
     * some icon.
     */
    public int getMainMsgDrawableId() {
        int resId;
        switch (subType) {
            case SUB_TYPE_ERROR_SYSTEM:
                resId = R.drawable.setting_system_log_error;
                break;
            case SUB_TYPE_WORNING_STOP_RECORDING_SPEED_TOO_LOW:
            case SUB_TYPE_WORNING_STOP_RECORDING_NO_USB:
                resId = R.drawable.setting_warning_1;
                break;
            case SUB_TYPE_TIP_FIRMWARE_RESET:
            case SUB_TYPE_TIP_FIRMWARE_UPGRADE:
                resId = R.drawable.setting_system_log_info;
                break;
            default:
                resId = R.drawable.setting_warning_1;
                break;
        }
        return resId;
    }

    /**
     * Speed-too-low and no-USB format msg0 into their templates, firmware upgrade formats msg0
     * then msg1, and the other known codes use neither. An unrecognized code gives the unknown
     * text with the code appended; for example, subType 4001 yields that text followed by (4001).
     */
    public String getMsg() {
        String msg;
        switch (subType) {
            case SUB_TYPE_ERROR_SYSTEM:
                msg = StreamArtApplication.getResourcesString(R.string.system_log_sub_type_encoder_error_msg);
                break;
            case SUB_TYPE_WORNING_STOP_RECORDING_SPEED_TOO_LOW:
                msg = String.format(StreamArtApplication.getResourcesString(R.string.system_log_sub_type_stop_recording_speed_toolow_msg), msg0);
                break;
            case SUB_TYPE_WORNING_STOP_RECORDING_NO_USB:
                msg = String.format(StreamArtApplication.getResourcesString(R.string.system_log_sub_type_stop_recording_nousb_msg), msg0);
                break;
            case SUB_TYPE_TIP_FIRMWARE_RESET:
                msg = StreamArtApplication.getResourcesString(R.string.system_log_sub_type_firmware_reset_msg);
                break;
            case SUB_TYPE_TIP_FIRMWARE_UPGRADE:
                msg = String.format(StreamArtApplication.getResourcesString(R.string.system_log_sub_type_firmware_upgrade_msg), msg0, msg1);
                break;
            default:
                msg = StreamArtApplication.getResourcesString(R.string.system_log_sub_type_unknow) + "(" + subType + ")";
                break;
        }
        return msg;
    }

    public boolean isRead() {
        return isRead;
    }

    /**
     * Both stop-recording warnings share one title, while each firmware tip has its own.
     * Unrecognized codes fall back to the unknown title, as getMsg does.
     */
    public int getTitleId() {
        int titleId;
        switch (subType) {
            case SUB_TYPE_ERROR_SYSTEM:
                titleId = R.string.system_log_sub_type_encoder_error;
                break;
            case SUB_TYPE_WORNING_STOP_RECORDING_SPEED_TOO_LOW:
            case SUB_TYPE_WORNING_STOP_RECORDING_NO_USB:
                titleId = R.string.system_log_sub_type_stop_recording;
                break;
            case SUB_TYPE_TIP_FIRMWARE_RESET:
                titleId = R.string.system_log_sub_type_firmware_reset;
                break;
            case SUB_TYPE_TIP_FIRMWARE_UPGRADE:
                titleId = R.string.system_log_sub_type_firmware_upgrade;
                break;
            default:
                titleId = R.string.system_log_sub_type_unknow;
                break;
        }
        return titleId;
    }
}
