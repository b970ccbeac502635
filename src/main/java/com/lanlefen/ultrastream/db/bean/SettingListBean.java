/*
 * Describes one row of a settings list: a fixed type code, left and right text, enabled and
 * disabled icon ids for each side, a warning icon, a count, a gap flag and a right-arrow flag. The
 * enable flag decides which icon id both side getters return, so one setEnable call switches the
 * left and right icons together.
 */
package com.lanlefen.ultrastream.db.bean;

import java.io.Serializable;

public class SettingListBean implements Serializable {


    /**
     * 存储
     */
    public static final int SETTING_TYPE_USB = 0;
    public static final int SETTING_TYPE_STORAGE = 1;
    /**
     * 流媒体服务器
     */
    public static final int SETTING_TYPE_STREAMSERVER = 2;
    /**
     * 通用
     */
    public static final int SETTING_TYPE_GENERAL = 3;
    public static final int SETTING_TYPE_WIFI = 4;
    public static final int SETTING_TYPE_ETHERNET = 5;

    public static final int SETTING_TYPE_SYSTEM_LOG = 6;

    /**
     * 软件更新
     */
    public static final int SETTING_TYPE_UPDATE_STREAM = 7;

    /**
     * 关于
     */
    public static final int SETTING_TYPE_ABOUT = 8;

    /**
     * 本地升级
     */
    public static final int SETTING_TYPE_LOCAL_UPDATE_STREAM = 9;

    /**
     * 使用流量
     */
    public static final int SETTING_TYPE_MOBILE_NET = 10;

    /**
     * 编码参数
     */
    public static final int SETTING_TYPE_ENCODE_PARAM = 11;



    /**
     * -1 marks an icon id that was never set, and the getters return it unchanged in that case.
     */
    private int leftEnableDrawableId = -1;
    private int leftDisEnableDrawableId = -1;
    private String leftText;
    private int rightEnableDrawableId = -1;
    private int rightDisEnableDrawableId = -1;
    private int rightWarningDrawableId = -1;
    /**
     * Defaults to true, so isRightArrow returns true unless setRightArrow(false) was called.
     */
    private boolean rightArrow = true;
    private boolean gap;
    private String rightText;
    private boolean enable;

    private int count = 0;

    /**
     * Fixed at construction; the SETTING_TYPE_ constants define the values 0 to 11.
     */
    private final int type;

    public SettingListBean(int type) {
        this.type = type;
    }

    /**
     * Sets the left text, both left icon ids and the count in one call; setCount writes the same
     * count field later.
     */
    public void setLeft(String text, int imgId, int disEnableImgId, int count) {
        this.leftText = text;
        this.leftEnableDrawableId = imgId;
        this.leftDisEnableDrawableId = disEnableImgId;
        this.count = count;
    }

    public void setRight(String text) {
        this.rightText = text;
    }

    public void setGap(boolean gap) {
        this.gap = gap;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getType() {
        return type;
    }


    public void setRightWarningDrawableId(int rightWarningDrawableId){
        this.rightWarningDrawableId = rightWarningDrawableId;
    }

    public void setRightDrawableId(int enableImgId, int disEnableImgId) {
        this.rightEnableDrawableId = enableImgId;
        this.rightDisEnableDrawableId = disEnableImgId;
    }

    /**
     * Returns the enabled id when enable is true, else the disabled id. enable defaults to false,
     * so a row never given setEnable(true) returns the disabled id, or -1 if none was set.
     */
    public int getRightDrawableId(){
        return this.enable ? this.rightEnableDrawableId : this.rightDisEnableDrawableId;
    }

    public int getLeftDrawableId() {
        return this.enable ? this.leftEnableDrawableId : this.leftDisEnableDrawableId;
    }

    public String getLeftText() {
        return leftText;
    }

    public String getRightText() {
        return rightText;
    }

    /**
     * Unlike the two side-icon getters, this one ignores the enable flag.
     */
    public int getRightWarningDrawableId() {
        return rightWarningDrawableId;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isGap() {
        return gap;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isRightArrow() {
        return rightArrow;
    }

    public void setRightArrow(boolean rightArrow) {
        this.rightArrow = rightArrow;
    }
}
