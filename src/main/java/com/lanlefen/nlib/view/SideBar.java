/*
 * Draws a vertical strip of section labels taken from the SectionIndexer behind a ListView, and
 * scrolls that list to the section under the user's finger. setListView resolves the indexer, and
 * setTextView and setPopView supply the text view and floating popup that echo the touched label.
 * onTouchEvent and onDraw share one layout built by the helper methods: rows of equal height,
 * centred vertically. The field choose links touch and drawing by marking the highlighted row, and
 * a Handler removes the popup 300 ms after the finger lifts.
 */
package com.lanlefen.nlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanlefen.nlib.R;

/**
 * 字母盘查找
 */
public class SideBar extends View {
    /**
     * Receives the touched label; onTouchEvent calls setText on it without a null check, so
     * setTextView must run before the first touch that lands on a row.
     */
    private TextView mDialogText;
    private ListView list;
    private SectionIndexer sectionIndexter = null;
    private Rect bound = new Rect();
    private View popView;
    /**
     * Index of the highlighted row, or -1 when none; onDraw paints that row in the lighter colour,
     * and ACTION_UP resets it.
     */
    int choose = -1;
    Paint paint = new Paint();
    /**
     * True while popView is attached to the window manager, so a touch never adds the same view
     * twice and the handler only removes it while it is attached.
     */
    private boolean isShown = false;
    private WindowManager winManager = null;
    /**
     * The popup neither takes focus nor receives touches, so the drag keeps flowing to this view,
     * and the translucent format lets it sit over the content beneath.
     */
    private WindowManager.LayoutParams layoutParam = new WindowManager.LayoutParams
            (RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
    // Hides the pop view when the delayed message arrives
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 is only sent by ACTION_UP with a delay, and ACTION_DOWN removes it, so a
            // new touch within 300 ms keeps the popup up.
            if (popView != null && isShown) {
                winManager.removeView(popView);
                isShown = false;
            }
        }
    };
    /**
     * Label size in pixels; 20 is kept unless the textSize attribute is given.
     */
    private float textSize = 20;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public void initView(Context context, final AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, com.lanlefen.nlib.R.styleable.SideBar);
        textSize = array.getDimension(R.styleable.SideBar_textSize, textSize);
        array.recycle();
    }

    /**
     * With header views the ListView wraps the real adapter in a HeaderViewListAdapter, so the
     * indexer is taken from the wrapped adapter; the adapter must already be set and must
     * implement SectionIndexer, or the cast fails.
     */
    public void setListView(ListView _list) {
        list = _list;
        if (list.getHeaderViewsCount() > 0) {
            HeaderViewListAdapter ha = (HeaderViewListAdapter)list.getAdapter();
            sectionIndexter = (SectionIndexer)ha.getWrappedAdapter();
        } else {
            sectionIndexter = (SectionIndexer)_list.getAdapter();
        }
    }

    public void setTextView(TextView mDialogText) {
        this.mDialogText = mDialogText;
        // 34 is in scaled pixels, the unit setTextSize(float) uses.
        mDialogText.setTextSize(34);
    }

    /**
     * 设置字母盘查找提示框
     */
    public void setPopView(View v) {
        popView = v;
        winManager = (WindowManager)v.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        String[] sections = (String[])sectionIndexter.getSections();
        if (sections != null && sections.length > 0) {
            int count = sections.length;
            int textHeight = getLetterHeight(count);
            int offset = getTopOffset(count, textHeight);
            float y = event.getY();
            int oldChoose = choose;
            // Maps the touch to a row: with textSize 20, density 2 and height 1000, a row is 20 +
            // 8 = 28 px, 26 labels span 728 px, the offset is (1000 - 728) / 2 = 136, and y = 200
            // gives (200 - 136) / 28 = 2.28, row 2; the cast truncates toward zero, so a touch
            // less than one row above the strip still yields 0.
            int c = (int)((y - offset) / textHeight);
            super.onTouchEvent(event);

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a move to a new, in-range row updates the popup, text and list, so holding
                // still on one row does nothing further.
                if (oldChoose != c && c >= 0 && c < count) {
                    if (popView != null) {
                        // Cancels a pending hide from an earlier lift so the popup is not removed
                        // during this touch.
                        handler.removeMessages(0);
                        if (!isShown) {
                            winManager.addView(popView, layoutParam);
                            isShown = true;
                        }
                    }
                    mDialogText.setText(String.valueOf(sections[c]));
                    listViewSelection(c);
                    choose = c;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (oldChoose != c && c >= 0 && c < count) {
                    if (popView != null && !isShown) {
                        winManager.addView(popView, layoutParam);
                        isShown = true;
                    }
                    mDialogText.setText(String.valueOf(sections[c]));
                    listViewSelection(c);
                    choose = c;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Clears the highlight at once but hides the popup 300 ms later; removeMessages
                // first keeps only one hide pending.
                choose = -1;
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 300);
                break;
            }
            // Redraws so the highlight follows choose.
            invalidate();
        }
        // Consumes every event, even with no sections, so this view keeps receiving the move and
        // up events of the gesture.
        return true;
    }

    private void listViewSelection(int c) {
        // Resolves the indexer the same way as setListView when it is still null; a section whose
        // position is -1 leaves the list where it is.
        if (null == sectionIndexter) {
            if (list.getHeaderViewsCount() > 0) {
                HeaderViewListAdapter ha = (HeaderViewListAdapter)list.getAdapter();
                sectionIndexter = (SectionIndexer)ha.getWrappedAdapter();
            } else {
                sectionIndexter = (SectionIndexer)list.getAdapter();
            }
        }
        int position = sectionIndexter.getPositionForSection(c);
        if (position == -1) {
            return;
        }
        list.setSelection(position);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String[] sections = (String[])sectionIndexter.getSections();
        if (sections != null && sections.length > 0) {
            int count = sections.length;
            int textHeight = getLetterHeight(count);

            int begin = getTopOffset(count, textHeight);
            for (int i = 0; i < count; i++) {
                String text = sections[i];
                if (i == choose) {
                    paint.setColor(Color.parseColor("#dcdcdc"));
                } else {
                    paint.setColor(Color.parseColor("#0bd369"));
                }

                paint.setTextSize(textSize);
                paint.setAntiAlias(true);
                paint.getTextBounds(text, 0, text.length(), bound);
                // Centres each label horizontally from its measured bounds, with integer division
                // on both halves; the label A is then moved 2 px to the right.
                float width = getMeasuredWidth() / 2 - bound.width() / 2;
                if (sections[i].equals("A")) {
                    width += 2;
                }
                // The baseline of row i is begin + i * textHeight, the same grid onTouchEvent uses
                // for hit testing.
                canvas.drawText(text, width, begin + i * textHeight, paint);
                // reset clears colour, size and anti-aliasing, which is why they are set again on
                // every pass.
                paint.reset();
            }
            invalidate();
            super.onDraw(canvas);
        } else {
            invalidate();
            super.onDraw(canvas);
        }
    }

    private int getLetterHeight(int count) {
        // Row height is the label size in pixels plus 4 dp of spacing, and 0 when there are no
        // labels.
        return (count == 0) ? 0 : (int)textSize + dp2px(4);
    }

    private int getTopOffset(int count, int textHeight) {
        // Centres the block of rows vertically; the result is negative when the rows are taller
        // than the view, which pushes the first row above the top.
        return (getHeight() - count * textHeight) / 2;
    }

    public int dp2px(int dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which becomes 5.
        return (int)((dp * displayMetrics.density) + 0.5F);
    }
}
