/*
 * Abstract fragment behind the stream-server settings forms. It builds the shared custom-name
 * field and the network-priority picker, and it leaves the URL, key, authentication and token
 * fields to subclasses through abstract init and update hooks. onCreateView inflates the subclass
 * layout and runs every init hook in a fixed order. initUpDateViewByBean then fills all fields
 * from an NmdBoxLiving bean, and does so only the first time. Name edits, priority choices and
 * clearView report the subclass's current getNmdLiving result to the
 * OnStreamServerFragmentCallBack.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.StreamEventBean;
import com.lanlefen.ultrastream.ui.view.LegalEditText;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamerDialog;
import com.lanlefen.ultrastream.utils.Utils;

import java.util.ArrayList;

public abstract class StreamServerBaseFragment extends Fragment implements SwitchButton.OnCheckedChangeListener, TextWatcher,
        LegalEditText.OnLegalListener {

    protected View mRootView;
    protected LegalEditText definedNameET;
    /**
     * Set true in onPause and false in onResume, so subclasses can tell whether the fragment is
     * currently paused.
     */
    protected boolean isPause = false;
    private TextView mPriorityNoteTV;
    private TextView mPriorityTV;
    private ArrayList<String> networkStrList;
    private ArrayList<Integer> networkValueList;
    /**
     * Starts false and changes only through setEnable, and only when the priority view exists. The
     * picker therefore stays closed until setEnable(true) is called.
     */
    private boolean canShowChooseDialog = false;
    protected OnStreamServerFragmentCallBack onStreamServerFragmentCallBack;
    /**
     * The selected priority: 0 mobile, 1 ethernet, 2 wireless. It keeps its default of 0 when the
     * priority view is hidden, because every setter returns early when mPriorityTV is null.
     */
    private int curPriority = 0;
    private ChooseParamerDialog chooseDialog;
    /**
     * Assigned only once by initUpDateViewByBean; later calls keep it and skip the field refresh.
     */
    protected NmdBoxLiving livingBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        mRootView = inflater.inflate(getLayoutId(), container, false);
        initDefinedName(mRootView);
        initUrl(mRootView);
        initStreamKey(mRootView);
        initAuthentication(mRootView);
        initUserName(mRootView);
        initPassword(mRootView);
        initPriorityView(mRootView);
        initOrientationView(mRootView);
        // Tapping empty background hides the keyboard and moves focus off any edit field.
        mRootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                releaseFocus();
            }
        });
        return mRootView;
    }


    /**
     * Does nothing once the fragment is detached from its activity. Requesting focus on the root
     * pulls focus out of the text fields.
     */
    public void releaseFocus() {
        if(getActivity()!=null) {
            AndroidUtil.hideSoftInputFromWindow(getActivity());
            if(mRootView!=null) {
                mRootView.requestFocus();
            }
        }
    }

    public void initDefinedName(View root) {
        definedNameET = root.findViewById(R.id.stream_server_user_defined_name);
        definedNameET.setTitle(StreamArtApplication.getResourcesString(R.string.setting_stream_server_name));
        // Names are limited to 32 characters. Each legality check goes to this fragment's OnLegal.
        definedNameET.setMaxLength(32);
        definedNameET.setRulePrompt(getString(R.string.setting_legal_server_name_note));
        definedNameET.setImeOptions(getDefinedNameImeOptions());
        definedNameET.setEnabledEdit(true);
        definedNameET.setOnLegalListener(this);

    }

    /**
     * Subclasses may override this to use a different IME action, for example to move to the next
     * field instead of finishing.
     */
    protected int getDefinedNameImeOptions() {
        return EditorInfo.IME_ACTION_DONE;
    }

    public abstract void initUrl(View root);

    public abstract void initStreamKey(View root);

    public abstract void initAuthentication(View root);

    public abstract void initUserName(View root);

    public abstract void initPassword(View root);

    /**
     * Left empty so that subclasses override only the listener callbacks they need.
     */
    @Override
    public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void initUpDateViewByBean(NmdBoxLiving nmdBoxLiving, int streamType) {
        if (nmdBoxLiving != null && definedNameET != null) {
            // The name's initial string is refreshed on every call, even when livingBean is
            // already set. OnLegal compares against this string, so an unchanged name is never
            // rated as a new name.
            definedNameET.setInitString(nmdBoxLiving.getName());
        }
        if (livingBean != null) {
            return;
        }
        // The given bean is reused only if its type equals streamType. For example, a bean of a
        // different type, or null, makes the form start from a fresh NmdBoxLiving(streamType).
        if (nmdBoxLiving != null && nmdBoxLiving.getType() == streamType) {
            livingBean = nmdBoxLiving;
        } else {
            livingBean = new NmdBoxLiving(streamType);
        }
        upDateDefinedName(livingBean.getName());
        upDateUrl(livingBean.getURL());
        upDateStreamKey(livingBean.getKey());
        // Authentication counts as enabled only when getAuth() returns exactly 1.
        upDateAuthentication(livingBean.getAuth() == 1, livingBean.getUser(), livingBean.getPasswd());
        upDateToken(livingBean.getToken());
        upDatePriority(livingBean.getNetMode());
        upDateOrientation(livingBean.getSelectEvent(), livingBean.getDefaultEvent());
        upDateStreamInfo(livingBean.getInfoTitle(), livingBean.getInfoDesc(), livingBean.getPrivacy(), livingBean.getSelectEvent());
    }

    /**
     * A no-op when the priority view was hidden, so curPriority and the labels stay unchanged.
     */
    public void upDatePriority(int priority) {
        if (mPriorityTV != null) {
            mPriorityTV.setText(getPriorityString(priority));
            mPriorityNoteTV.setText(getPriorityNoteString(priority));
            this.curPriority = priority;
        }
    }


    public abstract void upDateUrl(String url);

    public abstract void upDateStreamKey(String key);

    public abstract void upDateToken(String token);

    public abstract void upDateAuthentication(boolean authentication, String userName, String password);

    public void upDateDefinedName(String name) {
        definedNameET.setContent(name);
    }

    /**
     * Resets every field to empty or default, then reports the cleared state through OnNotify so
     * the listener sees the blank form.
     */
    public void clearView() {
        upDateDefinedName("");
        upDateUrl("");
        upDateStreamKey("");
        upDateAuthentication(false, "", "");
        upDatePriority(0);
        upDateToken("");
        upDateOrientation(null, null);
        upDateStreamInfo("", "", "", null);
        if (onStreamServerFragmentCallBack != null) {
            onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
        }
    }


    public String getDefinedNameET() {
        if (definedNameET == null) {
            return "";
        }
        // Returns the trimmed name, or "" if the view was never created.
        return definedNameET.getContent().trim();
    }

    public void setOnStreamServerFragmentCallBack(OnStreamServerFragmentCallBack onStreamServerFragmentCallBack) {
        this.onStreamServerFragmentCallBack = onStreamServerFragmentCallBack;
    }

    /**
     * Closes an open priority picker when disabling, so a choice cannot be confirmed while the
     * form is locked.
     */
    public void setEnable(boolean enable) {
        if (mPriorityTV != null) {
            canShowChooseDialog = enable;
            mPriorityTV.setEnabled(enable);
            if (!enable && chooseDialog != null) {
                chooseDialog.dimiss();
            }
        }
        if (definedNameET != null) {
            definedNameET.setEnabledEdit(enable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
    }

    private void initPriorityView(View root) {
        if (hidePriorityView()) {
            return;
        }
        // The label and value lists are parallel. Index 0, 1 and 2 hold mobile, ethernet and
        // wireless with values 0, 1 and 2, matching getPriorityString, so a list position equals
        // its priority value.
        networkStrList = new ArrayList<>();
        networkStrList.add(getString(R.string.mobile_net_priority));
        networkStrList.add(getString(R.string.ethernet_priority));
        networkStrList.add(getString(R.string.wireless_priority));
        networkValueList = new ArrayList<>();
        networkValueList.add(0);
        networkValueList.add(1);
        networkValueList.add(2);
        mPriorityTV = root.findViewById(R.id.network_priority);
        mPriorityNoteTV = root.findViewById(R.id.network_priority_note);
        mPriorityTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                releaseFocus();
                chooseDialog();
            }
        });
        root.findViewById(R.id.network_priority_layout).setVisibility(View.VISIBLE);
        // The layout is shown while the explanatory note is hidden. upDatePriority and a confirmed
        // choice still set the note's text.
        mPriorityNoteTV.setVisibility(View.GONE);
    }

    protected boolean hidePriorityView() {
        return false;
    }

    protected int getPriority() {
        return this.curPriority;
    }

    /**
     * Same update as upDatePriority, but it also writes the old and new priority to the local log.
     */
    protected void restoreInitPriority(int priority) {
        if (mPriorityTV != null) {
            LogUtil.localLog(" initPriority:" + priority + " curPriority:" + curPriority);
            mPriorityTV.setText(getPriorityString(priority));
            mPriorityNoteTV.setText(getPriorityNoteString(priority));
            this.curPriority = priority;
        }
    }



    protected void restoreInitDefineName(String name) {
        // Also setting the initial string makes OnLegal treat the restored name as unchanged.
        definedNameET.setContent(name);
        definedNameET.setInitString(name);
    }


    /**
     * Empty by default; subclasses that offer orientation or event selection override these hooks.
     */
    public void initOrientationView(View root) {

    }

    protected void upDateOrientation(StreamEventBean selectEventBean, StreamEventBean defaultEventBean) {

    }


    protected void upDateStreamInfo(String streamInfo, String description, String privacy, StreamEventBean selectEventBean) {

    }

    private void chooseDialog() {
        // Opens only when enabled, when the subclass can supply a bean, and while attached to an
        // activity.
        if (canShowChooseDialog == false) {
            return;
        }
        NmdBoxLiving currentLiving = getNmdLiving();
        if (currentLiving == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // The preselected entry comes from the subclass's current bean's net mode, not from
        // curPriority.
        int priority = currentLiving.getNetMode();
        // The dialog and its callback are built once and reused until onStop discards them.
        if (chooseDialog == null) {
            chooseDialog = new ChooseParamerDialog(getActivity());
            chooseDialog.setOnChooseParamerCallBack(new ChooseParamerDialog.OnChooseParamerCallBack() {
                @Override
                public void OnChooseParamerCallBack(boolean isConfirm, ChooseParamBean bean) {
                    if (isConfirm && mPriorityTV != null) {
                        // A confirmed position is stored directly as the priority. This works
                        // because positions and values are equal: choosing the third entry gives 2
                        // and shows the wireless note.
                        curPriority = bean.getPosition();
                        mPriorityTV.setText(bean.getSelectString());
                        mPriorityNoteTV.setText(getPriorityNoteString(curPriority));
                        if (onStreamServerFragmentCallBack != null) {
                            onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
                        }
                    }
                }
            });

        }
        ChooseParamBean bean = new ChooseParamBean(2, priority,
                getString(R.string.network_interface), networkStrList, networkValueList);
        chooseDialog.show(bean);

    }

    /**
     * Any value outside 1 and 2 falls to the mobile label. For example, 5 displays as mobile
     * priority, and getPriorityNoteString does the same.
     */
    private String getPriorityString(int priority) {
        switch (priority) {
            case 2:
                return getString(R.string.wireless_priority);
            case 1:
                return getString(R.string.ethernet_priority);
            case 0:
            default:
                return getString(R.string.mobile_net_priority);
        }
    }

    private String getPriorityNoteString(int priority) {
        switch (priority) {
            case 2:
                return getString(R.string.network_interface_note2);
            case 1:
                return getString(R.string.network_interface_note1);
            case 0:
            default:
                return getString(R.string.network_interface_note0);
        }
    }

    public abstract NmdBoxLiving getNmdLiving();

    @Override
    public int OnLegal(LegalEditText legalEditText, boolean isFormatLegal) {
        // The listener is notified before the trimming below, on every check of any field that
        // uses this listener.
        if (onStreamServerFragmentCallBack != null) {
            onStreamServerFragmentCallBack.OnNotify(getNmdLiving());
        }
        String content = legalEditText.getContent();
        if (legalEditText.getId() == R.id.stream_server_user_defined_name) {
            // A name rated illegal only because of leading or trailing spaces is trimmed and
            // written back, then judged again below.
            if (isFormatLegal == false && Utils.isStartOrEndWithSpace(content)) {
                content = content.trim();
                legalEditText.setContent(content);
            }
            // Returns 1 or 2 from Utils.isNameLegal only for a non-empty name that differs from
            // its initial string. An empty name, an unchanged name, or any other field gets 0.
            if (!TextUtils.isEmpty(content) && !content.equals(legalEditText.getInitString())) {
                return Utils.isNameLegal(content) ? 1 : 2;
            }
        }
        return 0;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done action closes the keyboard and consumes the event; other actions go unhandled.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            releaseFocus();
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(LegalEditText legalEditText, boolean hasFoucus) {
        if (legalEditText != null && onStreamServerFragmentCallBack != null) {
            onStreamServerFragmentCallBack.onFocusChange(legalEditText, hasFoucus);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nulling the dialog makes the next chooseDialog build a new one for the current activity.
        if (chooseDialog != null) {
            chooseDialog.dimiss();
            chooseDialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The lists are dropped with the view and rebuilt by initPriorityView in the next
        // onCreateView.
        if (networkStrList != null) {
            networkStrList.clear();
            networkStrList = null;
        }
        if (networkValueList != null) {
            networkValueList.clear();
            networkValueList = null;
        }
    }

    public abstract int getLayoutId();

    public abstract void restoreInitData(NmdBoxLiving box);

    /**
     * Implemented by the host to receive form changes, key and URL events, focus changes and view
     * clicks from the fragment.
     */
    public interface OnStreamServerFragmentCallBack {
        enum ClickViewType {
            VIEW_ORIENTATION
        }

        void OnNotify(NmdBoxLiving nmdBoxLiving);

        void OnKey(int flag, String text);

        void OnUrl(int flag, String text);

        void onFocusChange(LegalEditText legalEditText, boolean hasFoucus);

        void OnClickView(int textViewId, ClickViewType type);
    }
}
