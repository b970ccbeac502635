/*
 * Builds the rows for the input-signal settings screen. One method returns the three fixed section
 * rows. Another turns a key/value map into one status row per entry, in the map's insertion order.
 * The screen type is read once from the launching intent and exposed through getType.
 */
package com.lanlefen.ultrastream.ui.biz;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SettingListBean;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BizInputSignal extends BizSettingBase {
    // Type passed in by the launching intent
    private int type = -1;

    public BizInputSignal(BaseActivity activity) {
        super(activity);
        // Read once at construction; -1 when the launching intent carries no "extra_type" extra.
        type = activity.getIntent().getIntExtra("extra_type", -1);
    }

    public ArrayList<SettingListBean> getInputSignalBeans() {
        ArrayList<SettingListBean> list = new ArrayList<>();
        // Row indices 0 to 2 match list positions, and only the first row gets a gap.
        list.add(getInputSignalBean(getString(R.string.setting_video_status), true, 0));
        list.add(getInputSignalBean(getString(R.string.setting_audio_status), false, 1));
        list.add(getInputSignalBean(getString(R.string.setting_input_specific), false, 2));
        return list;
    }

    public ArrayList<SettingListBean> getStatusBeans(LinkedHashMap<String, String> map) {
        ArrayList<SettingListBean> list = new ArrayList<>();
        int i = 0;
        // LinkedHashMap iteration follows insertion order, so rows appear in the order the caller
        // filled the map. The counter gives row indices 0, 1, 2 and so on, and an empty map yields
        // an empty list.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            list.add(getStatusBean(entry.getKey(), entry.getValue(), i));
            ++i;
        }

        return list;
    }

    private SettingListBean getStatusBean(String title, String value, int index) {
        SettingListBean bean = new SettingListBean(index);
        bean.setLeft(title, -1, -1, 0);
        bean.setRight(value);
        // Only the first status row gets a gap, which separates the group from what comes above
        // it.
        if (index == 0) {
            bean.setGap(true);
        } else {
            bean.setGap(false);
        }
        bean.setEnable(true);
        bean.setRightArrow(false);
        return bean;
    }

    private SettingListBean getInputSignalBean(String title, boolean isGap, int index) {
        SettingListBean bean = new SettingListBean(index);
        bean.setLeft(title, -1, -1, 0);
        // Section rows carry no right-hand value; unlike status rows, the right arrow is left at
        // the bean's default.
        bean.setRight("");
        bean.setGap(isGap);
        bean.setEnable(true);

        return bean;
    }

    public int getType() {
        return type;
    }
}
