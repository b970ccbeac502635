/*
 * Loop-recording settings screen for one box: USB and SD recording options, video file type, loop
 * duration, root folder and file prefix. On the first update, upDateViewByData fills the controls
 * from the box's stored record, and it fills them again on every update while the box reports
 * recording, when editing is also locked. Choices from the parameter dialog and edits in the two
 * text fields change the SelectObject fields and call checkLegality, which enables Done only for a
 * legal record that differs from the loaded one. Done, or a confirmed hint dialog, sends the form
 * through mbiz.setRecord, and the result messages handled in handleMessage show a toast or a
 * warning and close the screen on success.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxRecord;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SelectObject;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.biz.BizSettingBase;
import com.lanlefen.ultrastream.ui.biz.BizSettingRecordConf;
import com.lanlefen.ultrastream.ui.view.LegalEditText;
import com.lanlefen.ultrastream.ui.view.RulePromptView;
import com.lanlefen.ultrastream.ui.view.StopRecLiveView;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamerDialog;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.UiUtil;
import com.lanlefen.ultrastream.utils.Utils;

public class SettingRecordConfActivity extends SettingBaseActivity implements View.OnClickListener, LegalEditText.OnLegalListener, ChooseParamerDialog.OnChooseParamerCallBack {

    /**
     * Business helper that owns the box entity, the chooser dialog, the bitrate used for size
     * estimates and the calls that send or stop recording.
     */
    private BizSettingRecordConf mbiz;

    private View contentLayout;
    private StopRecLiveView mWarningTV;
    private TextView mSetRecDiskTV;
    private TextView mSetRecSdTV;
    private TextView mSetVideoTypeTV;
    private TextView mLoopRecTimeTV;


    private LegalEditText mRootFoldET;
    private LegalEditText mFilePrefixET;

    protected RulePromptView rulePromptView ;
    private TextView  rightDone;

    /**
     * Current choice for each selector: value is what setRecord sends, pos preselects the chooser
     * row, and name is the label shown.
     */
    private SelectObject usbOptionSelect;
    private SelectObject sdOptionSelect;
    private SelectObject videoTypeSelect;
    private SelectObject timeUnitSelect;
    /**
     * Record loaded from the box; it is the baseline that Done compares against and the source of
     * the original SD option.
     */
    private NmdBoxRecord  initRecControl;
    /**
     * Box capabilities: it supplies the file type and time unit lists and is passed to every
     * chooser dialog.
     */
    private NmdBoxInfo boxInfo;

    @Override
    protected void initData() {
        mbiz= new BizSettingRecordConf(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_record_config_activity);
        initTitle();
        initPageUi();
        rulePromptView = findViewById(R.id.rule_prompt_view);
        // The prompt area starts empty and shows a field's rule only while that field has focus.
        rulePromptView.showRulePrompt("");
    }

    private void  initTitle(){
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        TextView  title = findViewById(R.id.middle_title);
        title.setText(R.string.setting_general_looprecord);

        rightDone = findViewById(R.id.right_cancle_tv);
        rightDone.setText(R.string.activity_done);
        rightDone.setOnClickListener(this);
        // Done starts disabled, and only checkLegality turns it on.
        rightDone.setEnabled(false);

    }

    private void  initPageUi (){
        contentLayout = findViewById(R.id.content_ll);
        contentLayout.setOnClickListener(this);
        mWarningTV =  findViewById(R.id.worning_tv);
        mWarningTV.setOnClickListener(this);
        mSetRecDiskTV = findViewById(R.id.set_u_disk_rec);
        mSetRecDiskTV.setOnClickListener(this);
        mSetRecSdTV = findViewById(R.id.set_sd_rec);
        mSetRecSdTV.setOnClickListener(this);
        mSetVideoTypeTV = findViewById(R.id.set_video_type);
        mSetVideoTypeTV.setOnClickListener(this);
        mLoopRecTimeTV = findViewById(R.id.set_rec_loop_time);
        mLoopRecTimeTV.setOnClickListener(this);

        mRootFoldET = findViewById(R.id.root_fold_path);
        mRootFoldET.setTitle(getString(R.string.looprecord_file_path));
        mRootFoldET.setRulePrompt(getString(R.string.looprecord_file_path_legal_note));
        mRootFoldET.setMaxLength(32);
        // NEXT lets onEditorAction move focus from the root folder field to the prefix field.
        mRootFoldET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mRootFoldET.setEnabledEdit(true);
        mRootFoldET.setOnLegalListener(this);

        mFilePrefixET = findViewById(R.id.rec_file_prefix);
        mFilePrefixET.setTitle(getString(R.string.looprecord_file_prefix));
        mFilePrefixET.setRulePrompt(getString(R.string.setting_legal_server_name_note));
        mFilePrefixET.setMaxLength(32);
        mFilePrefixET.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mFilePrefixET.setEnabledEdit(true);
        mFilePrefixET.setOnLegalListener(this);
    }

    @Override
    protected boolean upDateViewByData() {
        BoxEntity  box = mbiz.getBox();
        NmdBoxSetting  infosetting = box.getInfosetting();
        // While recording, the chooser is closed, the controls are locked and isFirst is set, so
        // the block below reloads the form from the box in this same call and drops any pending
        // edits.
        if (BoxStatus.isRecord(box.getStatus())){
            contentLayout.setPadding(0,0,0,0);
            mWarningTV.setTextEnableStop(getString(R.string.remote_is_recording), true);
            mbiz.closeChooseDialog();
            setEnableAction(false);
            isFirst =true;
        }else {
            contentLayout.setPadding(0, UiUtil.getInstance().dimenToPx(R.dimen.length_10dp),0,0);
            mWarningTV.setTextEnableStop("", true);
            setEnableAction(true);
        }

        // A hint dialog for the USB loop-recording code stays open across ordinary updates and is
        // closed only when the form reloads; without that code, hideHintDialog always runs.
        boolean isShow = checkHintDialog("biz.set.usb.loop.recording");
        if (isShow){
            if (isFirst)hideHintDialog();
        }else {
            hideHintDialog();
        }
        if (isFirst){
            // Bitrate from the box settings, kept in mbiz for every later size estimate and for
            // the value sent with setRecord.
            mbiz.setCurMbps(mbiz.getMbps(infosetting));
            isFirst=false;
            boxInfo = box.getInfobox();
            initRecControl = infosetting.getRecord();
            usbOptionSelect = SelectObject.getCurSelectName(mbiz.getUsbOption(),initRecControl.getUsbOption());
            mSetRecDiskTV.setText(usbOptionSelect.name);
            sdOptionSelect = SelectObject.getCurSelectName( mbiz.getSdOption(),initRecControl.getSdOption());
            mSetRecSdTV.setText(sdOptionSelect.name);
            videoTypeSelect = SelectObject.getCurSelectName(boxInfo.getFileExt(),initRecControl.getFileExt());
            mSetVideoTypeTV.setText(videoTypeSelect.name);
            timeUnitSelect  =  SelectObject.getCurSelectName( boxInfo.getTimeUnit(),initRecControl.getTimeUnit());
            // Estimated file size comes from current Mbps times the duration value times 60; for
            // example 4.0 and 10 give 2400.0 for getRecFileSize.
            mLoopRecTimeTV.setText(String.format(getString(R.string.looprecord_time_unit),""+timeUnitSelect.value,
                    Utils.getRecFileSize(mbiz.getCurMbps()*timeUnitSelect.value*60.0F)));

            // The init string is the baseline OnLegal compares against, returning 0 while the text
            // still matches it.
            mRootFoldET.setInitString(initRecControl.getRootFold());
            mRootFoldET.setContent(initRecControl.getRootFold());
            mFilePrefixET.setInitString(initRecControl.getFilePrefix());
            mFilePrefixET.setContent(initRecControl.getFilePrefix());
        }
        return true;
    }

    /**
     * Disabling also drops focus and clears the rule prompt, so no keyboard or hint is left on a
     * locked field.
     */
    private void  setEnableAction (boolean enableAction){
        mSetRecSdTV.setEnabled(enableAction);
        mSetRecDiskTV.setEnabled(enableAction);
        mSetVideoTypeTV.setEnabled(enableAction);
        mLoopRecTimeTV.setEnabled(enableAction);
        mRootFoldET.setEnabledEdit(enableAction);
        mFilePrefixET.setEnabledEdit(enableAction);
        if (!enableAction){
            releaseFocus();
            rulePromptView.showRulePrompt("");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1007 carries a HintDialogBean; a null bean or an unknown code breaks out to the
        // superclass handler.
        switch (msg.what){
            case 1007:
                HintDialogBean  hintDialogBean = (HintDialogBean)msg.getData().getSerializable("key.hint.dialog.bean");
                if (hintDialogBean!=null){
                    String cude =hintDialogBean.getCode();
                    if ("biz.set.usb.loop.recording".equals(cude)){
                        // Confirming the USB loop-recording hint sends the current form, with the
                        // same size value as Done but the last flag false.
                        mbiz.setRecord(usbOptionSelect.value,sdOptionSelect.value,videoTypeSelect.value,timeUnitSelect.value,
                                (int) (mbiz.getCurMbps()*timeUnitSelect.value*60),mFilePrefixET.getContent(),mRootFoldET.getContent(),false);
                        return  true;
                    }else if ("device.warning.stop.record".equals(cude)) {
                        // Confirming the stop-record warning passes the dialog's own message, with
                        // false where the stop button passes true.
                        mbiz.stopRecord(hintDialogBean.getMessage(),false);
                        return  true;
                    }

                }
                break;
            case 1104:
                hideHintDialog();
                return  true;
            case BizSettingBase.MSG_SETTING_RESULT_ERROR:
                // -33: loop duration rejected by the device
                if (msg.arg2== -33){
                    // The warning shows the limit text formatted with the chosen duration value.
                    mbiz.showWarningDialog("looprecord_loop_duration_limit2", String.format(getString(R.string.looprecord_loop_duration_limit2),""+timeUnitSelect.value));
                }else {
                    setDeviceFailToast(msg.arg2);
                }
                return  true;
            case BizSettingBase.MSG_SETTING_RESULT_SUCCESS:
                setDeviceSuccessToast();
                finish();
                return true;
        }
        return super.handleMessage(msg);
    }


    @Override
    public void onClick(View v) {
        // Focus is released before any action, so the keyboard is hidden and neither text field
        // keeps focus.
        releaseFocus();
        int id = v.getId();
        if (id==R.id.left_back_iv){
            finish();
        }else  if (id==R.id.set_u_disk_rec){
            // Chooser types are 11 for USB, 12 for SD, 14 for video type and 13 for duration;
            // OnChooseParamerCallBack switches on the same numbers, so they must stay in step.
            mbiz.chooseParemer(11,usbOptionSelect.pos,boxInfo,getString(R.string.looprecord_u),this);
        }else  if (id==R.id.set_sd_rec){
            mbiz.chooseParemer(12,sdOptionSelect.pos,boxInfo,getString(R.string.looprecord_sd),this);
        }else  if (id==R.id.set_video_type){
            mbiz.chooseParemer(14,videoTypeSelect.pos,boxInfo,getString(R.string.looprecord_video_type),this);
        }else  if (id==R.id.set_rec_loop_time){
            mbiz.chooseParemer(13,timeUnitSelect.pos,boxInfo,getString(R.string.looprecord_loop_duration),this);
        }else  if (id==R.id.worning_stop){
            // The stop button builds a bare Message with arg1 0 and passes true as the flag.
            Message  msg =new Message();
            msg.arg1 = 0;
            mbiz.stopRecord(msg,true);
        }else if (id==R.id.right_cancle_tv){
            AndroidUtil.hideSoftInputFromWindow(this);
            if (mRootFoldET == null){
                return;
            }
            boolean isReChangoEnable = false;
            // The flag is set only when SD is newly switched to value 2: an original 1 changed to
            // 2 gives true, while an original 2 gives false.
            if (sdOptionSelect.value!= initRecControl.getSdOption() && sdOptionSelect.value==2){
                isReChangoEnable = true;
            }
             mbiz.setRecord(usbOptionSelect.value,sdOptionSelect.value,videoTypeSelect.value,timeUnitSelect.value,
                     (int) (mbiz.getCurMbps()*timeUnitSelect.value*60),mFilePrefixET.getContent(),mRootFoldET.getContent(),isReChangoEnable);
        }
    }

    @Override
    public void OnChooseParamerCallBack(boolean isSelect, ChooseParamBean selectBean) {
        if (isSelect){
            switch (selectBean.getType()){
                case 11:
                    usbOptionSelect.name = selectBean.getSelectString();
                    usbOptionSelect.value = selectBean.getSelectValue();
                    usbOptionSelect.pos = selectBean.getPosition();
                    mSetRecDiskTV.setText(usbOptionSelect.name);
                    break;
                case 12:
                    sdOptionSelect.name = selectBean.getSelectString();
                    sdOptionSelect.value = selectBean.getSelectValue();
                    sdOptionSelect.pos = selectBean.getPosition();
                    mSetRecSdTV.setText(sdOptionSelect.name);
                    break;
                case 13:
                    timeUnitSelect.name = selectBean.getSelectString();
                    timeUnitSelect.value = selectBean.getSelectValue();
                    timeUnitSelect.pos = selectBean.getPosition();
                    // The duration label shows only the chosen name here, not the size estimate
                    // that upDateViewByData formats.
                    mLoopRecTimeTV.setText(timeUnitSelect.name);
                    break;
                case 14:
                    videoTypeSelect.name = selectBean.getSelectString();
                    videoTypeSelect.value = selectBean.getSelectValue();
                    videoTypeSelect.pos = selectBean.getPosition();
                    mSetVideoTypeTV.setText(videoTypeSelect.name);
                    break;
            }
            checkLegality();
        }
    }
    /**
     * Returns early before the first load, when the selections are still null, since OnLegal can
     * call it before then. A fresh record is built from trimmed text, and Done is enabled only if
     * it is legal and not equal to initRecControl, so undoing every change disables Done again.
     */
    private void  checkLegality (){
        if (usbOptionSelect == null){
            return;
        }
        NmdBoxRecord  nmdBoxRecord = new NmdBoxRecord();
        nmdBoxRecord.setUsbOption(usbOptionSelect.value);
        nmdBoxRecord.setSdOption(sdOptionSelect.value);
        nmdBoxRecord.setFileExt(videoTypeSelect.value);
        nmdBoxRecord.setRootFold(mRootFoldET.getContent().trim());
        nmdBoxRecord.setFilePrefix(mFilePrefixET.getContent().trim());
        nmdBoxRecord.setTimeUnit(timeUnitSelect.value);
        rightDone.setEnabled(nmdBoxRecord.isLegal()&&!nmdBoxRecord.equals(initRecControl));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
        // References to box data are cleared after mbiz has released its own resources.
        initRecControl =null;
        boxInfo=null;

    }

    @Override
    public int OnLegal(LegalEditText editText, boolean hasFocus) {
        int id = editText.getId();
        if (id== R.id.root_fold_path || id==R.id.rec_file_prefix){
            String  content =editText.getContent();
            if (!hasFocus&& Utils.isStartOrEndWithSpace(content)){
                content=content.trim();
                editText.setContent(content);
            }
            checkLegality();
            if (content.equals(editText.getInitString())){
                return  0;
            }else  if (id == R.id.root_fold_path && NmdBoxRecord.isRootFoldLegal(content) ){
                return 1;
            }else  if (id == R.id.rec_file_prefix&& NmdBoxRecord.isFilePrefixLegal(content) ){
                return 1;
            }else {
                return 2;
            }
        }else {
            return  2;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                if (v == mRootFoldET.getEditText()){
                    mFilePrefixET.getEditText().requestFocus();
                    return true;
                }
                // otherwise handled like IME_ACTION_DONE
            case EditorInfo.IME_ACTION_DONE:
                releaseFocus();
                return true;
            default:
                return false;

        }
    }

    @Override
    public void onFocusChange(LegalEditText editText, boolean hasFocus) {
        if (hasFocus){
            showRulePromptET = editText;
            rulePromptView.showRulePrompt(showRulePromptET.getRulePrompt());
        }else {
            if (showRulePromptET==null||editText==showRulePromptET){
                rulePromptView.showRulePrompt("");
        }

        }
    }

    private LegalEditText  showRulePromptET;

    public void releaseFocus(){
        // Skipped once the activity is finishing or destroyed, since focus and the keyboard no
        // longer matter.
        if (isFinishing()||isDestroyed()){
            return;
        }
        AndroidUtil.hideSoftInputFromWindow(this);
        // Giving focus to the content layout takes it away from both text fields.
        if (contentLayout!=null) contentLayout.requestFocus();
    }



}
