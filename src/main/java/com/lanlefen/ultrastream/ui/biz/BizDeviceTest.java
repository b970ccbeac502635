/*
 * Hands the activity to the settings base through its one-argument constructor and adds no
 * behavior of its own.
 */
package com.lanlefen.ultrastream.ui.biz;

import com.lanlefen.ultrastream.ui.activity.BaseActivity;

public class BizDeviceTest extends BizSettingBase{
    public BizDeviceTest(BaseActivity activity) {
        super(activity);
    }
}
