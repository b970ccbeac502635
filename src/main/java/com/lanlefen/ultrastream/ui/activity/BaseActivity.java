/*
 * Supplies the shared lifecycle and message plumbing for the app's screens. onCreate calls the
 * subclass hooks in a fixed order (initData with the saved state, initData, initView), then hides
 * the navigation bar and attaches swipe-back. onResume calls upDateViewByData for as long as it
 * keeps returning true. Messages sent through bizHandler go first to the subclass's handleMessage
 * and, if not consumed, to a default switch that drives the wait dialog, hint dialog, toasts,
 * refresh and finish. Hint dialog answers are posted back on the same handler as 1007 or 1008,
 * with the dialog bean attached.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlefen.nlib.slideback.DefaultSlideView;
import com.lanlefen.nlib.slideback.SlideBack;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.WaitDialog;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialog;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.ActivityHook;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Created lazily by showHintDialog and released (onDestroy plus null) by hideHintDialog and
     * onDestroy, so a hide followed by a show builds a new dialog.
     */
    private HintDialog mHintDialg;
    /**
     * Built on the first showWaitDialog and kept until onDestroy; hideWaitDialog only dismisses
     * it.
     */
    private WaitDialog mWaitDailog;
    /**
     * Read only in onCreate, after initData and initView. Calling setBack from those hooks
     * therefore controls swipe-back, while a later call does not.
     */
    private boolean canBack = true;

    /**
     * Set by fullScreen and passed to each dialog on every show.
     */
    protected boolean full = false;

    public boolean isFull() {
        return full;
    }

    protected enum AnimType {
        NONE, FADE, LEFT_IN_RIGHT_OUT, BUTTOM
    }

    protected boolean isPause = false;

    /**
     * Picks the exit transition in finish; NONE also keeps swipe-back from being attached in
     * onCreate.
     */
    protected AnimType mAnimType = AnimType.LEFT_IN_RIGHT_OUT;

    /**
     * Lets other code post the message codes handled below.
     */
    public Handler getHandler() {
        return bizHandler;
    }

    static protected class BizHandler extends Handler {
        private WeakReference<Context> mContext;

        public BizHandler(Context context) {
            mContext = new WeakReference<Context>(context);
        }
    }

    //子类需要在handlemessage 里的第一个判断调用handleMessage，返回true  consume msg, return false ,继续走父类方法 一遍所有子类都可以响应
    protected BizHandler bizHandler = new BizHandler(this) {

        @Override
        public void handleMessage(Message msg) {
            // Messages posted before the screen closed can still arrive; they are dropped so no
            // views or dialogs of a finished activity are touched.
            if (isFinishing() || isDestroyed()){//如果Acitivity已经销毁了，什么都不干
                return;
            }

            if (BaseActivity.this.handleMessage(msg)) // returns true means consume msg
                return;

            // Codes not listed here, such as 1005 from a cancelled wait dialog or 1007 and 1008
            // from the hint dialog, are dropped unless the subclass consumed them above.
            switch (msg.what) {

                case 1000:
                case 1001:
                case 1002:
                    BaseActivity.this.handleNetWork(msg.what);
                    break;
                case 1003:
                    // msg.obj is cast to String as the dialog text, and arg1 carries the wait
                    // dialog type.
                    BaseActivity.this.showWaitDialog((String)msg.obj,msg.arg1);
                    break;
                case 1004:
                    BaseActivity.this.hideWaitDialog();
                    break;
                case 1006:
                    // The wait dialog is dismissed before the hint shows. The bean is read under
                    // the same bundle key the hint listener writes.
                    BaseActivity.this.hideWaitDialog();
                    HintDialogBean bean = (HintDialogBean)msg.getData().getSerializable("key.hint.dialog.bean");
                    BaseActivity.this.showHintDialog(bean);
                    break;
                case 1009:
                    BaseActivity.this.hideHintDialog();
                    break;
                case 1010:
                    BaseActivity.this.finish();
                    break;
                case 1011:
                    // Skipped once upDateViewByData has returned false, matching the onResume
                    // rule.
                    if (reloadView) {
                        BaseActivity.this.upDateViewByData();
                    }
                    break;
                case 1012:
                    String msgStr = (String)msg.obj;
                    LogUtil.showToast(BaseActivity.this, msgStr);
                    break;
            }
        }
    };

    public void finish() {
        super.finish();
        // The transition is overridden right after super.finish so it applies to this closing;
        // FADE and NONE share the system fade pair.
        if (mAnimType == AnimType.LEFT_IN_RIGHT_OUT) {
            overridePendingTransition(R.anim.fade_left_in, R.anim.fade_right_out);
        } else if (mAnimType == AnimType.FADE || mAnimType == AnimType.NONE) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (mAnimType == AnimType.BUTTOM) {
            overridePendingTransition(R.anim.top_enter, R.anim.bottom_exit);
        }
    }

    //子类需要实现处理的事件，初始化数据，
    protected abstract void initData();

    /**
     * Optional hook with an empty default; onCreate calls it before the no-argument initData.
     */
    protected void initData(Bundle savedInstanceState){};

    //初始化view
    protected abstract void initView();

    // 更新界面
    protected abstract boolean upDateViewByData();

    //子类需要处理handler消息的在此实现。
    public abstract boolean handleMessage(Message msg);

    //子类需要处理网络回来的消息 在此实现
    public abstract void handleNetWork(int whatWrong);

    protected void hideHintDialog() {
        if (mHintDialg != null) {
            mHintDialg.onDestroy();
            mHintDialg = null;
        }
    }

    protected void showHintDialog(final HintDialogBean bean) {
        // The listener is attached only when the dialog is created. Later shows reuse it and just
        // pass the new bean.
        if (mHintDialg == null) {
            mHintDialg = new HintDialog(this);
            mHintDialg.setHintListener(new HintDialog.OnHintListener() {
                @Override
                public void OnHint(String content, HintDialogBean bean) {
                    Message msg = new Message();
                    // content must be non-null. A match with the bean's yes text gives 1007, and
                    // any other text gives 1008, for example the other button's text.
                    if (content.equals(bean.getYes())) {
                        msg.what = 1007;
                    } else {
                        msg.what = 1008;
                    }

                    LogUtil.d(msg.what + "");

                    Bundle b = new Bundle();
                    b.putSerializable("key.hint.dialog.bean", bean);
                    msg.setData(b);
                    // The answer is queued on bizHandler, so it reaches the subclass's
                    // handleMessage after this callback returns.
                    bizHandler.sendMessage(msg);
                }
            });
        }

        mHintDialg.setFull(full);
        mHintDialg.show(bean);
    }

    /**
     * True only if a hint dialog exists, holds a bean, and that bean's code equals code; code must
     * not be null.
     */
    protected boolean checkHintDialog(String code) {
        if (mHintDialg != null) {
            HintDialogBean bean = mHintDialg.getHintDialogBean();
            if (bean != null) {
                if (code.equals(bean.getCode())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same test as checkHintDialog, returning the matching bean, or null when any condition fails.
     */
    protected HintDialogBean getHintDialogBean(String code) {
        if (mHintDialg != null) {
            HintDialogBean bean = mHintDialg.getHintDialogBean();
            if (bean != null) {
                if (code.equals(bean.getCode())) {
                    return bean;
                }
            }
        }
        return null;
    }


    protected void showWaitDialog(final String content, int dialogType) {
        showWaitDialog(content, false, dialogType);
    }

    /**
     * cancelAble and the cancel listener are applied only when the dialog is first built. A later
     * call with a different flag therefore keeps the first behaviour; cancelling posts 1005.
     */
    protected void showWaitDialog(String content, boolean cancelAble, int dialogType) {
        if (mWaitDailog == null) {
            mWaitDailog = new WaitDialog(this);
            mWaitDailog.setCancelable(cancelAble);
            if (cancelAble) {
                mWaitDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        bizHandler.sendEmptyMessage(1005);
                    }
                });
            }
        }
        // Type and full mode are set on every show, so checkWaitDialog compares against the latest
        // show's type.
        mWaitDailog.setDialogType(dialogType);
        mWaitDailog.setFull(full);
        mWaitDailog.show(content);
    }

    protected void hideWaitDialog() {
        if (mWaitDailog != null) {
            mWaitDailog.dimiss();
        }
    }

    /**
     * True only while the wait dialog is on screen and was last shown with this type.
     */
    protected boolean checkWaitDialog(int dialogType) {
        if (mWaitDailog != null && mWaitDailog.isShowing() && mWaitDailog.getDialogType() == dialogType) {
            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both data hooks run before initView, so views can rely on fields they set.
        initData(savedInstanceState);
        initData();

        // Sets the decor view background to null, removing the window's default background
        // drawable.
        Drawable defaultDrawable = null;
        getWindow().getDecorView().setBackground(defaultDrawable);

        initView();
        // true installs the listener that re-hides the bar whenever the system shows it again.
        hideNavigationBar(this,true);

        // Swipe-back is attached after initView; it is skipped for NONE animation or after
        // setBack(false) during init.
        if (mAnimType != AnimType.NONE && canBack) {
            SlideBack
                    .create()
                    .slideView(new DefaultSlideView(this))
                    .attachToActivity(this);
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Translucent or floating windows only log and skip the orientation request; other windows
        // use the normal behaviour.
        if (ActivityHook.isTranslucentOrFloating(this)) {
            LogUtil.localLog("avoid calling setRequestedOrientation when Oreo.");
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * requestWindowFeature must run before setContentView, so this has to be called before
     * initView sets the layout, for example from initData.
     */
    protected void fullScreen(){
        full = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Starts true. onResume stores upDateViewByData's result here, so once a subclass returns
     * false neither onResume nor message 1011 refreshes the view again.
     */
    protected boolean reloadView = true;

    @Override
    protected void onResume() {
        // isPause is false between onResume and the next onPause.
        isPause = false;
        super.onResume();
        if (reloadView) {
            reloadView = upDateViewByData();
        }
    }

    @Override
    protected void onPause() {
        isPause = true;
        super.onPause();

        // onPauseActivityIsFinishing runs only when the pause comes from finishing.
        if (isFinishing()) {
            onPauseActivityIsFinishing();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are torn down and nulled before super.onDestroy.
        if (mHintDialg != null) {
            mHintDialg.onDestroy();
            mHintDialg = null;
        }

        if (null != mWaitDailog) {
            mWaitDailog.onDestroy();
            mWaitDailog = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onKeyDown and onBackPressed both ask onBackKeyDown; when it returns true, the default
        // back handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK && onBackKeyDown()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Subclasses override this and return true to block the default back action.
     */
    public boolean onBackKeyDown() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (onBackKeyDown()) {
            return;
        }

        super.onBackPressed();
    }

    protected void onPauseActivityIsFinishing() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies immersive mode on each focus change without registering the listener again.
        hideNavigationBar(BaseActivity.this,false);
    }

    public void setBack(boolean canBack) {
        this.canBack = canBack;
    }

    //隐藏navigationBar
    public void hideNavigationBar(final Activity activity, boolean addLestener) {
        UiUtil.getInstance().immersiveNavigationView(activity);
        if(!addLestener){
            return;
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Immersive mode is re-applied only when the hide-navigation bit is cleared,
                // meaning the bar is visible again. Passing false avoids registering another
                // listener.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    hideNavigationBar(BaseActivity.this,false);
                }
            }
        });
    }

}
