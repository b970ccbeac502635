/*
 * Shows one streaming-server entry in a list and lets the user slide it left to reveal a delete
 * control. setUpdateData binds an NmdBoxLiving to the icon, label, name and switch. onTouchEvent
 * tracks a horizontal drag and shifts the inner item through moveStep, then on release animates it
 * open to maxWidth or closed to zero with self-reposting runnables. The static ids, flags and
 * callback are shared by every row, and the local broadcasts sent on touch-down and on open make
 * the other visible rows close. Touch and visibility handling read currentData, so a row must be
 * bound before it is shown or touched.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;

/***
 * 用于显示流服务器列表的子项。
 */
public class StreamServerView extends RelativeLayout implements View.OnClickListener, SwitchButton.OnCheckedChangeListener {
    /**
     * Set only by open() and close(), so it records the target state, not the current offset.
     */
    private boolean isOpen = false;// 网络流地址是否处于打开的状态
    /**
     * The start point is in raw screen coordinates; dix is positive when the finger has moved
     * left.
     */
    private float startX = 0, startY = 0, dix = 0, diy = 0;
    private boolean moved = false;
    /**
     * Offset in pixels of a fully open row, read once from the application resources; moveStep
     * allows up to three times this.
     */
    private final static int maxWidth = (int) StreamArtApplication.getContext().getResources().getDimension(R.dimen.length_90dp);
    /**
     * Pixels removed per close frame, set by close(false) to a tenth of the offset at that moment.
     */
    private int dclosewidth = 1;
    private Runnable postMoveClose = new Runnable() {
        public void run() {
            // With currentStep 270 and dclosewidth 27 the offsets go 243, 216 … 0, reposting every
            // 5 ms until 0. A dclosewidth of 0 jumps straight to 0.
            int step = dclosewidth > 0 ? (currentStep - dclosewidth) : 0;
            if (step < 0) {// 计算偏差
                step = 0;
            }
            moveStep(step);
            if (step != 0) {
                StreamServerView.this.postDelayed(postMoveClose, 5);
            }
        }
    };

    private Runnable postMoveOpen = new Runnable() {
        public void run() {
            // Walks currentStep toward maxWidth from either side by dopenwidth, clamping so it
            // never overshoots, and reposts until it lands exactly on maxWidth.
            int step = maxWidth;
            if (currentStep > maxWidth) {// 计算偏差
                step = currentStep - dopenwidth;
                if (step < maxWidth) {
                    step = maxWidth;
                }
            } else if (currentStep < maxWidth) {
                step = currentStep + dopenwidth;
                if (step > maxWidth) {
                    step = maxWidth;
                }
            }
            moveStep(step);
            if (step != maxWidth) {
                StreamServerView.this.postDelayed(postMoveOpen, 5);
            }
        }
    };
    private TextView urlText;
    private TextView typeText;
    private SwitchButton switchButton;
    private ImageView iconImage;
    private View itemClickView;
    private View deleteTextView;
    private View itemView;
    private ImageView editView;
    /**
     * Local broadcast actions; START also tells rows other than the touched one to close.
     */
    public final static String MOVE_SYSTEM_LOG_ITEM_STOP = "move_system_log_item_stop";
    public final static String MOVE_SYSTEM_LOG_ITEM_START = "move_system_log_item_start";
    private final static String OPEN_SYSTEM_LOG_ITEM = "open_system_log_item";
    private int dopenwidth = 1;// 动画一次移动的像素点
    /**
     * Current leftward offset of itemView in pixels, kept within 0 to 3 × maxWidth by moveStep.
     */
    private int currentStep = 0;
    /**
     * Finger travel is scaled: a 100 px drag moves the row 67 px.
     */
    private final static double slideDistanceRate = 0.67;
    /**
     * Release thresholds. With maxWidth 300, a leftward drag opens once the offset passes 30 px,
     * but after a rightward drag the row stays open only above 270 px.
     */
    private final static double closeRate = 0.1;
    private final static double openRate = 0.9;

    public StreamServerView(Context context) {
        super(context);
        initView(context);
    }

    public StreamServerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StreamServerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Clicks on the delete, overlay and edit views all go to onClick, which reacts only to delete
     * and edit.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.stream_server_list_item, this, true);

        deleteTextView = findViewById(R.id.stream_server_delete_text);
        deleteTextView.setOnClickListener(this);

        itemView = findViewById(R.id.stream_server_item);
        itemClickView = findViewById(R.id.stream_server_item_select);
        itemClickView.setOnClickListener(this);
        editView = findViewById(R.id.stream_server_edit);
        editView.setOnClickListener(this);
        iconImage = findViewById(R.id.stream_server_icon);
        switchButton = findViewById(R.id.stream_server_is_used);
        switchButton.setOnCheckedChangeListener(this);
        typeText = findViewById(R.id.stream_server_type);
        urlText = findViewById(R.id.stream_server_url);
    }

    /***
     * 刷新列表子项
     */
    public void setUpdateData(int index, NmdBoxLiving data) {
        // Snaps the row to offset 0 without animation so a previous slide does not carry over to
        // the new data.
        close(true);
        this.currentData = data;
        int type = data.getType();
        // Type codes select icon and label; an unknown code hides the icon and shows the raw
        // number.
        switch (type) {
            case 0:
                iconImage.setImageResource(R.drawable.stream_server_serverlist_rtmp);
                typeText.setText(R.string.custom);
                break;
            case 1:
                iconImage.setImageResource(R.drawable.stream_server_serverlist_twitch);
                typeText.setText(R.string.twitch);
                break;
            case 2:
                iconImage.setImageResource(R.drawable.stream_server_serverlist_youtube);
                typeText.setText(R.string.youtube);
                break;
            case 3:
                iconImage.setImageResource(R.drawable.stream_server_serverlist_facebook);
                typeText.setText(R.string.facebook);
                break;
            case 4:
                iconImage.setImageResource(R.drawable.stream_server_serverlist_restreamio);
                typeText.setText(R.string.restream_io);
                break;
            case 5:
                iconImage.setImageResource(R.drawable.stream_server_serverlist_ustream);
                typeText.setText(R.string.ustream);
                break;
            case 100:
                iconImage.setImageResource(R.drawable.stream_server_serverlist_rtsp);
                typeText.setText(R.string.rtsp);
                break;
            default:
                iconImage.setVisibility(INVISIBLE);
                typeText.setText("server.type-" + type);
        }
        urlText.setText((data.getName()));
        switchButton.setChecked(data.getIsUsed() == 1);

        // The switch is enabled only while deletion is allowed, and the edit button appears only
        // in edit mode.
        itemClickView.setVisibility(GONE);
        switchButton.setEnabled(canDelete);

        editView.setVisibility(canEdit ? VISIBLE : GONE);
    }


    /***
     * 使用状态改变
     */
    @Override
    public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
        // The switch is put back at once, so its shown state changes only when the caller rebinds.
        // While the row is open, the toggle only closes it and nothing is reported.
        openId = -1;
        buttonView.setChecked(!isChecked);// 重置使用状态
        if (!isOpen) {// 确保是在流地址项没有被打开的情况下执行改变使用状态
            if (null != OnStreamServerCallBack) {
                OnStreamServerCallBack.onClickUsed(isChecked, currentData);
            }
        } else {
            close(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that AndroidUtil.isFastClick reports are dropped.
        if (AndroidUtil.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            // Clears the shared open id and snaps the row shut before handing the entry to the
            // callback.
            case R.id.stream_server_delete_text:
                openId = -1;
                close(true);
                if (null != OnStreamServerCallBack) {
                    OnStreamServerCallBack.onClickDelete(currentData);
                }
                break;
            case R.id.stream_server_edit:
                open();
                break;
        }
    }

    /**
     * 处理列表项的点击与滑动事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event so this view keeps receiving MOVE and UP for the gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                // Claiming moveId before broadcasting START lets every other visible row close
                // while this one stays.
                moveId = currentData.getId();
                Intent intent = new Intent();
                intent.setAction(MOVE_SYSTEM_LOG_ITEM_START);
                StreamArtApplication.sendLocalBroadcast(intent);
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dix = startX - event.getRawX();
                diy = startY - event.getRawY();
                // Nothing moves until horizontal travel exceeds 50 px; the start is then reset so
                // the row does not jump. An open row dragged right by 150 px with maxWidth 300
                // gives 300 + (−150 × 0.67) = 199.
                if (moved && canDelete) {
                    if (Math.abs(dix) > Math.abs(diy)) {
                        // Keeps a parent from taking over a mostly horizontal drag.
                        requestDisallowInterceptTouchEvent(true);
                    }
                    moveStep((isOpen ? maxWidth : 0) + (int) (dix * slideDistanceRate));
                } else if (Math.abs(dix) > 50) {
                    startX = event.getRawX();
                    startY = event.getRawY();
                    moved = true;
                }
                break;
            default:
                // 抬起、取消等其它事件都结束本次滑动
                if (event.getAction() == MotionEvent.ACTION_UP && !moved) {
                    if (canEdit) {
                        open();
                    } else if (!isOpen) {
                        if (null != OnStreamServerCallBack) {
                            OnStreamServerCallBack.onClick(currentData);
                        }
                    } else {
                        close(false);
                    }
                }
                // STOP is not in this view's own receiver filter, so it does not close rows here.
                moveId = -1;
                intent = new Intent();
                intent.setAction(MOVE_SYSTEM_LOG_ITEM_STOP);
                StreamArtApplication.sendLocalBroadcast(intent);

                if (!moved) {
                    // 未滑动时由上面的点击处理决定打开或关闭
                } else if (dix > 0) {
                    if (currentStep > maxWidth * closeRate) {
                        open();
                    } else {
                        close(false);
                    }
                } else {
                    if (currentStep > maxWidth * openRate) {
                        open();
                    } else {
                        close(false);
                    }
                }
                moved = false;
                break;
        }
        return true;
    }

    /**
     * smooth true snaps to 0 immediately; false starts the stepped close animation.
     */
    private void close(boolean smooth) {
        isOpen = false;
        if (smooth) {
            moveStep(0);
        } else {
            // Integer division: an offset under 10 px gives 0, which postMoveClose treats as a
            // jump to 0.
            dclosewidth = currentStep / 10;
            postDelayed(postMoveClose, 5);
        }
    }

    private void open() {
        isOpen = true;
        // This row's own receiver also gets OPEN, but its id equals openId, so only the other rows
        // close.
        openId = currentData.getId();
        Intent intent = new Intent();
        intent.setAction(OPEN_SYSTEM_LOG_ITEM);
        StreamArtApplication.sendLocalBroadcast(intent);

        // From offset 0 with maxWidth 300 this gives 30 px per frame, about ten frames; the
        // minimum of 1 keeps the animation moving.
        dopenwidth = Math.max(1, Math.abs(currentStep - maxWidth) / 10);
        postDelayed(postMoveOpen, 5);
    }

    /**
     * Clamps the offset to 0 … 3 × maxWidth and does nothing if it is unchanged. The delete
     * control is shown whenever the offset is above 0 but enabled only once it reaches maxWidth.
     */
    private void moveStep(final int s) {
        int toMove = s;
        if (toMove < 0) {
            toMove = 0;
        }

        if (toMove > maxWidth * 3) {
            toMove = maxWidth * 3;
        }

        if (currentStep == toMove) {
            return;
        }

        currentStep = toMove;
        deleteTextView.setEnabled(toMove >= maxWidth);
        if (currentStep > 0) {
            deleteTextView.setVisibility(VISIBLE);
        } else {
            deleteTextView.setVisibility(GONE);
        }
        // Repositions the inner item directly, shifting it left by currentStep without changing
        // its width.
        itemView.layout(0 - currentStep, itemView.getTop(), itemView.getWidth() - currentStep, itemView.getBottom());
    }

    /***
     * 是否可以删除
     */
    private static boolean canDelete = true;
    /***
     * 是否可以编辑
     */
    private static boolean canEdit = false;
    /***
     * 当前显示的流地址
     */
    private NmdBoxLiving currentData;


    /**
     * 用于在多个地址项之间处理选择状态的广播接收器。
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only visible rows react. OPEN closes each row except the one in openId; START closes
            // each row except the one in moveId.
            if (intent.getAction().equals(OPEN_SYSTEM_LOG_ITEM)) {// 打开地址项
                if (StreamServerView.this.getVisibility() == View.VISIBLE) {// 当前地址项可见
                    if (openId != currentData.getId()) {// 关闭非打开的其它地址项
                        close(false);
                    }
                }
            } else if (intent.getAction().equals(MOVE_SYSTEM_LOG_ITEM_START)) {// 移动地址项
                if (StreamServerView.this.getVisibility() == View.VISIBLE) {// 当前地址项可见
                    if (moveId != currentData.getId()) {// 关闭非移动的其它地址项
                        close(false);
                    }
                }
            }
        }
    };

    /**
     * Ids of the open row and of the row being touched, shared by all instances; −1 means none.
     */
    private static long openId = -1;
    private static long moveId = -1;

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        // When shown, a row snaps shut unless it is the open one, then registers for OPEN and
        // START. When hidden, it unregisters. Any exception here is ignored.
        super.onWindowVisibilityChanged(visibility);
        try {
            if (visibility == VISIBLE) {
                if (openId == -1 || openId != currentData.getId()) {// 非当前打开的项直接复位，不做动画
                    close(true);
                }
                IntentFilter filter = new IntentFilter();
                filter.addAction(OPEN_SYSTEM_LOG_ITEM);
                filter.addAction(MOVE_SYSTEM_LOG_ITEM_START);
                StreamArtApplication.registerLocalReceiver(mReceiver, filter);
            } else {
                StreamArtApplication.unregisterLocalReceiver(mReceiver);
            }

        } catch (Exception ignored) {

        }
    }

    /***
     * 关闭所有已打开的地址项
     */
    public static void closeOpend() {
        // With moveId −1, every visible row whose entry id is not −1 closes on START.
        moveId = -1;
        openId = -1;
        Intent intent = new Intent();
        intent.setAction(MOVE_SYSTEM_LOG_ITEM_START);
        StreamArtApplication.sendLocalBroadcast(intent);
    }

    /***
     * 是否打开编辑状态
     */
    public static void setEdit(boolean flg) {
        // Read by every row: setUpdateData uses it for the edit button, and a tap uses it to
        // choose between open and onClick.
        canEdit = flg;
    }

    public static boolean isEdit() {
        return canEdit;
    }

    /***
     * 是否可以删除
     */
    public static void setCanDelete(boolean flg) {
        // Read by every row: it enables the switch on bind and gates dragging.
        canDelete = flg;
    }

    public static boolean isCanDelete() {
        return canDelete;
    }

    /***
     * 流地址项的点击响应
     */
    private static OnStreamServerCallBack OnStreamServerCallBack;

    /**
     * One callback is shared by all rows and receives the bound entry with each event.
     */
    public static void setOnStreamServerCallBack(OnStreamServerCallBack l) {
        OnStreamServerCallBack = l;
    }

    /**
     * Row events passed to the single static listener, each with the row's bound entry.
     */
    public interface OnStreamServerCallBack {
        /***
         * 用户点击了子项
         */
        public void onClick(NmdBoxLiving data);

        /***
         * 用户点击了“删除”项
         */
        public void onClickDelete(NmdBoxLiving data);

        /***
         * 用户点击了“是否启用”开关
         */
        public void onClickUsed(boolean isUsed, NmdBoxLiving data);
    }
}
