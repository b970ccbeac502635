/*
 * Collects a four-character pass code through an EditText from its layout and mirrors the text
 * length onto four PassCodeItemView slots. Every text change runs showCycle, which fills the first
 * N slots for a code of length N. Once the length reaches four and a callback is set, it hands the
 * text to OnPassCodeCallBack and marks the view as pairing; shorter text or a missing callback
 * clears that flag. The focus helpers toggle whether the EditText can take focus, and
 * setSoftInputMode writes straight to the activity window.
 */
package com.lanlefen.ultrastream.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanlefen.ultrastream.R;

import java.util.ArrayList;

public class PassCodeView extends LinearLayout implements TextWatcher {
    /**
     * Slots in display order; showCycle reads indexes 0 to 3, so the layout must supply all four
     * ids.
     */
    private ArrayList<PassCodeItemView> itemViews;
    private EditText passCodeEt;
    private OnPassCodeCallBack mCallBack;
    private boolean isPairing = false;

    public PassCodeView(Context context) {
        super(context);
        initView(context);
    }

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PassCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.pass_code_view, this, true);
        itemViews = new ArrayList<>();
        itemViews.add((PassCodeItemView) findViewById(R.id.pass_code_pciv0));
        itemViews.add((PassCodeItemView) findViewById(R.id.pass_code_pciv1));
        itemViews.add((PassCodeItemView) findViewById(R.id.pass_code_pciv2));
        itemViews.add((PassCodeItemView) findViewById(R.id.pass_code_pciv3));

        passCodeEt = (EditText) findViewById(R.id.pass_code_et);
        passCodeEt.addTextChangedListener(this);
    }

    public void setOnPassCodeCallBack(OnPassCodeCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Setting text from code still fires afterTextChanged, so passing four or more characters here
     * triggers the callback.
     */
    public void setPassCodeText(String text) {
        passCodeEt.setText(text);
    }

    public String getPassCode() {
        return passCodeEt.getText().toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Only the after-change hook does work, and it reads the text back from the EditText rather
     * than from s.
     */
    @Override
    public void afterTextChanged(Editable s) {
        showCycle();
    }

    private void showCycle() {
        String passCode = passCodeEt.getText().toString();
        // Example: for "12", slots 0 and 1 show (length 2 is greater than 0 and 1), while slots 2
        // and 3 hide.
        for (int i = 0; i < 4; i++) {
            PassCodeItemView view = itemViews.get(i);
            view.setShowCycle(passCode.length() > i);
        }

        // This fires on every change while the length is four or more, so typing a fifth character
        // reports again with all five characters.
        if (passCode.length() >= 4 && mCallBack != null) {
            mCallBack.OnPassCode(passCode);
            setPairing(true);
        } else {
            setPairing(false);
        }
    }

    private void setPairing(boolean isPairing) {
        this.isPairing = isPairing;
    }

    /**
     * Set only by showCycle, so it reflects the last text change, not anything that happens after
     * the callback.
     */
    public boolean isPairing() {
        return isPairing;
    }

    /**
     * Focusability is restored here because releaseFocus clears it, and requestFocus cannot
     * succeed on a view that is not focusable.
     */
    public void requestFocusFromTouch(Activity activity) {
        passCodeEt.setFocusable(true);
        passCodeEt.setFocusableInTouchMode(true);
        passCodeEt.requestFocus();
    }

    public void setSoftInputMode(Activity activity, int adjustUnspecified) {
        activity.getWindow().setSoftInputMode(adjustUnspecified);
    }

    public EditText getEditText() {
        return passCodeEt;
    }

    /**
     * After this the field cannot take focus until requestFocusFromTouch restores it.
     */
    public void releaseFocus(Activity activity) {
        passCodeEt.setFocusable(false);
        passCodeEt.setFocusableInTouchMode(false);
    }

    public interface OnPassCodeCallBack {
        void OnPassCode(String passCode);
    }
}
