/*
 * Manages the settings panel for a plain RTMP target: editable URL and stream key, plus an
 * optional user name and password shown only while the authentication switch is on. getNmdLiving
 * builds a new type-0 NmdBoxLiving from the current field contents on every call.
 * initUpDateViewByBean and restoreInitData record init strings, so OnLegal returns 0 for empty or
 * unchanged fields, 1 for a changed legal value and 2 for a changed illegal one, using
 * NmdBoxLiving's static checks. Every edit and every switch change pushes a fresh snapshot through
 * onStreamServerFragmentCallBack.OnNotify.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.ui.view.LegalEditText;
import com.lanlefen.ultrastream.utils.Utils;

public class SettingStreamServerRtmpFragment extends StreamServerBaseFragment {
    private LegalEditText urlET;
    private LegalEditText keyET;
    private LegalEditText userNameET;
    private LegalEditText passCodeET;
    private SwitchButton authSB;

    @Override
    protected int getDefinedNameImeOptions() {
        return EditorInfo.IME_ACTION_NEXT;
    }

    @Override
    public void initUrl(View parentView) {
        urlET = (LegalEditText) parentView.findViewById(R.id.stream_server_url);
        urlET.setTitle(StreamArtApplication.getResourcesString(R.string.setting_stream_server_url));
        urlET.setRulePrompt(getString(R.string.setting_illegal_server_url_tip));
        urlET.setMaxLength(256);
        // The URL field offers two scheme prefixes next to the typed host part;
        // getSelectedPrefixContent is what getNmdLiving and OnLegal use as the full URL.
        urlET.setEditTextHintAndPrefix("host[:port]/app[/playpath]", new String[]{"rtmp://", "rtmps://"});
        urlET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        urlET.setEnabledEdit(true);
        urlET.setOnLegalListener(this);
    }

    @Override
    public void initStreamKey(View parentView) {
        keyET = (LegalEditText) parentView.findViewById(R.id.stream_server_key);
        keyET.setTitle(StreamArtApplication.getResourcesString(R.string.setting_stream_server_key));
        keyET.setRulePrompt(getString(R.string.setting_illegal_server_key_tip));
        keyET.setMaxLength(256);
        keyET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        keyET.setEnabledEdit(true);
        keyET.setOnLegalListener(this);
    }

    @Override
    public void initAuthentication(View parentView) {
        authSB = (SwitchButton) parentView.findViewById(R.id.stream_server_authentication_sb);
        authSB.setOnCheckedChangeListener(this);
    }

    @Override
    public void initUserName(View parentView) {
        userNameET = (LegalEditText) parentView.findViewById(R.id.stream_server_user_name);
        userNameET.setTitle(StreamArtApplication.getResourcesString(R.string.setting_stream_server_user_name));
        userNameET.setRulePrompt(getString(R.string.setting_legal_server_name_note));
        userNameET.setMaxLength(32);
        userNameET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        userNameET.setEnabledEdit(true);
        userNameET.setOnLegalListener(this);
    }

    @Override
    public void initPassword(View parentView) {
        passCodeET = (LegalEditText) parentView.findViewById(R.id.stream_server_password);
        passCodeET.setTitle(StreamArtApplication.getResourcesString(R.string.setting_stream_server_user_password));
        passCodeET.setOnLegalListener(this);
        passCodeET.setRulePrompt(getString(R.string.setting_legal_server_name_note));
        passCodeET.setMaxLength(32);
        // Masked text input for the password field.
        passCodeET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passCodeET.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passCodeET.setEnabledEdit(true);
    }

    @Override
    public void initUpDateViewByBean(NmdBoxLiving bean, int screenType) {
        if (bean != null) {
            urlET.setInitString(bean.getURL());
            keyET.setInitString(bean.getKey());
            userNameET.setInitString(bean.getUser());
            passCodeET.setInitString(bean.getPasswd());
            // setInitEnable records the starting switch state, which restoreInitData later reads
            // back through getInitEnable.
            authSB.setInitEnable(bean.getAuth() == 1);
        }
        super.initUpDateViewByBean(bean, screenType);
    }

    @Override
    public void upDateUrl(String url) {
        urlET.setContent(url);
    }

    @Override
    public void upDateStreamKey(String streamKey) {
        keyET.setContent(streamKey);
    }

    /**
     * Nothing is kept here: getNmdLiving always writes an empty token for this target.
     */
    @Override
    public void upDateToken(String token) {

    }

    @Override
    public void upDateAuthentication(boolean switchEnable, String user, String chatRoom) {
        authSB.setChecked(switchEnable);
        userNameET.setVisibility(switchEnable ? View.VISIBLE : View.GONE);
        userNameET.setContent(user);
        userNameET.setEnabledEdit(switchEnable);
        passCodeET.setVisibility(switchEnable ? View.VISIBLE : View.GONE);
        passCodeET.setContent(chatRoom);
        passCodeET.setEnabledEdit(switchEnable);
    }

    @Override
    public NmdBoxLiving getNmdLiving() {
        // A new object is built on every call, so snapshots passed to OnNotify are independent of
        // each other. Every field except the password is trimmed, so spaces at either end of the
        // password are kept.
        NmdBoxLiving nmdBoxLiving = new NmdBoxLiving(0);
        nmdBoxLiving.setURL(urlET.getSelectedPrefixContent().trim());
        nmdBoxLiving.setKey(keyET.getContent().trim());
        nmdBoxLiving.setAuth(authSB.isChecked() ? 1 : 0);
        nmdBoxLiving.setUser(userNameET.getContent().trim());
        nmdBoxLiving.setPasswd(passCodeET.getContent());
        nmdBoxLiving.setNetMode(getPriority());
        nmdBoxLiving.setToken("");
        nmdBoxLiving.setName(getDefinedNameET());
        return nmdBoxLiving;
    }

    @Override
    public void restoreInitData(NmdBoxLiving bean) {
        // This method requires a non-null bean: unlike the Facebook panel, it does not substitute
        // a default object. Content and init string are set together so that restored values count
        // as unchanged.
        urlET.setContent(bean.getURL());
        urlET.setInitString(bean.getURL());
        keyET.setContent(bean.getKey());
        keyET.setInitString(bean.getKey());
        authSB.setInitEnable(bean.getAuth() == 1);
        authSB.setChecked(authSB.getInitEnable());
        userNameET.setInitString(bean.getUser());
        userNameET.setContent(userNameET.getInitString());
        userNameET.setVisibility(authSB.getInitEnable() ? View.VISIBLE : View.GONE);
        passCodeET.setInitString(bean.getPasswd());
        passCodeET.setContent(passCodeET.getInitString());
        passCodeET.setVisibility(authSB.getInitEnable() ? View.VISIBLE : View.GONE);
        restoreInitPriority(bean.getNetMode());
        restoreInitDefineName(bean.getName());
    }

    @Override
    public void setEnable(boolean enable) {
        super.setEnable(enable);
        urlET.setEnabledEdit(enable);
        keyET.setEnabledEdit(enable);
        authSB.setEnabled(enable);
        // The user name and password stay editable only while both the panel and the
        // authentication switch are on.
        passCodeET.setEnabledEdit(enable && authSB.isChecked());
        userNameET.setEnabledEdit(enable && authSB.isChecked());
    }

    @Override
    public int getLayoutId() {
        return R.layout.setting_stream_server_fragment_rtmp_layout;
    }

    @Override
    public void onCheckedChanged(SwitchButton button, boolean isChecked) {
        userNameET.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        userNameET.setEnabledEdit(isChecked);
        passCodeET.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        passCodeET.setEnabledEdit(isChecked);
        // Turning authentication off clears both fields, so the snapshot sent below carries an
        // empty user and password.
        if (!isChecked) {
            userNameET.getEditText().setText("");
            passCodeET.getEditText().setText("");
        }
        if (onStreamServerFragmentCallBack != null) {
            onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
        }
    }

    @Override
    public int OnLegal(LegalEditText legalEditText, boolean editingAble) {
        if (legalEditText.getId() == R.id.stream_server_user_defined_name) {
            return super.OnLegal(legalEditText, editingAble);
        } else {
            if (onStreamServerFragmentCallBack != null) {
                onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
            }

            // Emptiness is checked on the raw text, while change detection and legality use the
            // prefixed URL from getSelectedPrefixContent, read after the trim.
            if (legalEditText.getId() == R.id.stream_server_url) {
                String content = legalEditText.getContent();
                if (!editingAble && Utils.isStartOrEndWithSpace(content)) {
                    content = content.trim();
                    legalEditText.setContent(content);
                }
                String urlContent = legalEditText.getSelectedPrefixContent();
                if (!TextUtils.isEmpty(content) && !urlContent.equals(legalEditText.getInitString())) {
                    // The URL check receives the prefixed value. For example, the raw text
                    // "host/app" with the first prefix selected is checked as the full URL built
                    // from the prefix and that text.
                    if (NmdBoxLiving.isUrlLegal(urlContent)) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            } else if (legalEditText.getId() == R.id.stream_server_key) {
                String content = legalEditText.getContent();
                if (!editingAble && Utils.isStartOrEndWithSpace(content)) {
                    content = content.trim();
                    legalEditText.setContent(content);
                }
                if (!TextUtils.isEmpty(content) && !content.equals(legalEditText.getInitString())) {
                    // The key check is passed the type 0, the same type this fragment uses for new
                    // NmdBoxLiving(0).
                    if (NmdBoxLiving.isKeyLegal(content, 0)) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            } else if (legalEditText.getId() == R.id.stream_server_user_name) {
                String content = legalEditText.getContent();
                // While authentication is off, the user name and password always return 0,
                // whatever they contain.
                if (!authSB.isChecked()) {
                    return 0;
                }
                if (!editingAble && Utils.isStartOrEndWithSpace(content)) {
                    content = content.trim();
                    legalEditText.setContent(content);
                }
                if (!TextUtils.isEmpty(content) && !content.equals(legalEditText.getInitString())) {
                    if (NmdBoxLiving.isUserLegal(1, content)) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            } else if (legalEditText.getId() == R.id.stream_server_password) {
                String content = legalEditText.getContent();
                if (!authSB.isChecked()) {
                    return 0;
                }
                if (!editingAble && Utils.isStartOrEndWithSpace(content)) {
                    content = content.trim();
                    legalEditText.setContent(content);
                }
                if (!TextUtils.isEmpty(content) && !content.equals(legalEditText.getInitString())) {
                    if (NmdBoxLiving.isPwdLegal(1, content)) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next moves focus from the defined name to the URL to the key. From the key it goes to
        // the user name when authentication is on, and otherwise releases focus. Next from the
        // user name reaches the password only when the switch is on; otherwise it falls through
        // and returns false. Unlike the Facebook panel, the base class onEditorAction is not
        // consulted.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (v == definedNameET.getEditText()) {
                urlET.getEditText().requestFocus();
                return true;
            } else if (v == urlET.getEditText()) {
                keyET.getEditText().requestFocus();
                return true;
            } else if (v == keyET.getEditText()) {
                if (authSB.isChecked()) {
                    userNameET.getEditText().requestFocus();
                } else {
                    releaseFocus();
                }
                return true;
            } else if (v == userNameET.getEditText()) {
                if (authSB.isChecked()) {
                    passCodeET.getEditText().requestFocus();
                    return true;
                }
            }
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            releaseFocus();
            return true;
        }
        return false;

    }

    @Override
    public void onStop() {
        super.onStop();
        // urlET is checked for null because onStop can run on a fragment whose views were never
        // bound.
        if (urlET != null) {
            urlET.release();
        }
    }
}
