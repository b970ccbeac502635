/*
 * Shows the first-launch privacy prompt with agree and disagree buttons. Its body text names the
 * privacy policy, service agreement and license agreement, and each name is clickable. Every tap
 * becomes an OPERATE_TYPE_* code sent to the one OnPrivacyListener. The text and its spans are
 * built once, when the view is first inflated, and updateView changes nothing.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.view.BaseDialog;
import com.lanlefen.ultrastream.R;

public class PrivacyDialog extends BaseDialog implements View.OnClickListener {

    private View mDialogView;
    /**
     * 操作类型，同意
     */
    public static final int OPERATE_TYPE_AGREE = 0x3e9;
    /**
     * 操作类型，不同意
     */
    public static final int OPERATE_TYPE_DISAGREE = 0x3ea;
    /**
     * 操作类型，查看我们的隐私政策
     */
    public static final int OPERATE_TYPE_PRIVACY = 0x3eb;
    /**
     * 操作类型，查看我们的服务协议
     */
    public static final int OPERATE_TYPE_SERVER = 0x3ec;
    /**
     * 操作类型，查看许可证协议
     */
    public static final int OPERATE_TYPE_LICENSE = 0x3ed;
    private TextView mContentTV;

    public interface OnPrivacyListener {
        /**
         * 回调操作事件
         *
         * @param operateType 操作行为
         */
        void onOperate(int operateType);
    }

    private OnPrivacyListener mListener;

    public PrivacyDialog(Activity activity) {
        super(activity);
    }

    /**
     * Builds the view once. The three localized titles are inserted into the content template, and
     * each is then turned into a clickable span over its place in that text.
     */
    @Override
    protected View getView(Activity activity) {
        if (mDialogView == null) {

            mDialogView = LayoutInflater.from(activity)
                    .inflate(R.layout.privacy_dialog_layout, null);

            mDialogView.findViewById(R.id.btn_agree).setOnClickListener(this);
            mDialogView.findViewById(R.id.btn_disagree).setOnClickListener(this);
            mContentTV = mDialogView.findViewById(R.id.privacy_content);

            String privacyPolicy = mActivity.getString(R.string.app_about_privacy);
            String serviceAgreement = mActivity.getString(R.string.app_about_service);
            String licenseAgreement = mActivity.getString(R.string.license_agreement_title);
            final String content = String.format(mActivity.getString(R.string.welcome_privacy_policy_content)
                    , privacyPolicy, serviceAgreement, licenseAgreement);

            mContentTV.setText(content);

            // Only the first call creates the builder; the next two reuse its result, so all three
            // spans land on the same text.
            SpannableStringBuilder privacyClickable = setPolicySpan(null, content, privacyPolicy, OPERATE_TYPE_PRIVACY);
            SpannableStringBuilder serviceClickable = setPolicySpan(privacyClickable, content, serviceAgreement, OPERATE_TYPE_SERVER);
            SpannableStringBuilder licenseClickable = setPolicySpan(serviceClickable, content, licenseAgreement, OPERATE_TYPE_LICENSE);


            // Without LinkMovementMethod the TextView would not send taps to the ClickableSpans.
            mContentTV.setMovementMethod(LinkMovementMethod.getInstance());
            mContentTV.setText(licenseClickable, TextView.BufferType.SPANNABLE);

        }

        return mDialogView;
    }

    /**
     * Marks the first occurrence of subStr in content, found by indexOf, so subStr must appear in
     * content. If a title also appears earlier in the text, that earlier copy gets the link.
     */
    private SpannableStringBuilder setPolicySpan(SpannableStringBuilder builder, final String content, String subStr, final int operateType){
        if (builder == null){
            builder = new SpannableStringBuilder();
            builder.append(content);
        }

        int start = content.indexOf(subStr);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                mListener.onOperate(operateType);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Links are drawn in the green app color without an underline instead of the
                // default link style.
                ds.setColor(mActivity.getResources().getColor(R.color.color_0bd369));
                ds.setUnderlineText(false);
            }
        };
        builder.setSpan(clickableSpan, start, start + subStr.length(), 0);
        return builder;
    }

    /**
     * Nothing to refresh, since the text depends only on resources read in getView.
     */
    @Override
    protected void updateView(Object object) {

    }


    @Override
    protected void dimissView() {
        mDialogView = null;
    }

    /**
     * Button clicks are dropped until a listener is set.
     */
    @Override
    public void onClick(View v) {
        if (mListener == null){
            return;
        }

        int id = v.getId();
        if (id == R.id.btn_agree) {
            mListener.onOperate(OPERATE_TYPE_AGREE);
        } else if (id == R.id.btn_disagree) {
            mListener.onOperate(OPERATE_TYPE_DISAGREE);
        }
    }

    public void setOnPrivacyListener(OnPrivacyListener listener) {
        mListener = listener;
    }
}
