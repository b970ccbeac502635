/*
 * Shows and edits the box's Ethernet settings on two tabs. On the DHCP tab the four address fields
 * are read-only and there is no save button. On the static tab the fields can be edited and a save
 * button appears. upDateViewByData picks the tab from BizSettingEthernet's DHCP flag, and
 * upDateTab hands the field contents to the biz before it overwrites them. handleMessage reacts to
 * results posted back by the biz, and OnLegal validates each field as it changes and sets whether
 * saving is allowed. IME actions move focus from IP to mask to router to DNS.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizSettingEthernet;
import com.lanlefen.ultrastream.ui.view.LegalEditText;

import java.util.ArrayList;

public class SettingEthernetActivity extends SettingBaseActivity implements View.OnClickListener,
        LegalEditText.OnLegalListener {

    private LegalEditText ipAddressET;
    private LegalEditText rounterET;
    private LegalEditText subNetMaskET;
    private LegalEditText dnsET;
    private TextView saveETV;
    private View contentLayout;
    private ArrayList<View> tabViews;
    private BizSettingEthernet mBiz;
    /**
     * The first switch to the static tab stores the box's static values as each field's init
     * string and clears the visible text; later switches show the static values directly.
     */
    private boolean firstInToEthStatic =  true;

    /**
     * Selected tab: 0 is DHCP, 1 is static. It starts at -1 so the first upDateTab call always
     * passes the same-tab check.
     */
    private int currentPosition = -1;

    @Override
    protected void initData() {
        mBiz = new BizSettingEthernet(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_ethernet_activity);
        initTitle();
        initTab();
        initIpAddress();
        initSubnetMask();
        initRounter();
        initDNS();
        saveETV = (TextView) findViewById(R.id.ethernet_save_tv);
        saveETV.setOnClickListener(this);
        contentLayout = getWindow().getDecorView().findViewById(android.R.id.content);
        // Tapping outside a field hides the keyboard and gives focus to the content view, so the
        // field being edited loses focus.
        contentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AndroidUtil.hideSoftInputFromWindow(SettingEthernetActivity.this);
				v.requestFocus();
			}
		});
    }

    private void initDNS() {
        dnsET = (LegalEditText) findViewById(R.id.ethernet_dns);
        dnsET.setTitle(getString(R.string.setting_net_dns));
        // Every field starts read-only; only the static branch of upDateTab turns editing on.
        dnsET.setEnabledEdit(false);
        // DNS is the last field, so it gets Done while the other three get Next; onEditorAction
        // handles both actions.
        dnsET.setImeOptions(EditorInfo.IME_ACTION_DONE);
        dnsET.setOnLegalListener(this);
    }

    private void initRounter() {
        rounterET = (LegalEditText) findViewById(R.id.ethernet_rounter);
        rounterET.setTitle(getString(R.string.setting_net_router));
        rounterET.setEnabledEdit(false);
        rounterET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        rounterET.setOnLegalListener(this);
    }

    private void initSubnetMask() {
        subNetMaskET = (LegalEditText) findViewById(R.id.ethernet_subnet_mask);
        subNetMaskET.setTitle(getString(R.string.setting_net_subnet_mask));
        subNetMaskET.setEnabledEdit(false);
        subNetMaskET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        subNetMaskET.setOnLegalListener(this);
    }

    private void initIpAddress() {
        ipAddressET = (LegalEditText) findViewById(R.id.ethernet_ip_address);
        ipAddressET.setTitle(getString(R.string.setting_net_ip_address));
        ipAddressET.setEnabledEdit(false);
        ipAddressET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        ipAddressET.setOnLegalListener(this);
    }

    private void initTab() {
        tabViews = new ArrayList<View>();
        tabViews.add(findViewById(R.id.ethnet_dhcp_tv));
        tabViews.add(findViewById(R.id.ethnet_static_tv));
        for (View view : tabViews) {
            view.setOnClickListener(this);
        }
    }

    private void initTitle() {
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        TextView rightTV = (TextView) findViewById(R.id.middle_title);
        rightTV.setText(R.string.setting_ethernet);

    }

    @Override
    protected boolean upDateViewByData() {
    	String ethIP = mBiz.getBox().getInfostatus().getNet().getEthIP();
		// An empty Ethernet IP closes the screen and returns false before any tab is drawn.
		if(TextUtils.isEmpty(ethIP)){//连接断开了
			finish();
			return false;
		}
        // A DHCP flag of 1 selects the DHCP tab; any other value selects the static tab. On the
        // first entry the static branch of upDateTab clears the fields, and upDateViewByBoxNet
        // then refills them with the static values.
        if (mBiz.needRefreshUi()) {
            NmdBoxNet boxNet = null;
            if (mBiz.getDHCPNet().getDHCP() == 1) {
                upDateTab(0);
            } else {
                upDateTab(1);
                boxNet = mBiz.getStaticNet();
                upDateViewByBoxNet(boxNet);
            }
        }
        return true;
    }

    private void upDateViewByBoxNet(NmdBoxNet boxNet) {
        dnsET.setContent(boxNet.getDNS());
        rounterET.setContent(boxNet.getRouter());
        subNetMaskET.setContent(boxNet.getMask());
        ipAddressET.setContent(boxNet.getIP());
        
    }

    private void upDateTab(int position) {
        // Selecting the tab that is already shown does nothing, so the interim saves and the field
        // changes run only on a real switch.
        if (position == currentPosition) {
            return;
        }
        currentPosition = position;
        for (int i = 0, size = tabViews.size(); i < size; i++) {
            View tv = tabViews.get(i);
            tv.setSelected(i == position);
        }
        
        if (position == 0) {
            // The fields are about to be overwritten with DHCP values, so their current text goes
            // to interimSaveStatic first. The argument order is IP, router, mask, DNS.
            mBiz.interimSaveStatic(ipAddressET.getContent(), rounterET.getContent(), subNetMaskET
                    .getContent(), dnsET.getContent());
            NmdBoxNet boxNet = mBiz.getDHCPNet();
            upDateViewByBoxNet(boxNet);
            saveETV.setVisibility(View.GONE);
            dnsET.setEnabledEdit(false);
            rounterET.setEnabledEdit(false);
            subNetMaskET.setEnabledEdit(false);
            ipAddressET.setEnabledEdit(false);
            // Choosing the DHCP tab while the DHCP object reports 0 makes the biz call resetNet.
            if (boxNet.getDHCP() == 0) {
                mBiz.resetNet();
            }
        } else if (position == 1) {
            // Leaving the DHCP tab passes the shown values to interimSaveDhcp before the fields
            // become editable.
            mBiz.interimSaveDhcp(ipAddressET.getContent(), rounterET.getContent(), subNetMaskET
                    .getContent(), dnsET.getContent());
            dnsET.setEnabledEdit(true);
            rounterET.setEnabledEdit(true);
            subNetMaskET.setEnabledEdit(true);
            ipAddressET.setEnabledEdit(true);
            ipAddressET.requestFocus();
            NmdBoxNet boxNet = mBiz.getStaticNet();
           
            // The init strings are what OnLegal compares against, so typing a value equal to the
            // box's stored value reports 0 (unchanged) instead of 1.
            if(firstInToEthStatic){
            	firstInToEthStatic = false;
            	 dnsET.setInitString(boxNet.getDNS());
                 rounterET.setInitString(boxNet.getRouter());
                 subNetMaskET.setInitString(boxNet.getMask());
     	    	 ipAddressET.setInitString(boxNet.getIP());
     	    	 ipAddressET.setContent("");
				 subNetMaskET.setContent("");
				 rounterET.setContent("");
				 dnsET.setContent("");
            }else{
            	upDateViewByBoxNet(boxNet);
            }
            // The save button is visible only while the static tab is shown.
            saveETV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        mBiz.onResume();
        super.onResume();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // 2000 shows the error toast and closes the wait dialog.
            case 2000:
                LogUtil.showToast(SettingEthernetActivity.this,
                        getString(R.string.setting_toast_error));
                hideWaitDialog();
                break;

            case 2001:
                // The UI is refreshed only when checkHintDialog accepts the reset-net dialog code.
                if (checkHintDialog("biz.set.ethernet.reset.net")) {
                    mBiz.refreshUiByIsDHCP();
                }
                break;
            // The confirmed save passes true, where the save button passes false. The argument
            // order here is IP, mask, router, DNS.
            case 1007:
            	// hint dialog confirmed: save the static settings
            	mBiz.saveNet(true, ipAddressET.getContent().trim(), subNetMaskET.getContent().trim(), rounterET.getContent().trim(),dnsET.getContent().trim());
            	
            	break;
            case 2002:
            	
            	// This applies only while the DHCP tab is shown and the activity is not finishing.
            	// It refills the DHCP values and locks the fields, as upDateTab(0) does, but
            	// without the interim save or resetNet.
            	if (!isFinishing() && currentPosition == 0){
            		upDateViewByBoxNet(mBiz.getDHCPNet());
            		saveETV.setVisibility(View.GONE);
            		dnsET.setEnabledEdit(false);
            		rounterET.setEnabledEdit(false);
            		subNetMaskET.setEnabledEdit(false);
            		ipAddressET.setEnabledEdit(false);
    			}
            	break;
            // upDateTab(1) runs the same steps as tapping the static tab, including
            // interimSaveDhcp.
            case 1008:
            	// hint dialog cancelled: back to the static tab
            	upDateTab(1);
            	break;

            default:
                return super.handleMessage(msg);
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_back_iv) {
            finish();
        }else if (id == R.id.ethnet_dhcp_tv) {
        	// The DHCP tab makes every field read-only, so the keyboard is hidden; the static tab
        	// instead gives focus to the IP field.
        	upDateTab(0);
        	AndroidUtil.hideSoftInputFromWindow(this);
        } else if (id == R.id.ethnet_static_tv) {
            upDateTab(1);
        } else if (id== R.id.ethernet_save_tv) {
        	
        	// The values are trimmed before they are sent. The order is IP, mask, router, DNS.
        	mBiz.saveNet(false, ipAddressET.getContent().trim(), subNetMaskET.getContent().trim(), rounterET.getContent().trim(),dnsET.getContent().trim());
        	
            
        } 
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Here super.onDestroy runs before the biz is released; onResume calls the biz before
    	// super.
    	mBiz.onDestroy();
    }

    @Override
    public int OnLegal(LegalEditText editText, boolean hasFocus) {
    	// Every change in any field first re-checks all four trimmed values to enable or disable
    	// saving, and only then judges the field that changed.
    	saveETV.setEnabled(mBiz.checkSave(ipAddressET.getContent().trim(), rounterET.getContent().trim(), subNetMaskET.getContent().trim(), dnsET.getContent().trim()));
        
        String trim = editText.getContent().trim();
        if (!hasFocus) {
        	// When the field loses focus, its text is replaced with the trimmed text.
        	editText.setContent(trim);
		}
        int id = editText.getId();
        // 0: default, 1: legal and changed, 2: illegal
        if (id == R.id.ethernet_ip_address) {
        	
        	// Whether the router is valid depends on both the IP and the mask, so editing either
        	// one re-marks the router field through setLegal.
        	rounterET.setLegal(BizSettingEthernet.Legalrounter(rounterET.getContent().trim(),
					ipAddressET.getContent().trim(),
					subNetMaskET.getContent().trim()));
        	if(TextUtils.isEmpty(trim)){
        		return 0;
        	}else if (BizSettingEthernet.LegalIp(trim)) {
			   rounterET.setContent(rounterET.getContent());

			   // A valid IP equal to the init string counts as unchanged and returns 0; any other
			   // valid IP returns 1.
			   if (trim.equals(ipAddressET.getInitString())) {
				   return 0;
			   }
			   return 1;
        	} else {
                return 2;
            }
        } else if (id == R.id.ethernet_subnet_mask) {
			
			rounterET.setLegal(BizSettingEthernet.Legalrounter(rounterET.getContent().trim(),
					ipAddressET.getContent().trim(),
					subNetMaskET.getContent().trim()));

        	if (TextUtils.isEmpty(trim)) {
        		return 0;
        	} else if (BizSettingEthernet.Legalsub(trim)) {
				
				rounterET.setContent(rounterET.getContent());

				// The mask follows the same rule: an empty mask or one equal to the init string
				// returns 0.
				if (trim.equals(subNetMaskET.getInitString())) {
					return 0;
				}
				return 1;
			} else {
        		return 2;
        	}
			
		} else if (id == R.id.ethernet_rounter) {
			if (TextUtils.isEmpty(trim)) {
        		return 0;
        	} else if (BizSettingEthernet.Legalrounter(trim,ipAddressET.getContent().trim(),subNetMaskET.getContent().trim())) {
        		if (trim.equals(rounterET.getInitString())) {
					return 0;
				}
        		return 1;
        	} else {
        		return 2;
        	}

		} else if (id == R.id.ethernet_dns) {
			if (TextUtils.isEmpty(trim)) {
        		return 0;
        	} else if (BizSettingEthernet.LegalDNS(trim)) {

				if (trim.equals(dnsET.getInitString())) {
					return 0;
				}
				return 1;
			} else {
        		return 2;
        	}
		}else {
            // Fields with other ids always report 0.
            return 0;
        }
    }

    @Override
    public void onFocusChange(LegalEditText editText, boolean hasFocus) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next moves focus from IP to mask to router to DNS. Done hides the keyboard and gives
        // focus to the content view. Any other action returns false and falls back to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (v == ipAddressET.getEditText()) {
                subNetMaskET.getEditText().requestFocus();
                return true;
            } else if (v == subNetMaskET.getEditText()) {
                rounterET.getEditText().requestFocus();
                return true;
            } else if (v == rounterET.getEditText()) {
                dnsET.getEditText().requestFocus();
                return true;
            }
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            AndroidUtil.hideSoftInputFromWindow(this);
            contentLayout.requestFocus();
            return true;
        }
        return false;
    }

}
