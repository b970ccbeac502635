/*
 * Edits an RTSP stream server's settings: a port field, a main-stream key and a sub-stream key
 * (each shown behind its own switch), and an audio switch. initUpDateViewByBean and
 * restoreInitData copy a NmdBoxLiving into these widgets. getNmdLiving builds a fresh type-100
 * NmdBoxLiving from them and packs the two switches into net-mode bits. Each check in OnLegal and
 * each switch change pushes that rebuilt bean to the callback, and port or key edits rebuild the
 * access tip lines from the ip of the last loaded bean. The widget fields are only assigned in the
 * init methods, so those must run before any update or restore call.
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

public class SettingStreamServerRtspFragment extends StreamServerBaseFragment {
    private LegalEditText portET;

    private LegalEditText mainKeyET;
    private LegalEditText subKeyET;
    private TextView accessMainTip, accessSubTip;
    private SwitchButton audioControlSB;

    private View subTipLayout, mainTipLayout;
    private SwitchButton subSwitchBtn;

    private SwitchButton mainSwitchBtn;

    /**
     * Address shown in both access tips until a loaded bean replaces it.
     */
    private String ip = "192.168.0.1";

    /**
     * Values stored in the bean's auth field for the audio switch: checked maps to 0 and unchecked
     * to 1, so the field holds the inverse of the switch's boolean.
     */
    private final int AUDIO_ENABLE = 0;
    private final int AUDIO_DISABLE = 1;

    @Override
    public int getLayoutId() {
        return R.layout.setting_stream_server_fragment_rtsp_layout;
    }

    @Override
    public void initUrl(View view) {
        portET = (LegalEditText) view.findViewById(R.id.stream_server_port);
        portET.setTitle(StreamArtApplication.getResourcesString(R.string.setting_stream_server_port));

        portET.setRulePrompt(getString(R.string.setting_illegal_server_port_tip));
        // Five digits are enough for any TCP port. The numeric range itself is only checked by
        // NmdBoxLiving.isPortLegal in OnLegal.
        portET.setMaxLength(5);
        portET.setInputType(InputType.TYPE_CLASS_NUMBER);
        portET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        portET.setEnabledEdit(true);
        portET.setOnLegalListener(this);
    }

    @Override
    public void initStreamKey(View view) {
        mainSwitchBtn = (SwitchButton) view.findViewById(R.id.stream_server_rtsp_main_sb);
        mainSwitchBtn.setOnCheckedChangeListener(this);
        mainKeyET = (LegalEditText) view.findViewById(R.id.stream_server_key_main);
        mainKeyET.setTitle(StreamArtApplication.getResourcesString(R.string.stream_server_rtsp_main_key));
        mainKeyET.setRulePrompt(getString(R.string.setting_illegal_server_key_tip));
        mainKeyET.setMaxLength(256);
        mainKeyET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mainKeyET.setEnabledEdit(true);
        mainKeyET.setOnLegalListener(this);

        subSwitchBtn = (SwitchButton) view.findViewById(R.id.stream_server_rtsp_sub_sb);
        subSwitchBtn.setOnCheckedChangeListener(this);
        subKeyET = (LegalEditText) view.findViewById(R.id.stream_server_key_sub);
        subKeyET.setTitle(StreamArtApplication.getResourcesString(R.string.stream_server_rtsp_sub_key));
        subKeyET.setRulePrompt(getString(R.string.setting_illegal_server_key_tip));
        subKeyET.setMaxLength(256);
        // The sub key is the last field, so it finishes input. The main key's action switches
        // between NEXT and DONE depending on whether the sub key is visible.
        subKeyET.setImeOptions(EditorInfo.IME_ACTION_DONE);
        subKeyET.setEnabledEdit(true);
        subKeyET.setOnLegalListener(this);

        accessMainTip = ((TextView) view.findViewById(R.id.rtsp_main_stream_url_tip));
        accessSubTip = ((TextView) view.findViewById(R.id.rtsp_sub_stream_url_tip));

        subTipLayout = view.findViewById(R.id.rtsp_sub_stream_url);
        mainTipLayout = view.findViewById(R.id.rtsp_main_stream_url);
    }

    @Override
    public void initAuthentication(View view) {
        audioControlSB = (SwitchButton) view.findViewById(R.id.stream_server_rtsp_audio_control);
        audioControlSB.setOnCheckedChangeListener(this);
    }

    @Override
    public void initUpDateViewByBean(NmdBoxLiving bean, int streamIndex) {
        if (bean != null) {
            ip = bean.getIp();
            // The port lives in the bean's URL field and the sub-stream key in its token field;
            // getNmdLiving writes them back the same way.
            portET.setInitString(bean.getURL());
            mainKeyET.setInitString(bean.getKey());

            subKeyET.setInitString(bean.getToken());
            upDatePriority(bean.getNetMode());

            // Auth 0 turns the audio switch on, matching AUDIO_ENABLE.
            audioControlSB.setInitEnable((bean.getAuth() == AUDIO_ENABLE) ? true : false);

        }
        // The base update runs even when bean is null, after this fragment's own fields are
        // filled.
        super.initUpDateViewByBean(bean, streamIndex);
    }

    @Override
    public void upDateUrl(String url) {
        portET.setContent(url);
    }

    @Override
    public void upDatePriority(int netMode) {
        // Each stream is shown or hidden as a unit: switch, key field and access tip row.
        if (Utils.isRtspMainStreamEnable(netMode)) {
            mainSwitchBtn.setInitEnable(true);
            mainSwitchBtn.setChecked(true);
            mainKeyET.setVisibility(View.VISIBLE);
            mainTipLayout.setVisibility(View.VISIBLE);
        } else {
            mainSwitchBtn.setInitEnable(false);
            mainSwitchBtn.setChecked(false);
            mainKeyET.setVisibility(View.GONE);
            mainTipLayout.setVisibility(View.GONE);
        }
        if (Utils.isRtspSubStreamEnable(netMode)) {
            subSwitchBtn.setInitEnable(true);
            subSwitchBtn.setChecked(true);
            subKeyET.setVisibility(View.VISIBLE);
            subTipLayout.setVisibility(View.VISIBLE);
            // With the sub key visible, the main key moves on to it; otherwise the main key
            // becomes the last field and finishes input.
            mainKeyET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            subSwitchBtn.setInitEnable(false);
            subSwitchBtn.setChecked(false);
            subKeyET.setVisibility(View.GONE);
            subTipLayout.setVisibility(View.GONE);
            mainKeyET.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    @Override
    public void upDateStreamKey(String streamKey) {
        mainKeyET.setContent(streamKey);
    }

    @Override
    public void upDateToken(String token) {
        subKeyET.setContent(token);
    }

    @Override
    public void upDateAuthentication(boolean isEnable, String user, String password) {
        // Only the flag is used here, and inverted: isEnable true leaves the audio switch
        // unchecked. The user and password arguments are ignored.
        audioControlSB.setChecked(!isEnable);
    }

    @Override
    protected int getDefinedNameImeOptions() {
        return EditorInfo.IME_ACTION_NEXT;
    }

    @Override
    protected boolean hidePriorityView() {
        return true;
    }

    @Override
    public NmdBoxLiving getNmdLiving() {
        // Type 100 is also the type passed to isKeyLegal in OnLegal.
        NmdBoxLiving bean = new NmdBoxLiving(100);
        bean.setURL(portET.getContent().trim());
        bean.setKey(mainKeyET.getContent().trim());
        // Example: main on and sub off gives net mode 0x1 + 0x0 = 1; both on gives 3; only sub
        // gives 2.
        bean.setAuth((audioControlSB.isChecked() == true) ? AUDIO_ENABLE : AUDIO_DISABLE);
        // bit 0: main stream, bit 1: sub stream
        bean.setNetMode((mainSwitchBtn.isChecked() == true ? 0x1 : 0x0)
                + (subSwitchBtn.isChecked() == true ? 0x2 : 0x0));
        bean.setToken(subKeyET.getContent().trim());
        bean.setName(getDefinedNameET());
        // The key of a switched-off stream is blanked in the returned bean, even though its field
        // keeps the typed text.
        if (!mainSwitchBtn.isChecked()) {
            bean.setKey("");
        }
        if (!subSwitchBtn.isChecked()) {
            bean.setToken("");
        }
        return bean;
    }

    @Override
    public void restoreInitData(NmdBoxLiving bean) {
        // Setting both the content and the init string makes the restored value count as
        // unchanged, so OnLegal returns 0 for it until it is edited.
        portET.setContent(bean.getURL());
        portET.setInitString(bean.getURL());
        boolean isMainStream = Utils.isRtspMainStreamEnable(bean.getNetMode());
        boolean isSubStream = Utils.isRtspSubStreamEnable(bean.getNetMode());

        // Unlike upDatePriority, this leaves the main key's IME action as it was.
        mainSwitchBtn.setInitEnable(isMainStream);
        mainSwitchBtn.setChecked(isMainStream);

        mainKeyET.setVisibility(isMainStream ? View.VISIBLE : View.GONE);
        mainKeyET.setContent(bean.getKey());
        mainKeyET.setInitString(bean.getKey());
        mainTipLayout.setVisibility(isMainStream ? View.VISIBLE : View.GONE);

        subSwitchBtn.setInitEnable(isSubStream);
        subSwitchBtn.setChecked(isSubStream);

        subKeyET.setVisibility(isSubStream ? View.VISIBLE : View.GONE);
        subKeyET.setContent(bean.getToken());
        subKeyET.setInitString(bean.getToken());
        subTipLayout.setVisibility(isSubStream ? View.VISIBLE : View.GONE);

        boolean isAuth = bean.getAuth() == AUDIO_ENABLE;
        audioControlSB.setInitEnable(isAuth);
        audioControlSB.setChecked(isAuth);

        restoreInitDefineName(bean.getName());
    }

    @Override
    public void setEnable(boolean isEnable) {
        super.setEnable(isEnable);

        portET.setEnabledEdit(isEnable);
        mainSwitchBtn.setEnabled(isEnable);
        mainKeyET.setEnabledEdit(isEnable);
        subSwitchBtn.setEnabled(isEnable);
        subKeyET.setEnabledEdit(isEnable);

        audioControlSB.setEnabled(isEnable);
    }

    @Override
    public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
        // The audio switch matches neither branch and only triggers the notification below.
        if (buttonView == mainSwitchBtn) {
            mainKeyET.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mainTipLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        } else if (buttonView == subSwitchBtn) {
            subKeyET.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            subTipLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mainKeyET.setImeOptions(isChecked ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        }
        if (null != onStreamServerFragmentCallBack) {
            // The bean is rebuilt on each change, so the callback always sees the current switch
            // and field state.
            onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
        }

    }

    @Override
    public int OnLegal(LegalEditText v, boolean hasFocus) {
        // Returns 0 when the field is empty, equal to its init string, or not checked here. It
        // returns 1 for a changed legal value and 2 for a changed illegal one.
        switch (v.getId()) {
            case R.id.stream_server_user_defined_name:
                return super.OnLegal(v, hasFocus);
            case R.id.stream_server_port:
                if (null != onStreamServerFragmentCallBack) {
                    onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
                }
                String content = v.getContent();
                // Surrounding spaces are only stripped once the field loses focus, so typing is
                // not disturbed while editing.
                if (!hasFocus && Utils.isStartOrEndWithSpace(content)) {
                    content = content.trim();
                    v.setContent(content);
                }
                setMainAccessTipTV(content.trim(), mainKeyET.getContent());
                setSubAccessTipTV(content.trim(), subKeyET.getContent());
                // Example: init string "554" and content "554" gives 0. If the content is changed
                // to "8554", isPortLegal decides between 1 and 2.
                if (!TextUtils.isEmpty(content) && !content.equals(v.getInitString())) {
                    if (NmdBoxLiving.isPortLegal(content)) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
                break;
            case R.id.stream_server_key_main:
            case R.id.stream_server_key_sub:
                if (null != onStreamServerFragmentCallBack) {
                    onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
                }

                // Reuses the content variable declared in the port case, because a switch body
                // forms one scope.
                content = v.getContent();
                if (!hasFocus && Utils.isStartOrEndWithSpace(content)) {
                    content = content.trim();
                    v.setContent(content);
                }
                if (v.getId() == R.id.stream_server_key_main) {
                    // Only the tip for the field being edited is rebuilt. The port is passed
                    // untrimmed because the tip builders trim it themselves.
                    setMainAccessTipTV(portET.getContent(), content.trim());
                } else {
                    setSubAccessTipTV(portET.getContent(), content.trim());
                }
                if (!TextUtils.isEmpty(content) && !content.equals(v.getInitString())) {
                    if (NmdBoxLiving.isKeyLegal(content, 100)) {
                        return 1;
                    } else {
                        return 2;
                    }
                }

                break;

            default:
                if (null != onStreamServerFragmentCallBack) {
                    onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
                }
                break;
        }

        return 0;
    }

    /**
     * Fills the RTSP tip format with the ip, the port and the key, putting the field's label in
     * angle brackets for any value that is blank after trimming. Example: an empty port with key
     * "abc" shows the port label in brackets plus "abc". It returns without effect when the tip
     * view was not found or not yet looked up.
     */
    private void setMainAccessTipTV(String port, String streamKey) {
        if (accessMainTip == null) {
            return;
        }
        accessMainTip.setText(String.format(getString(R.string.stream_server_rtsp_tip),
            ip,
            TextUtils.isEmpty(port.trim()) ? "<" + getString(R.string.setting_stream_server_port) + ">" : port.trim(),
            TextUtils.isEmpty(streamKey.trim()) ? "<"
                        + getString(R.string.stream_server_rtsp_main_key) + ">" : streamKey.trim()));
    }

    private void setSubAccessTipTV(String port, String token) {
        if (accessSubTip == null) {
            return;
        }
        accessSubTip.setText(String.format(getString(R.string.stream_server_rtsp_tip),
            ip,
            TextUtils.isEmpty(port.trim()) ? "<" + getString(R.string.setting_stream_server_port) + ">" : port.trim(),
            TextUtils.isEmpty(token.trim()) ? "<"
                        + getString(R.string.stream_server_rtsp_sub_key) + ">" : token.trim()));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The NEXT chain runs name, port, main key (only if its switch is on), sub key (only if
        // its switch is on), then releases focus. From the port with the main stream off, focus
        // skips straight to the sub key or is released.
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                if (v == definedNameET.getEditText()) {
                    portET.getEditText().requestFocus();
                    return true;
                } else if(v == portET.getEditText() && mainSwitchBtn.isChecked()){
                    mainKeyET.getEditText().requestFocus();
                    return true;
                } else if(v == portET.getEditText() || v == mainKeyET.getEditText()) {
                    if(subSwitchBtn.isChecked()) {
                        subKeyET.getEditText().requestFocus();
                    } else {
                        releaseFocus();
                    }
                    return true;
                }
                // Unmatched NEXT sources fall through to return false and keep the editor's
                // default handling.
                break;
            case EditorInfo.IME_ACTION_DONE:
                releaseFocus();
                return true;
        }
        return false;
    }

    @Override
    public void initUserName(View view) {
    }

    @Override
    public void initPassword(View view) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers a stop before initUrl has assigned the field.
        if (portET != null) {
            portET.release();
        }
    }

}
