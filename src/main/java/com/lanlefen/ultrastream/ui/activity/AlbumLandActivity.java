/*
 * Same album grid as its parent, shown full screen with six columns.
 */
package com.lanlefen.ultrastream.ui.activity;

// 相册界面横屏
public class AlbumLandActivity extends AlbumActivity {
    @Override
    protected void initData() {
        super.initData();
        gridColumns = 6;//横屏时6栏
        fullScreen();
    }

}
