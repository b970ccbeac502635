/*
 * Holds the state of a single pick-one-option dialog: a type code that decides where the title,
 * labels and values come from, plus the selected position. The record, stream and preview types
 * use a string resource title, the two fixed main/sub parameter labels, and the position itself as
 * the value. Every other type, including the network and AAC codes, uses the custom title and the
 * parallel custom lists, all indexed by position. Callers update the choice with setPosition and
 * then read it back through the select getters.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;

import java.util.ArrayList;

public class ChooseParamBean {

    public static final int TYPE_RECORD_PARAM = 0;
    public static final int TYPE_STREAM_PARAM = 1;
    public static final int TYPE_NETWORK_CHOOSE_PARAM = 2;
    public static final int TYPE_AAC_PARAM = 3;
    public static final int TYPE_PREVIEW_ON_APP = 4;

    private int type;
    private String customTitle = "";
    private int position;
    /**
     * Display labels, paired by index with one of the two value lists below.
     */
    private ArrayList<String> customDataStr = new ArrayList<>();
    private ArrayList<Integer> customDataValue = new ArrayList<>();
    private ArrayList<String> customDataValue1 = new ArrayList<>();


    public ChooseParamBean(int type, int position) {
        this.type = type;
        this.position = position;
    }

    public ChooseParamBean(int type, int position, String customTitle, ArrayList<String> customDataStr, ArrayList<Integer> customDataValue) {
        this.type = type;
        this.position = position;
        this.customDataStr = customDataStr;
        this.customTitle = customTitle;
        this.customDataValue = customDataValue;
    }

    /**
     * The title comes first so this overload differs from the one above, because both list
     * parameters erase to ArrayList.
     */
    public ChooseParamBean(String customTitle, int type, int position, ArrayList<String> customDataStr, ArrayList<String> customDataValues) {
        this.type = type;
        this.position = position;
        this.customDataStr = customDataStr;
        this.customTitle = customTitle;
        this.customDataValue1 = customDataValues;
    }

    /**
     * Returns an Integer resource id for the fixed types and the custom String otherwise, so
     * callers must check which one they got.
     */
    public Object getTitle() {
        switch (type) {
            case TYPE_RECORD_PARAM:
                return R.string.setting_general_record_to_usb;
            case TYPE_STREAM_PARAM:
                return R.string.setting_general_stream_to_server;
            case TYPE_PREVIEW_ON_APP:
                return R.string.general_param_preview_on_app;
            default:
                return customTitle;
        }
    }

    public ArrayList<String> getPickerData() {
        switch (type) {
            case TYPE_RECORD_PARAM:
            case TYPE_STREAM_PARAM:
            case TYPE_PREVIEW_ON_APP:
                ArrayList<String> data = new ArrayList<>();
                data.add(StreamArtApplication.getResourcesString(R.string.setting_general_main_parameter));
                data.add(StreamArtApplication.getResourcesString(R.string.setting_general_sub_parameter));
                return data;
            default:
                return customDataStr;
        }
    }

    public String getSelectString() {
        switch (type) {
            case TYPE_RECORD_PARAM:
            case TYPE_STREAM_PARAM:
            case TYPE_PREVIEW_ON_APP:
                return getParamString();
            default:
                // An empty label list yields an empty string instead of a list lookup.
                if (customDataStr.size() <= 0)
                    return "";
                return customDataStr.get(position);
        }
    }

    public int getSelectValue() {
        switch (type) {
            case TYPE_RECORD_PARAM:
            case TYPE_STREAM_PARAM:
            case TYPE_PREVIEW_ON_APP:
                return position;
            default:
                // With values [720, 1080], position 1 gives 1080, and position 2 falls back to 0.
                if (customDataValue != null && customDataValue.size() > position)
                    return customDataValue.get(position);
                else return 0;
        }
    }

    /**
     * Ignores type and reads only the string value list filled by the title-first constructor, or
     * gives "" when no entry matches.
     */
    public String getSelectValue1() {
        if (customDataValue1 != null && customDataValue1.size() > position) {
            return customDataValue1.get(position);
        } else {
            return "";
        }
    }

    public String getParamString() {
        // Position 0 maps to the main label, 1 to the sub label, and anything else to "".
        switch (position) {
            case 0:
                return StreamArtApplication.getResourcesString(R.string.setting_general_main_parameter);
            case 1:
                return StreamArtApplication.getResourcesString(R.string.setting_general_sub_parameter);
            default:
                return "";
        }
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Every select getter reads the entry at this index.
     */
    public void setPosition(int position) {
        this.position = position;
    }
}
