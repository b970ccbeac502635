/*
 * A swipeable list row for one SystemLogMsgBean: dragging left slides the row content aside to
 * reveal a delete button, and a selection mode lets rows be ticked for bulk actions. The open row
 * id, the dragging row id, the selection mode and the selected id list are static, so every row
 * shares them. Rows coordinate through local broadcasts: a row that starts a drag or opens
 * announces it, and every other visible row that hears it animates shut. setUpdateData must run
 * before any touch, click or window-visibility event, since those read currentData, and results go
 * out through one static OnSystemLogViewCallBack.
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

public class SystemStreamServerView extends RelativeLayout implements View.OnClickListener{
    /**
     * Sent on touch-down and by closeOpend; a receiving row whose message id differs from moveId
     * closes itself.
     */
    public final static String MOVE_SYSTEM_LOG_ITEM_START = "move_system_log_item_start";
    /**
     * Sent when a drag ends; the rows here do not register for it.
     */
    public final static String MOVE_SYSTEM_LOG_ITEM_STOP = "move_system_log_item_stop";
    /**
     * Sent by open(); every other visible row whose id differs from openId closes.
     */
    private final static String OPEN_SYSTEM_LOG_ITEM = "open_system_log_item";

    /**
     * Message ids ticked in selection mode, shared by all rows and handed as the same list to the
     * callback and to getSelectedMsgIds.
     */
    private static ArrayList<Long> selectedMsgIds = new ArrayList<Long>();
    private static boolean canSelected;
    /**
     * Message id of the row left open, -1 when none; compared with currentData in the receiver and
     * when the window becomes visible.
     */
    private static long openId = -1;
    private static long moveId = -1;
    /**
     * Width of the delete area in pixels, 90dp converted once with the application context; a row
     * is fully open when currentStep equals it.
     */
    private final static int maxWidth = AndroidUtil.dip2px(StreamArtApplication.getContext(), 90);
    private SystemLogMsgBean currentData;
    private View deleteTextView;
    private View itemView;
    private View itemClickView;
    private SwitchButton selectedView;

    private TextView logTypeTextView;
    private View logisRead;
    private TextView logMessgae;
    private TextView logTime;

    /**
     * Set by open() and cleared by close(); during a drag it decides whether the offset starts
     * from maxWidth or from 0.
     */
    private boolean isOpen = false;
    private float startX = 0;
    private float startY = 0;
    /**
     * Start minus current raw position, so a positive dix means the finger moved left; it keeps
     * its last value after release to pick the snap direction.
     */
    private float dix = 0;
    private float diy = 0;
    private boolean moved = false;

    private static OnSystemLogViewCallBack onSystemLogViewCallBack;

    public SystemStreamServerView(Context context) {
        super(context);
        initView(context);
    }

    public SystemStreamServerView(Context context, AttributeSet set) {
        super(context, set);
        initView(context);
    }

    public SystemStreamServerView(Context context, AttributeSet set, int style) {
        super(context, set, style);
        initView(context);
    }

    /**
     * Inflates the row layout into this view and caches its children; the title's left icon is
     * first sized to the 13dp dimension, then replaced in setUpdateData.
     */
    private void initView(Context mContext) {
        LayoutInflater li = LayoutInflater.from(mContext);
        li.inflate(R.layout.system_log_list_item, this, true);
        deleteTextView=findViewById(R.id.system_log_delete_text);
        deleteTextView.setOnClickListener(this);
        itemView= findViewById(R.id.system_log_item);
        itemClickView= findViewById(R.id.system_log_item_select);
        itemClickView.setOnClickListener(this);
        selectedView= (SwitchButton) findViewById(R.id.system_log_selected);
        logTypeTextView=(TextView) findViewById(R.id.system_log_type_tv);
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.setting_warning_2);
        int logmargin_right=UiUtil.getInstance().dimenToPx(R.dimen.length_13dp);
        drawable.setBounds(0, 0, logmargin_right, logmargin_right);//设置边界
        logTypeTextView.setCompoundDrawables(drawable, null, null,null);//画在左边
        logisRead= findViewById(R.id.system_log_isread);
        logMessgae=(TextView)findViewById(R.id.system_log_msg);
        logTime=(TextView)findViewById(R.id.system_log_msgtime);

    }

    /**
     * Binds a reused row to a message: in selection mode the checkbox and click overlay show and
     * the background marks whether the id is selected, otherwise both are gone and the plain
     * background is used. The read dot is visible when isRead() is true, and the time prints as
     * yyyy/MM/dd HH:mm:ss.
     */
    public void setUpdateData(SystemLogMsgBean data) {
        this.currentData=data;
        if(canSelected){
            selectedView.setVisibility(VISIBLE);
            itemClickView.setVisibility(VISIBLE);
            if(selectedMsgIds.contains(data.getMsgId())){
                selectedView.setChecked(true);
                itemView.setBackgroundColor(getResources().getColor(R.color.color_30493b));
            }else {
                selectedView.setChecked(false);
                itemView.setBackgroundColor(getResources().getColor(R.color.color_393939));
            }
        }else {
            selectedView.setVisibility(GONE);
            itemClickView.setVisibility(GONE);
            itemView.setBackgroundColor(getResources().getColor(R.color.color_393939));
        }

        logTypeTextView.setText(data.getTitleId());
        Drawable msgIdDrawable=this.getContext().getResources().getDrawable(data.getMainMsgDrawableId());
        msgIdDrawable.setBounds(0, 0, msgIdDrawable.getMinimumWidth(), msgIdDrawable.getMinimumHeight());//设置边界
        logTypeTextView.setCompoundDrawables(msgIdDrawable, null, null,null);//画在左边
        logisRead.setVisibility(data.isRead()?VISIBLE:INVISIBLE);
        logMessgae.setText(data.getMsg());
        logTime.setText(DateUtil.formatMs2String(data.getMsgTime(),"yyyy/MM/dd HH:mm:ss"));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.system_log_delete_text) {
            openId = -1;
            if (onSystemLogViewCallBack != null) {
                onSystemLogViewCallBack.onClickDelete(currentData.getMsgId());
            }
        } else if (id == R.id.system_log_item_select) {
            if (canSelected) {
                if (selectedMsgIds.contains(currentData.getMsgId())) {
                    selectedMsgIds.remove(currentData.getMsgId());
                    selectedView.setChecked(false);
                    itemView.setBackgroundColor(getResources().getColor(R.color.color_393939));
                } else {
                    selectedMsgIds.add(currentData.getMsgId());
                    selectedView.setChecked(true);
                    itemView.setBackgroundColor(getResources().getColor(R.color.color_30493b));
                }
                onSelectChannged();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Recording the id in moveId and broadcasting the start makes every other visible
                // row close before this one moves.
                startX = event.getRawX();
                startY = event.getRawY();
                moveId = currentData.getMsgId();
                Intent intent=new Intent();
                intent.setAction(MOVE_SYSTEM_LOG_ITEM_START);
                StreamArtApplication.sendLocalBroadcast(intent);
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dix = startX - event.getRawX();
                diy = startY - event.getRawY();
                if (moved) {
                    // Only when horizontal travel beats vertical does the row ask its parents not
                    // to intercept the rest of the gesture.
                    boolean isNeedParentHandlerTouchEvent = Math.abs(dix) > Math.abs(diy);
                    if (isNeedParentHandlerTouchEvent) {
                        requestDisallowInterceptTouchEvent(true);
                    }
                    // The offset follows the finger at two thirds speed from the current resting
                    // point; e.g. with maxWidth 180 px and the row closed, a 90 px leftward drag
                    // gives step 60.
                    moveStep((isOpen ? maxWidth : 0) + (int) (dix * 0.67));
                } else {
                    // Dragging only starts after more than 10 px of horizontal travel; the start
                    // point is then reset so the row does not jump by those 10 px.
                    if (Math.abs(dix) > 10) {
                        startX = event.getRawX();
                        startY = event.getRawY();
                        moved = true;
                    }
                }
                break;
            default:
                // any other action (up, cancel, ...) ends the drag
                moved = false;
                moveId = -1;
                intent=new Intent();
                intent.setAction(MOVE_SYSTEM_LOG_ITEM_STOP);
                StreamArtApplication.sendLocalBroadcast(intent);
                // Snap rule on release: after a leftward drag the row opens once past 10% of
                // maxWidth, after a rightward drag it stays open only above 90%; with maxWidth 180
                // px these are 18 and 162 px.
                if (dix > 0) {
                    if (currentStep > maxWidth * 0.1) {
                        open();
                    } else {
                        close(false);
                    }
                } else {
                    if (currentStep > maxWidth * 0.9) {
                        open();
                    } else {
                        close(false);
                    }
                }
                break;
        }
        // Returning true keeps this row receiving the whole gesture.
        return true;
    }

    /**
     * Immediate close jumps to 0; animated close shrinks by a tenth of the starting offset every 5
     * ms, e.g. 180 px closes in ten 18 px steps.
     */
    private void close(boolean immediately){
        isOpen = false;
        if (immediately) {
            moveStep(0);
        } else {
            dclosewidth = currentStep / 10;
            postDelayed(postMoveClose, 5);
        }
    }

    private int dclosewidth = 1;
    private Runnable postMoveClose = new Runnable() {
        @Override
        public void run() {
            int toWidth = 0;
            // When the starting offset was under 10 px the step is 0, and the row jumps straight
            // to 0 on the first tick.
            if (dclosewidth > 0) {
                toWidth = currentStep - dclosewidth;
                if (toWidth < 0) {
                    toWidth = 0;
                }
            }
            moveStep(toWidth);
            if (toWidth != 0) {
                postDelayed(postMoveClose, 5);
            }
        }
    };

    /**
     * Marks this row open and tells the others to close, then animates toward maxWidth from either
     * side by a tenth of the gap per tick, at least 1 px; e.g. from 60 to 180 the row moves 12 px
     * every 5 ms.
     */
    private void open(){
        isOpen = true;
        openId = currentData.getMsgId();
        Intent intent=new Intent();
        intent.setAction(OPEN_SYSTEM_LOG_ITEM);
        StreamArtApplication.sendLocalBroadcast(intent);
        dopenwidth = Math.max(1, Math.abs(currentStep - maxWidth) / 10);
        postDelayed(postMoveOpen, 5);
    }

    private int dopenwidth = 1;
    private int currentStep = 0;
    private Runnable postMoveOpen = new Runnable() {
        @Override
        public void run() {
            int toWidth = maxWidth;
            // Past maxWidth, after an overshooting drag, it shrinks back; below it, it grows; each
            // tick clamps so it lands exactly on maxWidth and then stops reposting.
            if (currentStep > maxWidth) {
                toWidth = currentStep - dopenwidth;
                if (toWidth < maxWidth) {
                    toWidth = maxWidth;
                }
            } else if (currentStep < maxWidth) {
                toWidth = currentStep + dopenwidth;
                if (toWidth > maxWidth) {
                    toWidth = maxWidth;
                }
            }
            moveStep(toWidth);
            if (toWidth != maxWidth) {
                postDelayed(postMoveOpen, 5);
            }
        }
    };

    /**
     * Clamps the offset to 0..3×maxWidth and returns early when it is unchanged. Delete is shown
     * for any positive offset but only clickable once fully revealed, and the content is laid out
     * shifted left by step pixels.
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
        deleteTextView.setEnabled(step >= maxWidth);
        if (step > 0) {
            deleteTextView.setVisibility(VISIBLE);
        } else {
            deleteTextView.setVisibility(GONE);
        }
        itemView.layout(-step, itemView.getTop(), itemView.getWidth() - step, itemView.getBottom());
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while this row is hidden and by the row that sent it.
            if (intent.getAction().equals(OPEN_SYSTEM_LOG_ITEM)) {
                    if(getVisibility() == VISIBLE && openId!= currentData.getMsgId()){
                        close(false);
                    }
            }else if(intent.getAction().equals(MOVE_SYSTEM_LOG_ITEM_START)){
                if(getVisibility() == VISIBLE && moveId!= currentData.getMsgId()){
                    close(false);
                }
            }
        }
    };

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        try {
            if (visibility == View.VISIBLE) {
                if (openId == -1 || openId != currentData.getMsgId()) {
                    close(true);
                }
                IntentFilter filter = new IntentFilter();
                filter.addAction(OPEN_SYSTEM_LOG_ITEM);
                filter.addAction(MOVE_SYSTEM_LOG_ITEM_START);
                StreamArtApplication.registerLocalReceiver(mReceiver, filter);
            } else {
                StreamArtApplication.unregisterLocalReceiver(mReceiver);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Forgets the open and dragging rows and broadcasts a drag start, so every visible row whose
     * id is not -1 animates closed.
     */
    public static void closeOpend(){
        openId=-1;
        moveId=-1;
        Intent intent=new Intent();
        intent.setAction(MOVE_SYSTEM_LOG_ITEM_START);
        StreamArtApplication.sendLocalBroadcast(intent);
    }

    /**
     * Switching selection mode always empties the selection and notifies the callback; rows pick
     * up the new mode on their next setUpdateData.
     */
    public static void setCanSelected(boolean canS){
        canSelected=canS;
        clearAll();
    }

    public static boolean isCanSelected() {
        return canSelected;
    }

    /**
     * Replaces the selection with every id in logs, in list order, duplicates included.
     */
    public static void selectAll(ArrayList<SystemLogMsgBean> logs){
        selectedMsgIds.clear();
        for (SystemLogMsgBean bean: logs){
            selectedMsgIds.add(bean.getMsgId());
        }
        onSelectChannged();
    }

    /**
     * Empties the shared selection and reports the empty list.
     */
    public static void clearAll(){
        selectedMsgIds.clear();
        openId=0;
        onSelectChannged();
    }

    public static void onSelectChannged(){
        if(onSystemLogViewCallBack!=null){
            onSystemLogViewCallBack.onSelectChannged(selectedMsgIds);
        }
    }

    /**
     * Returns the shared list itself, so changes made by the caller affect every row.
     */
    public static ArrayList<Long> getSelectedMsgIds() {
        return selectedMsgIds;
    }

    public static void setOnSystemLogViewCallBack(OnSystemLogViewCallBack onSystemLogViewCallBack) {
        SystemStreamServerView.onSystemLogViewCallBack = onSystemLogViewCallBack;
    }

    /**
     * onSelectChannged gets the full selection after each change; onClickDelete gets the id of the
     * row whose delete button was tapped.
     */
    public interface OnSystemLogViewCallBack{
        void onSelectChannged(ArrayList<Long> selectedMsgIds);
        void onClickDelete(long msgId);
    }
}
