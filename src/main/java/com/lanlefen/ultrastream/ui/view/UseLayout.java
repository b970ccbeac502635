/*
 * Base for layouts that show help bubbles: subclasses fill bubbleLayouts in initBubbleLayouts,
 * showHelp makes those bubbles visible, and any touch on the layout or onPause hides them. Hiding
 * reports to the help listener only when a bubble was actually hidden, and onDestroy clears both
 * listeners.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanlefen.ultrastream.ui.view.api.OnHelpListener;
import com.lanlefen.ultrastream.ui.view.api.OnNotifyUiListener;

import java.util.ArrayList;

public abstract class UseLayout extends RelativeLayout {
    protected ArrayList<View> bubbleLayouts = new ArrayList<>();
    protected OnNotifyUiListener onNotifyUiListener;
    protected OnHelpListener onHelpListener;

    public UseLayout(Context context) {
        super(context);
    }

    public UseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnNotifyUiListener(OnNotifyUiListener onNotifyUiListener) {
        this.onNotifyUiListener = onNotifyUiListener;
    }

    /**
     * Hides the whole layout and any help bubbles; onResume shows only the layout again, not the
     * bubbles.
     */
    public void onPause() {
        setVisibility(GONE);
        hideHelp();
    }

    public void onDestroy() {
        setOnNotifyUiListener(null);
        setOnHelpListener(null);
    }

    public void onResume() {
        setVisibility(VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideHelp();
        return super.onTouchEvent(event);
    }

    /**
     * Calls initBubbleLayouts on every call, then shows bubbles in list order, stopping at the
     * first one already visible and leaving those after it as they are.
     */
    public void showHelp() {
        initBubbleLayouts();
        for (View bubbleLayout : bubbleLayouts) {
            if (bubbleLayout.getVisibility() == VISIBLE) {
                return;
            }
            bubbleLayout.setVisibility(VISIBLE);
        }
    }

    protected abstract void initBubbleLayouts();

    /**
     * Returns false when the list is empty or no bubble needed hiding; otherwise hides them all,
     * notifies the listener and returns true.
     */
    public boolean hideHelp() {
        if (bubbleLayouts.size() == 0) {
            return false;
        }
        boolean isOk = false;
        for (View bubbleLayout : bubbleLayouts) {
            if (bubbleLayout.getVisibility() != GONE) {
                bubbleLayout.setVisibility(GONE);
                isOk = true;
            }
        }
        if (!isOk) {
            return false;
        }
        if (onHelpListener != null) {
            onHelpListener.OnHelpHide();
        }
        return true;
    }

    public void setOnHelpListener(OnHelpListener onHelpListener) {
        this.onHelpListener = onHelpListener;
    }
}
