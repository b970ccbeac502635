/*
 * A system-log list row that slides left under the finger to reveal a delete button, and in
 * multi-select mode toggles selection when tapped. Touch events shift the inner item view through
 * moveStep, and on release open or close start a runnable that repeats every 5 ms and steps
 * currentStep toward maxWidth or zero. Static fields shared by every row (openId, moveId, the
 * selected ids, the select mode and the callback) coordinate the rows through local broadcasts, so
 * pressing one row closes the others. setUpdateData must run before touch or window-visibility
 * events, because both read currentData.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.SystemLogMsgBean;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.util.ArrayList;

//系统日志列表Item，带左滑删除功能
public class SystemLogView extends RelativeLayout implements View.OnClickListener {
    /**
     * Sent on every ACTION_DOWN and by closeOpend; each receiving row closes unless its id equals
     * moveId.
     */
    public static final String MOVE_SYSTEM_LOG_ITEM_START = "move_system_log_item_start";// 开始移动
    /**
     * Sent by open(); visible rows whose id differs from openId close.
     */
    private static final String OPEN_SYSTEM_LOG_ITEM = "open_system_log_item";
    /**
     * Sent on release; this class registers no receiver for it.
     */
    public static final String MOVE_SYSTEM_LOG_ITEM_STOP = "move_system_log_item_stop";// 停止移动

    /**
     * 列表Item是否可以多选
     */
    private static boolean canSelected;

    /**
     * Shared by all rows; when null, deletes and selection changes are not reported.
     */
    private static OnSystemLogViewCallBack onSystemLogViewCallBack;
    /**
     * 当前模式可多选的先中消息的Id
     */
    private static ArrayList<Long> selectedMsgIds = new ArrayList<>();

    /**
     * 当前处于打开状态的Item id
     */
    private static long openId = -1;

    /**
     * 当前用户拉动了的Item id
     */
    private static long moveId = -1;

    private View deleteTextView;
    private TextView logTypeTextView, logMessgae, logTime;
    private View itemView, itemClickView, logisRead;
    private SwitchButton selectedView;

    /**
     * 菜单是否处于打开状态
     */
    private boolean isOpen = false;

    /**
     * Raw screen coordinates where the gesture started, reset once the drag passes the 10 px
     * threshold.
     */
    private float startX = 0;
    private float startY = 0;
    /**
     * Start minus current position, so a positive dix means the finger moved left; dix is still
     * read after release to pick the snap direction.
     */
    private float dix = 0;
    private float diy = 0;
    /**
     * True once this gesture has moved more than 10 px horizontally.
     */
    private boolean moved = false;
    /**
     * Width of the delete menu in px, computed once from 90 dp for all rows.
     */
    private static final int maxWidth = AndroidUtil.dip2px(StreamArtApplication.getContext(), 90);// 左滑菜单的宽度
    /**
     * Pixels removed per close tick, set to a tenth of the offset when close(false) starts.
     */
    private int dclosewidth = 1;

    /**
     * Each tick lowers currentStep by dclosewidth, clamped at 0, and reposts itself until it
     * reaches 0; for example an offset of 150 gives steps of 15 and closes in 10 ticks. When
     * dclosewidth is 0 (offset under 10) it jumps straight to 0.
     */
    private Runnable postMoveClose = new Runnable() {

        @Override
        public void run() {
            int _maxDist = dclosewidth;
            int workWidth = 0;
            if (_maxDist > 0) {
                workWidth = currentStep - dclosewidth;
                if (workWidth < 0) {
                    workWidth = 0;
                }
            } else {
                workWidth = 0;
            }
            moveStep(workWidth);
            if (workWidth != 0) {
                postDelayed(postMoveClose, 5);
            }
        }
    };

    /**
     * Moves currentStep toward maxWidth by dopenwidth from whichever side it is on, clamping so it
     * never overshoots, and reposts every 5 ms until the two are equal.
     */
    private Runnable postMoveOpen = new Runnable() {

        @Override
        public void run() {
            int workWidth = 0;
            if (currentStep > maxWidth) {
                workWidth = currentStep - dopenwidth;
                if (workWidth < maxWidth) {
                    workWidth = maxWidth;
                }
            } else if (currentStep < maxWidth) {
                workWidth = currentStep + dopenwidth;
                if (workWidth > maxWidth) {
                    workWidth = maxWidth;
                }
            } else {
                workWidth = maxWidth;
            }
            moveStep(workWidth);
            if (workWidth != maxWidth) {
                postDelayed(postMoveOpen, 5);
            }
        }
    };

    private int dopenwidth = 1;
    private SystemLogMsgBean currentData;
    /**
     * Current leftward offset of itemView in px, kept between 0 and three times maxWidth by
     * moveStep.
     */
    private int currentStep = 0;

    public SystemLogView(Context context) {
        super(context);
        initView(context);
    }

    public SystemLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SystemLogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Icon set here is a 13dp default; setUpdateData replaces it with the bean's own drawable
     * sized to its minimum bounds.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.system_log_list_item, this, true);

        deleteTextView = findViewById(R.id.system_log_delete_text);
        deleteTextView.setOnClickListener(this);

        itemView = findViewById(R.id.system_log_item);

        itemClickView = findViewById(R.id.system_log_item_select);
        itemClickView.setOnClickListener(this);

        selectedView = (SwitchButton) findViewById(R.id.system_log_selected);

        logTypeTextView = (TextView) findViewById(R.id.system_log_type_tv);

        Drawable drawable = context.getResources().getDrawable(R.drawable.setting_warning_2);
        int drawableSize = UiUtil.getInstance().dimenToPx(R.dimen.length_13dp);
        drawable.setBounds(0, 0, drawableSize, drawableSize);
        logTypeTextView.setCompoundDrawables(drawable, null, null, null);

        logisRead = findViewById(R.id.system_log_isread);

        logMessgae = (TextView) findViewById(R.id.system_log_msg);
        logTime = (TextView) findViewById(R.id.system_log_msgtime);
    }

    /**
     * In select mode the checkbox and click overlay are shown and the row is tinted by whether its
     * id is in the shared selection; otherwise both are hidden, so overlay clicks cannot toggle
     * anything. The read marker is shown when isRead() is true and kept INVISIBLE otherwise, so it
     * still takes its space.
     */
    public void setUpdateData(SystemLogMsgBean logMsgBean) {
        currentData = logMsgBean;

        if (canSelected) {
            selectedView.setVisibility(VISIBLE);
            itemClickView.setVisibility(VISIBLE);
            if (selectedMsgIds.contains(logMsgBean.getMsgId())) {
                selectedView.setChecked(true);
                itemView.setBackgroundColor(getResources().getColor(R.color.color_30493b));
            } else {
                selectedView.setChecked(false);
                itemView.setBackgroundColor(getResources().getColor(R.color.color_393939));
            }
        } else {
            selectedView.setVisibility(GONE);
            itemClickView.setVisibility(GONE);
            itemView.setBackgroundColor(getResources().getColor(R.color.color_393939));
        }

        logTypeTextView.setText(logMsgBean.getTitleId());

        Drawable drawable = getContext().getResources().getDrawable(logMsgBean.getMainMsgDrawableId());
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        logTypeTextView.setCompoundDrawables(drawable, null, null, null);

        logisRead.setVisibility(logMsgBean.isRead() ? View.VISIBLE : View.INVISIBLE);
        logMessgae.setText(logMsgBean.getMsg());
        logTime.setText(DateUtil.formatMs2String(logMsgBean.getMsgTime(), "yyyy/MM/dd HH:mm:ss"));
    }

    /**
     * The delete button clears openId before reporting this row's id. The overlay click toggles
     * selection only in select mode, then reports the whole list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.system_log_delete_text:// 点击删除按钮
                openId = -1;
                if (onSystemLogViewCallBack != null) {
                    onSystemLogViewCallBack.onClickDelete(currentData.getMsgId());
                }
                break;
            case R.id.system_log_item_select:// 多选模式下点击Item，切换选中状态
                if (canSelected) {
                    if (selectedMsgIds.contains(currentData.getMsgId())) {
                        // Long.valueOf makes ArrayList.remove(Object) drop the id value; a bare
                        // long would widen-fail to remove(int) and be treated as an index.
                        selectedMsgIds.remove(Long.valueOf(currentData.getMsgId()));
                        selectedView.setChecked(false);
                        itemView.setBackgroundColor(getResources().getColor(R.color.color_393939));
                    } else {
                        selectedMsgIds.add(currentData.getMsgId());
                        selectedView.setChecked(true);
                        itemView.setBackgroundColor(getResources().getColor(R.color.color_30493b));
                    }
                    onSelectChannged();
                }
                break;
        }
    }

    /**
     * Always returns true so this row keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:// 按下时，开始进入拉动状态监听，并且发出广播，要其他item自动关闭
                startX = event.getRawX();
                startY = event.getRawY();
                // Recording this row as moveId before the broadcast stops its own receiver from
                // closing it while every other row closes.
                moveId = currentData.getMsgId();
                Intent moveItemintent = new Intent();
                moveItemintent.setAction(MOVE_SYSTEM_LOG_ITEM_START);
                StreamArtApplication.sendLocalBroadcast(moveItemintent);

                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:// 拉动时，按水平位移移动Item
                dix = startX - event.getRawX();
                diy = startY - event.getRawY();
                if (moved) {
                    // While dragging mostly sideways, the parent is asked not to intercept, so the
                    // list does not scroll during the swipe.
                    if (Math.abs(dix) > Math.abs(diy)) {
                        requestDisallowInterceptTouchEvent(true);
                    }
                    //偏移量取拉动距离的2/3
                    moveStep((isOpen ? maxWidth : 0) + (int) (dix * 0.67));
                } else {
                    // Movement up to 10 px is ignored; crossing it resets the start point so the
                    // offset grows from zero instead of jumping by the threshold.
                    if (Math.abs(dix) > 10) {
                        startX = event.getRawX();
                        startY = event.getRawY();
                        moved = true;
                    }
                }
                break;
            // A leftward release opens once the offset passes 10% of maxWidth, a rightward one
            // only above 90%; with maxWidth 270 px that is past 27 px versus past 243 px.
            default:// 抬起或取消时，取消移动监听，并根据移动距离来决定是全部打开还是全部关闭
                moved = false;
                moveId = -1;
                Intent stopItemIntent = new Intent();
                stopItemIntent.setAction(MOVE_SYSTEM_LOG_ITEM_STOP);
                StreamArtApplication.sendLocalBroadcast(stopItemIntent);
                if (dix > 0) {// 往左滑动
                    if (currentStep > maxWidth * 0.1) {
                        open();
                    } else {
                        close(false);
                    }
                } else {// 往右滑动
                    if (currentStep > maxWidth * 0.9) {
                        open();
                    } else {
                        close(false);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * 关闭左滑菜单
     */
    private void close(boolean shanpClose) {
        isOpen = false;
        if (shanpClose) {
            moveStep(0);
        } else {
            dclosewidth = currentStep / 10;
            postDelayed(postMoveClose, 5);
        }
    }

    /**
     * 打开整个左滑菜单
     */
    private void open() {
        isOpen = true;
        openId = currentData.getMsgId();
        Intent openItemintent = new Intent();
        openItemintent.setAction(OPEN_SYSTEM_LOG_ITEM);
        StreamArtApplication.sendLocalBroadcast(openItemintent);
        // 步长至少为1，否则动画无法到达终点
        dopenwidth = Math.max(1, Math.abs(currentStep - maxWidth) / 10);
        postDelayed(postMoveOpen, 5);
    }

    /**
     * Clamps to 0 through three times maxWidth and returns early when unchanged.
     */
    private void moveStep(int step) {
        if (step < 0) {
            step = 0;
        }
        if (step > maxWidth * 3) {
            step = maxWidth * 3;
        }

        if (currentStep == step) {
            return;
        }
        currentStep = step;

        // Delete is clickable only when fully revealed, but visible whenever any offset exists.
        deleteTextView.setEnabled(currentStep >= maxWidth);
        if (currentStep > 0) {
            deleteTextView.setVisibility(VISIBLE);
        } else {
            deleteTextView.setVisibility(GONE);
        }

        // Positions itemView directly with layout(), keeping its width; a step of 90 places it
        // from -90 to width - 90.
        itemView.layout(-step, itemView.getTop(), itemView.getWidth() - step, itemView.getBottom());
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        try {
            if (visibility == View.VISIBLE) {
                // On becoming visible, every row except the recorded open one snaps shut without
                // animation before listening for broadcasts again; hiding stops listening.
                if (openId == -1 || openId != currentData.getMsgId()) {
                    close(true);
                }
                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction(OPEN_SYSTEM_LOG_ITEM);
                iFilter.addAction(MOVE_SYSTEM_LOG_ITEM_START);
                StreamArtApplication.registerLocalReceiver(mReceiver, iFilter);
            } else {
                StreamArtApplication.unregisterLocalReceiver(mReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Both actions affect only rows whose own visibility is VISIBLE, closing them with animation
     * unless the row is the open one or the one being pressed.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(OPEN_SYSTEM_LOG_ITEM)) {
                if (getVisibility() == View.VISIBLE) {
                    if (openId != currentData.getMsgId()) {
                        close(false);
                    }
                }
            } else if (intent.getAction().equals(MOVE_SYSTEM_LOG_ITEM_START)) {
                if (getVisibility() == View.VISIBLE) {
                    if (moveId != currentData.getMsgId()) {
                        close(false);
                    }
                }
            }
        }
    };

    /**
     * Clears both ids and reuses the start broadcast, so each listening visible row whose id is
     * not -1 animates closed.
     */
    public static void closeOpend() {
        moveId = -1;
        openId = -1;
        Intent moveItemintent = new Intent();
        moveItemintent.setAction(MOVE_SYSTEM_LOG_ITEM_START);
        StreamArtApplication.sendLocalBroadcast(moveItemintent);
    }

    /**
     * Switching mode also empties the selection and notifies the callback; rows show the new mode
     * when next bound.
     */
    public static void setCanSelected(boolean canSelected) {
        SystemLogView.canSelected = canSelected;
        clearAll();
    }

    public static boolean isCanSelected() {
        return canSelected;
    }

    /**
     * 选中所有消息
     *
     * @param msgs
     */
    public static void selectAll(ArrayList<SystemLogMsgBean> msgs) {
        // Replaces the selection with the ids of msgs in list order; an empty list leaves the
        // selection empty.
        selectedMsgIds.clear();
        for (SystemLogMsgBean msg : msgs) {
            selectedMsgIds.add(msg.getMsgId());
        }
        onSelectChannged();
    }

    /**
     * 取消选中所有消息
     */
    public static void clearAll() {
        selectedMsgIds.clear();
        // openId becomes 0, so rows whose id is not 0 snap closed when next shown.
        openId = 0;
        onSelectChannged();
    }

    /**
     * Hands the callback the shared live list, not a copy.
     */
    public static void onSelectChannged() {
        if (onSystemLogViewCallBack != null) {
            onSystemLogViewCallBack.onSelectChannged(selectedMsgIds);
        }
    }

    /**
     * Returns the shared list itself; edits by the caller change what every row treats as
     * selected.
     */
    public static ArrayList<Long> getSelectedMsgIds() {
        return selectedMsgIds;
    }

    public static void setOnSystemLogViewCallBack(OnSystemLogViewCallBack onSystemLogViewCallBack) {
        SystemLogView.onSystemLogViewCallBack = onSystemLogViewCallBack;
    }

    public interface OnSystemLogViewCallBack {
        /**
         * 当删除单条Item时回调
         *
         * @param id
         */
        void onClickDelete(long id);

        /**
         * 当前选中的Item发生改变时回调
         *
         * @param selectedItemIds
         */
        void onSelectChannged(ArrayList<Long> selectedItemIds);
    }
}
