/*
 * A waiting dialog built on BaseDialog that shows a rotating image, an optional message and a
 * close button. The constructors only record the image resource and rotation speed. getView
 * inflates the layout on its first call, applies them and keeps the view, and updateView shows the
 * message and sets the close button's visibility. dimissView drops the cached references, so the
 * next getView inflates afresh.
 */
package com.lanlefen.nlib.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlefen.nlib.R;

/**
 * 等待提示框
 */
public class WaitDialog extends BaseDialog {
    private static final int defaultSpeed = 1000;
    private RotateView mWaitView;
    private TextView mAlertMsg;
    private ImageView mCloseView;

    private View mDialogView;

    /**
     * -1 keeps the image defined in the layout.
     */
    private int mWaitResId = -1;
    private int mSpeed = defaultSpeed;

    private int dialogType;

    public WaitDialog(Activity context) {
        super(context);
        initView(-1, defaultSpeed);
    }

    /**
     * 可自定义一个等待图片
     */
    public WaitDialog(Activity context, int waitResId) {
        super(context);
        initView(waitResId, defaultSpeed);
    }

    /**
     * 可自定义一个等待图片和速度
     */
    public WaitDialog(Activity context, int waitResId, int speed) {
        super(context);
        initView(waitResId, speed);
    }

    private void initView(int resId, int speed) {
        mWaitResId = resId;
        mSpeed = speed;
    }

    @Override
    protected View getView(Activity context) {
        if (mDialogView == null) {
            mDialogView = LayoutInflater.from(context).inflate(R.layout.n_wait_dialog_layout, null);

            mWaitView = (RotateView)mDialogView.findViewById(R.id.n_wait_animation);
            if (mWaitResId != -1) {
                mWaitView.setImageResource(mWaitResId);
            }

            mWaitView.setSpeed(mSpeed);

            mAlertMsg = (TextView)mDialogView.findViewById(R.id.n_alert_msg);

            mCloseView = (ImageView)mDialogView.findViewById(R.id.n_close);
            mCloseView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing dismisses the dialog and then reports it as a cancel through
                    // cancleListener when one is set.
                    dimiss();
                    if (cancleListener != null) {
                        cancleListener.onCancel(mDialog);
                    }
                }
            });
        }
        return mDialogView;
    }

    @Override
    protected void updateView(Object info) {
        // Relies on getView having run, since mCloseView is only assigned there; the close button
        // shows only when the dialog is cancelable.
        mCloseView.setVisibility(cancelable ? View.VISIBLE : View.GONE);

        // info must be a String or null; a null or empty message hides the text view.
        String msg = (String)info;
        mAlertMsg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        mAlertMsg.setText(msg);
    }

    @Override
    protected void dimissView() {
        mDialogView = null;
        mWaitView = null;
        mAlertMsg = null;
    }

    public int getDialogType() {
        return dialogType;
    }

    /**
     * Stored only; this class never reads it.
     */
    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }
}
