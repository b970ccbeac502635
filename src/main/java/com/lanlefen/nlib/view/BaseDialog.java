/*
 * Wraps an AlertDialog for one activity, with subclasses supplying the content view, refreshing it
 * with an object and cleaning up on dismissal. show builds the dialog once with a full-screen,
 * unanimated, immersive window, and later calls only show it again and update the content. dimiss
 * drops the dialog, so the next show builds a new one and calls getView again. The activity is
 * held until onDestroy clears it, and show needs it to be non-null.
 */
package com.lanlefen.nlib.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanlefen.nlib.R;

public abstract class BaseDialog {
    // 获取dialog 显示的 View
    protected abstract View getView(Activity activity);

    // 更新View 内容
    protected abstract void updateView(Object obj);

    protected abstract void dimissView();

    /**
     * Attached only while the dialog is being built, so a listener set after that takes effect
     * only once the dialog is rebuilt.
     */
    protected DialogInterface.OnCancelListener cancleListener;

    /**
     * Read only while the dialog is built; when true, FLAG_FULLSCREEN is added to the window.
     */
    private boolean isfull = false;

    public void setFull(boolean full) {
        isfull = full;
    }

    /**
     * Applied only when the dialog is built, like the listener and the full-screen flag.
     */
    protected boolean cancelable = false;

    protected Activity mActivity;
    protected AlertDialog mDialog = null;

    public void show(Object obj) {
            // Nothing is shown for an activity that is finishing.
            if(mActivity.isFinishing()){
                return;
            }
            // A dialog that is already visible only has its content refreshed.
            if (isShowing()) {
                updateView(obj);
            } else {
                // The dialog is built once and reused until dimiss() clears it. A dialog that
                // exists but is not showing is shown again and updated here.
                if (mDialog == null) {
                    mDialog = new AlertDialog.Builder(mActivity, R.style.WaitDialog).create();
                    Window dialogWindow = mDialog.getWindow();
                    // The window stays non-focusable from before show until the system UI flags
                    // are set; clearFocusNotAle then makes it focusable again.
                    focusNotAle(dialogWindow);
                    mDialog.show();
                    // Set after show, because AlertDialog installs its own layout when first shown
                    // and would replace a content view set earlier.
                    mDialog.setContentView(getView(mActivity));
                    mDialog.setCancelable(cancelable);
                    dialogWindow.setWindowAnimations(R.style.NoAnimationDialog);
                    dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT);
                    if (isfull) {
                        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    immersiveNavigationView(mDialog, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    clearFocusNotAle(dialogWindow);
                    mDialog.setOnCancelListener(cancleListener);
                } else {
                    mDialog.show();
                }
                // Runs for both a newly built and a reused dialog, once it is showing.
                updateView(obj);
            }

    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }


    public boolean isShowing(){
        return mDialog!=null && mDialog.isShowing();
    }

    /**
     * Whether or not the dialog was visible, the reference is dropped and dimissView is called, so
     * the next show rebuilds the dialog and its view.
     */
    public void dimiss() {
        if(isShowing()){
            mDialog.dismiss();
        }
        mDialog =null;
        dimissView();
    }

    public void onDestroy() {
        dimiss();
        mActivity =null;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener dismissListener) {
        cancleListener = dismissListener;
    }

    public BaseDialog(Activity activity){
        mActivity =activity;
    }

    /**
     * 隐藏虚拟按键
     */
    public void immersiveNavigationView(Dialog dialog, final int uiOptions) {
        if (dialog != null && dialog.getWindow() != null) {
            final View view = dialog.getWindow().getDecorView();
            if (view != null) {
                view.setSystemUiVisibility(uiOptions);
            }
            view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        if (view != null) {
                            view.setSystemUiVisibility(uiOptions);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets FLAG_NOT_FOCUSABLE on the given window; clearFocusNotAle removes it.
     */
    public static void focusNotAle(Window window){
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void clearFocusNotAle(Window window){
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }

    public Activity getActivity() {
        return mActivity;
    }
}
