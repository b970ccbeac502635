/*
 * Takes the entered device name, hides the soft keyboard and opens the passcode screen for the
 * same box with that name.
 */
package com.lanlefen.ultrastream.ui.biz;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.utils.UIHelp;

public class BizSetDeviceName extends BizSettingBase {
    public BizSetDeviceName(BaseActivity mContext) {
        super(mContext);
    }

    public void initName(String name) {
        AndroidUtil.hideSoftInputFromWindow(mContext);
        UIHelp.goToSetDevicePasscodeActivity(mContext, boxId, name);
    }


}
