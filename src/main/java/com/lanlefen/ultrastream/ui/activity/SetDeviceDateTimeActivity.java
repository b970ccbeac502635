/*
 * Runs the device-initialisation step that sets the box's time zone, automatic-time switch and
 * current date/time, and then moves on to the next setup screen. All edits go into one NmdBoxDate
 * (modifyDate), loaded once from BizSetDeviceDatetime the first time upDateViewByData runs. The
 * time zone is chosen in SelectActivity (request 2000, a type-0 SelectBean) and applied in
 * onActivityResult. The manual time comes back from mbiz.selectTime as message 2000 carrying a
 * Calendar. If the cached box leaves its first-setup state, the screen jumps to the main activity.
 * The next button hands the three values to mbiz.goToSetDeviceToUseActivity.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxDate;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SelectBean;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSetDeviceDatetime;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.utils.UIHelp;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class SetDeviceDateTimeActivity extends SettingBaseActivity implements View.OnClickListener, SwitchButton.OnCheckedChangeListener {

    private BizSetDeviceDatetime mbiz;

    private TextView titleTV;
    private TextView nextPort;
    private TextView nextLand;
    private RelativeLayout contentLayout;
    private TextView timezoneTipTv;
    private TextView timeZoneTv;
    private TextView datetimeTv;
    private SwitchButton autoTimeSB;
    /**
     * Every click, switch and result handler writes into this object, so they depend on
     * upDateViewByData having loaded it first.
     */
    private NmdBoxDate modifyDate;



    @Override
    protected void initData() {
        isSettingsUI = false;
        needCheckAuth = false;
        mbiz = new BizSetDeviceDatetime(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.set_device_datetime_activity_layout);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        initTitle();
        initTimeZone();
        initAutoTime();
        initDateTime();
        initNextBtn();

        UiUtil.getInstance().setStatusBarColor(this);
        // The top padding equals the status bar height, so the layout starts below the bar.
        findViewById(R.id.main_layout).setPadding(0,UiUtil.getInstance().getStatusBarHeight(this),0,0);
        refreshView();

    }

    private void initTitle(){
        findViewById(R.id.normal_back_iv).setOnClickListener(this);
        titleTV = (TextView) findViewById(R.id.normal_title_tv);
        titleTV.setText(R.string.set_device_time);
    }

    private void initTimeZone(){
        timezoneTipTv = (TextView) findViewById(R.id.top_space);
        timeZoneTv = (TextView) findViewById(R.id.timezone);
        timeZoneTv.setOnClickListener(this);
    }

    private void initAutoTime(){
        autoTimeSB = (SwitchButton) findViewById(R.id.auto_time);
        autoTimeSB.setOnCheckedChangeListener(this);
    }

    private void initDateTime(){
        datetimeTv = (TextView) findViewById(R.id.datetime);
        datetimeTv.setOnClickListener(this);
    }

    private void initNextBtn(){
        nextPort = (TextView) findViewById(R.id.next_tv);
        nextPort.setOnClickListener(this);
        nextLand = (TextView) findViewById(R.id.normal_title_done);
        nextLand.setText(R.string.next_step);
        nextLand.setOnClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is recomputed before the super call, using the new orientation that
        // isLandscape reports.
        LogUtil.d("");
        refreshView();
        super.onConfigurationChanged(newConfig);
    }

    private void refreshView(){
        // This guards against a call that arrives before initView has bound the views.
        if(contentLayout == null){
            return;
        }
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        // Using the smaller screen dimension keeps the content column the same width in both
        // orientations.
        flp.width = UiUtil.getInstance().getScreenMinWidth(this);

        RelativeLayout.LayoutParams pamas =  (RelativeLayout.LayoutParams) titleTV.getLayoutParams();
        // In landscape, the title sits in the bar at title_height, and the next action moves into
        // the bar as nextLand. In portrait, the title is pushed below the bar, and the bottom
        // nextPort button is shown instead.
        if(UiUtil.getInstance().isLandscape(this)){
            //Landscape
            timezoneTipTv.setPadding(0,UiUtil.getInstance().dp2px(30),0,0);
            pamas.topMargin = 0;
            pamas.height = UiUtil.getInstance().dimenToPx(R.dimen.title_height);
            nextPort.setVisibility(View.GONE);
            nextLand.setVisibility(View.VISIBLE);
        } else {
            //Portrait
            timezoneTipTv.setPadding(0,UiUtil.getInstance().dp2px(70),0,0);
            pamas.topMargin = UiUtil.getInstance().dimenToPx(R.dimen.title_height);
            pamas.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

            nextPort.setVisibility(View.VISIBLE);
            nextLand.setVisibility(View.GONE);
        }
        titleTV.setLayoutParams(pamas);
        contentLayout.setLayoutParams(flp);
    }

    @Override
    protected boolean upDateViewByData() {
        //设备状态不为空，且设备状态不再初始化阶段直接弹回去
        BoxEntity box = mbiz.getBoxEntityCache();
        // A null cache is allowed to continue. A cached box that is no longer in its first-setup
        // status sends the user to the main activity and returns false.
        if (box != null && !BoxStatus.isFirst(box.getStatus())) {
            // While paused, the message is empty. Otherwise it is formatted with the box name,
            // which tells the user another client has initialised the device.
            goToMainActivity(isPause ? "" : String.format(getString(R.string.device_initialized_by_others), box.getBoxname()));
            return false;
        }

        // The date is loaded only once, so later refreshes cannot overwrite edits the user has
        // already made.
        if (isFirst) {
            isFirst = false;
            modifyDate = mbiz.getNmdBoxDate();
            boolean autoTimeChecked = modifyDate.isAutoTime();
            // When automatic time is on, any open time picker is dismissed, because manual time
            // has no effect.
            if (autoTimeChecked) {
                mbiz.dimissTimeSelDialog();
            }
            autoTimeSB.setChecked(autoTimeChecked);
            datetimeTv.setEnabled(!autoTimeChecked);
            timeZoneTv.setText(modifyDate.getTimeZone());
            datetimeTv.setText(modifyDate.getCurrentTimeDisplayStr());
        }

        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case BizSettingBase.MSG_SETTING_CHEK_BOXSTATUS:
            case BizSettingBase.MSG_SETTING_CHECK_CHANGE:
                // consumed without refreshing the view
                break;

            case 2000:
                // The picker sends message 2000 with a Calendar under this key. It is stored in
                // the second-precision storage format and shown in the minute-precision display
                // format.
                Calendar calendar = (Calendar) msg.getData().getSerializable("key.set.device.date&time");
                String timeStr = DateUtil.calendar2DateString(calendar, "yyyy-MM-dd HH:mm:ss");
                String displayTimeStr = DateUtil.calendar2DateString(calendar, "yyyy/MM/dd HH:mm");
                datetimeTv.setText(displayTimeStr);
                modifyDate.setCurrentTime(timeStr);
                break;
            default:
                return super.handleMessage(msg);
        }
        return true;
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        switch (view.getId()){
            case R.id.auto_time:
                datetimeTv.setEnabled(!isChecked);
                // The switch state is stored as 1 or 0.
                modifyDate.setAutoTime(isChecked?1:0);
                // Toggling either way resets the pending time to now, shown in the currently
                // chosen zone, so the stored time and the display stay consistent.
                long now = System.currentTimeMillis();
                TimeZone tz = TimeZone.getTimeZone(modifyDate.getTimeZone());
                modifyDate.setCurrentTime(DateUtil.timeMs2FormatString(now, "yyyy-MM-dd HH:mm:ss", tz));
                datetimeTv.setText(DateUtil.timeMs2FormatString(now, "yyyy/MM/dd HH:mm", tz));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.normal_back_iv:
                finish();
                break;
            case R.id.timezone:
                // Request code 2000 must match onActivityResult. Type 0 selects the time-zone
                // list, and the current zone text fills both string fields of the bean.
                UIHelp.goToSelectActivityForResult(SetDeviceDateTimeActivity.this,
                        2000,
                        new SelectBean(0
                                ,timeZoneTv.getText().toString()
                                ,timeZoneTv.getText().toString()),
                        mbiz.getBoxId());
                break;
            case R.id.datetime:
                // The picked time comes back asynchronously as message 2000 in handleMessage.
                mbiz.selectTime(modifyDate);
                break;
            case R.id.next_tv:
            case R.id.normal_title_done:
                // The next button in either orientation takes this path.
                mbiz.goToSetDeviceToUseActivity(modifyDate.getAutoTime(), modifyDate.getCurrentTime(), modifyDate.getTimeZone());
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancels return here with no change, including the RESULT_CANCELED that SelectActivity's
        // back arrow sends.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 2000:
                if (data.getExtras() != null) {
                    // The old zone is read before setTimeZone overwrites it; without it, the
                    // stored wall-clock time could not be converted.
                    TimeZone curTimeZone = TimeZone.getTimeZone(modifyDate.getTimeZone());
                    SelectBean selectBean  = (SelectBean) data.getExtras().getSerializable("key_login_result_data");
                    String selectTimeZone = "";
                    if (selectBean != null) {
                        selectTimeZone = selectBean.getName();
                    }
                    timeZoneTv.setText(selectTimeZone);
                    modifyDate.setTimeZone(selectTimeZone);

                    // re-express the same instant in the selected time zone
                    TimeZone selectTimezone = TimeZone.getTimeZone(selectTimeZone);
                    // The stored time is parsed as an instant in the old zone and reformatted in
                    // the new one. For example, 12:00:00 under a UTC+8 zone becomes 05:00:00 under
                    // a UTC+1 zone: same moment, new wall-clock text.
                    long now = DateUtil.formatString2TimeMs(modifyDate.getCurrentTime(), "yyyy-MM-dd HH:mm:ss", curTimeZone);
                    modifyDate.setCurrentTime(DateUtil.timeMs2FormatString(now, "yyyy-MM-dd HH:mm:ss", selectTimezone));
                    datetimeTv.setText(DateUtil.timeMs2FormatString(now, "yyyy/MM/dd HH:mm", selectTimezone));
                }
                break;
        }
    }

    @Override
    public void onPauseActivityIsFinishing() {
        super.onPauseActivityIsFinishing();
        // The biz layer gets the same finishing notice after the base class.
        mbiz.onPauseActivityIsFinishing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }
}
