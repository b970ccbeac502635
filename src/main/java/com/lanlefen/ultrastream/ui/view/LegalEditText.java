/*
 * Wraps an input field with a title, a validity icon and a read-only TextView that mirrors the
 * text while the field is unfocused, showing bullets for password input. It can also show a
 * clickable prefix that the user picks from a list in ChooseParamerDialog. Text edits, focus loss
 * and prefix picks ask OnLegalListener.OnLegal for an icon code, and the icon stays hidden while
 * the text is empty or equals initString. setEditTextHintAndPrefix must run before setInitString
 * and setContent, because both only handle prefixes once the prefix view exists. setInitString
 * also fills the picker lists, and setEnabledEdit(true) must run before the picker can open.
 */
package com.lanlefen.ultrastream.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamerDialog;

import java.util.ArrayList;

public class LegalEditText extends RelativeLayout implements View.OnFocusChangeListener, TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Type tag put into every ChooseParamBean that chooseDailog builds.
     */
    public static final int TYPE_PREFIX_CHOOSE_PARAM = 20;
    /**
     * Return codes of OnLegalListener.OnLegal: HIDE hides the icon, SHOW shows it enabled,
     * SHOW_ILLEGAL shows it disabled; after a text edit only the enabled state is applied, not the
     * visibility.
     */
    public static final int HIDE_LEGAL_ICON = 0;
    public static final int SHOW_LEGAL_ICON = 1;
    public static final int SHOW_ILLEGAL_ICON = 2;
    private TextView title;
    private EditText editText;
    private ImageView legalIcon;
    private TextView mEditTextPrefix;
    private TextView editTextTV;
    private View focusView;
    private OnLegalListener onLegalListener;
    /**
     * Stays true until the first focus event, and while true setEnabledEdit(true) keeps the icon
     * hidden.
     */
    private boolean init = true;
    /**
     * Baseline text: the icon is hidden while the current text equals it, compared with the prefix
     * included once a prefix view exists.
     */
    private String initString = "";
    private String mEditTextHint;
    private String[] editTextPrefixes;
    /**
     * Stays -1 until setInputType is called; only the exact text-password type makes the mirror
     * show bullets.
     */
    private int edittextInputtype = -1;
    private String rulePrompt = "";
    /**
     * Byte limit applied in afterTextChanged; zero or negative values, including the default -1,
     * turn it off.
     */
    private int maxLength = -1;

    public LegalEditText(Context context) {
        super(context);
        initView(context);
    }

    public LegalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context != null) {
            initView(context);
        }
    }

    public LegalEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private View rootView;


    /**
     * The EditText reports focus, text changes and editor actions to this class, while the title
     * and mirror forward clicks to onClick. The mirror starts visible because the field starts
     * unfocused, and the prefix view is not looked up here.
     */
    private void initView(Context context) {
        init = true;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.legal_edit_text_layout, this);
        rootView = findViewById(R.id.legal_layout);
        title = (TextView) findViewById(R.id.legal_title_tv);
        title.setOnClickListener(this);
        editText = (EditText) findViewById(R.id.legal_et);
        editTextTV = (TextView) findViewById(R.id.legal_et_tv);
        editTextTV.setOnClickListener(this);
        legalIcon = (ImageView) findViewById(R.id.legal_icon);
        focusView = findViewById(R.id.legal_edit_focus);
        focusView.setEnabled(false);
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);
        showEditTextEllipsize(true);
    }

    public void setTitle(String value) {
        title.setText(value);
    }

    /**
     * The prefix view is looked up and shown only for a non-empty array; a null or empty array
     * leaves any earlier prefix setup in place.
     */
    public void setEditTextHintAndPrefix(String editTextHint, String[] editTextPrefixes) {
        mEditTextHint = editTextHint;
        if (editText != null) {
            editText.setHint(editTextHint);
        }
        if (editTextPrefixes != null && editTextPrefixes.length > 0) {
            mEditTextPrefix = (TextView) findViewById(R.id.legal_et_prefix);
            mEditTextPrefix.setOnClickListener(this);
            mEditTextPrefix.setVisibility(VISIBLE);
            this.editTextPrefixes = editTextPrefixes;
        }
    }

    /**
     * Picks the prefix the value starts with and stores initString with that prefix in the array's
     * spelling. Example with prefixes {"a:","b:"}: "B:x" selects index 1 and stores "b:x", while
     * "x" matches nothing and becomes "a:x" with index 0. It also refills the picker lists with
     * every prefix and its index.
     */
    public void setInitString(String init) {
        initString = init;
        if (mEditTextPrefix != null && editTextPrefixes != null) {
            boolean finded = false;
            pickerDataStr.clear();
            pickerDataValue.clear();
            for (int i = 0; i < editTextPrefixes.length; i++) {
                pickerDataStr.add(editTextPrefixes[i]);
                // Only the value is lowercased, so a prefix holding uppercase letters never
                // matches. When several prefixes match, the last one wins.
                if (!TextUtils.isEmpty(init) && init.toLowerCase().startsWith(editTextPrefixes[i])) {
                    prefixSelPos = i;
                    mEditTextPrefix.setText(editTextPrefixes[i]);
                    initString = editTextPrefixes[i] + init.substring(editTextPrefixes[i].length(), init.length());
                    finded = true;
                }
                pickerDataValue.add(i);
            }

            if (!finded) {
                prefixSelPos = 0;
                mEditTextPrefix.setText(editTextPrefixes[0]);
                initString = editTextPrefixes[0] + init;
            }
        }
    }

    public String getInitString() {
        return initString;
    }


    /**
     * 设置最大长度 仅支持utf8格式的字符串
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * With a visible prefix, empty content resets the selection to index 0, and otherwise any
     * leading prefix is stripped so the field holds only the part after it. The prefix label is
     * not changed in the non-empty case.
     */
    public void setContent(String content) {
        if (content == null) {
            content = "";
        }
        if (mEditTextPrefix != null && mEditTextPrefix.getVisibility() == VISIBLE && editTextPrefixes != null) {
            if (TextUtils.isEmpty(content)) {
                prefixSelPos = 0;
                mEditTextPrefix.setText(editTextPrefixes[prefixSelPos]);
            } else {
                // The loop keeps going after a strip, so the shortened text is tested again
                // against the later prefixes.
                for (int i = 0; i < editTextPrefixes.length; i++) {
                    if (content.toLowerCase().startsWith(editTextPrefixes[i])) {
                        content = content.substring(editTextPrefixes[i].length());
                    }
                }
            }
        }
        // setText runs afterTextChanged, which applies the byte limit and the listener's verdict
        // before the mirror is refreshed.
        editText.setText(content);
        setEditTextTVContent(content);
    }

    public String getContent() {
        if (editText.getText() == null) {
            return "";
        }
        return editText.getText().toString();
    }

    /**
     * Returns the text with a prefix. If the text already begins with any prefix, that prefix is
     * rewritten in the array's spelling, and otherwise the selected prefix is prepended. Example
     * with selection "a:": "x" gives "a:x" and "B:x" gives "b:x". Without a visible prefix, the
     * raw text is returned.
     */
    public String getSelectedPrefixContent() {
        if (editText.getText() == null) {
            return "";
        }
        String prefix = "";
        if (mEditTextPrefix != null && mEditTextPrefix.getVisibility() == VISIBLE) {
            if (editTextPrefixes != null && editTextPrefixes.length > prefixSelPos) {
                prefix = editTextPrefixes[prefixSelPos];
            }
        }
        String content = editText.getText().toString();
        if (!TextUtils.isEmpty(prefix)) {
            for (int i = 0; i < editTextPrefixes.length; i++) {
                if (content.toLowerCase().startsWith(editTextPrefixes[i])) {
                    return editTextPrefixes[i] + content.substring(editTextPrefixes[i].length(), content.length());
                }
            }
            prefix = prefix + content;
            content = prefix;
        }
        return content;
    }


    public void setOnLegalListener(OnLegalListener l) {
        onLegalListener = l;
    }

    /**
     * Attaching a click listener turns the widget into a clickable, non-editable row: editing is
     * disabled, the icon is hidden and the listener is told focus is gone.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        editText.setEnabled(false);
        setEditTextTVEnable(false);
        legalIcon.setVisibility(View.INVISIBLE);
        focusView.setEnabled(false);
        if (onLegalListener != null) {
            onLegalListener.onFocusChange(LegalEditText.this, false);
        }
        showEditTextEllipsize(true);
    }

    /**
     * When legal, the icon shows only for non-empty text that differs from initString. When
     * illegal, it shows for any non-empty text. The enabled state tells the two apart.
     */
    public void setLegal(boolean legal) {

        legalIcon.setEnabled(legal);
        if (legal) {
            if (mEditTextPrefix != null) {
                legalIcon.setVisibility(TextUtils.isEmpty(getContent()) || getSelectedPrefixContent().equals(initString) ? View.INVISIBLE : View.VISIBLE);
            } else {
                legalIcon.setVisibility(TextUtils.isEmpty(getContent()) || getContent().equals(initString) ? View.INVISIBLE : View.VISIBLE);
            }
        } else {
            legalIcon.setVisibility(TextUtils.isEmpty(getContent()) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Clearing init here lets later setEnabledEdit calls show the icon.
        init = false;
        // A disabled field is always handled as unfocused, whatever hasFocus says.
        if (!editText.isEnabled()) {
            legalIcon.setVisibility(View.INVISIBLE);
            focusView.setEnabled(false);
            showEditTextEllipsize(true);
            if (onLegalListener != null) {
                onLegalListener.onFocusChange(LegalEditText.this, false);
            }
            return;
        }
        focusView.setEnabled(hasFocus);
        showEditTextEllipsize(!hasFocus);
        if (onLegalListener != null) {
            onLegalListener.onFocusChange(LegalEditText.this, hasFocus);
        }
        if (hasFocus) {
            legalIcon.setVisibility(View.INVISIBLE);
            // Puts the caret at the end of the existing text.
            editText.setSelection(!TextUtils.isEmpty(editText.getText()) ? editText.getText().length() : 0);
        } else {
            if (onLegalListener != null) {
                // On focus loss the listener gives the verdict with chanage false, and a code
                // outside the three constants leaves the icon unchanged.
                int isLegal = onLegalListener.OnLegal(LegalEditText.this, false);
                if (isLegal == HIDE_LEGAL_ICON) {
                    legalIcon.setVisibility(View.INVISIBLE);
                } else if (isLegal == SHOW_LEGAL_ICON) {
                    legalIcon.setVisibility(View.VISIBLE);
                    legalIcon.setEnabled(true);
                } else if (isLegal == SHOW_ILLEGAL_ICON) {
                    legalIcon.setVisibility(View.VISIBLE);
                    legalIcon.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The limit counts bytes from getBytes with the platform charset, not characters. Newlines
        // are always stripped whenever a limit is set.
        if (maxLength > 0) {
            String inputData = s.toString();
            boolean hasNewLine = false;
            if (inputData.contains("\n")) {
                inputData = inputData.replace("\n", "");
                hasNewLine = true;
            }
            // Example with maxLength 4 and "ab中文", which is 8 bytes in UTF-8: there are 4 code
            // points, so no first cut is made. The loop then tries "ab中" at 5 bytes and keeps "ab"
            // at 2 bytes. The setText below calls this method again, and that inner pass fits, so
            // it does no further setText.
            if (inputData.getBytes().length > maxLength) {
                // Removes whole code points from the end until the bytes fit, so a trailing
                // surrogate pair is never split. Every code point takes at least one byte, so the
                // text is first cut to maxLength code points. setText is called once.
                int startCount = inputData.codePointCount(0, inputData.length());
                if (startCount > maxLength) {
                    startCount = maxLength;
                    inputData = inputData.substring(0, inputData.offsetByCodePoints(0, startCount));
                }
                while (inputData.getBytes().length > maxLength) {
                    startCount--;
                    inputData = inputData.substring(0, inputData.offsetByCodePoints(0, startCount));
                }
                editText.setText(inputData);
                editText.setSelection(editText.getText().length());
            } else {
                if (hasNewLine) {
                    editText.setText(inputData);
                    editText.setSelection(editText.getText().length());
                }
            }
        }

        // chanage is true here, and only the enabled state follows the verdict, so HIDE_LEGAL_ICON
        // has no effect on this path.
        if (onLegalListener != null) {
            int isLegal = onLegalListener.OnLegal(LegalEditText.this, true);
            if (isLegal == SHOW_LEGAL_ICON) {
                legalIcon.setEnabled(true);
            } else if (isLegal == SHOW_ILLEGAL_ICON) {
                legalIcon.setEnabled(false);
            }
        }
        String viewString = null;
        if (mEditTextPrefix != null) {
            viewString = getSelectedPrefixContent();
        } else {
            viewString = s.toString();
        }
        // The icon keeps its visibility unless the text is empty or back to initString.
        if (!TextUtils.isEmpty(viewString) && !viewString.equals(initString)) {
            return;
        }
        legalIcon.setVisibility(View.INVISIBLE);
    }

    private boolean canShowChooseDialog = false;

    /**
     * With a prefix view, this flag also controls whether the picker can open, and turning it off
     * closes an open picker. The listener hears the new focus state in both branches.
     */
    public void setEnabledEdit(boolean canshow) {
        if (mEditTextPrefix != null) {
            canShowChooseDialog = canshow;
            if (!canshow && chooseDialog != null) {
                chooseDialog.dimiss();
            }
            mEditTextPrefix.setEnabled(canshow);
        }
        editText.setEnabled(canshow);
        setEditTextTVEnable(canshow);
        if (!canshow) {
            legalIcon.setVisibility(View.INVISIBLE);
            focusView.setEnabled(false);
            if (onLegalListener != null) {
                onLegalListener.onFocusChange(LegalEditText.this, false);
            }
            showEditTextEllipsize(true);
        } else {
            if (onLegalListener != null) {
                onLegalListener.onFocusChange(LegalEditText.this, editText.hasFocus());
            }
            focusView.setEnabled(editText.hasFocus());
            showEditTextEllipsize(!editText.hasFocus());
            // The icon reappears only after a focus event has happened, while unfocused, and when
            // the text is non-empty and differs from initString. Its enabled state is not changed
            // here, so the last verdict stays.
            if (!init && !editText.hasFocus() && !TextUtils.isEmpty(editText.getText()) && (mEditTextPrefix != null ? !initString.equals(getSelectedPrefixContent()) :
                    !initString.equals(getContent()))) {
                legalIcon.setVisibility(View.VISIBLE);
            } else {
                legalIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public void setImeOptions(int imeOption) {
        editText.setImeOptions(imeOption);
    }


    public void setInputType(int inputType) {
        editText.setInputType(inputType);
        edittextInputtype = inputType;
    }

    public void setKeyListener(NumberKeyListener numberKeyListener) {
        editText.setKeyListener(numberKeyListener);
    }

    /**
     * The mirror covers the field when unfocused and is removed while focused so the real EditText
     * can be edited. It is refreshed first in both cases.
     */
    private void showEditTextEllipsize(boolean show) {
        setEditTextTVContent(editText.getText().toString());
        if (show) {
            editTextTV.setVisibility(VISIBLE);
        } else {
            editTextTV.setVisibility(GONE);
        }
    }

    private void setEditTextTVEnable(boolean enable) {
        editTextTV.setEnabled(enable);
        if (enable) {
            editTextTV.setTextColor(getResources().getColor(R.color.color_dcdcdc));
        } else {
            editTextTV.setTextColor(getResources().getColor(R.color.color_6d6d6d));
        }
    }

    private void setEditTextTVContent(String text) {
        // While the whole widget is GONE the mirror is not updated, and it catches up on the next
        // showEditTextEllipsize.
        if (editTextTV == null || getVisibility() == GONE) {
            LogUtil.localLog("this EditText is gone !!!");
        } else {
            // One bullet for each UTF-16 unit of the text, drawn in a monospace face.
            if (edittextInputtype == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                int len = text.length();
                StringBuffer ellipsizedText = new StringBuffer();
                for (int i = 0; i < len; i++) {
                    ellipsizedText.append('\u2022');
                }
                editTextTV.setTypeface(Typeface.MONOSPACE);
                editTextTV.setText(ellipsizedText.toString());
            } else {
                editTextTV.setText(text);
            }
            // Empty text shows the hint in the disabled color, and otherwise the color follows the
            // mirror's enabled state.
            if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(mEditTextHint)) {
                editTextTV.setText(mEditTextHint);
                editTextTV.setTextColor(getResources().getColor(R.color.color_6d6d6d));
            } else {
                setEditTextTVEnable(editTextTV.isEnabled());
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.legal_et_prefix) {
            // Moving focus to the root takes it from the EditText, which runs the focus-loss check
            // before the picker opens.
            rootView.requestFocus();
            if (getContext() instanceof Activity) {
                AndroidUtil.hideSoftInputFromWindow((Activity) getContext());
            }
            chooseDailog();

        } else {
            if (mEditTextPrefix != null && id == R.id.legal_title_tv) {
                // with a prefix shown, clicking the title does not focus the input
            } else if (editText.isEnabled()) {
                // Clicks on the mirror, or on the title when there is no prefix, focus the field
                // and open the keyboard.
                editText.requestFocus();
                AndroidUtil.showSoftInputFromWindow(getContext(), editText);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Without a listener, false lets the EditText handle the action the default way.
        if (onLegalListener != null) {
            return onLegalListener.onEditorAction(v, actionId, event);
        }
        return false;
    }

    public String getRulePrompt() {
        return this.rulePrompt;
    }


    public void setRulePrompt(String rulePrompt) {
        this.rulePrompt = rulePrompt;
    }


    public interface OnLegalListener {
        /**
         * chanage is true for text edits and false for focus loss or a prefix pick; the result
         * should be one of the three icon constants.
         */
        int OnLegal(LegalEditText editText, boolean chanage);

        void onFocusChange(LegalEditText editText, boolean hasFocus);

        boolean onEditorAction(TextView v, int actionId, KeyEvent event);
    }

    private int prefixSelPos = 0;


    /**
     * Filled only by setInitString with every prefix and its index, and handed to the picker as
     * its labels and values.
     */
    ArrayList<String> pickerDataStr = new ArrayList<>();
    ArrayList<Integer> pickerDataValue = new ArrayList<>();


    /**
     * Closes and drops the picker, so the next chooseDailog builds a new one.
     */
    public void release() {
        if (chooseDialog != null) {
            chooseDialog.dimiss();
            chooseDialog = null;
        }
    }

    private ChooseParamerDialog chooseDialog;

    /**
     * Opens only from an Activity context, after setEnabledEdit(true), and with a non-empty prefix
     * list.
     */
    private void chooseDailog() {
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) getContext();
        if (canShowChooseDialog && editTextPrefixes != null && mEditTextPrefix != null && editTextPrefixes.length > 0) {
            // The picker is built once and reused, and its callback reads the current fields of
            // this view.
            if (chooseDialog == null) {
                chooseDialog = new ChooseParamerDialog(activity);
                chooseDialog.setOnChooseParamerCallBack(new ChooseParamerDialog.OnChooseParamerCallBack() {
                    @Override
                    public void OnChooseParamerCallBack(boolean isSet, ChooseParamBean bean) {
                        if (isSet && mEditTextPrefix != null) {
                            prefixSelPos = bean.getPosition();
                            mEditTextPrefix.setText(bean.getSelectString());
                            String finalCont = editText.getText().toString();
                            // Only the first matching prefix in the text is swapped for the chosen
                            // one. Example with prefixes {"a:","b:"}: "a:x" with index 1 picked
                            // becomes "b:x". Text without a prefix is left as it is.
                            for (int i = 0; i < editTextPrefixes.length; i++) {
                                if (finalCont.toLowerCase().startsWith(editTextPrefixes[i])) {
                                    finalCont = editTextPrefixes[prefixSelPos] + finalCont.substring(editTextPrefixes[i].length(), finalCont.length());
                                    break;
                                }
                            }
                            // setText first runs afterTextChanged, and then the verdict with
                            // chanage false sets both the visibility and the enabled state.
                            editText.setText(finalCont);
                            if (onLegalListener != null) {
                                int isLegal = onLegalListener.OnLegal(LegalEditText.this, false);
                                if (isLegal == HIDE_LEGAL_ICON) {
                                    legalIcon.setVisibility(View.INVISIBLE);
                                } else if (isLegal == SHOW_LEGAL_ICON) {
                                    legalIcon.setVisibility(View.VISIBLE);
                                    legalIcon.setEnabled(true);
                                } else if (isLegal == SHOW_ILLEGAL_ICON) {
                                    legalIcon.setVisibility(View.VISIBLE);
                                    legalIcon.setEnabled(false);
                                }
                            }

                        }
                    }
                });
            }
            // Passes the current selection so the picker opens on it.
            ChooseParamBean bean = new ChooseParamBean(TYPE_PREFIX_CHOOSE_PARAM, prefixSelPos,
                    StreamArtApplication.getResourcesString(R.string.setting_stream_server_url), pickerDataStr, pickerDataValue);
            chooseDialog.show(bean);
        }
    }

}
