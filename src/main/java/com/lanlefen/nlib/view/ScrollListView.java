/*
 * Makes a ListView resist vertical scrolling by passing only half of each delta to the platform.
 */
package com.lanlefen.nlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.lanlefen.nlib.utils.AndroidUtil;

/**
 * 重写listview的overScrollBy方法：纵向位移减半，触摸拖动时允许纵向越界到屏幕高度
 *
 */
public class ScrollListView extends ListView{
    public ScrollListView(Context context) {
        super(context);
    }

    public ScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only touch drags take their overscroll limit from AndroidUtil.getDeviceSize(...).y, and
        // flings keep maxOverScrollY; halving truncates, so a 41 px move scrolls 20 px and a 1 px
        // move scrolls none.
        return super.overScrollBy(deltaX, deltaY / 2, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, (isTouchEvent ? AndroidUtil.getDeviceSize(getContext()).y : maxOverScrollY), isTouchEvent);
    }
}
