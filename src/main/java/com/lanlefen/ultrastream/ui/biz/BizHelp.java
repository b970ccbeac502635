/*
 * Builds the help screen's content and works out which help page to open for the bubble that
 * launched it. getHelpBeans lazily builds one fixed, ordered list of help groups, each with a
 * title string and either a single URL or a list of titled sub-pages. getOpenGroupId maps the
 * launching view id to a position in that list, and getHelpUrlId maps it to a URL string resource.
 * getHelpIdUrl turns that resource into a full address on the Chinese or English help site, chosen
 * by the region flag captured at construction. onResume ends the page when the region flag has
 * changed since then.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.HelpBean;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.yanzhenjie.nohttp.rest.Request;

import java.io.IOException;
import java.util.ArrayList;

public class BizHelp extends BizSettingBase {
    /**
     * View id of the bubble that opened help; getOpenGroupId and getHelpUrlId compare it against
     * R.id values, and any id they do not list yields -1 from both.
     */
    private int helpId = 0;
    /**
     * Filled once by getHelpBeans and returned by reference, so every caller shares and can mutate
     * the same list.
     */
    private ArrayList<HelpBean> helpBeans = new ArrayList<>();
    /**
     * These positions must match the add order in getHelpBeans: overview 0, network 1, general 2,
     * live 3, phone 4, storage 5, USB 6, album 7, firmware 8, reset 9, FAQ 10; inserting or
     * reordering a group there shifts which group getOpenGroupId opens.
     */
    private int index_interface_introduced = 0;
    private int index_general_settings = 2;
    private int index_live_stream = 3;
    private int index_record_2_phone = 4;
    private int index_record_2_usb = 6;
    private int index_manage_album = 7;
    private int index_faq = 10;
    private int fromWhichPage;
    /**
     * Region flag snapshot used by getHelpIdUrl to pick the site prefix; onResume compares it with
     * the live value.
     */
    private boolean isChina;

    public BizHelp(BaseActivity activity, int helpId, int fromWhichPage) {
        super(activity);
        this.helpId = helpId;
        this.fromWhichPage = fromWhichPage;
        isChina = StreamArtApplication.isChina();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // boxId is inherited from the base class; broadcasts are passed to the base handler only
        // once a box id is set, and are dropped otherwise.
        if (!TextUtils.isEmpty(boxId)) {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the region setting changed while this page was in the background, the cached isChina
        // and any URLs built from it would point at the other site, so the page calls finishSelf
        // with 100 instead of continuing.
        if (StreamArtApplication.isChina() != isChina) {
            finishSelf(100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public ArrayList<HelpBean> getHelpBeans() {
        // An empty list is the not-yet-built signal; because only adds happen here, the list is
        // built exactly once per instance, with eleven groups.
        if (helpBeans.size() == 0) {
            // overview
            HelpBean overviewHelpBean = getOverviewHelpBean();
            helpBeans.add(overviewHelpBean);
            // get network
            HelpBean networkHelpBean = getNetWorkHelpBean();
            helpBeans.add(networkHelpBean);
            // General Settings
            HelpBean generalHelpBean = getGeneralHelpBean();
            helpBeans.add(generalHelpBean);

            //-----------------------------------------------//
            // Start Live Stream
            HelpBean liveStreamHelpBean = getLiveStreamHelpBean();
            helpBeans.add(liveStreamHelpBean);
            //-----------------------------------------------//
            // Record to local phone
            HelpBean record2PhoneHelpBean = getRecord2PhoneHelpBean();
            helpBeans.add(record2PhoneHelpBean);
            //-----------------------------------------------//
            // Record to storage
            HelpBean record2StorageBean = getRecord2StorageBean();
            helpBeans.add(record2StorageBean);
            //-----------------------------------------------//
            // Record to USB
            HelpBean Record2USBHelpBean = getRecord2USBHelpBean();
            helpBeans.add(Record2USBHelpBean);
            //-----------------------------------------------//
            // Manage Album
            HelpBean manageAlbumHelpBean = getManageAlbumHelpBean();
            helpBeans.add(manageAlbumHelpBean);
            //-----------------------------------------------//
            // Update Firmware
            HelpBean updateFirmwareHelpBean = getUpdateFirmwareHelpBean();
            helpBeans.add(updateFirmwareHelpBean);
            //-----------------------------------------------//
            // Reset Device
            HelpBean resetHelpBean = getResetHelpBean();
            helpBeans.add(resetHelpBean);
            //-----------------------------------------------//
            // FAQ
            HelpBean faqHelpBean = getFAQ();
            helpBeans.add(faqHelpBean);
            //-----------------------------------------------//

        }
        // The add order above fixes the group positions that the index_ fields rely on.
        return helpBeans;
    }

    private HelpBean getSystemLogHelpBean() {
        // Troubleshooting group with three sub-pages for error, warning and info; getHelpBeans
        // does not add it to the list it builds.
        HelpBean helpBean = new HelpBean(R.string.help_main_title_troubleshooting);

        helpBean.addSub(R.string.help_sub_title_troubleshooting_error, R.string.help_sub_url_troubleshooting_error);
        helpBean.addSub(R.string.help_sub_title_troubleshooting_warning, R.string.help_sub_url_troubleshooting_warning);
        helpBean.addSub(R.string.help_sub_title_troubleshooting_info, R.string.help_sub_url_troubleshooting_info);

        return helpBean;
    }

    private HelpBean getUpdateFirmwareHelpBean() {
        // Uses the two-argument constructor: a group with its own URL and no sub-pages.
        HelpBean helpBean = new HelpBean(R.string.help_main_title_update_firmware, R.string.help_main_url_update_firmware);
        return helpBean;
    }

    private HelpBean getResetHelpBean() {
        HelpBean helpBean = new HelpBean(R.string.help_main_title_reset);

        helpBean.addSub(R.string.help_sub_title_reset_all_setting, R.string.help_sub_url_reset_all_setting);
        helpBean.addSub(R.string.help_sub_title_reset_reboot, R.string.help_sub_url_reset_reboot);

        return helpBean;
    }

    private HelpBean getManageAlbumHelpBean() {
        HelpBean helpBean = new HelpBean(R.string.help_main_title_manage_album);

        helpBean.addSub(R.string.help_sub_title_manage_album_view, R.string.help_sub_url_manage_album_view);
        helpBean.addSub(R.string.help_sub_title_manage_album_delete, R.string.help_sub_url_manage_album_delete);
        helpBean.addSub(R.string.help_sub_title_manage_album_share, R.string.help_sub_url_manage_album_share);

        return helpBean;
    }

    private HelpBean getRecord2USBHelpBean() {
        HelpBean helpBean = new HelpBean(R.string.help_main_title_record_to_usb);

        helpBean.addSub(R.string.help_sub_title_record_to_usb_control_recording, R.string.help_sub_url_record_to_usb_control_recording);
        helpBean.addSub(R.string.help_sub_title_record_to_usb_modify_parameters, R.string.help_sub_url_record_to_usb_modify_parameters);
        helpBean.addSub(R.string.help_sub_title_record_to_usb_test, R.string.help_sub_url_record_to_usb_test);
        helpBean.addSub(R.string.help_sub_title_record_to_usb_format, R.string.help_sub_url_record_to_usb_format);
        helpBean.addSub(R.string.help_sub_title_record_to_usb_remaining_time, R.string.help_sub_url_record_to_usb_remaining_time);

        return helpBean;
    }

    private HelpBean getRecord2StorageBean() {
        HelpBean helpBean = new HelpBean(R.string.help_main_title_record_to_storage);

        // The first two entries reuse the USB group's title strings but point at the storage URLs,
        // so changing those USB titles also changes what is shown here.
        helpBean.addSub(R.string.help_sub_title_record_to_usb_control_recording, R.string.help_sub_url_record_to_storage_control);
        helpBean.addSub(R.string.help_sub_title_record_to_usb_modify_parameters, R.string.help_sub_url_record_to_storage_parameters);
        helpBean.addSub(R.string.help_sub_title_record_to_storage_format, R.string.help_sub_url_record_to_storage_format_storage);
        helpBean.addSub(R.string.help_sub_title_record_to_storage_info, R.string.help_sub_url_record_to_storage_check_info);


        return helpBean;
    }

    private HelpBean getRecord2PhoneHelpBean() {
        HelpBean helpBean = new HelpBean(R.string.help_main_title_record_to_phone);

        helpBean.addSub(R.string.help_sub_title_record_to_phone_control_recording, R.string.help_sub_url_record_to_phone_control_recording);
        helpBean.addSub(R.string.help_sub_title_record_to_phone_make_videos, R.string.help_sub_url_record_to_phone_make_videos);
        helpBean.addSub(R.string.help_sub_title_record_to_phone_modify_resolution, R.string.help_sub_url_record_to_phone_modify_resolution);
        helpBean.addSub(R.string.help_sub_title_record_to_phone_screenshot, R.string.help_sub_url_record_to_phone_screenshot);

        return helpBean;
    }

    private HelpBean getLiveStreamHelpBean() {
        HelpBean helpBean = new HelpBean(R.string.help_main_title_live_streaming);

        helpBean.addSub(R.string.help_sub_title_live_streaming_2rtmp, R.string.help_sub_url_live_streaming_2rtmp);
        helpBean.addSub(R.string.help_sub_title_live_streaming_2twitch, R.string.help_sub_url_live_streaming_2twitch);
        helpBean.addSub(R.string.help_sub_title_live_streaming_2youtube, R.string.help_sub_url_live_streaming_2youtube);
        helpBean.addSub(R.string.help_sub_title_live_streaming_2facebook, R.string.help_sub_url_live_streaming_2facebook);
        helpBean.addSub(R.string.help_sub_title_live_streaming_rstp, R.string.help_sub_url_live_streaming_rtsp);
        helpBean.addSub(R.string.help_sub_title_live_streaming_control_stream, R.string.help_sub_url_live_streaming_control_stream);
        helpBean.addSub(R.string.help_sub_title_live_streaming_add_voice, R.string.help_sub_url_live_streaming_add_voice);
        helpBean.addSub(R.string.help_sub_title_live_streaming_modify_parameters, R.string.help_sub_url_live_streaming_modify_parameters);

        return helpBean;
    }

    private HelpBean getGeneralHelpBean() {
        HelpBean helpBean = new HelpBean(R.string.help_main_title_general);

        helpBean.addSub(R.string.help_sub_title_general_name, R.string.help_sub_url_general_name);
        helpBean.addSub(R.string.help_sub_title_general_password, R.string.help_sub_url_general_password);
        helpBean.addSub(R.string.help_sub_title_general_ap_pwd, R.string.help_sub_url_general_ap_pwd);
        helpBean.addSub(R.string.help_sub_title_general_volume, R.string.help_sub_url_general_volume);
        helpBean.addSub(R.string.help_sub_title_general_colorspace, R.string.help_sub_url_general_colorspace);
        helpBean.addSub(R.string.help_sub_title_general_datetime, R.string.help_sub_url_general_date);

        return helpBean;
    }

    private HelpBean getNetWorkHelpBean() {
        HelpBean helpBean = new HelpBean(R.string.help_main_title_network);

        helpBean.addSub(R.string.help_sub_title_network_wifi, R.string.help_sub_url_network_wifi);
        helpBean.addSub(R.string.help_sub_title_network_ethernet, R.string.help_sub_url_network_ethernet);
        helpBean.addSub(R.string.help_sub_title_network_ap, R.string.help_sub_url_network_ap);

        return helpBean;
    }

    private HelpBean getOverviewHelpBean() {
        HelpBean helpBean = new HelpBean(R.string.help_main_title_overview);

        helpBean.addSub(R.string.help_sub_title_overview_devicelist, R.string.help_sub_url_overview_devicelist);
        helpBean.addSub(R.string.help_sub_title_overview_local, R.string.help_sub_url_overview_local);
        helpBean.addSub(R.string.help_sub_title_overview_remote, R.string.help_sub_url_overview_remote);

        return helpBean;
    }

    private HelpBean getFAQ() {
        // Like the firmware entry, this is a single page with no sub-pages; it is the last group,
        // position 10, which index_faq points at.
        HelpBean helpBean = new HelpBean(R.string.help_sub_title_faq_record_err, R.string.help_sub_url_record_to_usb_faq);

        return helpBean;
    }

    public int getOpenGroupId() {

        // Each block below returns the first match, so a view id listed in more than one block
        // would go to the earliest one. For example, remote_bubble_layout_rec falls through to the
        // USB block and returns 6, the USB recording group.
        if (helpId == R.id.remote_bubble_layout_light ||
                helpId == R.id.local_bubble_layout_back ||
                helpId == R.id.remote_bubble_layout_rec_time ||
                helpId == R.id.remote_bubble_layout_live_time) {
            // The light, back, recording-time and live-time bubbles open the overview group at
            // position 0.
            return index_interface_introduced;
        }

        if (helpId == R.id.local_bubble_layout_recode_time ||
                helpId == R.id.local_bubble_layout_recode_type ||
                helpId == R.id.local_bubble_layout_take_photo ||
                helpId == R.id.local_bubble_layout_record) {
            return index_record_2_phone;
        }

        if (helpId == R.id.local_bubble_layout_album) {
            return index_manage_album;
        }

        if (helpId == R.id.remote_bubble_layout_rec) {
            return index_record_2_usb;
        }

        if (helpId == R.id.remote_bubble_layout_live) {
            return index_live_stream;
        }

        if (helpId == R.id.remote_bubble_layout_volume
                || helpId == R.id.remote_bubble_layout_color) {
            return index_general_settings;
        }

        // The recording error bubble opens the FAQ group, position 10.
        if (helpId == R.id.remote_bubble_rec_error) {
            return index_faq;
        }

        // -1 means no group is opened for this helpId.
        return -1;
    }

    public String getHelpIdUrl(int helpIdUrlId) {
        String url = "";

        // -1 is the "no page" result of getHelpUrlId, so an unknown bubble gives an empty string
        // rather than a bare site prefix.
        if (helpIdUrlId == -1) {
            return "";
        }
        // The page path comes from the string resource and is appended to the region's site
        // prefix; for example, a non-China user with help_sub_url_general_volume gets the English
        // prefix followed by that resource's text.
        if (isChina) {
            url = "http://cn.help-site.example/onlinehelp/ultrastreamhdmi/1.4.0-chs/" + getString(helpIdUrlId);
        } else {
            url = "http://www.help-site.example/onlinehelp/ultrastreamhdmi/1.4.0-eng/" + getString(helpIdUrlId);
        }
        // -Dnohttp.host points the help site at this machine like the NoHttp requests
        try {
            // If this rewrite throws IOException, the error is only logged and the unrewritten
            // address built above is returned.
            url = Request.local(url);
        } catch (IOException e) {
            LogUtil.e(e.toString());
        }

        // Callers always get a non-null string: empty for -1, otherwise a full address.
        return url;
    }

    public int getHelpUrlId() {

        // Unlike getOpenGroupId, which only picks a group, this chooses the exact sub-page. For
        // example, the back bubble opens the device-list page inside group 0.
        if (helpId == R.id.local_bubble_layout_back) {
            return R.string.help_sub_url_overview_devicelist;
        }

        if (helpId == R.id.local_bubble_layout_recode_time) {
            return R.string.help_sub_url_record_to_phone_make_videos;
        }

        // Record resolution
        if (helpId == R.id.local_bubble_layout_recode_type) {
            return R.string.help_sub_url_record_to_phone_modify_resolution;
        }

        // Take photo
        if (helpId == R.id.local_bubble_layout_take_photo) {
            return R.string.help_sub_url_record_to_phone_screenshot;
        }

        // Start record
        if (helpId == R.id.local_bubble_layout_record) {
            return R.string.help_sub_url_record_to_phone_control_recording;
        }

        // Album
        if (helpId == R.id.local_bubble_layout_album) {
            return R.string.help_sub_url_manage_album_view;
        }

        // These three remote bubbles share the remote-overview page, while the back bubble from
        // the same group gets the device-list page.
        if (helpId == R.id.remote_bubble_layout_light
                || helpId == R.id.remote_bubble_layout_rec_time
                || helpId == R.id.remote_bubble_layout_live_time) {
            return R.string.help_sub_url_overview_remote;
        }


        if (helpId == R.id.remote_bubble_layout_rec) {
            return R.string.help_sub_url_record_to_usb_control_recording;
        }

        if (helpId == R.id.remote_bubble_layout_live) {
            return R.string.help_sub_url_live_streaming_control_stream;
        }

        if (helpId == R.id.remote_bubble_layout_volume) {
            return R.string.help_sub_url_general_volume;
        }

        // This URL resource is the same one the FAQ group entry uses, so the error bubble lands on
        // the page that group links to.
        if (helpId == R.id.remote_bubble_rec_error) {
            return R.string.help_sub_url_record_to_usb_faq;
        }

        if (helpId == R.id.remote_bubble_layout_color) {
            return R.string.help_sub_url_general_colorspace;
        }

        // -1 signals "no page" and is what getHelpIdUrl checks for.
        return -1;
    }
}
