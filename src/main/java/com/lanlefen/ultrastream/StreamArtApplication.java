/*
 * Application entry point: it sets up logging, crash capture, the HTTP library, the stream SDK and
 * the lock manager, then exposes the application context and local-broadcast helpers through
 * static methods. Every static helper reads the context stored in onCreate, so none of them can be
 * used before onCreate has run.
 */
package com.lanlefen.ultrastream;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.CrashHandler;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.manager.LockManager;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.utils.UiUtil;
import com.yanzhenjie.nohttp.NoHttp;

public class StreamArtApplication extends Application{

	private static Context context;

	@Override
	public void onCreate() {
		// Logging switches are set before super.onCreate and before LogUtil.initContext, so the
		// start/end logging around this method runs with all three outputs turned off.
		LogUtil.setOpenLogCat(false);
		LogUtil.setOpenLogToFile(false);
		LogUtil.setOpenLocalDebug(false);
		super.onCreate();
		context = getApplicationContext();
		LogUtil.initContext(context);
		LogUtil.start();
		// The crash handler is installed on its own thread, so onCreate does not wait for it and
		// continues straight to NoHttp.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 捕获未经处理的异常
				CrashHandler.getInstance().init(context);
			}
		}).start();
		NoHttp.initialize(context);
		// Only registers a listener here. The SDK's own init call waits until the OnInit callback
		// fires.
		initStreamNet();
		LockManager.getInstance().init();

		UiUtil.getInstance().closeAndroidPDialog();
		LogUtil.end();
	}
	
	private void initStreamNet(){
		StreamNet.getInstance().setOnInitListener(new StreamNetCallBack.OnInitListener() {
			@Override
			public void OnInit() {
				LogUtil.localLog("initStreamNet OnInit()");
				// Identifies this device to the SDK with a unique id and a device name, both read
				// from the stored context.
				StreamNet.getInstance().init(AndroidUtil.getDeviceUniqueId(context),AndroidUtil.getDeviceName());
			}
		});
	}

	public static Context getContext(){
		return context;
	}
	
	public static String getResourcesString(int id){
		// Ids of 0 or below give an empty string instead of a resource lookup. A positive id that
		// is not a string resource still throws from getString.
		if(id<=0){
			return "";
		}
		return context.getResources().getString(id);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


    @Override
    public void onTerminate() {
        LogUtil.d("");
        // On Android, onTerminate is only called in emulated process environments, so this cleanup
        // does not run when a real device kills the process.
        LockManager.getInstance().unInit();
        StreamManager.onDestroy();
		LogUtil.initContext(null);
        super.onTerminate();
    }
    
    public static boolean isChina(){
    	// Locale check based on the value of the R.string.type resource, so it follows whichever
    	// resource set is built in, not the device locale.
    	return getResourcesString(R.string.type).equals("ch");
    }
    
    public static  String getVersionName(){
		// The literal contains no "V", so replace returns "1.4.10" unchanged.
		return "1.4.10".replace("V","");
	}

    /**
     * Local broadcasts are delivered only inside this process. Register and unregister must pass
     * the same receiver object.
     */
    public static void sendLocalBroadcast(Intent intent){
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

	public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter){
		 LocalBroadcastManager.getInstance(context).registerReceiver(receiver,filter);
	 }

	 public static void unregisterLocalReceiver(BroadcastReceiver receiver){
		  LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	 }
}
