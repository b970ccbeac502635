/*
 * Settings screen for one live-stream destination of server type 2, keeping every edit in the
 * single NmdBoxLiving held in living. The init* overrides bind views and listeners; the upDate*
 * methods and restoreInitData push stored values into both the views and living, and getNmdLiving
 * copies the editable fields back and returns that same object. Clicks on URL, key and orientation
 * go to onStreamServerFragmentCallBack with type 2. Privacy is picked in a local dialog backed by
 * two index-aligned lists. Title, description and privacy changes report the current living
 * through OnNotify.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SelectBean;
import com.lanlefen.ultrastream.db.bean.StreamEventBean;
import com.lanlefen.ultrastream.ui.biz.BizSelectTimeZone;
import com.lanlefen.ultrastream.ui.view.LegalEditText;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamerDialog;
import com.lanlefen.ultrastream.utils.Utils;

import java.util.ArrayList;

/**
 * YouTube直播服务器设置
 */
public class SettingStreamServerYoutobeFragment extends StreamServerBaseFragment implements View.OnClickListener {


    private TextView serverUrlTextView;
    private TextView serverKeyTextView;
    private TextView nameTextView;
    private ImageView youtobeIconImageView;
    private ImageView youtobeLogoImageView;
    private LegalEditText infoTitleET;
    private LegalEditText infoDescET;
    private NmdBoxLiving living;
    private TextView mOrientationTV;
    private View mPrivacyLayout;
    private TextView mPrivacyTV;
    private ChooseParamerDialog choosePrivacyDialog;
    private ArrayList<String> privacyList;
    private ArrayList<String> privacyValueList;
    /**
     * Visibility applied to the orientation row in initOrientationView; it is never changed in
     * this class, so that row is always shown.
     */
    private int isVisibleEvent = View.VISIBLE;

    /**
     * Stored privacy value, not the display label; getNmdLiving writes it to living, and the
     * dialog callback and upDateStreamInfo replace it.
     */
    private String curPrivacyValue = "public";

    @Override
    public int getLayoutId() {
        // The shared living object is created here with type 2, the same type passed to every
        // callback and to the server-list lookup. It is the object that getNmdLiving later fills
        // and returns.
        living = new NmdBoxLiving(2);
        return R.layout.setting_stream_server_fragment_youtobe_layout;
    }

    @Override
    public void initUrl(View v) {
        serverUrlTextView = (TextView) v.findViewById(R.id.stream_server_url);
        serverUrlTextView.setOnClickListener(this);
    }

    @Override
    public void initStreamKey(View v) {
        serverKeyTextView = (TextView) v.findViewById(R.id.stream_server_key);
        serverKeyTextView.setOnClickListener(this);
    }

    @Override
    public void initAuthentication(View v) {
        infoTitleET = (LegalEditText) v.findViewById(R.id.stream_server_info_title);
        infoTitleET.setTitle(getString(R.string.stream_server_info_title));
        infoTitleET.setMaxLength(64);
        infoTitleET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        infoTitleET.setRulePrompt(getString(R.string.info_title_cant_none));
        infoTitleET.setEnabledEdit(true);
        infoTitleET.setOnLegalListener(this);

        infoDescET = (LegalEditText) v.findViewById(R.id.stream_server_info_desc);
        infoDescET.setTitle(getString(R.string.stream_server_info_desc));
        infoDescET.setMaxLength(128);
        infoDescET.setImeOptions(EditorInfo.IME_ACTION_DONE);
        infoDescET.setEnabledEdit(true);
        infoDescET.setOnLegalListener(this);

        mPrivacyLayout = v.findViewById(R.id.privacy_layout);
        mPrivacyTV = (TextView) v.findViewById(R.id.privacy_value);
        mPrivacyTV.setOnClickListener(this);
    }

    @Override
    public void initUserName(View v) {
        nameTextView = (TextView) v.findViewById(R.id.youtobe_user_name_tv);
    }

    @Override
    public void initPassword(View v) {
        youtobeIconImageView = (ImageView) v.findViewById(R.id.youtobe_image_icon_iv);
        youtobeLogoImageView = (ImageView) v.findViewById(R.id.youtobe_image_logo_iv);
        youtobeLogoImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void initOrientationView(View v) {
        v.findViewById(R.id.orientation_layout).setVisibility(isVisibleEvent);
        mOrientationTV = (TextView) v.findViewById(R.id.orientation_value);
        mOrientationTV.setOnClickListener(this);
    }

    @Override
    public void initUpDateViewByBean(NmdBoxLiving bean, int startFrom) {
        if (bean != null) {
            infoTitleET.setInitString(bean.getInfoTitle());
            infoDescET.setInitString(bean.getInfoDesc());
        }
        super.initUpDateViewByBean(bean, startFrom);
    }

    @Override
    public void upDateUrl(String url) {
        living.setURL(url);
        if (TextUtils.isEmpty(url)) {
            serverUrlTextView.setText("");
        } else {
            // Shows the display name of the matching entry in the raw server list for type 2
            // rather than the raw URL.
            String urlAlias = BizSelectTimeZone.getCurrentName(
                    BizSelectTimeZone.getSelectServerData(getActivity(), 2, R.raw.youtobe),
                    new SelectBean(2, "", url));
            serverUrlTextView.setText(urlAlias);
        }
    }

    @Override
    public void upDateStreamKey(String key) {
        living.setKey(key);
        if (TextUtils.isEmpty(key)) {
            // With no key, the key row offers login and the URL row is disabled. setEnable later
            // keeps it disabled, because it enables the URL only when the key row shows the logout
            // text.
            serverKeyTextView.setText(R.string.twitch_login);
            serverUrlTextView.setEnabled(false);
        } else {
            serverKeyTextView.setText(R.string.twitch_logout);
            // With a key, the URL row follows the key row's own enabled state, so a disabled
            // fragment stays disabled.
            serverUrlTextView.setEnabled(serverKeyTextView.isEnabled());
        }
        // Title, description and privacy are shown only when the key is exactly "new". Any other
        // key, null included, hides them.
        int visibility = "new".equals(key) ? View.VISIBLE : View.GONE;
        infoTitleET.setVisibility(visibility);
        infoDescET.setVisibility(visibility);
        mPrivacyLayout.setVisibility(visibility);
    }

    @Override
    public void upDateToken(String token) {
        // An empty token leaves the key text as upDateStreamKey set it. Only a non-empty token
        // forces the logout text.
        if (!TextUtils.isEmpty(token)) {
            serverKeyTextView.setText(R.string.twitch_logout);
        }
        living.setToken(token);
    }

    @Override
    public void upDateAuthentication(boolean isChecked, String username, String password) {
        // Concatenating the two strings makes the logo branch run only when both are empty. If
        // either one has text, the avatar branch runs.
        if (TextUtils.isEmpty(username + password)) {
            youtobeLogoImageView.setVisibility(View.VISIBLE);
            youtobeIconImageView.setVisibility(View.INVISIBLE);
            nameTextView.setText("");
        } else {
            youtobeIconImageView.setVisibility(View.VISIBLE);
            youtobeLogoImageView.setVisibility(View.INVISIBLE);
            nameTextView.setText(username);
            // The password value is what Glide loads into the avatar icon, with a default user
            // image shown until it arrives.
            Glide.with(getActivity())
                    .load(password)
                    .placeholder(R.drawable.icon_user_default)
                    .fitCenter()
                    .into(youtobeIconImageView);
        }
        living.setAuth(isChecked ? 1 : 0);
        living.setUser(username);
        living.setPasswd(password);
    }

    @Override
    protected void upDateStreamInfo(String infoTitle, String infoDesc, String privacy,
                                    StreamEventBean selectEventBean) {
        infoTitleET.setContent(infoTitle);
        infoDescET.setContent(infoDesc);
        mPrivacyTV.setText(getPrivacyStr(privacy));
        curPrivacyValue = privacy;
    }

    @Override
    public void upDateOrientation(StreamEventBean selectEventBean, StreamEventBean defaultEventBean) {
        // The label is the default-event string when the selected event's id is "new", the event
        // title otherwise, and empty when nothing is selected.
        String value = selectEventBean != null ? ("new".equals(selectEventBean.getId()) ? getString(R
                .string.youtube_default_event_title) : selectEventBean.getTitle()) : "";
        living.setSelectEvent(selectEventBean);
        // 未选中事件时才清空默认事件
        if (defaultEventBean != null) {
            living.setDefaultEvent(defaultEventBean);
        } else if (selectEventBean == null) {
            living.setDefaultEvent(null);
        }
        mOrientationTV.setText(value);
    }

    @Override
    public NmdBoxLiving getNmdLiving() {
        // Copies the current screen values into living on every call. Callers therefore share and
        // mutate the same instance rather than receiving a snapshot.
        living.setNetMode(getPriority());
        living.setName(getDefinedNameET());
        living.setInfoTitle(infoTitleET.getContent().trim());
        living.setInfoDesc(infoDescET.getContent().trim());
        living.setPrivacy(curPrivacyValue);
        return living;
    }

    @Override
    public void setEnable(boolean isEnable) {
        super.setEnable(isEnable);
        serverKeyTextView.setEnabled(isEnable);
        // URL and orientation are enabled only when the key row reads as logged in, which depends
        // on the text upDateStreamKey or upDateToken set earlier.
        serverUrlTextView.setEnabled(isEnable && serverKeyTextView.getText().toString().equals(getString(R.string
                .twitch_logout)));
        mOrientationTV.setEnabled(isEnable && serverKeyTextView.getText().toString().equals(getString(R
                .string.twitch_logout)));
        infoTitleET.setEnabledEdit(isEnable);
        infoDescET.setEnabledEdit(isEnable);
        mPrivacyTV.setEnabled(isEnable);
        // Disabling also blocks and closes the privacy dialog, so no choice can be made while the
        // fragment is locked.
        canShowPrivacyDialog = isEnable;
        if (!isEnable && choosePrivacyDialog != null) {
            choosePrivacyDialog.dimiss();
            choosePrivacyDialog = null;
        }
    }

    @Override
    public void restoreInitData(NmdBoxLiving bean) {
        if (bean == null) {
            // A null bean is treated as a fresh type-2 entry, which empties every field.
            bean = new NmdBoxLiving(2);
        }
        upDateUrl(bean.getURL());
        upDateStreamKey(bean.getKey());
        upDateAuthentication(bean.getAuth() == 1, bean.getUser(), bean.getPasswd());
        // The token is applied after the key, so a non-empty token's logout text is not
        // overwritten by upDateStreamKey.
        upDateToken(bean.getToken());
        restoreInitPriority(bean.getNetMode());
        restoreInitDefineName(bean.getName());
        upDateOrientation(bean.getSelectEvent(), bean.getDefaultEvent());
        infoTitleET.setInitString(bean.getInfoTitle());
        infoDescET.setInitString(bean.getInfoDesc());
        upDateStreamInfo(bean.getInfoTitle(), bean.getInfoDesc(), bean.getPrivacy(), bean.getSelectEvent());
    }

    @Override
    public void onClick(View v) {
        // Focus is released before any action, so a pending edit in a text field is settled before
        // the click is handled.
        releaseFocus();

        int id = v.getId();
        if (id == R.id.stream_server_url) {
            if (onStreamServerFragmentCallBack != null)
                onStreamServerFragmentCallBack.OnUrl(2, living.getURL());
        } else if (id == R.id.stream_server_key) {
            if (onStreamServerFragmentCallBack != null)
                onStreamServerFragmentCallBack.OnKey(2, living.getKey());
        } else if (id == R.id.orientation_value) {
            if (onStreamServerFragmentCallBack != null)
                onStreamServerFragmentCallBack.OnClickView(2,
                        OnStreamServerFragmentCallBack.ClickViewType.VIEW_ORIENTATION);
        } else if (id == R.id.privacy_value) {
            choosePrivacyDialog();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (super.onEditorAction(v, actionId, event))
            return true;

        // The Next key moves focus from the custom name to the title, then from the title to the
        // description.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (v == infoTitleET.getEditText()) {
                infoDescET.getEditText().requestFocus();
                return true;
            } else if (v == definedNameET.getEditText()) {
                infoTitleET.getEditText().requestFocus();
                return true;
            }
        }
        return false;
    }

    @Override
    public int OnLegal(LegalEditText legalEditText, boolean hasfocus) {
        // The custom-name field is validated by the base class. Only title and description use the
        // rules below.
        if (legalEditText.getId() == R.id.stream_server_user_defined_name) {
            return super.OnLegal(legalEditText, hasfocus);
        }
        if (onStreamServerFragmentCallBack != null)
            onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
        if (legalEditText.getId() == R.id.stream_server_info_title || legalEditText.getId() == R.id
                .stream_server_info_desc) {
            String defName = legalEditText.getContent();
            // Surrounding spaces are trimmed only when the field loses focus, so typing a space in
            // the middle of editing is not undone.
            if (!hasfocus && Utils.isStartOrEndWithSpace(defName)) {
                defName = defName.trim();
                legalEditText.setContent(defName);
            }
            // Returns 0 for empty or unchanged text, 1 when the byte length fits getMaxLength, and
            // 2 when it exceeds it. Bytes, not characters, are counted: on Android's UTF-8
            // default, 22 three-byte characters give 66 bytes, which is over the title limit of 64
            // and returns 2.
            if (TextUtils.isEmpty(defName) || defName.equals(legalEditText.getInitString()))
            {
                return 0;
            } else if (defName.getBytes().length <= legalEditText.getMaxLength()) {
                return 1;
            } else {
                return 2;// too many count bytes
            }
        }
        return 0;
    }

    /**
     * Starts false, so the privacy dialog cannot open until setEnable(true) has run.
     */
    private boolean canShowPrivacyDialog = false;

    public void choosePrivacyDialog() {
        if (!canShowPrivacyDialog || getNmdLiving() == null || getActivity() == null || getActivity().isFinishing())
            return;
        if (choosePrivacyDialog == null) {
            // The dialog and its callback are built once and reused. setEnable(false) and
            // onDestroyView drop it, and the next call rebuilds it.
            choosePrivacyDialog = new ChooseParamerDialog(getActivity());
            choosePrivacyDialog.setOnChooseParamerCallBack(new ChooseParamerDialog.OnChooseParamerCallBack() {
                @Override
                public void OnChooseParamerCallBack(boolean isok, ChooseParamBean bean) {
                    if (!isok) {
                        return;
                    }
                    if (mPrivacyTV != null) {
                        // The selected value, not the label, becomes curPrivacyValue, and the
                        // change is pushed at once through OnNotify.
                        curPrivacyValue = bean.getSelectValue1();
                        LogUtil.localLog(curPrivacyValue);
                        mPrivacyTV.setText(bean.getSelectString());
                        if (onStreamServerFragmentCallBack != null)
                            onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
                    }

                }
            });
        }
        // The label list is refreshed before every show, and the current value is converted to its
        // index so the dialog opens on the current choice.
        initChooseData();
        ChooseParamBean bean = new ChooseParamBean(getString(R.string.privacy), 100,
                getPrivacyPosition(curPrivacyValue), privacyList, privacyValueList);
        choosePrivacyDialog.show(bean);
    }

    private void initChooseData() {
        if (privacyList == null) {
            privacyList = new ArrayList<String>();
        }
        // Labels are re-read on each call, but the value list is built only once. Both lists keep
        // the same order, private, unlisted, public, so an index means the same option in each.
        privacyList.clear();
        privacyList.add(getString(R.string.youtube_privacy_private));
        privacyList.add(getString(R.string.youtube_privacy_unlisted));
        privacyList.add(getString(R.string.youtube_privacy_public));

        if (privacyValueList == null) {
            privacyValueList = new ArrayList<String>();
            privacyValueList.add("private");
            privacyValueList.add("unlisted");
            privacyValueList.add("public");
        }
    }

    private int getPrivacyPosition(String value) {
        if (privacyValueList == null) {
            initChooseData();
        }
        // Empty and unknown values both fall back to "public". For example, "friends" gives -1
        // from the lookup, the retry with "public" gives index 2, and the label shown is the
        // public string.
        if (TextUtils.isEmpty(value)) value = "public";

        int index = Utils.itemPosition(privacyValueList, value);
        if (index == -1) {
            index = Utils.itemPosition(privacyValueList, "public");
        }
        return index;
    }

    private String getPrivacyStr(String privacy) {
        // Makes sure the label list exists before it is read by index. getPrivacyPosition alone
        // rebuilds only when the value list is missing.
        initChooseData();
        int index = getPrivacyPosition(privacy);
        return privacyList.get(index);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The lists and dialog are dropped with the view. The next privacy lookup or dialog call
        // rebuilds them lazily.
        if (privacyList != null) {
            privacyList.clear();
            privacyList = null;
        }
        if (privacyValueList != null) {
            privacyValueList.clear();
            privacyValueList = null;
        }

        if (choosePrivacyDialog != null) {
            choosePrivacyDialog.dimiss();
            choosePrivacyDialog = null;
        }
    }
}
