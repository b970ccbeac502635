/*
 * Manages the settings panel for a stream target of type 3, keeping one NmdBoxLiving object that
 * is created in getLayoutId and updated as URL, key, token, login, event and privacy values arrive
 * through the upDate methods. The init methods bind the views, and restoreInitData or the
 * individual upDate methods then fill them. getNmdLiving copies the typed title, description,
 * name, network mode and privacy into that same object and returns it, so every caller receives
 * the one shared instance. Edits and privacy choices push that object upward through
 * onStreamServerFragmentCallBack.OnNotify. Clicks on the key and destination views are forwarded
 * with type 3, while privacy is picked in a local dialog backed by two parallel lists.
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
import com.lanlefen.ultrastream.db.bean.StreamEventBean;
import com.lanlefen.ultrastream.ui.view.LegalEditText;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamerDialog;
import com.lanlefen.ultrastream.utils.Utils;

import java.util.ArrayList;

public class SettingStreamServerFacebookFragment extends StreamServerBaseFragment implements View.OnClickListener {
    /**
     * Shared state for the whole fragment: getNmdLiving mutates and returns this instance rather
     * than building a new one, and onClick reads the URL and key straight from it.
     */
    private NmdBoxLiving living;

    /**
     * 输入直播标题内容
     */
    private LegalEditText infoTitleET;
    /**
     * 输入直播描述内容
     */
    private LegalEditText infoDescET;

    private TextView mPrivacyTV;

    /**
     * Privacy value currently chosen, either from upDateStreamInfo or from the dialog. It reaches
     * living only when getNmdLiving runs, so a change is not stored until the next snapshot is
     * taken.
     */
    private String curPrivacyValue = "EVERYONE";

    private TextView nameTextView;
    private ImageView facebookIconImageView;
    private ImageView facebookLogoImageView;
    /**
     * Never reassigned in this file; it is applied to the title, description, privacy and
     * orientation rows when they are bound.
     */
    private int isVisiblePages = View.VISIBLE;

    private TextView mOrientationTV;
    private TextView serverKeyTextView;
    private TextView serverUrlTextView;
    private ChooseParamerDialog choosePrivacyDialog;
    private ArrayList<String> privacyList;
    private ArrayList<String> privacyValueList;
    /**
     * True when no specific event is selected (no title, or the event id is "me"); setEnable
     * allows the privacy view only while this holds.
     */
    private boolean isTimeLine = true;
    /**
     * Mirrors the last setEnable argument, so the privacy dialog cannot open until setEnable(true)
     * has been called.
     */
    private boolean canShowPrivacyDialog=false;

    @Override
    protected int getDefinedNameImeOptions() {
        return EditorInfo.IME_ACTION_NEXT;
    }

    @Override
    public int getLayoutId() {
        // Creating the object here means any call to getLayoutId replaces living with a fresh
        // type-3 object, discarding previously stored URL, key and login values.
        living = new NmdBoxLiving(3);
        return R.layout.setting_stream_server_fragment_facebook_layout;
    }

    @Override
    public void initUrl(View parentView) {
        serverUrlTextView = parentView.findViewById(R.id.stream_server_url);
    }

    @Override
    public void initStreamKey(View parentView) {
        serverKeyTextView = parentView.findViewById(R.id.stream_server_key);
        // Only the key view is given a click listener in this file; the URL view gets none here.
        serverKeyTextView.setOnClickListener(this);
    }

    @Override
    public void initAuthentication(View parentView) {
        infoTitleET = parentView.findViewById(R.id.stream_server_info_title);
        infoTitleET.setTitle(getString(R.string.stream_server_info_title));
        // These limits are checked in OnLegal against the byte length of the content, not its
        // character count.
        infoTitleET.setMaxLength(64);
        infoTitleET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        infoTitleET.setEnabledEdit(true);
        infoTitleET.setOnLegalListener(this);
        infoTitleET.setVisibility(isVisiblePages);
        infoDescET = parentView.findViewById(R.id.stream_server_info_desc);
        infoDescET.setTitle(getString(R.string.stream_server_info_desc));
        infoDescET.setMaxLength(128);
        infoDescET.setImeOptions(EditorInfo.IME_ACTION_DONE);
        infoDescET.setEnabledEdit(true);
        infoDescET.setOnLegalListener(this);
        infoDescET.setVisibility(isVisiblePages);

        parentView.findViewById(R.id.privacy_layout).setVisibility(isVisiblePages);
        mPrivacyTV = parentView.findViewById(R.id.privacy_value);
        mPrivacyTV.setOnClickListener(this);

    }

    @Override
    public void initUserName(View parentView) {
        nameTextView = parentView.findViewById(R.id.facebook_user_name_tv);
    }

    @Override
    public void initPassword(View parentView) {
        facebookIconImageView = parentView.findViewById(R.id.facebook_image_icon_iv);
        facebookLogoImageView = parentView.findViewById(R.id.facebook_image_logo_iv);
        facebookLogoImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void initOrientationView(View parentView) {
        parentView.findViewById(R.id.orientation_layout).setVisibility(isVisiblePages);
        mOrientationTV = parentView.findViewById(R.id.orientation_value);
        mOrientationTV.setOnClickListener(this);
    }

    @Override
    public void initUpDateViewByBean(NmdBoxLiving bean, int screenType) {
        if (bean != null) {
            // The bean values become init strings so that OnLegal can tell unchanged text (result
            // 0) from an edit.
            infoTitleET.setInitString(bean.getInfoTitle());
            infoDescET.setInitString(bean.getInfoDesc());
        }
        super.initUpDateViewByBean(bean, screenType);
    }

    @Override
    public void upDateUrl(String url) {
        living.setURL(url);
        if (TextUtils.isEmpty(url)) {
            serverUrlTextView.setText("");
        } else {
            serverUrlTextView.setText(url);
        }
    }

    @Override
    public void upDateStreamKey(String streamKey) {
        // An empty key drives the logged-out look. setEnable later recovers the login state by
        // comparing the key view's text with the logout string, so this label doubles as the login
        // flag.
        living.setKey(streamKey);

        if (TextUtils.isEmpty(streamKey)) {
            serverKeyTextView.setText(R.string.twitch_login);
            serverUrlTextView.setEnabled(false);
        } else {
            serverKeyTextView.setText(R.string.twitch_logout);
            // The URL view follows the key view's current enabled state, so a panel that is
            // already disabled stays disabled after login.
            serverUrlTextView.setEnabled(serverKeyTextView.isEnabled());
        }
    }

    @Override
    public void upDateToken(String streamKey) {
        living.setToken(streamKey);
    }

    @Override
    public void upDateAuthentication(boolean switchEnable, String user, String iconUrl) {

        // The logged-in look is shown when either the user name or the icon URL is non-empty;
        // otherwise the default logo replaces the avatar and the name is cleared.
        if(!TextUtils.isEmpty(user+iconUrl)) {
            facebookIconImageView.setVisibility(View.VISIBLE);
            facebookLogoImageView.setVisibility(View.INVISIBLE);
            nameTextView.setText(user);
            Glide.with(getActivity()).load(iconUrl)
                    .placeholder(R.drawable.icon_user_default).fitCenter().into(facebookIconImageView);
        }else{
            facebookLogoImageView.setVisibility(View.VISIBLE);
            facebookIconImageView.setVisibility(View.INVISIBLE);
            nameTextView.setText("");
        }
        living.setAuth(switchEnable ? 1 : 0);
        living.setUser(user);
        // The icon URL is stored in the password slot of living, and restoreInitData reads it back
        // through getPasswd.
        living.setPasswd(iconUrl);
    }

    @Override
    public void upDateOrientation(StreamEventBean selectEvent, StreamEventBean defaultEvent) {
        String eventTitle = "";
        // An event whose id is "me" yields no title, so the default publish-to label is shown and
        // isTimeLine becomes true.
        if (selectEvent != null && !"me".equals(selectEvent.getId())) {
            eventTitle = selectEvent.getTitle();
        }

        living.setSelectEvent(selectEvent);

        // A non-null default event always replaces the stored one; the default is cleared only
        // when both arguments are null, otherwise the previous default is kept.
        if (defaultEvent != null) {
            living.setDefaultEvent(defaultEvent);
        } else if (selectEvent == null) {
            living.setDefaultEvent(null);
        }

        if (TextUtils.isEmpty(eventTitle)) {
            eventTitle = getString(R.string.fb_default_publish_to_title);
            isTimeLine = true;
        } else {
            isTimeLine = false;
        }


        mOrientationTV.setText(eventTitle);
    }

    @Override
    protected void upDateStreamInfo(String infoTitle, String infoDesc, String privacy, StreamEventBean streamEventBean) {
        infoTitleET.setContent(infoTitle);
        infoDescET.setContent(infoDesc);

        boolean isEnalbed = false;
        // Privacy is editable only for a timeline post (no event, empty id, or id "me"). For a
        // real event it is forced to "EVERYONE": with event id "42" and privacy "SELF", the view
        // shows the Everyone label and is disabled.
        if(streamEventBean==null||TextUtils.isEmpty(streamEventBean.getId())||"me".equals(streamEventBean.getId())){
            isEnalbed = true;
        }
        if(!isEnalbed){
            privacy= "EVERYONE";
        }
        // This sets the privacy view's enabled state without regard to login or to the
        // fragment-wide enable flag; the next setEnable call recomputes it.
        mPrivacyTV.setEnabled(isEnalbed);
        mPrivacyTV.setText(getPrivacyStr(privacy));
        curPrivacyValue=privacy;
    }

    @Override
    public NmdBoxLiving getNmdLiving() {
        // Title and description are trimmed here, while privacy comes from curPrivacyValue, not
        // from the view's text.
        living.setNetMode(getPriority());
        living.setName(getDefinedNameET());

        living.setInfoTitle(infoTitleET.getContent().trim());
        living.setInfoDesc(infoDescET.getContent().trim());
        living.setPrivacy(curPrivacyValue);

        return living;
    }

    @Override
    public void restoreInitData(NmdBoxLiving bean) {
        // A null bean is replaced by a fresh type-3 object, so the panel is reset to empty values
        // instead of keeping stale ones.
        if (bean == null) {
            bean = new NmdBoxLiving(3);
        }

        upDateUrl(bean.getURL());
        // The key must be applied before setEnable runs, because setEnable reads the login state
        // from the label set here.
        upDateStreamKey(bean.getKey());
        upDateAuthentication( bean.getAuth() == 1, bean.getUser(), bean.getPasswd());
        upDateToken(bean.getToken());
        restoreInitPriority(bean.getNetMode());
        restoreInitDefineName(bean.getName());
        upDateOrientation(bean.getSelectEvent(), bean.getDefaultEvent());
        // Init strings are set before upDateStreamInfo writes the same text as content, so the
        // restored values count as unchanged in OnLegal.
        infoTitleET.setInitString(bean.getInfoTitle());
        infoDescET.setInitString(bean.getInfoDesc());
        upDateStreamInfo( bean.getInfoTitle(), bean.getInfoDesc(),bean.getPrivacy(),
                bean.getSelectEvent());
    }

    @Override
    public void setEnable(boolean enable) {
        super.setEnable(enable);
        boolean isLogin=serverKeyTextView.getText().toString().equals(getString(R.string.twitch_logout));

        serverKeyTextView.setEnabled(enable);
        // URL and destination need both an enabled panel and a login; privacy additionally needs a
        // timeline target.
        serverUrlTextView.setEnabled(enable&&isLogin);
        mOrientationTV.setEnabled(enable&&isLogin);
        infoTitleET.setEnabledEdit(enable);
        infoDescET.setEnabledEdit(enable);
        mPrivacyTV.setEnabled(enable&&isTimeLine&&isLogin);
        canShowPrivacyDialog=enable;
        // Disabling closes and drops the dialog, so the next open builds a new dialog and
        // callback.
        if(!enable&&choosePrivacyDialog!=null){
            choosePrivacyDialog.dimiss();
            choosePrivacyDialog=null;
        }
    }

    @Override
    public void onClick(View v) {
        releaseFocus();
        int i = v.getId();
        if (i == R.id.stream_server_url) {
            if (onStreamServerFragmentCallBack != null) {
                // The 3 matches the type passed to new NmdBoxLiving(3); the callback gets the
                // value stored in living, not the view text.
                onStreamServerFragmentCallBack.OnUrl(3, living.getURL());
            }
        } else if (i==R.id.stream_server_key) {
            if (onStreamServerFragmentCallBack != null) {
                onStreamServerFragmentCallBack.OnKey(3, living.getKey());
            }
        } else if (i == R.id.orientation_value) {
            if (onStreamServerFragmentCallBack != null) {
                onStreamServerFragmentCallBack.OnClickView(3, OnStreamServerFragmentCallBack.ClickViewType.VIEW_ORIENTATION);
            }
        }else if(i == R.id.privacy_value){
            choosePrivacyDialog();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The base class handles Next first; otherwise Next moves focus from the defined name to
        // the title and from the title to the description.
        if (super.onEditorAction(v, actionId, event)) {
            return true;
        } else {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (v == infoTitleET.getEditText()) {
                    infoDescET.getEditText().requestFocus();
                    return true;
                } else if (v == definedNameET.getEditText()) {
                    infoTitleET.getEditText().requestFocus();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int OnLegal(LegalEditText legalEditText, boolean editingAble) {
        // The defined-name field is delegated to the base class. Any other field first pushes a
        // fresh snapshot, then returns 0 when empty or unchanged, 1 when changed and within the
        // byte limit, and 2 when changed and over it.
        if (legalEditText.getId() == R.id.stream_server_user_defined_name) {
            return super.OnLegal(legalEditText, editingAble);
        } else {
            if (onStreamServerFragmentCallBack != null) {
                onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
            }
            if (legalEditText.getId() == R.id.stream_server_info_title ||
                    legalEditText.getId() == R.id.stream_server_info_desc) {
                String content = legalEditText.getContent();
                // Surrounding spaces are trimmed, and written back, only when editingAble is
                // false.
                if (!editingAble && Utils.isStartOrEndWithSpace(content)) {
                    content = content.trim();
                    legalEditText.setContent(content);
                }
                if (!TextUtils.isEmpty(content) && !content.equals(legalEditText.getInitString())) {
                    // Bytes use the platform default charset, UTF-8 on Android. For example, 30
                    // CJK characters take 90 bytes, which exceeds the title limit of 64 and
                    // returns 2, although only 30 characters are shown.
                    if (content.getBytes().length <= legalEditText.getMaxLength()) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * 选取隐私策略对话框
     */
    public void choosePrivacyDialog() {
        if(!canShowPrivacyDialog){
            return;
        }

        // Calling getNmdLiving here also syncs living with the current field contents before the
        // dialog opens.
        if (getNmdLiving() == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The dialog and its callback are created once and reused until setEnable(false) or
        // onDestroyView drops them.
        if (choosePrivacyDialog == null) {
            choosePrivacyDialog = new ChooseParamerDialog(getActivity());
            choosePrivacyDialog.setOnChooseParamerCallBack(new ChooseParamerDialog.OnChooseParamerCallBack() {
                @Override
                public void OnChooseParamerCallBack(boolean isSave, ChooseParamBean chooseParamBean) {
                    if (isSave) {
                        if (mPrivacyTV != null) {
                            // On save, the stored value comes from getSelectValue1 and the shown
                            // label from getSelectString, then the updated object is pushed
                            // through OnNotify.
                            curPrivacyValue = chooseParamBean.getSelectValue1();
                            LogUtil.localLog(curPrivacyValue);

                            mPrivacyTV.setText(chooseParamBean.getSelectString());

                            if (onStreamServerFragmentCallBack != null) {
                                onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
                            }
                        }
                    }
                }
            });
        }
        // The labels are rebuilt before each show, and the preselected row is the index of the
        // current value in privacyValueList.
        initChooseData();
        ChooseParamBean defChooseParamBean = new ChooseParamBean(getString(R.string.privacy), 100,
                getPrivacyPosition(curPrivacyValue), privacyList, privacyValueList);
        choosePrivacyDialog.show(defChooseParamBean);
    }

    private void initChooseData(){
        // Labels are cleared and refilled on every call, while the values are filled only once.
        // Both lists must stay in the same order, because a position in one is used as an index
        // into the other.
        if(privacyList==null) {
            privacyList = new ArrayList<>();
        }
        privacyList.clear();
        privacyList.add(getString(R.string.privacy_everyone));
        privacyList.add(getString(R.string.privacy_all_friends));
        privacyList.add(getString(R.string.privacy_self));

        if(privacyValueList==null){
            privacyValueList=new ArrayList<>();
            privacyValueList.add("EVERYONE");
            privacyValueList.add("ALL_FRIENDS");
            privacyValueList.add("SELF");
        }

    }

    /**
     * An empty or unknown value falls back to the "EVERYONE" row. For example, "CUSTOM" is not
     * found (-1), so the result is position 0.
     */
    private int getPrivacyPosition(String oldValue){
        if(privacyValueList==null){
            initChooseData();
        }
        if (TextUtils.isEmpty(oldValue)){
            oldValue="EVERYONE";
        }
        int position = Utils.itemPosition(privacyValueList, oldValue);
        if (position == -1) {
            position = Utils.itemPosition(privacyValueList, "EVERYONE");
        }
        return position;
    }

    private String getPrivacyStr(String oldValue){
        // The lists are refreshed first, so the returned label is read from freshly loaded
        // strings.
        initChooseData();
        return privacyList.get(getPrivacyPosition(oldValue));
    }

    @Override
    public void onDestroyView() {
        // Clearing and nulling the lists and the dialog makes the next use rebuild them from
        // scratch.
        super.onDestroyView();
        if (privacyList != null) {
            privacyList.clear();
            privacyList = null;
        }
        if (privacyValueList != null) {
            privacyValueList.clear();
            privacyValueList = null;
        }
        if(choosePrivacyDialog!=null){
            choosePrivacyDialog.dimiss();
            choosePrivacyDialog=null;
        }
    }
}
