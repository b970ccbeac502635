/*
 * Header for a device list that shows a rotating search indicator, a count of found devices and a
 * warning panel when Bluetooth or location cannot be used. setBlueToothAvailable stores the
 * Bluetooth flag and locationStatus and redraws the panel. setSingle updates the indicator and the
 * count, then redraws the panel from the stored state, so in status 0 the search tip follows the
 * indicator. The panel buttons open system settings chosen by locationStatus.
 */
package com.lanlefen.ultrastream.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlefen.nlib.view.RotateView;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.utils.UIHelp;

import java.util.List;

public class ListHeadView extends LinearLayout implements View.OnClickListener {
    private RotateView searchRotateView;
    private View searchTipView;
    private TextView textCountView;
    private TextView noBlueToothViewTitle;
    private TextView noBlueToothViewTip;
    private View noBlueToothView;
    private View openBluetoothView;
    private TextView openGPSView;
    private boolean isBlueToothAvailable=true;
    // 0: location available, 1: no location permission, 2: location disabled
    private int locationStatus=0;

    public ListHeadView(Context context) {
        super(context);
        this.initView(context);
    }

    public ListHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public ListHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView(context);
    }

    private void initView(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The count starts hidden, and the panel keeps its layout defaults until
        // setBlueToothAvailable is called.
        layoutInflater.inflate(R.layout.box_list_head_view_layout,this,true);
        noBlueToothView=findViewById(R.id.bluetooth_unavailable_ll);
        openBluetoothView=findViewById(R.id.open_bluetooth);
        openBluetoothView.setOnClickListener(this);
        openGPSView=findViewById(R.id.open_gps);
        openGPSView.setOnClickListener(this);
        noBlueToothViewTitle =findViewById(R.id.bluetooth_unavailable);
        noBlueToothViewTip =findViewById(R.id.bluetooth_unavailable_tip);
        searchTipView=findViewById(R.id.search_tip_tv);
        searchRotateView = findViewById(R.id.ratote_view);
        textCountView = findViewById(R.id.search_device_count_tv);
        this.setSearchDeviceCount(-1);
    }
    public void setBlueToothAvailable(boolean is,int locationStatus){
        isBlueToothAvailable=is;
        this.locationStatus=locationStatus;
        setBlueToothAvailable();
    }
    /**
     * Statuses 1 and 2 draw the same panel within each branch and differ only in the location
     * button label below. Without Bluetooth, status 0 hides the location button and shows only the
     * Bluetooth one. A status outside 0 to 2 leaves the views unchanged.
     */
    private void setBlueToothAvailable(){
        if(isBlueToothAvailable){
            switch (locationStatus){
                case 0:
                    noBlueToothView.setVisibility(GONE);
                    // With nothing blocked, the search tip takes the indicator's current
                    // visibility.
                    searchTipView.setVisibility(searchRotateView.getVisibility());
                    break;
                case 1:
                    noBlueToothView.setVisibility(VISIBLE);
                    searchTipView.setVisibility(GONE);
                    openBluetoothView.setVisibility(View.GONE);
                    openGPSView.setVisibility(View.VISIBLE);
                    noBlueToothViewTitle.setText(R.string.location_unavailable);
                    noBlueToothViewTip.setText(R.string.location_unavailable_tip);
                    break;
                case 2:
                    noBlueToothView.setVisibility(VISIBLE);
                    searchTipView.setVisibility(GONE);
                    openBluetoothView.setVisibility(View.GONE);
                    openGPSView.setVisibility(View.VISIBLE);
                    noBlueToothViewTitle.setText(R.string.location_unavailable);
                    noBlueToothViewTip.setText(R.string.location_unavailable_tip);
                    break;
            }
        }else{
            switch (locationStatus){
                case 0:
                    noBlueToothView.setVisibility(VISIBLE);
                    searchTipView.setVisibility(GONE);
                    openBluetoothView.setVisibility(View.VISIBLE);
                    openGPSView.setVisibility(View.GONE);
                    noBlueToothViewTitle.setText(R.string.bluetooth_unavailable);
                    noBlueToothViewTip.setText(R.string.bluetooth_unavailable_tip);
                    break;
                case 1:
                    noBlueToothView.setVisibility(VISIBLE);
                    searchTipView.setVisibility(GONE);
                    openBluetoothView.setVisibility(View.VISIBLE);
                    openGPSView.setVisibility(View.VISIBLE);
                    noBlueToothViewTitle.setText(R.string.bluetooth_and_location_unavailable);
                    noBlueToothViewTip.setText(R.string.bluetooth_and_location_unavailable_tip);
                    break;
                case 2:
                    noBlueToothView.setVisibility(VISIBLE);
                    searchTipView.setVisibility(GONE);
                    openBluetoothView.setVisibility(View.VISIBLE);
                    openGPSView.setVisibility(View.VISIBLE);
                    noBlueToothViewTitle.setText(R.string.bluetooth_and_location_unavailable);
                    noBlueToothViewTip.setText(R.string.bluetooth_and_location_unavailable_tip);
                    break;
            }
        }
        // Status 1 labels the button to grant permission and status 2 labels it to turn location
        // on.
        if(openGPSView.getVisibility()==VISIBLE){
            switch (locationStatus){
                case 0:
                    break;
                case 1:
                    openGPSView.setText(R.string.auth_gps);
                    break;
                case 2:
                    openGPSView.setText(R.string.open_gps);
                    break;
            }
        }
    }
    /**
     * -1 hides the count. Otherwise the quantity string is formatted with the count, and every run
     * of its digits is wrapped in a green font tag before Html.fromHtml renders it. Example: 3
     * turns each "3" in the text into a green "3".
     */
    private void setSearchDeviceCount(int searchDeviceCount) {
        if(searchDeviceCount == -1){
            this.textCountView.setText("");
            this.textCountView.setVisibility(GONE);
        }else{
            this.textCountView.setVisibility(VISIBLE);
            int textId =	R.plurals.device_number_found;
            String value = this.getResources().getQuantityString(textId, searchDeviceCount, searchDeviceCount);
            value =	value.replace(""+searchDeviceCount , "<font color=\"#0bd369\">" + searchDeviceCount + "</font>");
            this.textCountView.setText(Html.fromHtml(value));
        }
    }
    public void setSingle(boolean isBlueToothAvailable,boolean searching,int scanedCount,int boxCount){
        updateDeviceCount(isBlueToothAvailable,searching,scanedCount,boxCount);
    }
    /**
     * isBlue only affects the indicator: it spins while searching unless Bluetooth is on and boxes
     * already exist. The panel uses the stored flag from setBlueToothAvailable, not this argument.
     */
    private void updateDeviceCount(boolean isBlue,boolean searching,int scanedCount,int boxCount){
        if(searching){
            if(!isBlue||boxCount<=0){
                this.searchRotateView.setVisibility(VISIBLE);
            }else{
                this.searchRotateView.setVisibility(GONE);
            }

            this.setSearchDeviceCount(-1);
        }else{
            // When not searching, a scanedCount of -1 means the count is the number of stored
            // boxes, read from BoxDao.getAllBoxs(true), that are not offline.
            int count=0;
            if(scanedCount!=-1){
                count=scanedCount;
            }else{
                List<BoxEntity> entities=BoxDao.getDao().getAllBoxs(true);
                for (BoxEntity entity:entities) {
                    if(!entity.isOffline()){
                        count++;
                    }
                }
            }
            this.searchRotateView.setVisibility(GONE);
            this.setSearchDeviceCount(count);
        }
        this.setBlueToothAvailable();
    }

    @Override
    public void onClick(View v) {
        // Both buttons cast the view's context to Activity before opening settings.
        int id=v.getId();
        if(id==R.id.open_bluetooth){
           UIHelp.goToAppBluetoothSettings((Activity) v.getContext());
        }else if(id==R.id.open_gps){
            // Status 1 opens the app's details page and status 2 the location settings; status 0
            // does nothing.
            switch (locationStatus){
                case 0:
                    break;
                case 1:
                    UIHelp.goToAppDetailSettings((Activity) v.getContext());
                    break;
                case 2:
                    UIHelp.goToAppLocationSettings((Activity) v.getContext());
                    break;
            }
        }
    }
}
