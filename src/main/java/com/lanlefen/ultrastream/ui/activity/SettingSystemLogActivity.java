/*
 * Shows the system log list with pull-to-refresh, automatic load-more, an edit mode for
 * multi-selection, and deletion of selected or single entries. Loading and deleting run in the biz
 * object, which reports back through numbered messages to handleMessage. The handlers then move
 * new or deleted entries into the adapter and close the refresh or load indicators. Selection
 * changes and single-item deletes come from SystemLogView through a static callback, registered
 * only between onResume and onPause. The no-data placeholder is shown at start and then toggled by
 * item count on each selection change.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.adapter.SettingSystemLogAdapter;
import com.lanlefen.ultrastream.ui.biz.BizSettingSystemLog;
import com.lanlefen.ultrastream.ui.view.SystemLogView;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.ui.view.tkrefreshlayout.RefreshListenerAdapter;
import com.lanlefen.ultrastream.ui.view.tkrefreshlayout.TwinklingRefreshLayout;
import com.lanlefen.ultrastream.ui.view.tkrefreshlayout.footer.LoadingMoreView;
import com.lanlefen.ultrastream.ui.view.tkrefreshlayout.header.RefreshView;

import java.util.ArrayList;

public class SettingSystemLogActivity extends SettingBaseActivity implements View.OnClickListener, SystemLogView.OnSystemLogViewCallBack {
    private BizSettingSystemLog mbiz;
    private SettingSystemLogAdapter mAdapter;
    private TwinklingRefreshLayout logRefreshLayout;
    private TextView titleRightView;
    private View backView;
    private View refreshGapView;
    private RefreshView refreshHeadView;
    private ListView systemLogList;
    private TextView deleteView;
    private TextView selectAllView;
    private TextView loadingCount;
    private View noDataView;

    @Override
    protected void initData() {
        mbiz = new BizSettingSystemLog(this);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.setting_system_log_activity);
        initTitle();
        initList();
        initDelete();
        initRefreshLayout();
    }

    /**
     * Select-all and delete stay hidden until edit mode is entered from the title button.
     */
    private void initDelete() {
        selectAllView = (TextView) findViewById(R.id.system_log_action_select_all);
        selectAllView.setOnClickListener(this);
        selectAllView.setVisibility(View.GONE);
        deleteView = (TextView) findViewById(R.id.system_log_action_delete);
        deleteView.setOnClickListener(this);
        deleteView.setVisibility(View.GONE);
    }

    private void initRefreshLayout() {
        refreshGapView = findViewById(R.id.refresh_gap_view);
        loadingCount = (TextView) findViewById(R.id.system_log_loading_count);
        logRefreshLayout = (TwinklingRefreshLayout) findViewById(R.id.setting_system_log_refresh_layout);

        // Kept in a field so that message 2002 can write the refreshed entry count into the
        // header.
        refreshHeadView = new RefreshView(this);
        logRefreshLayout.setHeaderView(refreshHeadView);// 下拉刷新
        logRefreshLayout.setBottomView(new LoadingMoreView(this)); // 上拉加载
        logRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // The gap view is hidden while refreshing and shown again by messages 2001 and
                // 2203.
                refreshGapView.setVisibility(View.GONE);
                mbiz.refreshSystemLog();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                mbiz.loadingSystemLog();
            }

            @Override
            public void onFinishLoadMore() {
                super.onFinishLoadMore();
                // Appends the batch the biz has loaded and shows its count text.
                mAdapter.addLoadingData(mbiz.getLoadingSystemLogMsgBeans());
                loadingCount.setText(mbiz.getLoadingCount());
            }

            @Override
            public void onRefreshCanceled() {
                super.onRefreshCanceled();
                LogUtil.d("");
            }

            @Override
            public void onLoadmoreCanceled() {
                super.onLoadmoreCanceled();
                LogUtil.d("");
            }
        });

        logRefreshLayout.setAutoLoadMore(true); // 开启滑动自动加载
        logRefreshLayout.startRefresh(); // 自动刷新

    }

    private void initTitle() {
        backView = findViewById(R.id.left_back_iv);
        backView.setOnClickListener(this);
        ((TextView) findViewById(R.id.middle_title)).setText(R.string.setting_system_log);
        // The right title button toggles edit mode; its label switches between edit and cancel.
        titleRightView = (TextView) findViewById(R.id.right_cancle_tv);
        titleRightView.setText(R.string.system_edit);
        titleRightView.setOnClickListener(this);
    }

    private void initList() {
        mAdapter = new SettingSystemLogAdapter();
        systemLogList = (ListView) findViewById(R.id.setting_system_log_list);
        systemLogList.setAdapter(mAdapter);

        // The placeholder is shown before any data arrives; onSelectChannged hides it once the
        // adapter has items.
        showNoDataView();
    }

    @Override
    protected boolean upDateViewByData() {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Only the dialog with the log-delete code triggers a delete through the biz; any
            // other code falls through to the base class.
            case 1007: // 删除提示弹窗确认
                HintDialogBean bean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (bean != null && "biz.set.delete.system.log".equals(bean.getCode())) {
                    mbiz.delete();
                    return true;
                }
                break;
            // Closing that dialog without deleting closes any swiped-open item.
            case 1008: // 删除提示弹窗关闭
                bean = (HintDialogBean) msg.getData().getSerializable("key.hint.dialog.bean");
                if (bean != null && "biz.set.delete.system.log".equals(bean.getCode())) {
                    SystemLogView.closeOpend();
                    return true;
                }
                break;
            case 2002: // 刷新成功
                // The header count is set before the fresh entries are added to the adapter.
                refreshHeadView.setRefreshCountText(mbiz.getRefreshCount());
                mAdapter.addRefreshData(mbiz.getRefreshSystemLogMsgBeans());
                return true;
            case 2300: // 删除成功
                // Deleted ids are removed from the adapter. In edit mode the screen then leaves
                // edit mode; otherwise the open item is closed and the list is redrawn. This case
                // breaks, so the base class also gets the message.
                hideWaitDialog();
                mAdapter.clearDelete(mbiz.getDeletedMsgIds());
                if (mAdapter.isCanSelected()) updateNSelectDataView();
                else {
                    SystemLogView.closeOpend();
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case 2203:
                // Ends both indicators and brings back the gap view.
                logRefreshLayout.finishLoadmore();
                logRefreshLayout.finishRefreshing();
                refreshGapView.setVisibility(View.VISIBLE);
                return true;
            case 2001:
                logRefreshLayout.finishRefreshing();
                refreshGapView.setVisibility(View.VISIBLE);
                return true;
            case 2003:
                // Ends refreshing but leaves the gap view as it is.
                logRefreshLayout.finishRefreshing();
                return true;
            case 2100: // 开始加载
                loadingCount.setVisibility(View.VISIBLE);
                return true;
            case 2101: // 停止加载
                loadingCount.setVisibility(View.GONE);
                return true;
            case 2102: // 加载完成
                logRefreshLayout.finishLoadmore();
                return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SystemLogView holds the callback statically, so it is set only while this screen is in
        // front and cleared again in onPause.
        SystemLogView.setOnSystemLogViewCallBack(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SystemLogView.setOnSystemLogViewCallBack(null);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.left_back_iv) {
            // Back leaves through the biz with code 100 instead of calling finish directly.
            mbiz.finishSelf(100);
        } else if (id == R.id.right_cancle_tv) {
            // Toggles edit mode; leaving it hides select-all and delete and shows the back button
            // again.
            if (mAdapter.isCanSelected()) {
                updateNSelectDataView();
            } else {
                updateCanSelectView();
            }
        } else if (id == R.id.system_log_action_select_all) {
            mAdapter.selectAllOrNone();
        } else if (id == R.id.system_log_action_delete) {
            // Deletes every id currently selected in SystemLogView.
            mbiz.delete(SystemLogView.getSelectedMsgIds());
        }
    }

    private void updateCanSelectView() {
        // Back is made INVISIBLE rather than GONE, so it keeps its space in the title while the
        // right button reads cancel.
        backView.setVisibility(View.INVISIBLE);
        mAdapter.setCanSelected(true);
        titleRightView.setText(R.string.cancel);
        selectAllView.setVisibility(View.VISIBLE);
        deleteView.setVisibility(View.VISIBLE);
    }

    private void updateNSelectDataView() {
        backView.setVisibility(View.VISIBLE);
        mAdapter.setCanSelected(false);
        titleRightView.setText(R.string.system_edit);
        selectAllView.setVisibility(View.GONE);
        deleteView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mbiz.onDestroy();
    }

    @Override
    public void onSelectChannged(ArrayList<Long> selectedMsgIds) {
        // Delete is enabled only with at least one selection, and select-all only with at least
        // one item. The label offers deselect when every item is selected: 5 items with 5 selected
        // gives deselect, with 2 selected gives select all. With no items both counts are 0, so
        // the label also reads deselect while the button is disabled.
        int selectedSize = selectedMsgIds.size();
        int itemCount = mAdapter.getCount();
        deleteView.setEnabled(selectedSize != 0);
        selectAllView.setEnabled(itemCount != 0);
        selectAllView.setText(itemCount == selectedSize ? R.string.system_log_deselect : R.string.system_log_select_all);

        if (itemCount != 0) {
            hideNoDataView();
        } else {
            showNoDataView();
        }
    }

    @Override
    public void onClickDelete(long selectedMsgId) {
        // Deletes one entry by the id that SystemLogView passes.
        mbiz.delete(selectedMsgId);
    }

    private void hideNoDataView() {
        // Does nothing until showNoDataView has run once and kept the placeholder.
        if (noDataView == null) {
            return;
        }
        noDataView.setVisibility(View.GONE);
    }

    private void showNoDataView() {
        // The first call makes the no_data_vs view visible and only then looks up main_no_wifi and
        // keeps it; later calls just show the kept view.
        if (noDataView == null) {
            findViewById(R.id.no_data_vs).setVisibility(View.VISIBLE);
            noDataView = findViewById(R.id.main_no_wifi);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }
}
