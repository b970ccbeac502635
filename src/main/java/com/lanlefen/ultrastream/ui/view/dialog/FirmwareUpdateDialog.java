/*
 * Shows firmware update progress in three steps: download, install and reboot. Each step has its
 * own progress bar and enabled label, plus a shared round progress bar and a cancel button. The
 * caller drives the dialog with setStep to change the stored step and redraw. setProgress then
 * feeds the step's bars. Cancel only forwards to the registered callback and does not close the
 * dialog itself.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.view.BaseDialog;
import com.lanlefen.nlib.view.NumberProgressBar;
import com.lanlefen.nlib.view.RoundProgressBar;
import com.lanlefen.ultrastream.R;

public class FirmwareUpdateDialog extends BaseDialog implements View.OnClickListener {
    public interface OnFirmWareUpdateCallBack {
        void OnCancle();
    }

    /**
     * The step values 0, 1 and 2 select both the layout state in updateViewByStep and the branch
     * setProgress takes.
     */
    public final static int STEP_FIRMWARE_UPDATE_DOWNLOAD = 0x00;
    public final static int STEP_FIRMWARE_UPDATE_INSTALL = 0x01;
    public final static int STEP_FIRMWARE_UPDATE_REBOOT = 0x02;

    private OnFirmWareUpdateCallBack callback;
    private View mDialogView;
    /**
     * 取消动态
     */
    private TextView cancleTV;
    /**
     * 重启图标
     */
    private View rebootIcon;
    /**
     * 进度条
     */
    private RoundProgressBar progressBar;
    /**
     * 进度条 百分比
     */
    private TextView progressTV;
    /**
     * 重启提示
     */
    private TextView rebootTipTV;
    /**
     * 下载步骤动态
     */
    private TextView downloadTV;
    /**
     * 安装步骤动态
     */
    private TextView installTV;
    /**
     * 重启步骤动态
     */
    private TextView rebootTV;

    /**
     * 下载进度
     */
    private NumberProgressBar downloadNPB;
    /**
     * 安装进度
     */
    private NumberProgressBar installNPB;
    /**
     * 重启进度
     */
    private NumberProgressBar rebootNPB;

    /**
     * Starts at the download step. Only setStep changes it.
     */
    private int step = 0;

    public FirmwareUpdateDialog(Activity context) {
        super(context);
    }

    @Override
    protected View getView(Activity activity) {
        if (mDialogView == null) {
            mDialogView = LayoutInflater.from(activity).inflate(R.layout.firmware_update_dialog_layout, null);
            cancleTV = (TextView) mDialogView.findViewById(R.id.firmware_update_cancle_tv);
            cancleTV.setOnClickListener(this);
            rebootIcon = mDialogView.findViewById(R.id.firmware_update_reboot_pass_iv);

            progressBar = (RoundProgressBar) mDialogView.findViewById(R.id.firmware_update_progress_rpb);
            progressTV = (TextView) mDialogView.findViewById(R.id.firmware_update_progress_tv);
            rebootTipTV = (TextView) mDialogView.findViewById(R.id.firmware_update_reboot_tip_tv);

            downloadTV = (TextView) mDialogView.findViewById(R.id.firmware_update_download_tv);
            installTV = (TextView) mDialogView.findViewById(R.id.firmware_update_install_tv);
            rebootTV = (TextView) mDialogView.findViewById(R.id.firmware_update_reboot_tv);

            downloadNPB = (NumberProgressBar) mDialogView.findViewById(R.id.firmware_update_download_npb);
            installNPB = (NumberProgressBar) mDialogView.findViewById(R.id.firmware_update_install_npb);
            rebootNPB = (NumberProgressBar) mDialogView.findViewById(R.id.firmware_update_reboot_npb);
        }
        return mDialogView;
    }

    @Override
    protected void updateView(Object o) {
        // Each update redraws the download layout but does not reset step, so a step set earlier
        // still decides how setProgress behaves.
        updateViewByStep(STEP_FIRMWARE_UPDATE_DOWNLOAD);
    }
    
	@Override
	protected void dimissView() {
		mDialogView = null;
	}

    /**
     * Storing the step before redrawing is what routes later setProgress calls to the matching
     * bars.
     */
    public void setStep(int step) {
        this.step = step;
        updateViewByStep(step);
    }
    
    public int getStep(){
    	return step;
    }

    private void updateViewByStep(int step) {
        switch (step) {
            case STEP_FIRMWARE_UPDATE_DOWNLOAD: {
                enableProgress(true);
                downloadTV.setEnabled(true);
                downloadNPB.setProgress(0);
                installTV.setEnabled(false);
                installNPB.setProgress(0);
                enableReboot(false);
                cancleTV.setVisibility(View.VISIBLE);
                break;
            }
            case STEP_FIRMWARE_UPDATE_INSTALL: {
                enableProgress(true);
                downloadTV.setEnabled(true);
                downloadNPB.setProgress(100, 100);
                installTV.setEnabled(true);
                installNPB.setProgress(0);
                enableReboot(false);
                cancleTV.setVisibility(View.INVISIBLE);
                break;
            }
            case STEP_FIRMWARE_UPDATE_REBOOT: {
                enableProgress(false);
                downloadTV.setEnabled(true);
                downloadNPB.setProgress(100, 100);
                installTV.setEnabled(true);
                installNPB.setProgress(100, 100);
                enableReboot(true);
                cancleTV.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    private void enableProgress(boolean enabled) {
        progressBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        progressTV.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // Each redraw also zeroes the round bar and its label.
        progressBar.setProgress(0);
        progressTV.setText("0%");
    }

    private void enableReboot(boolean enabled) {
        rebootIcon.setVisibility(enabled ? View.VISIBLE : View.GONE);
        rebootTipTV.setVisibility(enabled ? View.VISIBLE : View.GONE);
        rebootTV.setEnabled(enabled);
        // The reboot bar is zeroed on every redraw, including when reboot is disabled.
        rebootNPB.setProgress(0);
    }

    public void setProgress(int progress, boolean isSend) {
        // Progress that arrives while the dialog is hidden is dropped.
        if (!isShowing()) {
            return;
        }

        switch (step) {
            case STEP_FIRMWARE_UPDATE_DOWNLOAD: {
                // When isSend is true, progress is scaled by 5. Example: 19 gives 95 and keeps
                // cancel enabled, while 20 gives 100, which disables cancel and switches the
                // layout to install.
                int temp = isSend ? progress * 5 : progress;
                if (temp == 100) {
                    // This only redraws. step stays at download, so later calls keep landing in
                    // this branch until setStep is called.
                    updateViewByStep(STEP_FIRMWARE_UPDATE_INSTALL);
                }
                if (temp > 95) {
                    cancleTV.setEnabled(false);
                }
                // The round bar and label take the raw progress, not the scaled value. This also
                // overwrites the zero that the install redraw just set.
                progressBar.setProgress(progress);
                progressTV.setText(progress + "%");
                downloadNPB.setProgress(temp);
                break;
            }
            case STEP_FIRMWARE_UPDATE_INSTALL: {
                progressBar.setProgress(progress);
                progressTV.setText(progress + "%");
                installNPB.setProgress(progress);
                break;
            }
            case STEP_FIRMWARE_UPDATE_REBOOT: {
                rebootNPB.setProgress(progress);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog stays open; the callback decides what cancelling means.
        if (v.getId() == R.id.firmware_update_cancle_tv) {
            if (callback != null) {
                callback.OnCancle();
            }
        }
    }

    public void setOnFirmWareUpdateCallBack(OnFirmWareUpdateCallBack callback) {
        this.callback = callback;
    }

}
