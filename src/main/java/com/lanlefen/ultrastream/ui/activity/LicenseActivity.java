/*
 * Reuses WebViewActivity with no window background, a fade animation and setNeedProgress(false),
 * all set before base initialisation reads them.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Bundle;

public class LicenseActivity extends WebViewActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawable(null);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initData() {
        mAnimType = AnimType.FADE;
        setNeedProgress(false);
        super.initData();
    }


}
