/*
 * Shows a searchable, side-bar-indexed list of choices and returns the one the user picks to the
 * calling activity. The SelectBean passed in under "key_login_result_data" decides, through its
 * type, the title, the list that BizSelectTimeZone supplies and the tip text. The list is built
 * when the base class calls upDateViewByData, or when message 1011 arrives. Typing in the search
 * box filters the adapter. Tapping an item sends the chosen bean back under the same key with
 * RESULT_OK, and the back arrow sends RESULT_CANCELED.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.view.ClearEditText;
import com.lanlefen.nlib.view.SideBar;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SelectBean;
import com.lanlefen.ultrastream.ui.adapter.SelectAdapter;
import com.lanlefen.ultrastream.ui.biz.BizSelectTimeZone;

import java.util.ArrayList;

public class SelectActivity extends SettingBaseActivity implements View.OnClickListener , TextWatcher, SelectAdapter.OnSelectClickListener, View.OnFocusChangeListener {
    private BizSelectTimeZone mBiz;
    private TextView mSelectTipText, mCurrentSelectText;
    private ListView mTimeZoneList;
    private SelectAdapter mAdapter;

    private ClearEditText searchET;
    private TextView searchHint;
    private SelectBean selectBean;//从其他页面传过来的参数 用来判断时区列表 时间服务器列表等

    private SideBar mSideBar;

    @Override
    protected void initData() {
        mBiz = new BizSelectTimeZone(SelectActivity.this);
        // initTitle and upDateViewByData both read this bean's type, so it must be loaded here,
        // before initView runs; OnSelectClick later writes the chosen bean back under this same
        // key.
        selectBean = (SelectBean) getIntent().getSerializableExtra("key_login_result_data");
    }

    @Override
    protected void initView() {
        setContentView(R.layout.select_activity_layout);
        initTitle();
        mSelectTipText = (TextView) findViewById(R.id.select_tip_tv);
        mCurrentSelectText = (TextView) findViewById(R.id.current_select_tv);

        mTimeZoneList = (ListView) findViewById(R.id.select_lv);
        mAdapter =new SelectAdapter(this);
        mAdapter.setOnSelectClickListener(this);
        mTimeZoneList.setAdapter(mAdapter);

        searchHint = findViewById(R.id.search_hint_middle_text);
        searchET = findViewById(R.id.search_select_cet);
        searchET.addTextChangedListener(this);
        searchET.setOnFocusChangeListener(this);

        initSideBar();

    }

    private void initTitle(){
        findViewById(R.id.left_back_iv).setOnClickListener(this);
        String title = getString(R.string.select);
        // Any type other than 4, 0, 1 or 2 keeps the generic "select" title set just above.
        switch (selectBean.getType()){
            case 4:
                title = getString(R.string.resstream_io_select_server);
                break;
            case 0:
                title = getString(R.string.setting_general_time_zone);
                break;
            case 1:
                title = getString(R.string.twitch_select_server);
                break;
            case 2:
                title = getString(R.string.youtobe_select_server);
                break;
        }

        TextView  middleTitle = (TextView) findViewById(R.id.middle_title);
        middleTitle.setText(title);
    }

    private void initSideBar() {
        mSideBar = findViewById(R.id.select_side_bar);
        // The popup is inflated without a parent so the side bar can show it on its own; its
        // position_text child is the label the side bar updates.
        View mPupularView = LayoutInflater.from(this).inflate(R.layout.side_bar_middle_text_view, null);
        TextView mPopTopTextView = mPupularView.findViewById(R.id.position_text);
        mSideBar.setTextView(mPopTopTextView);
        mSideBar.setPopView(mPupularView);
        // Binding the list lets the side bar scroll it when the user touches an index entry.
        mSideBar.setListView(mTimeZoneList);

    }

    @Override
    protected boolean upDateViewByData() {
        // while living, only the time zone list stays open
        if (BoxStatus.isLiving(mBiz.getBox().getStatus()) && selectBean != null&&selectBean.getType()!= 0) {
            finish();
            return true;
        }

        // The list is built only while the inherited isResumed flag is false; once it is set,
        // later refreshes return true without rebuilding the adapter or moving the scroll
        // position.
        if (!isResumed) {
            ArrayList<SelectBean> data = mBiz.getData(selectBean.getType());
            // BizSelectTimeZone matches the incoming bean against the fetched list to find the
            // label of the current choice.
            mCurrentSelectText.setText(BizSelectTimeZone.getCurrentName(data, selectBean));
            switch (selectBean.getType()){
                case 0:
                    mSelectTipText.setText(R.string.select_current_zone);
                    break;
                case 1:
                case 2:
                case 4:
                    mSelectTipText.setText(R.string.select_current_server);
                    break;
            }
            // The same index serves two purposes: the adapter uses it to mark the current entry,
            // and setSelection scrolls the list so that entry is visible.
            int curSelectPos =BizSelectTimeZone.getCurSelectPos(data,selectBean);
            mAdapter.setData(data,curSelectPos);
            mTimeZoneList.setSelection(curSelectPos);
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean result = true;
        switch (message.what) {
            // Message 1011 reruns the same refresh, including the finish-while-living check.
            case 1011:
                upDateViewByData();
                break;
            default:
                result = super.handleMessage(message);
                break;
        }
        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit refilters with the whole current text, so clearing the box hands the filter
        // an empty sequence.
        mAdapter.getFilter().filter(searchET.getText());

    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        if (viewID== R.id.left_back_iv){
            // The unchanged incoming intent goes back with RESULT_CANCELED;
            // SetDeviceDateTimeActivity returns early on any result that is not RESULT_OK, so a
            // cancel changes nothing there.
            setResult(RESULT_CANCELED,getIntent());
            finish();
        }

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        mBiz.onDestroy();
    }

    @Override
    public void OnSelectClick(SelectBean selectBean) {
        Intent intent =getIntent();
        // Reusing the launch intent replaces the original bean under the same key, so the caller
        // reads its reply with the key it used to send the request.
        intent.putExtra("key_login_result_data",selectBean);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.search_select_cet:
                // When focused, the centred hint is hidden and a search icon goes into the left
                // drawable slot. setCompoundDrawables uses the bounds exactly as given, which is
                // why setBounds runs first. Slots 1 to 3 (top, right, bottom) are passed back
                // unchanged.
                if (hasFocus) {
                    searchHint.setVisibility(View.GONE);
                    Drawable img_search = getResources().getDrawable(R.drawable.search);
                    img_search.setBounds(0, 0, img_search.getMinimumWidth(), img_search.getMinimumHeight());
                    searchET.setCompoundDrawables(img_search, searchET.getCompoundDrawables()[1], searchET.getCompoundDrawables()[2], searchET.getCompoundDrawables()[3]);
                    searchET.setHint(R.string.search);
                    searchET.setCursorVisible(true);
                    AndroidUtil.showSoftInputFromWindow(this, searchET);
                } else {
                    // When focus is lost with an empty box, it returns to the centred-hint look
                    // with no icon. If text remains, the icon and inline hint stay so the overlay
                    // does not cover the text.
                    if (TextUtils.isEmpty(searchET.getText())) {
                        searchHint.setVisibility(View.VISIBLE);
                        searchET.setCompoundDrawables(null, searchET.getCompoundDrawables()[1], searchET.getCompoundDrawables()[2], searchET.getCompoundDrawables()[3]);
                        searchET.setHint("");
                    } else {
                        searchHint.setVisibility(View.GONE);
                        Drawable img_search = getResources().getDrawable(R.drawable.search);
                        img_search.setBounds(0, 0, img_search.getMinimumWidth(), img_search.getMinimumHeight());
                        searchET.setCompoundDrawables(img_search, searchET.getCompoundDrawables()[1], searchET.getCompoundDrawables()[2], searchET.getCompoundDrawables()[3]);
                        searchET.setHint(R.string.search);
                    }
                    searchET.setCursorVisible(false);
                }
                // The focus change is passed on to the ClearEditText's own onFocusChange, so its
                // handling still runs alongside this one.
                searchET.onFocusChange(v, hasFocus);
                break;
        }

    }
}
