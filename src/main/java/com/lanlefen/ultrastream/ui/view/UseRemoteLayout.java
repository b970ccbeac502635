/*
 * Shows the live state of one remote streaming box: two live-stream slots, recording to USB and SD
 * storage, interface lights, timers and message bars, all drawn from a UseRemoteBean.
 * setRemoteInfo and onResume feed updateView, which redraws everything from the bean and registers
 * or removes this view as a rate listener with StreamManager, depending on whether live and record
 * are on. Between bean updates, rate callbacks refresh the timers and tip text, but only for the
 * box whose serial and IP match the bean. Switch taps go to an OnUseRemoteCallBack and the switch
 * is flipped back, so what it shows follows the next bean or the stop*Success methods.
 * setVideoViewPadding stores padding that initBubbleLayouts later reads when it places the help
 * bubbles.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateLiving;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateRecord;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.streamsdk.bean.boxstatus.NmdDisk;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.UseRemoteBean;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.ui.view.api.OnUseRemoteCallBack;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.util.ArrayList;

/**
 * Acts as listener for its own switches, its clicks and StreamManager rate events; updateView adds
 * those registrations and onDestroy removes both of them.
 */
public class UseRemoteLayout extends UseLayout implements SwitchButton.OnCheckedChangeListener, StreamNetCallBack.OnRateRecordListener, StreamNetCallBack.OnRateLivingListener, View.OnClickListener {
    private SwitchButton liveLight;
    private SwitchButton recLight;
    private BoxLight hdmiLight;
    private BoxLight ethLight;
    private BoxLight wifiLight;
    private BoxLight usbLight;

    /**
     * Receives live and record switch taps; onDestroy clears it, and onCheckedChanged calls it
     * without a null check, so it must be set before the switches can be toggled.
     */
    private OnUseRemoteCallBack useRemoteCallBack;
    private UseTipView usbTip;
    private UseTipView sdTip;
    /**
     * Two tip rows, indexes 0 and 1. They match livings entries 0 and 1 and the first and second
     * live result fields of rate events.
     */
    private ArrayList<UseTipView> liveTips;

    private TimeLayout liveTime;
    private TimeLayout recTime;
    private View recTimeIcon,liveTimeIcon;
    /**
     * Latest box snapshot, null until setRemoteInfo. While it is null, updateView only unregisters
     * and pauses, and the rate callbacks return at once.
     */
    private UseRemoteBean info;
    private AutoScrollTextView remoteWorningTV;
    private AutoScrollTextView remoteMessageTV;
    private AutoScrollTextView remoteNoSignalTV;
    private View remoteWarnLayout;
    private View useLiveRecLayout;
    private View boxlightsLayout;
    private View lastRecStatusLayout;
    private TextView recStatusErrorTV;
    private ImageView closeRecError;

    /**
     * Last padding passed to setVideoViewPadding. initBubbleLayouts reads it only when it first
     * builds the bubbles, so later padding changes do not move bubbles already built.
     */
    private VideoViewPadding videoViewPadding = new VideoViewPadding();
    /**
     * Last record-error code shown in the status bar, where 0 means none; updateView skips the bar
     * when the new code equals it.
     */
    private int lastStatus = 0;
    private class VideoViewPadding{
        public int left;
        public int right;
        public int top;
        public int bottom;
    }

    public void setOnUseRemoteCallBack(OnUseRemoteCallBack useRemoteCallBack){
        this.useRemoteCallBack = useRemoteCallBack;
    }

    public UseRemoteLayout(Context context) {
        super(context);
        initView(context);
    }

    public UseRemoteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UseRemoteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the layout into this view, binds the children and sets this as listener on both
     * switches and the close icon. setCompoundDrawables uses the drawable bounds, so setBounds to
     * the 12dp size must come first.
     */
    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.use_remote_layout,this,true);
        liveLight = (SwitchButton) findViewById(R.id.use_live_sb);
        liveLight.setOnCheckedChangeListener(this);
        recLight = (SwitchButton) findViewById(R.id.use_rec_sb);
        recLight.setOnCheckedChangeListener(this);
        hdmiLight = (BoxLight) findViewById(R.id.use_hdmi_bl);
        ethLight = (BoxLight) findViewById(R.id.use_ethernet_bl);
        wifiLight = (BoxLight) findViewById(R.id.use_wifi_bl);
        usbLight = (BoxLight) findViewById(R.id.use_usb_bl);
        useLiveRecLayout = findViewById(R.id.use_live_rec_ll);

        recTime = (TimeLayout) findViewById(R.id.remote_recording_time_ttv);
        recTimeIcon = findViewById(R.id.remote_recording_time_icon);
        usbTip = (UseTipView) findViewById(R.id.remote_recording_utv);
        sdTip = (UseTipView) findViewById(R.id.remote_sdcard_utv);

        liveTime = (TimeLayout) findViewById(R.id.remote_living_time_ttv);
        liveTimeIcon = findViewById(R.id.remote_living_time_icon);
        liveTips = new ArrayList<>();
        liveTips.add((UseTipView) findViewById(R.id.remote_living_0_utv));
        liveTips.add((UseTipView) findViewById(R.id.remote_living_1_utv));

        remoteWarnLayout = findViewById(R.id.remote_warn_layout);
        remoteWorningTV = (AutoScrollTextView) findViewById(R.id.use_remote_worning);
        Drawable worning_drawable = context.getResources().getDrawable(R.drawable.setting_warning_2);
        int drawable_size = UiUtil.getInstance().dimenToPx(R.dimen.length_12dp);
        worning_drawable.setBounds(0, 0, drawable_size, drawable_size);
        remoteWorningTV.setCompoundDrawables(worning_drawable, null, null, null);
        // Create message bar:
        remoteMessageTV = (AutoScrollTextView) findViewById(R.id.use_remote_message);
        remoteNoSignalTV = (AutoScrollTextView) findViewById(R.id.use_remote_no_signle);

        Drawable msg_drawable = context.getResources().getDrawable(R.drawable.player_message_icon);
        msg_drawable.setBounds(0, 0, drawable_size, drawable_size);
        remoteMessageTV.setCompoundDrawables(msg_drawable, null, null, null);
        // One drawable instance, with the bounds set above, serves both the message bar and the
        // no-signal bar.
        remoteNoSignalTV.setCompoundDrawables(msg_drawable,null,null,null);

        boxlightsLayout = findViewById(R.id.use_remote_boxlights);
        lastRecStatusLayout = findViewById(R.id.last_rec_status_ll);
        recStatusErrorTV = (TextView) findViewById(R.id.last_rec_status_tv);
        closeRecError = (ImageView) findViewById(R.id.last_rec_status_close);
        closeRecError.setOnClickListener(this);
    }


    /**
     * Lays out the overlay pieces around the video area from the given padding. Each block is
     * skipped when its view was not found.
     */
    public void setVideoViewPadding(int left, int right, int top, int bottom) {
        this.videoViewPadding.left = left;
        this.videoViewPadding.right = right;
        this.videoViewPadding.top = top;
        this.videoViewPadding.bottom = bottom;

        // padding for use_live_rec_ll
        if (useLiveRecLayout != null) {
            RelativeLayout.LayoutParams uselayoutParams = (RelativeLayout.LayoutParams) useLiveRecLayout.getLayoutParams();

            int stream_right_top_padding = UiUtil.getInstance().dimenToPx(R.dimen.stream_video_right_top);
            int stream_right_bottom_padding = UiUtil.getInstance().dimenToPx(R.dimen.stream_video_right_bottom);

            // Top and bottom padding are the video padding reduced by the stream_video_right_top
            // and stream_video_right_bottom dimensions.
            useLiveRecLayout.setPadding(0, top - stream_right_top_padding, 0, bottom - stream_right_bottom_padding);

            // The column is as wide as the right padding, so the live and record controls fill the
            // strip to the right of the video.
            uselayoutParams.width = right;
            useLiveRecLayout.setLayoutParams(uselayoutParams);
        }

        if (boxlightsLayout != null) {
            RelativeLayout.LayoutParams boxlightslayoutParams = (RelativeLayout.LayoutParams) boxlightsLayout.getLayoutParams();
            boxlightslayoutParams.topMargin = top;
            boxlightslayoutParams.bottomMargin = bottom;
            // The left margin is 2.2 times the left padding, truncated to int; for example, left
            // 100 gives 220.
            boxlightslayoutParams.leftMargin = (int) (left * 2.2);
            boxlightsLayout.setLayoutParams(boxlightslayoutParams);
        }

        // for the Warning message
        if (remoteWarnLayout != null) {
            RelativeLayout.LayoutParams warninglayoutParams = (RelativeLayout.LayoutParams) remoteWarnLayout.getLayoutParams();
            int length_7dp = UiUtil.getInstance().dimenToPx(R.dimen.length_7dp);

            // The warning bar sits 7dp inside the top, left and right edges of the video.
            warninglayoutParams.topMargin = top + length_7dp;
            warninglayoutParams.leftMargin = left + length_7dp;
            warninglayoutParams.rightMargin = right + length_7dp;
            remoteWarnLayout.setLayoutParams(warninglayoutParams);
        }

        // margins for the last record status bar
        if (lastRecStatusLayout != null) {
            RelativeLayout.LayoutParams warninglayoutParams = (RelativeLayout.LayoutParams) lastRecStatusLayout.getLayoutParams();
            // Despite its name, this variable holds the 40dp dimension in pixels.
            int length_20dp = UiUtil.getInstance().dimenToPx(R.dimen.length_40dp);

            // The bar is centred in the bottom padding only when that padding exceeds 40dp. For
            // example, bottom 200px with 40dp = 120px gives a margin of 40. Otherwise the bottom
            // margin keeps its previous value.
            if (bottom > length_20dp) {
                warninglayoutParams.bottomMargin = (bottom - length_20dp)/2;
            }
            warninglayoutParams.leftMargin = left;
            warninglayoutParams.setMarginStart(left);

            lastRecStatusLayout.setLayoutParams(warninglayoutParams);
        }
    }

    /**
     * Replaces the snapshot and redraws at once. Passing null unregisters both rate listeners and
     * pauses both timers.
     */
    public void setRemoteInfo(UseRemoteBean info) {
        this.info = info;
        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws and re-registers the listeners, which updateView removed if the view was hidden
        // or had no data.
        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the rate registrations added by updateView and drops the callback.
        StreamManager.removeRateLivingListener(this);
        StreamManager.removeRateRecordListener(this);
        setOnUseRemoteCallBack(null);
    }

    @Override
    public void showHelp() {
        initBubbleLayouts();
        for (View view  : bubbleLayouts) {
            if (view.getId() == R.id.remote_bubble_rec_error && info.getLastRecStatus() == 0) {
                view.setVisibility(GONE);
                break;
            } else {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void initBubbleLayouts() {
        // A non-empty list means the bubbles were already built, so their positions come from
        // videoViewPadding only on the first call.
        if (bubbleLayouts.size() > 0) {
            return;
        }
        // Each _vs view is made visible before the bubble views inside it are looked up and
        // collected.
        findViewById(R.id.remote_bubble_layout_back_vs).setVisibility(View.VISIBLE);
        bubbleLayouts.add(findViewById(R.id.local_bubble_layout_back));
        View lightBubble = findViewById(R.id.remote_bubble_layout_light_vs);
        lightBubble.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lightLayoutParams = (RelativeLayout.LayoutParams) lightBubble.getLayoutParams();
        lightLayoutParams.topMargin = videoViewPadding.top;
        lightLayoutParams.bottomMargin = videoViewPadding.bottom;
        lightBubble.setLayoutParams(lightLayoutParams);
        bubbleLayouts.add(findViewById(R.id.remote_bubble_layout_light));
        findViewById(R.id.remote_bubble_layout_btn_vs).setVisibility(View.VISIBLE);
        View vuBubble = findViewById(R.id.remote_bubble_layout_vu_meter);
        View colorBubble = findViewById(R.id.remote_bubble_layout_color);
        View recTimeBubble = findViewById(R.id.remote_bubble_layout_rec_time);
        View liveTimeBubble = findViewById(R.id.remote_bubble_layout_live_time);
        View recBubble = findViewById(R.id.remote_bubble_layout_rec);
        View liveBubble = findViewById(R.id.remote_bubble_layout_live);

        if (videoViewPadding != null) {
            RelativeLayout.LayoutParams vuLayoutParams = (RelativeLayout.LayoutParams) vuBubble.getLayoutParams();
            vuLayoutParams.setMarginEnd(videoViewPadding.right+UiUtil.getInstance().dimenToPx(R.dimen.length_23dp));//右侧voliume距离右侧的距离+23
            vuLayoutParams.topMargin = videoViewPadding.top+UiUtil.getInstance().dimenToPx(R.dimen.length_10dp);
            vuBubble.setLayoutParams(vuLayoutParams);

            RelativeLayout.LayoutParams clorBubbleLayoutParams = (RelativeLayout.LayoutParams) colorBubble.getLayoutParams();
            clorBubbleLayoutParams.setMarginEnd(UiUtil.getInstance().dimenToPx(R.dimen.length_142dp));
            clorBubbleLayoutParams.topMargin = UiUtil.getInstance().dimenToPx(R.dimen.length_10dp);
            colorBubble.setLayoutParams(clorBubbleLayoutParams);

            // Shared end margin for the time and record bubbles: the right padding minus 12dp.
            int view_margin_end = videoViewPadding.right - UiUtil.getInstance().dimenToPx(R.dimen.length_12dp);

            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) recTimeBubble.getLayoutParams();
            layoutParams1.topMargin = videoViewPadding.top +UiUtil.getInstance().dimenToPx(R.dimen.length_46dp);
            layoutParams1.setMarginEnd(view_margin_end);
            recTimeBubble.setLayoutParams(layoutParams1);

            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) liveTimeBubble.getLayoutParams();
            layoutParams2.setMarginEnd(view_margin_end);
            liveTimeBubble.setLayoutParams(layoutParams2);

            // Despite its name, this variable holds the 6dp dimension in pixels.
            int length_24dp = UiUtil.getInstance().dimenToPx(R.dimen.length_6dp);
            RelativeLayout.LayoutParams recParams = (RelativeLayout.LayoutParams) recBubble.getLayoutParams();
            recParams.setMarginEnd(view_margin_end);
            int rec_btn_height = UiUtil.getInstance().dimenToPx(R.dimen.rec_live_btn_height);
            int length_38dp = UiUtil.getInstance().dimenToPx(R.dimen.length_38dp);
            // Centres the bubble on the record button: bottom padding plus half the gap between
            // the button height and 38dp. For example, 40px padding, a 96px button and 38dp = 76px
            // give 40 + 10 = 50.
            recParams.bottomMargin = videoViewPadding.bottom + (rec_btn_height - length_38dp)/2;
            recBubble.setLayoutParams(recParams);

            RelativeLayout.LayoutParams liveParams = (RelativeLayout.LayoutParams) liveBubble.getLayoutParams();
            // The end margin is half the record/live button width, less 6dp.
            liveParams.setMarginEnd(UiUtil.getInstance().dimenToPx(R.dimen.rec_live_btn_width)/2 - length_24dp);
            int bubble_live_b_m = videoViewPadding.bottom - UiUtil.getInstance().dimenToPx(R.dimen.length_40dp);
            // Clamped at zero: bottom padding 60px with 40dp = 80px gives -20, which becomes 0.
            liveParams.bottomMargin = bubble_live_b_m < 0 ? 0 : bubble_live_b_m;
            liveBubble.setLayoutParams(liveParams);
        }

        bubbleLayouts.add(findViewById(R.id.remote_bubble_layout_volume));

        bubbleLayouts.add(vuBubble);
        bubbleLayouts.add(colorBubble);
        bubbleLayouts.add(recBubble);
        bubbleLayouts.add(liveBubble);

        bubbleLayouts.add(recTimeBubble);
        bubbleLayouts.add(liveTimeBubble);

        findViewById(R.id.remote_bubble_layout_rec_error).setVisibility(View.VISIBLE);
        bubbleLayouts.add(findViewById(R.id.remote_bubble_rec_error));

        // Every collected bubble sends its clicks to onClick, which passes them on to
        // onHelpListener.
        for (View view : bubbleLayouts) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Enables the live timer and gives its icon the same enabled state.
     */
    private void livingConnectedView() {
        liveTime.setEnabled(true);
        liveTimeIcon.setEnabled(liveTime.isEnabled());
    }
    /**
     * Writes the rate only for a used slot, as bps times 8 divided by 0x100000 (1048576) with two
     * decimals; for example, 262144 gives "2.00 Mb/s".
     */
    private void setLiveTip(int bps, int position) {
        if (info.getLivings().get(position).getIsUsed() == 1) {
            liveTips.get(position).setTip1(String.format("%.2f Mb/s", 8 * (float) bps / 0x100000), false, true);
        }
    }

    /**
     * Central redraw from the bean: switches, tips, lights, timers and the record-error bar.
     */
    private void updateView() {
        // With no data, or while hidden, it stops rate updates and pauses the timers; work resumes
        // only through a later call while visible.
        if (info == null || getVisibility() != VISIBLE) {
            StreamManager.removeRateLivingListener(this);
            StreamManager.removeRateRecordListener(this);
            if (liveTime != null) liveTime.onUiPause(true);
            if (recTime != null) recTime.onUiPause(true);
            return;
        }

        liveTime.onUiPause(false);
        recTime.onUiPause(false);
        // On every redraw, the live and record rate listeners are added or removed to follow these
        // two states.
        boolean livestate = UseRemoteBean.isON(info.getLivestate());
        boolean recstate = UseRemoteBean.isON(info.getRecstate());
        if (livestate) {
            StreamManager.addRateLivingListener(this);
        } else {
            StreamManager.removeRateLivingListener(this);
        }
        if (recstate) {
            StreamManager.addRateRecordListener(this);
        } else {
            StreamManager.removeRateRecordListener(this);
        }

        // RemoteLiving
        liveLight.setClickEnable(true);
        ArrayList<NmdBoxLiving> livings = info.getLivings();

        // Assumes livings has at least two entries. An unused slot (isUsed 0) gets the not-set
        // icon and text and skips icon selection.
        for (int position = 0; position < 2; position++) {
            if (livings.get(position).getIsUsed() == 0) {
                liveTips.get(position).setTip0("", R.drawable.remote_live_no_set);
                liveTips.get(position).setTip1(getString(R.string.notset), false, false);
                continue;
            }

            // Each known type code selects its icon; any other code passes -1 to setTip0.
            if (livings.get(position).getType() == 0) {
                liveTips.get(position).setTip0("", R.drawable.remote_live_rtmp);
            } else if (livings.get(position).getType() == 1) {
                liveTips.get(position).setTip0("", R.drawable.remote_live_twitch);
            } else if (livings.get(position).getType() == 2) {
                liveTips.get(position).setTip0("", R.drawable.remote_live_youtube);
            } else if (livings.get(position).getType() == 4) {
                liveTips.get(position).setTip0("", R.drawable.remote_live_restream);
            } else if (livings.get(position).getType() == 5) {
                liveTips.get(position).setTip0("", R.drawable.remote_live_ustream);
            } else if (livings.get(position).getType() == 3) {
                liveTips.get(position).setTip0("", R.drawable.remote_live_facebook);
            } else if (livings.get(position).getType() == 100) {
                liveTips.get(position).setTip0("", R.drawable.remote_live_rtsp);
            } else {
                liveTips.get(position).setTip0("", -1);
            }
        }

        // Init live status of live.
        if (livestate) {
            liveLight.setChecked(true);
            livingConnectedView();
        } else {
            liveLight.setChecked(false);
            liveTime.setEnabled(false);
            liveTimeIcon.setEnabled(liveTime.isEnabled());

            // With live off, each tip shows its slot's configured name, or the not-set text when
            // the name is empty, replacing any rate text.
            String liveName0 = livings.get(0).getName();
            String liveName1 = livings.get(1).getName();
            liveTips.get(0).setTip1(TextUtils.isEmpty(liveName0) ? getString(R.string.notset) : liveName0 , false, false);
            liveTips.get(1).setTip1(TextUtils.isEmpty(liveName1) ? getString(R.string.notset) : liveName1 , false, false);
        }
        // The last argument 1 marks this as the live timer; handleDisk passes 0 for the record
        // timer.
        liveTime.setData(info.getSn(), info.getOnlineIp(), livestate, 1);

        handleDisk(recstate);
        // update light state if on line
        if(UseRemoteBean.isError(info.getUsbstate())){
            usbLight.flash();
        }
        else if(UseRemoteBean.isON(info.getUsbstate())){
            usbLight.open();
        }
        else {
            usbLight.breath();
        }
        // For product ID 0x302 the HDMI light gets the SDI images. Nothing here sets them back for
        // other IDs.
        if (info.getProductID() == 0x302) {
            hdmiLight.setImageResource(R.drawable.use_sdi, R.drawable.use_sdi_disable);
        }
        // Without an HDMI signal, the no-signal bar is shown and the light breathes.
        if(UseRemoteBean.isON(info.getHdmistate())){
            remoteNoSignalTV.setVisibility(View.GONE);
            hdmiLight.open();
        }
        else {
            remoteNoSignalTV.setVisibility(View.VISIBLE);
            hdmiLight.breath();
        }

        if(UseRemoteBean.isON(info.getEthstate())){
            ethLight.open();
        }
        else {
            ethLight.breath();
        }
        if(UseRemoteBean.isON(info.getWifistate())){
            wifiLight.open();
        }
        else {
            wifiLight.breath();
        }

        int lastRecStatus = info.getLastRecStatus();
        // The rest runs only when the last-record code has changed; a repeated code leaves the
        // error bar as it is.
        if (lastRecStatus == lastStatus) {
            return;
        }

        String status = "";
        // SD卡只读、空间不足或较慢、SD卡故障
        // U盘只读、空间不足或较慢、U盘故障
        // 编码器故障
        switch (lastRecStatus) {
            case -36: status = getString(R.string.last_rec_status_sd_error); break;
            case 32: status = getString(R.string.last_rec_status_sd_err_lowspace); break;
            case -40: status = getString(R.string.last_rec_status_sd_err_readonly); break;
            case -39: status = getString(R.string.last_rec_status_sd_err_nospace); break;

            case -5: status = getString(R.string.last_rec_status_u_error); break;
            case 4: status = getString(R.string.last_rec_status_u_err_lowspace); break;
            case -26: status = getString(R.string.last_rec_status_u_err_readonly); break;
            case -16: status = getString(R.string.last_rec_status_u_err_nospace); break;
            case -19: status = getString(R.string.last_rec_status_err_disk_speed_low); break;
            case -23: status = getString(R.string.last_rec_status_err_codec); break;
            default:
                lastStatus = 0;
                lastRecStatusLayout.setVisibility(GONE);
                return;
        }

        lastRecStatusLayout.setVisibility(VISIBLE);
        recStatusErrorTV.setText(status);

        lastStatus = lastRecStatus;
    }

    /**
     * Fills the USB and SD tips and sets the record switch and timer. Disk options are read only
     * when the record settings have a non-empty root folder; an option above 0 means enabled and 2
     * means loop mode.
     */
    private void handleDisk(boolean recstate) {
        // init disk view
        boolean usb = false;
        boolean isULoop = false;
        boolean sd = false;
        boolean isSDLoop = false;
        // Without usable record settings, showTips is false, so no disk is reported as closed and
        // both loop flags stay false.
        boolean showTips = info.getRecord() != null &&
                !TextUtils.isEmpty(info.getRecord().getRootFold());

        if (showTips) {
            usb = info.getRecord().getUsbOption() > 0;
            isULoop = info.getRecord().getUsbOption() == 2;
            sd = info.getRecord().getSdOption() > 0;
            isSDLoop = info.getRecord().getSdOption() == 2;
        }

        // UDisk
        boolean usbReady = false;
        NmdDisk usb_info = info.getUsb();
        // Checked in order: disabled option, then status 0, 6 and 4 as warnings with no recording
        // highlight, 3 as a warning with remaining time, and 5 or 1 as usable. Only 5 and 1 set
        // usbReady, and any other status leaves the tip unchanged. getUsb must be non-null unless
        // the first branch applies.
        if (showTips && !usb) {
            usbTip.setTip(R.drawable.icon_record_usb, getString(R.string.record_is_closed), false, false, false);
        }
        else if (usb_info.getDiskStatus() == 0) {
            usbTip.setTip(R.drawable.icon_record_usb, getString(R.string.remote_record_worning_no_usb), true, isULoop, false);
        }
        else if (usb_info.getDiskStatus() == 6) {
            usbTip.setTip(R.drawable.icon_record_usb, getString(R.string.unavailable), true, isULoop, false);
        }
        else if (usb_info.getDiskStatus() == 4) {
            usbTip.setTip(R.drawable.icon_record_usb, getString(R.string.remote_record_worning_usb_read_only), true, isULoop, false);
        }
        else if (usb_info.getDiskStatus() == 3) {
            usbTip.setTip(R.drawable.icon_record_usb, UseRemoteBean.getRemaingTimeString(info.getUsb().getFreeSec()), true, isULoop, recstate);
        }
        else if (usb_info.getDiskStatus() == 5) {
            usbTip.setTip(R.drawable.icon_record_usb, UseRemoteBean.getRemaingTimeString(info.getUsb().getFreeSec()), true, isULoop, recstate);
            usbReady = true;
        }
        else if (usb_info.getDiskStatus() == 1) {
            usbTip.setTip(R.drawable.icon_record_usb, UseRemoteBean.getRemaingTimeString(info.getUsb().getFreeSec()), false, isULoop, recstate);
            usbReady = true;
        }

            // SD Card
        boolean sdReady = false;
        // The SD card follows the same order, but in status 1 with loop mode the remaining time is
        // the total cache time instead of free seconds.
        NmdDisk record = info.getSdCard();
        if (showTips && !sd) {
            sdTip.setTip(R.drawable.icon_record_storage, getString(R.string.record_is_closed), false, false, false);
        }
        else if (record.getDiskStatus() == 0) {
            sdTip.setTip(R.drawable.icon_record_storage, getString(R.string.setting_sd_notfound), true, isSDLoop, false);
        }
        else if (record.getDiskStatus() == 6) {
            sdTip.setTip(R.drawable.icon_record_storage, getString(R.string.unavailable), true, isSDLoop, false);
        }
        else if (record.getDiskStatus() == 4) {
            sdTip.setTip(R.drawable.icon_record_storage, getString(R.string.remote_record_worning_usb_read_only), true, isSDLoop, false);
        }
        else if (record.getDiskStatus() == 3) {
            sdTip.setTip(R.drawable.icon_record_storage, UseRemoteBean.getRemaingTimeString(info.getSdCard().getFreeSec()), true, isSDLoop, recstate);
        }
        else if (record.getDiskStatus() == 5) {
            sdTip.setTip(R.drawable.icon_record_storage, UseRemoteBean.getRemaingTimeString(info.getSdCard().getFreeSec()), true, isSDLoop, recstate);
            sdReady = true;
        }
        else if (record.getDiskStatus() == 1) {
            sdTip.setTip(R.drawable.icon_record_storage, UseRemoteBean.getRemaingTimeString(isSDLoop
                            ? info.getSdInfo().getTotalCacheTime() : info.getSdCard().getFreeSec()),
                    false, isSDLoop, recstate);
            sdReady = true;
        }


        boolean enable = true;

        // Recording is allowed when at least one disk is ready; for example, USB status 3 with SD
        // status 1 still enables it through the SD card.
        if (sdReady == false && usbReady == false) {
            enable = false;
        }

        recLight.setClickEnable(true);
        // The switch shows on only when recording is on and a disk is ready; the timer follows the
        // record state alone.
        recLight.setChecked(enable && recstate);
        recLight.setEnabled(enable);
        recTime.setEnabled(recstate);
        recTimeIcon.setEnabled(recTime.isEnabled());
        // The last argument 0 marks the record timer.
        recTime.setData(info.getSn(), info.getOnlineIp(), recstate, 0);
    }

    @Override
    public void OnRateRecord(String ip, NmdRateRecord nmdRateRecord, String sn) {
        if (info == null) {
            return;
        }
        if (sn.equals(info.getSn()) && ip.equals(info.getOnlineIp())) {
            if (getVisibility() != VISIBLE) {
                return;
            }
            if (usbTip == null || sdTip == null) {
                return;
            }

            if (!recLight.isClickEnable()) {
                return;
            }

            String toLog = " rate : " + nmdRateRecord.toString();
            LogUtil.localLog(toLog);

            if (recTime != null) recTime.OnRateRecord(ip, nmdRateRecord, sn, info.getOnlineIp());
            // With record settings, the USB tip updates only for option 1. The SD tip uses free
            // seconds without loop for option 1, or total cache with loop for option 2. Warning
            // flags are kept from each tip. Without settings, only the USB tip is updated.
            if (info.getRecord() != null && !TextUtils.isEmpty(info.getRecord().getRootFold())) {
                if (info.getRecord().getUsbOption() == 1) {
                    usbTip.setTip(R.drawable.icon_record_usb,
                            UseRemoteBean.getRemaingTimeString(nmdRateRecord.getRecord_FreeSec()),
                            usbTip.isWarning(), usbTip.isRecLoop(), true);
                }

                if (info.getRecord().getSdOption() == 1) {
                    sdTip.setTip(R.drawable.icon_record_storage,
                            UseRemoteBean.getRemaingTimeString(nmdRateRecord.getSD_FreeSec()),
                            sdTip.isWarning(), false, true);
                } else if (info.getRecord().getSdOption() == 2) {
                    sdTip.setTip(R.drawable.icon_record_storage,
                            UseRemoteBean.getRemaingTimeString(nmdRateRecord.getSD_TotalCache()),
                            sdTip.isWarning(), true, true);
                }
            } else {
                usbTip.setTip(R.drawable.icon_record_usb,
                        UseRemoteBean.getRemaingTimeString(nmdRateRecord.getRecord_FreeSec()),
                        usbTip.isWarning(), usbTip.isRecLoop(), true);
            }
        }
    }

    @Override
    public void OnRateLiving(String ip, NmdRateLiving nmdRateLiving, String sn) {
        if (info == null) {
            return;
        }
        if (sn.equals(info.getSn()) && ip.equals(info.getOnlineIp())) {
            if (getVisibility() != VISIBLE) {
                return;
            }

            if (!liveLight.isClickEnable()) {
                return;
            }

            if (liveTime != null) liveTime.OnRateLiving(ip, nmdRateLiving, sn, info.getOnlineIp());

            // check living error status
            int living1Status = nmdRateLiving.getLiving_Result();
            int living2Status = nmdRateLiving.getLiving2_Result();
            String debug = living1Status + " | " + living2Status;
            LogUtil.localLog(debug);

            // Any matching live rate event re-enables the live timer.
            livingConnectedView();

            // Result 22 shows the slot's rate. The other listed codes show a status text, with 27
            // the only one not styled as a warning. Unlisted codes leave the tip unchanged. The
            // second slot below follows the same mapping.
            if (living1Status == 22) {
                setLiveTip(nmdRateLiving.getLiving_RecentBps(), 0);
            } else if (living1Status == 24) {
                liveTips.get(0).setTip1(getString(R.string.remote_record_living_waiting), true, true);
            } else if (living1Status == 23) {
                liveTips.get(0).setTip1(getString(R.string.remote_record_living_connecting), true, true);
            } else if (living1Status == 30) {
                liveTips.get(0).setTip1(getString(R.string.remote_record_living_authfail), true, true);
            } else if (living1Status == 28) {
                liveTips.get(0).setTip1(getString(R.string.remote_record_living_resolving_dns), true, true);
            } else if (living1Status == 25) {
                liveTips.get(0).setTip1(getString(R.string.remote_record_living_authing), true, true);
            } else if (living1Status == 27) {
                liveTips.get(0).setTip1(getString(R.string.remote_living_rtsp_noconnect), false, true);
            }


            // second living status
            if (living2Status == 22) {
                setLiveTip(nmdRateLiving.getLiving2_RecentBps(), 1);
            } else if (living2Status == 24) {
                liveTips.get(1).setTip1(getString(R.string.remote_record_living_waiting), true, true);
            } else if (living2Status == 23) {
                liveTips.get(1).setTip1(getString(R.string.remote_record_living_connecting), true, true);
            } else if (living2Status == 30) {
                liveTips.get(1).setTip1(getString(R.string.remote_record_living_authfail), true, true);
            } else if (living2Status == 28) {
                liveTips.get(1).setTip1(getString(R.string.remote_record_living_resolving_dns), true, true);
            } else if (living2Status == 25) {
                liveTips.get(1).setTip1(getString(R.string.remote_record_living_authing), true, true);
            } else if (living2Status == 27) {
                liveTips.get(1).setTip1(getString(R.string.remote_living_rtsp_noconnect), false, true);
            }
        }
    }

    /**
     * showPlayerMesage
     * @param worningFlag 警告消息或普通消息标识。
     * @param type 类型，1002 时暂停计时
     * @param message 具体内容
     */
    public void setPlayerMessage(boolean worningFlag, int type, String message) {
        // Warning and normal messages use separate bars. An empty message hides the bar; otherwise
        // the bar is shown and the text appended through addSingleText. Timer pausing applies only
        // to normal messages.
        if(worningFlag){
            if(TextUtils.isEmpty(message)) {
                if (remoteWorningTV.getVisibility() != GONE) {
                    remoteWorningTV.setVisibility(GONE);
                }
            } else {
                remoteWorningTV.setVisibility(VISIBLE);
                remoteWorningTV.addSingleText(message);
            }
        }
        else {
            if (TextUtils.isEmpty(message)) {
                if (remoteMessageTV.getVisibility() != GONE) {
                    remoteMessageTV.setVisibility(GONE);
                }
            } else {
                remoteMessageTV.setVisibility(VISIBLE);
                remoteMessageTV.addSingleText(message);
            }

            // Any type other than 1002 resumes both timers.
            if (type == 1002) {
                liveTime.setPause(true);
                recTime.setPause(true);
            } else {
                liveTime.setPause(false);
                recTime.setPause(false);
            }
        }
    }

    public UseRemoteBean getInfo() {
        return info;
    }

    /**
     * Resets the live UI as soon as a stop succeeds, without waiting for the next bean. It does
     * nothing before setRemoteInfo, and names are restored only when at least two slots exist.
     */
    public void stopLivingSuccess() {
        if (liveTips != null && info != null && liveLight != null) {
            liveTime.setEnabled(false);
            liveTimeIcon.setEnabled(false);

            liveLight.setChecked(false);

            ArrayList<NmdBoxLiving> livings = info.getLivings();

            if (livings != null && livings.size() >= 2) {
                String liveName0 = livings.get(0).getName();
                String liveName1 = livings.get(1).getName();
                liveTips.get(0).setTip1(TextUtils.isEmpty(liveName0) ? getString(R.string.notset) : liveName0 , false, false);
                liveTips.get(1).setTip1(TextUtils.isEmpty(liveName1) ? getString(R.string.notset) : liveName1 , false, false);
            }
        }
    }

    /**
     * Record counterpart: the timer and switch go off, and the tip text colours keep their warning
     * flag but drop the recording highlight.
     */
    public void stopRecordSuccess() {
        recTime.setEnabled(false);
        recTimeIcon.setEnabled(false);

        recLight.setChecked(false);

        usbTip.setTip1TextColor(usbTip.isWarning(), false);
        sdTip.setTip1TextColor(sdTip.isWarning(), false);
    }

    /**
     * Only re-enables the live timer when the bean says live is on; nothing is disabled here.
     */
    public void updateOffLineView() {
        if (info == null) {
            return;
        }
        if (UseRemoteBean.isON(info.getLivestate())) {
            livingConnectedView();
        }
    }

    @Override
    public void onClick(View view) {
        // The close icon sends control code 0x7E to the box when an online IP is known. The bar is
        // not hidden here; it changes only when updateView sees a new code.
        if (view.getId() == R.id.last_rec_status_close) {
            if (!TextUtils.isEmpty(info.getOnlineIp())) {
                StreamNet.getInstance().control(info.getOnlineIp(), 0x7E);
            }
        } else {
            // Other clicks come from help bubbles, and help closes when the listener returns true.
            if (onHelpListener != null) {
                if (onHelpListener.OnHelpClick(view.getId())) {
                    hideHelp();
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(SwitchButton switchButton, boolean value) {
        // A tap while help is showing only closes help and undoes the toggle.
        if (hideHelp()) {
            switchButton.setChecked(!value);
            return;
        }
        int id = switchButton.getId();
        if (id == R.id.use_live_sb) {
            // If the callback accepts, the switch stops taking taps until setLiveLightEnable or
            // updateView re-enables it. Either way the toggle is undone, so the switch shows the
            // box state, not the tap.
            if (useRemoteCallBack.OnClickLive(value)) {
                liveLight.setClickEnable(false);
            }

            liveLight.setChecked(!value);

        } else if (id == R.id.use_rec_sb) {
            // Same for record; handleDisk re-enables this switch on the next redraw.
            if (useRemoteCallBack.OnClickREC(value)) {
                recLight.setClickEnable(false);
            }
            recLight.setChecked(!value);
        }
    }

    /**
     * Besides taps, this also gates rate events, because OnRateLiving ignores them while the
     * switch is blocked.
     */
    public void setLiveLightEnable(Boolean value) {
        if (liveLight != null)
            liveLight.setClickEnable(value);
    }

    public void setRecLightEnable(Boolean value) {
        if (recLight != null)
            recLight.setClickEnable(value);
    }

    /**
     * Returns an empty string when the id is not above zero or resources are null, so callers
     * never get null.
     */
    private String getString(int id) {
        if(id > 0 && getResources() != null){
            return getResources().getString(id);
        }
        return "";
    }

}
