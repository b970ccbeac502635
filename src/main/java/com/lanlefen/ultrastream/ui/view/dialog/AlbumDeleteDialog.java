/*
 * Yes/no confirmation dialog that reports the choice through OnDeleteListener and then dismisses
 * itself. The view is inflated and wired once per showing, and dimissView clears it so the next
 * showing inflates it again.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.lanlefen.nlib.view.BaseDialog;
import com.lanlefen.ultrastream.R;

public class AlbumDeleteDialog extends  BaseDialog implements View.OnClickListener {
    private OnDeleteListener mListener = null;
    private View mDialogView = null;

    public AlbumDeleteDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void updateView(Object o) {

    }

    @Override
    protected View getView(Activity activity) {
        if(mDialogView == null){
            mDialogView = LayoutInflater.from(activity).inflate(R.layout.album_delete_dialog_layout, null);
            mDialogView.findViewById(R.id.delete_no_tv).setOnClickListener(this);
            mDialogView.findViewById(R.id.delete_yes_tv).setOnClickListener(this);
        }
        return mDialogView;
    }

    @Override
    protected void dimissView() {
        mDialogView = null;
    }

    public void setHintListener(OnDeleteListener l){
        mListener = l;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The listener is called before dimiss() with no null check, so setHintListener must be
        // called before the dialog can be clicked.
        if(id == R.id.delete_yes_tv){
            mListener.OnOK();
            dimiss();
        }else if(id == R.id.delete_no_tv){
            mListener.OnCancle();
            dimiss();
        }
    }

    public interface OnDeleteListener{
        void OnOK();
        void OnCancle();
    }
}
