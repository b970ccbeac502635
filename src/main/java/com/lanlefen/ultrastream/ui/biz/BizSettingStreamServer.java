/*
 * Drives a settings screen that lists a box's stream-server entries, opens a protocol picker for
 * adding one, and switches entries on or off or deletes them through the StreamNet singleton.
 * Broadcast actions arrive in updateView. Status changes are batched through a delayed handler
 * message, and setting changes refresh the view only when the cached box reports stream settings.
 * Deleting takes two steps: deleteLiving(entry) stores the entry id and shows a confirmation, and
 * the no-argument deleteLiving() later sends that stored id. Each network reply is matched against
 * the current box's IP and serial before the wait dialog is hidden.
 */
package com.lanlefen.ultrastream.ui.biz;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.AddServerDialog;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UIHelp;

import java.util.ArrayList;

/**
 * 设置-视频流服务器
 */

public class BizSettingStreamServer extends BizSettingBase implements AddServerDialog.OnAddServerListener {
	/**
	 * Handler message for status broadcasts. While one is pending, further status broadcasts are
	 * dropped, so a burst within 100 ms produces a single update.
	 */
	public static final int MSG_BOX_STATUS_CHANNGED = 2200;
	public static final String CODE_SET_LIVE_WARNING="use.device.warning.fb.outrange";
	public static final String CODE_DELETE_STREAM_SERVER="biz.set.delete.stream.server";
	/**
	 * Id of the entry waiting for delete confirmation, where -1 means none.
	 * deleteLiving(NmdBoxLiving) sets it, and deleteLiving() and showHideDeleteDialog read it.
	 */
	private int deletePos=-1;
	/**
	 * Created lazily by addServer, reused on later calls, and released in onDestroy.
	 */
	private AddServerDialog addServerDialog;
	
	public BizSettingStreamServer(BaseActivity context) {
		super(context);
	}

	@Override
	public void updateView(String action) {
		if(mHandler ==null){
			return;
		}
		if("com.lanlefen.streambox.status_channged".equals(action)){
			if(mHandler.hasMessages(MSG_BOX_STATUS_CHANNGED)){
				return;
			}
			mHandler.sendEmptyMessageDelayed(MSG_BOX_STATUS_CHANNGED,100);//延迟更新
		}else if("com.lanlefen.streambox.setting_channged".equals(action)){
			BoxEntity entity=getBoxEntityCache();
			// Setting broadcasts are ignored unless the cached box has a settings object whose
			// isSettingsLiving is true.
			if(entity==null||entity.getInfosetting()==null||!entity.getInfosetting().isSettingsLiving()){//若无流服务配置，则不更新
				return;
			}
			super.updateView();
		}
	}

	/**
	 * The cached box entity must be present, because getInfosetting is called on it without a
	 * check. Returns null when the box has no settings object.
	 */
	public ArrayList<NmdBoxLiving> getNmdBoxLivings() {
		BoxEntity entity=getBoxEntityCache();
		NmdBoxSetting infosetting = entity.getInfosetting();
		if(infosetting!=null){
			return infosetting.getLivings();
		}
		return null;
	}

	public void hideAddServerDialog() {
		if(addServerDialog!=null){
			addServerDialog.dimiss();
		}
	}

	public void addServer() {
		if(addServerDialog==null){
			addServerDialog =new AddServerDialog(mContext);
			addServerDialog.setOnAddServerListener(this);
		}
		addServerDialog.show("");
	}

	@Override
	public void OnSelect(int protocol) {
		
		NmdBoxLiving living=new NmdBoxLiving(protocol);
		// Only protocol 100 gets defaults: port 554 in the URL field, main and sub stream names as
		// key and token, and the IP picked by priority from the cached status. Other protocols
		// carry only what the constructor sets.
		if(protocol==100){//RTSP默认配置
			living.setURL("554");
			living.setName("RTSP Server");
			living.setKey("mainstream");
			living.setToken("substream");
			living.setNetMode(1);
			living.setAuth(0);
			living.setIp(getBoxEntityCache().getInfostatus().getIpByPriority());
		}
		
		UIHelp.goToSettingEditStreamServerActivity(mContext,living,getBoxId(),true);
	}


	public void setLiving(final boolean enable,final NmdBoxLiving nmdBoxLiving){
		// The enable flag picks one of two command codes and the value sent, 1 or 0.
		StreamNet.getInstance().enableServer(enable ? 0x1A : 0x1B, getOnlineIp(), getSN(), nmdBoxLiving.getId(), enable ? 1 : 0, new StreamNetCallBack.OnSetListener() {
			@Override
			public void OnSet(int what, String ip, int value, String sn) {
				// Replies for another box are ignored, and the listener stays registered until a
				// matching reply arrives.
				if(checkIpAndSN(ip,sn)){
					LogUtil.localLog("what:" + what + " ip:" + ip + " sn:" + sn + " status:" + value);
					// The listener is cleared after the first matching reply, so each request
					// handles one result.
					StreamNet.getInstance().onSetEnableServerListener(null);

					hideWaitDialog();
					// Zero means success and shows nothing. Four known codes map to specific
					// warnings, and any other code goes to the generic error handler together with
					// the command code.
					switch (value) {
						case 0:
							break;
						case -29:
							showWarningDialog(CODE_SET_LIVE_WARNING, R.string.setting_live_more_2_stream_error);
							break;
						case -30:
							showWarningDialog(CODE_SET_LIVE_WARNING, R.string.setting_live_2_stream_outrange2);
							break;
						case -41:
							showWarningDialog(CODE_SET_LIVE_WARNING, R.string.setting_live_rtsp_error);
							break;
							case -42:
							showWarningDialog(CODE_SET_LIVE_WARNING, R.string.setting_live_stream_rtsp_err2);
							break;
						default:
							sendMessageNetResultError(what, value);
							break;
					}
				}

			}
		});
	}

	private void showLivingTipDialog(String id, int tips) {
		HintDialogBean bean=new HintDialogBean(id,getString(R.string.set_tip),getString(tips));
		bean.setYes("");
		bean.setNo(getString(R.string.dialog_done));
		showHintDialog(bean);
	}

	/**
	 * Returns false only when a delete is pending and its id is still in the list. For example,
	 * with deletePos 3 and ids {1,3} it returns false; once id 3 disappears, or the list is null
	 * or empty, it returns true.
	 */
	public boolean showHideDeleteDialog(ArrayList<NmdBoxLiving> livings) {
		if(deletePos==-1){
			return true;
		}
		if(livings!=null&&livings.size()>0){
			for(NmdBoxLiving living:livings){
				if(living.getId()==deletePos){
					return false;
				}
			}
		}
		return true;
	}

	public void deleteLiving(NmdBoxLiving nmdBoxLiving) {
		if(nmdBoxLiving==null){
			return;
		}
		// Only records the id and asks for confirmation; the request itself is sent by
		// deleteLiving().
		deletePos=nmdBoxLiving.getId();
		HintDialogBean bean=new HintDialogBean(CODE_DELETE_STREAM_SERVER,getString(R.string.setting_warning),getString(R.string.setting_delete_stream_server));
		bean.setWarning(true);
		showHintDialog(bean);
	}

	public void deleteLiving(){

		// The reply listener is registered before delServer is called, so an early reply still
		// finds it.
		StreamNet.getInstance().setOnSetDelLivingListener(new StreamNetCallBack.OnSetListener() {
			@Override
			public void OnSet(int what, String ip, int value, String sn) {
				if(checkIpAndSN(ip,sn)) {
					hideWaitDialog();
					StreamNet.getInstance().setOnSetDelLivingListener(null);
					switch (value) {
						case 0:
							break;

						default:
							sendMessageNetResultError(what, value);
							break;
					}


				}
			}
		});
		boolean flag = StreamNet.getInstance().delServer(getOnlineIp(), deletePos);
		// The wait dialog is shown only when delServer reports that the request went out.
		if (flag){
			showWaitDialog(getString(R.string.setting_loading));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(addServerDialog!=null){
			addServerDialog.onDestroy();
			addServerDialog =null;
		}
	}
}
