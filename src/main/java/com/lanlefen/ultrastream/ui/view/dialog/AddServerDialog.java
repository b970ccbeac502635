/*
 * Dialog offering a set of server-type buttons plus cancel, reporting the chosen type as an
 * integer through OnAddServerListener. getView inflates the layout once and wires every button to
 * this class's onClick. dimissView drops the view, so the next showing inflates and wires it
 * again. Any click dismisses the dialog first and then maps the button id to a type code, so
 * cancel just closes without a callback.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.lanlefen.nlib.view.BaseDialog;
import com.lanlefen.ultrastream.R;

public class AddServerDialog extends BaseDialog implements View.OnClickListener {
    private OnAddServerListener mListener;
    /**
     * Cached inflated view; null means getView must inflate and wire it again.
     */
    private View mDialogView = null;

    public AddServerDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void updateView(Object o) {

    }

    @Override
    protected View getView(Activity activity) {
        if(mDialogView == null){
            mDialogView = LayoutInflater.from(activity).inflate(R.layout.stream_server_add_server_dialog_layout, null);
            mDialogView.findViewById(R.id.stream_server_addserver_twitch_iv).setOnClickListener(this);
            mDialogView.findViewById(R.id.stream_server_addserver_facebooklive_iv).setOnClickListener(this);
            mDialogView.findViewById(R.id.stream_server_addserver_youtube_iv).setOnClickListener(this);
            mDialogView.findViewById(R.id.stream_server_addserver_rtmp_iv).setOnClickListener(this);
            mDialogView.findViewById(R.id.stream_server_addserver_restream_iv).setOnClickListener(this);
            mDialogView.findViewById(R.id.stream_server_addserver_ustream_iv).setOnClickListener(this);
            mDialogView.findViewById(R.id.stream_server_add_server_cancle).setOnClickListener(this);
            mDialogView.findViewById(R.id.stream_server_addserver_rtsp_iv).setOnClickListener(this);
        }
        return mDialogView;
    }

    @Override
    protected void dimissView() {
        mDialogView = null;
    }

    public void setOnAddServerListener(OnAddServerListener listener){
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismissal happens before the null check, so the dialog closes even when no listener is
        // set.
        dimiss();
        if(mListener == null){
            return;
        }
        int id = v.getId();
        // Each platform button passes its own fixed code (0 to 5, or 100 for the rtsp button). The
        // cancel id matches no branch and produces no callback.
        if (id == R.id.stream_server_addserver_twitch_iv) {
            mListener.OnSelect(1);
        } else if (id == R.id.stream_server_addserver_facebooklive_iv) {
            mListener.OnSelect(3);
        } else if (id == R.id.stream_server_addserver_youtube_iv) {
            mListener.OnSelect(2);
        } else if (id == R.id.stream_server_addserver_rtmp_iv) {
            mListener.OnSelect(0);
        } else if (id == R.id.stream_server_addserver_restream_iv) {
            mListener.OnSelect(4);
        } else if (id == R.id.stream_server_addserver_ustream_iv) {
            mListener.OnSelect(5);
        } else if (id == R.id.stream_server_addserver_rtsp_iv) {
            mListener.OnSelect(100);
        }
    }

    /**
     * Receives the integer type code of the chosen server kind.
     */
    public interface OnAddServerListener{
        void OnSelect(int type);
    }
}
