/*
 * Shows a message dialog with an optional rotating image, a title, a subtitle, body text and up to
 * two buttons, all taken from a HintDialogBean. updateView fills the views and hides any part
 * whose text is empty. A button press passes that button's label and the bean to the listener and
 * then closes the dialog. Set the listener with setHintListener before any button can be pressed.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.view.BaseDialog;
import com.lanlefen.nlib.view.RotateView;
import com.lanlefen.ultrastream.R;

public class HintDialog extends BaseDialog implements View.OnClickListener {
    public interface OnHintListener {
        void OnHint(String button,HintDialogBean mBean);
        /**
         * A listener that does nothing. setHintListener substitutes it for null, so onClick can
         * call the listener without a null check.
         */
        class Null implements OnHintListener {
            @Override
            public void OnHint(String button,HintDialogBean mBean) {
            }
        }
    }

    private View mDialogView;

    RotateView titleView;
    TextView titleText;
    TextView subTitleText;
    TextView contentText;

    TextView noText;
    TextView yesText;

    private HintDialogBean mBean;
    private OnHintListener mListener;

    public HintDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected View getView(Activity activity) {
        if (mDialogView == null) {
            mDialogView = LayoutInflater.from(activity).inflate(R.layout.hint_dialog_layout, null);
            titleView = (RotateView) mDialogView.findViewById(R.id.hind_title_rv);
            titleText = (TextView) mDialogView.findViewById(R.id.hint_title_tv);
            subTitleText = (TextView) mDialogView.findViewById(R.id.hint_subtitle_tv);
            contentText = (TextView) mDialogView.findViewById(R.id.hint_content_tv);
            noText = (TextView) mDialogView.findViewById(R.id.hint_no_tv);
            yesText = (TextView) mDialogView.findViewById(R.id.hint_yes_tv);

            noText.setOnClickListener(this);
            yesText.setOnClickListener(this);
        }
        return mDialogView;
    }

    @Override
    protected void updateView(Object o) {
    	// The previous bean's speed is read before it is replaced, so the rotation speed is
    	// changed only when needed.
    	int speed1 = mBean == null ? 0 : mBean.getSpeed();
    	
        mBean = ((HintDialogBean) o);
        
        int speed2 = mBean == null ? 0 : mBean.getSpeed();
        
        // The argument must be non-null, because getDrawRes is called on it directly.
        if (0 < mBean.getDrawRes()) {
        	
        	// Example: a previous speed of 0 and a new speed of 5 sets 5. The same speed twice is
        	// skipped, and 5 followed by 0 sets 0.
        	if(0 == speed1){
        		titleView.setSpeed(speed2);
        	}else{
        		if (speed1 != speed2) {
        			titleView.setSpeed(speed2);
        		}
        	}
        	
            titleView.setVisibility(View.VISIBLE);
            titleView.setImageResource(mBean.getDrawRes());
        } else {
            titleView.setVisibility(View.GONE);
        }

        titleText.setText(mBean.getTitle());
        // An empty or null title hides its view. The same rule hides the subtitle, the content and
        // each button, so a bean with no button labels shows no buttons.
        titleText.setVisibility(TextUtils.isEmpty(mBean.getTitle()) ? View.GONE : View.VISIBLE);
        subTitleText.setText(mBean.getSubTitle());
        subTitleText.setVisibility(TextUtils.isEmpty(mBean.getSubTitle()) ? View.GONE : View.VISIBLE);

        contentText.setText(mBean.getContent());
        contentText.setVisibility(TextUtils.isEmpty(mBean.getContent()) ? View.GONE : View.VISIBLE);

        noText.setText(mBean.getNo());
        yesText.setText(mBean.getYes());
        noText.setVisibility(TextUtils.isEmpty(mBean.getNo()) ? View.GONE : View.VISIBLE);
        yesText.setVisibility(TextUtils.isEmpty(mBean.getYes()) ? View.GONE : View.VISIBLE);

        // Warning beans change both the title colour and the confirm button background. The else
        // branch restores both, because the views are reused across updates.
        if (mBean.isWarning()) {
            titleText.setTextColor(Color.rgb(0xf9, 0x40, 0x3E));
            yesText.setBackgroundResource(R.drawable.hint_dialog_yes_red_bg);
        } else {
            titleText.setTextColor(Color.rgb(0x2C, 0x2C, 0x2C));
            yesText.setBackgroundResource(R.drawable.hint_dialog_yes_bg);
        }
    }

    @Override
    protected void dimissView() {
        mDialogView = null;

        titleText = null;
        subTitleText = null;
        contentText = null;

        noText = null;
        yesText = null;

        // With the bean cleared, the next updateView sees a previous speed of 0 and always applies
        // the new bean's speed.
        mBean = null;
    }

    public void setHintListener(OnHintListener listener) {
        mListener = (listener == null ? new OnHintListener.Null() : listener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hint_no_tv) {
            // The listener tells the buttons apart only by their label text.
            mListener.OnHint(mBean.getNo(),mBean);
            dimiss();
        } else if (v.getId() == R.id.hint_yes_tv) {
            mListener.OnHint(mBean.getYes(),mBean);
            dimiss();
        }
    }

    public HintDialogBean getHintDialogBean() {
        return mBean;
    }
}
