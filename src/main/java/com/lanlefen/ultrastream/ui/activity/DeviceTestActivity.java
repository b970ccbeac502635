/*
 * Shows a diagnostic screen with the device's serial number and IP and live stream statistics. In
 * onResume the activity attaches itself as listener on the shared StreamPlayer and sets the device
 * IP as the source; onPause detaches it and stops the player. Two counters are kept: handler
 * offline messages and reconnect callbacks. Player callbacks update the status text, and speed
 * figures are posted to the UI thread.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanlefen.streamsdk.api.StreamPlayerCallBack;
import com.lanlefen.streamsdk.biz.player.StreamPlayer;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.biz.BizDeviceTest;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;

/**
 * 设备自检界面
 **/
public class DeviceTestActivity extends SettingBaseActivity implements View.OnClickListener, StreamPlayerCallBack.OnTestSpeedListener,
StreamPlayerCallBack.OnResetListener, StreamPlayerCallBack.OnFrameListener, StreamPlayerCallBack.OnReConnectingListener, StreamPlayerCallBack.OnPauseListener,
StreamPlayerCallBack.OnStartListener, StreamPlayerCallBack.OnStopListener, StreamPlayerCallBack.OnErrorListener {

	private BizDeviceTest mBiz;
	
	// control
	private TextView snText;
	private TextView ipText;
	private TextView nmdofflineCountText;
	private TextView nwsofflineCountText;
	private TextView currentStatusText;
	private TextView audioText;
	private TextView videoText;
	private TextView netText;
	private TextView aveaudioText;
	private TextView avevideoText;
	private TextView avenetText;
	/**
	 * Counts MSG_SETTING_OFFLINE messages from the handler and is never reset while the activity
	 * lives.
	 */
	private int nmdoffline = 0;
	/**
	 * Starts at -1 and rises on each OnReConnecting; OnReset only redisplays it.
	 */
	private int nwsoffline = -1;
 
	@Override
	protected void initData() {
		this.isSettingsUI = false;
		mBiz = new BizDeviceTest(this);
	}

	@Override
	protected void initView() {
		// Keeps the screen on while the test runs; the flag is cleared again in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.device_test_activity_layout);
		initTitle();
		
		snText = (TextView) findViewById(R.id.sn);
		ipText = (TextView) findViewById(R.id.ip);
		nmdofflineCountText = (TextView) findViewById(R.id.nmd_offline_count);
		nwsofflineCountText = (TextView) findViewById(R.id.nws_offline_count);
		currentStatusText = (TextView) findViewById(R.id.nws_status);
		audioText = (TextView) findViewById(R.id.audio_fps);
		videoText = (TextView) findViewById(R.id.video_fps);
		netText = (TextView) findViewById(R.id.net_bps);
		aveaudioText = (TextView) findViewById(R.id.ave_audio_fps);
		avevideoText = (TextView) findViewById(R.id.ave_video_fps);
		avenetText = (TextView) findViewById(R.id.ave_net_bps);
	}
	
	private void initTitle(){
		findViewById(R.id.left_back_iv).setOnClickListener(this);
		((TextView) findViewById(R.id.middle_title)).setText("TEST");
	}

	@Override
	protected boolean upDateViewByData() {
		snText.setText(mBiz.getSN());
		ipText.setText( mBiz.getOnlineIp());
		nwsofflineCountText.setText(""+nwsoffline);
		nmdofflineCountText.setText(""+nmdoffline);
		return false;
	}

    @Override
    public void handleNetWork(int type) {

    }

    @Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case BizSettingBase.MSG_SETTING_OFFLINE:
			nmdoffline++;
			nmdofflineCountText.setText(""+nmdoffline);
			break;
		}
		// Every message returns false, including the counted one, and the base class handler is
		// not called.
		return false;
	}

    @Override
	protected void onPause() {
		super.onPause();
		// StreamPlayer is shared through getInstance, so all listeners are cleared before
		// stopping; otherwise this paused activity would stay attached and keep receiving
		// callbacks.
		StreamPlayer.getInstance().setOnResetListener(null);
		StreamPlayer.getInstance().setOnReConnectingListener(null);
		StreamPlayer.getInstance().setOnStartListener(null);
		StreamPlayer.getInstance().setOnStopListener(null);
		StreamPlayer.getInstance().setOnPauseListener(null);
		StreamPlayer.getInstance().setOnErrorListener(null);
		StreamPlayer.getInstance().setOnTestSpeedListener(null);
		StreamPlayer.getInstance().stop();
        StreamPlayer.getInstance().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // The player is resumed and listeners attached before setSource, so the connect events
        // that follow reach this screen.
        StreamPlayer.getInstance().onResume();
		StreamPlayer.getInstance().setOnResetListener(this);
		StreamPlayer.getInstance().setOnReConnectingListener(this);
		StreamPlayer.getInstance().setOnStartListener(this);
		StreamPlayer.getInstance().setOnStopListener(this);
		StreamPlayer.getInstance().setOnPauseListener(this);
		StreamPlayer.getInstance().setOnErrorListener(this);
		StreamPlayer.getInstance().setOnTestSpeedListener(this);
		StreamPlayer.getInstance().setSource(mBiz.getOnlineIp(), false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mBiz.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.left_back_iv){
			finish();
		}
	}

	@Override
	public void OnReset() {
		// OnReset and OnReConnecting both show "connecting"; only OnReConnecting adds to the
		// counter.
		currentStatusText.setText("connecting");
		nwsofflineCountText.setText(""+nwsoffline);
	}

	@Override
	public void OnReConnecting() {
		currentStatusText.setText("connecting");
		nwsoffline++;
		nwsofflineCountText.setText(""+nwsoffline);
	}

	@Override
	public void OnStart() {
		currentStatusText.setText("connected");
	}

	@Override
	public void OnPause() {
		currentStatusText.setText("disconnected");
	}

	@Override
	public void OnStop() {
		currentStatusText.setText("disconnected");
	}

	@Override
	public void OnError() {}

	@Override
	public void OnAudioVumeter(int avA) {}

	@Override
	public void OnBufferEndIn1000ms() {}

	@Override
	public void OnBuffering() {}

	@Override
	public void OnSpeed(final double vfps, final double afps, final double spfs, final double avevfps,final double aveafps,final double avespfs) {
		// The TextViews are updated inside runOnUiThread so the writes happen on the main thread
		// whichever thread delivers the callback.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Two decimals are shown, so a vfps of 24.567 becomes "24.57 F/S"; the network
				// figures use the K/S suffix.
				videoText.setText(String.format("%.2f F/S", vfps));
				audioText.setText(String.format("%.2f F/S", afps));
				netText.setText(String.format("%.2f K/S", spfs));
				avevideoText.setText(String.format("%.2f F/S", avevfps));
				aveaudioText.setText(String.format("%.2f F/S", aveafps));
				avenetText.setText(String.format("%.2f K/S", avespfs));
			}});
	}

}
