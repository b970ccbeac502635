/*
 * Builds the main screen's title bar from a layout and exposes a red dot whose visibility follows
 * whether AppUpdateManager currently holds an update result. Click listeners set on the bar are
 * routed to two of the inflated icons. Long presses are handled by the view itself: on the album
 * icon it calls UserDBHelper.copyDBFromRom2SDCard; on the title text it shows the app version,
 * turns on LogUtil output to logcat and to file, and restores the app name after five seconds.
 * refreshRedDot must be called by the owner whenever the update state may have changed, since
 * nothing here watches it.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.UserDBHelper;
import com.lanlefen.ultrastream.manager.AppUpdateManager;

public class MainTitleView extends RelativeLayout implements View.OnLongClickListener {
    private TextView version;
    private View reddot;
    public MainTitleView(Context context) {
        super(context);
        initView(context);
    }

    public MainTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MainTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * All three constructors funnel here, so the layout is inflated and the long-press listeners
     * attached once per instance, whichever constructor is used.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.main_title_view_layout, this);
        findViewById(R.id.title_album_iv).setOnLongClickListener(this);
        version = findViewById(R.id.title_tv);
        version.setOnLongClickListener(this);
        reddot = findViewById(R.id.title_reddot);
    }

    public void refreshRedDot(){
        if (AppUpdateManager.getInstance().getUpdateResBean() != null){
            reddot.setVisibility(VISIBLE);
        } else {
            reddot.setVisibility(GONE);
        }
    }

    /**
     * Overridden without calling super, so a listener set on the title bar goes to the album and
     * help icons and the container itself never receives it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        findViewById(R.id.title_album_iv).setOnClickListener(l);
        findViewById(R.id.title_help_iv).setOnClickListener(l);
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.title_album_iv) {
            UserDBHelper.copyDBFromRom2SDCard();
        } else if (id == R.id.title_tv) {
            // 长按显示版本号, 并开启打印日志到sdcard
            version.setText(AndroidUtil.getVersion(StreamArtApplication.getContext()));
            LogUtil.setOpenLogCat(true);
            LogUtil.setOpenLogToFile(true);
            // The text reverts to the app name 5000 ms later, but logging stays switched on.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    version.setText(R.string.app_name);
                }
            }, 5000);
        }
        // Returning true consumes the long press for both views, so no click is delivered after
        // it.
        return true;
    }
}
