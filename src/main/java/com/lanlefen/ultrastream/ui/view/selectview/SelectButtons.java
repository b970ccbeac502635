/*
 * Implements a drop-down picker: a header row shows the current choice, and up to nine option
 * views below it are shown or hidden. setData fills the option list from SelectButtonBean entries,
 * styles each option as selected or not, and updates the header, whose tag records the selected
 * index. Clicking the header toggles the list, but opening needs the listener's OnOpen to return
 * true. Clicking an option reselects it through setData, closing the list, and then reports its
 * value through OnSelect.
 */
package com.lanlefen.ultrastream.ui.view.selectview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class SelectButtons extends LinearLayout implements View.OnClickListener {

    /**
     * Header text for the current choice; its tag holds the selected bean's index, which
     * getSelectData reads.
     */
    private TextView mSelect;

    // 点击布局显示的View
    private ArrayList<TextView> mTexts = new ArrayList<TextView>();

    /**
     * Option beans; index i is drawn in mTexts at index i, so only the first nine get a view.
     */
    private CopyOnWriteArrayList<SelectButtonBean> mArrary = new CopyOnWriteArrayList<SelectButtonBean>();

    private OnSelectListener onSelectListener;
    /**
     * Whether the option list is showing; open and close return at once when already in the asked
     * state.
     */
    private boolean isOpen = false;

    public SelectButtons(Context context) {
        super(context);

        initView(context);
    }

    public SelectButtons(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public SelectButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    /**
     * Inflates into this layout itself; the header row toggles the list and the nine option views
     * all route to onClick.
     */
    private void initView(Context context) {

        LayoutInflater.from(context).inflate(R.layout.select_view_layout, this);

        mSelect = (TextView) findViewById(R.id.select_view_tv);
        findViewById(R.id.select_view_rl).setOnClickListener(this);

        mTexts.add((TextView) findViewById(R.id.select_view_0));
        mTexts.add((TextView) findViewById(R.id.select_view_1));
        mTexts.add((TextView) findViewById(R.id.select_view_2));
        mTexts.add((TextView) findViewById(R.id.select_view_3));
        mTexts.add((TextView) findViewById(R.id.select_view_4));
        mTexts.add((TextView) findViewById(R.id.select_view_5));
        mTexts.add((TextView) findViewById(R.id.select_view_6));
        mTexts.add((TextView) findViewById(R.id.select_view_7));
        mTexts.add((TextView) findViewById(R.id.select_view_8));

        for (TextView text : mTexts) {
            text.setOnClickListener(this);
        }
    }

    public void setData(ArrayList<SelectButtonBean> listsources, String dataSelect) {
        setData(listsources, dataSelect, true);
    }

    /**
     * Replaces the options; the selected value falls back to the first entry when dataSelect
     * matches none, e.g. values A, B, C with "X" select A. An empty list makes get(0) throw.
     */
    public void setData(ArrayList<SelectButtonBean> listsources, String dataSelect, boolean isInit) {

        mArrary.clear();
        mArrary.addAll(listsources);
        String firstValue = listsources.get(0).getValue();
        for (SelectButtonBean sources : listsources) {
            if (sources.getValue().equals(dataSelect)) {
                firstValue = dataSelect;
                break;
            }
        }

        setData(firstValue, isInit);

    }

    public void setData(String dataSelect) {
        setData(dataSelect, true);
    }

    /**
     * With isInit true or the list closed, close() runs (a no-op if already closed). An open list
     * with isInit false stays open and visibility is recomputed: with 4 options, views 0 to 3 show
     * and 4 to 8 hide. Every option is then restyled.
     */
    public void setData(String dataSelect, boolean isInit) {
        int itemAll = mArrary.size();

        if (isInit || !isOpen) {
            close();
        } else if (isOpen) {
            if (mTexts != null) {
                int allView = mTexts.size();

                for (int i = 0; i < allView; i++) {
                    if (i >= itemAll) {
                        mTexts.get(i).setVisibility(View.GONE);
                        continue;
                    }
                    mTexts.get(i).setVisibility(View.VISIBLE);
                }
            }
        }
        for (int i = 0; i < itemAll; i++) {
            dealwithExistItem(i, dataSelect);
        }

    }

    /**
     * The option matching showText gets its select resource, green text and becomes the header;
     * all others get the unselect resource and grey text.
     */
    private void dealwithExistItem(int pos, String showText) {
        TextView leftTV = getTextView(pos);

        if (leftTV == null) {
            return;
        }

        SelectButtonBean sourceDataBean = mArrary.get(pos);
        if (sourceDataBean.getValue().equals(showText)) {
            setSelectPosition(pos);
            if (sourceDataBean.getSourceType() == SelectButtonBean.SOURCE_TYPE_IMAGE) {
                leftTV.setText("");
                Drawable drawable = getContext().getResources().getDrawable(mArrary.get(pos).getSourceSelectId());
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                leftTV.setCompoundDrawables(drawable, null, null, null);
            } else {
                leftTV.setTextColor(getContext().getResources().getColor(R.color.color_0bd369));
                leftTV.setText(mArrary.get(pos).getSourceSelectId());
                leftTV.setCompoundDrawables(null, null, null, null);
            }
        } else {
            if (sourceDataBean.getSourceType() == SelectButtonBean.SOURCE_TYPE_IMAGE) {
                leftTV.setText("");
                Drawable drawable = getContext().getResources().getDrawable(mArrary.get(pos).getSourceUnSelectId());
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                leftTV.setCompoundDrawables(drawable, null, null, null);
            } else {
                leftTV.setTextColor(getContext().getResources().getColor(R.color.color_dcdcdc));
                leftTV.setText(mArrary.get(pos).getSourceUnSelectId());
                leftTV.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    /**
     * Returns null past the ninth view, so extra options are never drawn and can never become the
     * header.
     */
    private TextView getTextView(int pos) {

        if (mTexts != null && pos < mTexts.size()) {
            return mTexts.get(pos);
        }
        return null;
    }

    /**
     * Before any option has matched, the tag is null and unboxing it throws.
     */
    public SelectButtonBean getSelectData() {
        return mArrary.get((Integer) mSelect.getTag());
    }

    /**
     * Opening needs a listener whose OnOpen returns true; without one the list never opens.
     */
    public void open() {
        if (isOpen) {
            return;
        }

        // 只有监听器允许时才展开
        if (onSelectListener == null || !onSelectListener.OnOpen(this)) {
            return;
        }
        isOpen = true;

        int valueLenigth = mArrary == null ? 0 : mArrary.size();

        // Shows one view per option, counting down, and hides the rest.
        for (TextView textview : mTexts) {
            if (valueLenigth > 0) {
                textview.setVisibility(View.VISIBLE);
                valueLenigth--;
            } else {
                textview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides all nine option views whatever the option count.
     */
    public void close() {
        if (!isOpen) {
            return;
        }
        isOpen = false;

        for (TextView textview : mTexts) {
            textview.setVisibility(View.GONE);
        }
    }

    /**
     * The header toggles the list. Option i calls setData with its value and isInit true, which
     * closes the list and restyles, and only then tells the listener.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.select_view_rl) {
            if (isOpen) {
                close();
            } else {
                open();
            }
        } else if (id == R.id.select_view_0) {
            setData(mArrary.get(0).getValue());
            if (onSelectListener != null) {
                onSelectListener.OnSelect(this, mArrary.get(0).getValue());
            }
        } else if (id == R.id.select_view_1) {
            setData(mArrary.get(1).getValue());
            if (onSelectListener != null) {
                onSelectListener.OnSelect(this, mArrary.get(1).getValue());
            }
        } else if (id == R.id.select_view_2) {
            setData(mArrary.get(2).getValue());
            if (onSelectListener != null) {
                onSelectListener.OnSelect(this, mArrary.get(2).getValue());
            }
        } else if (id == R.id.select_view_3) {
            setData(mArrary.get(3).getValue());
            if (onSelectListener != null) {
                onSelectListener.OnSelect(this, mArrary.get(3).getValue());
            }
        } else if (id == R.id.select_view_4) {
            setData(mArrary.get(4).getValue());
            if (onSelectListener != null) {
                onSelectListener.OnSelect(this, mArrary.get(4).getValue());
            }
        } else if (id == R.id.select_view_5) {
            setData(mArrary.get(5).getValue());
            if (onSelectListener != null) {
                onSelectListener.OnSelect(this, mArrary.get(5).getValue());
            }
        } else if (id == R.id.select_view_6) {
            setData(mArrary.get(6).getValue());
            if (onSelectListener != null) {
                onSelectListener.OnSelect(this, mArrary.get(6).getValue());
            }
        } else if (id == R.id.select_view_7) {
            setData(mArrary.get(7).getValue());
            if (onSelectListener != null) {
                onSelectListener.OnSelect(this, mArrary.get(7).getValue());
            }
        } else if (id == R.id.select_view_8) {
            setData(mArrary.get(8).getValue());
            if (onSelectListener != null) {
                onSelectListener.OnSelect(this, mArrary.get(8).getValue());
            }
        }
    }

    /**
     * The header shows the unselect resource, not the select one, and stores the position as its
     * tag.
     */
    private void setSelectPosition(int position) {
        SelectButtonBean sourceDataBean = mArrary.get(position);
        mSelect.setTag(position);
        if (sourceDataBean.getSourceType() == SelectButtonBean.SOURCE_TYPE_IMAGE) {
            Drawable drawable = getContext().getResources().getDrawable(sourceDataBean.getSourceUnSelectId());
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

            mSelect.setCompoundDrawables(drawable, null, null, null);

            mSelect.setText("");
        } else {
            mSelect.setCompoundDrawables(null, null, null, null);
            mSelect.setText(sourceDataBean.getSourceUnSelectId());
        }
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * OnOpen decides whether the list may open; OnSelect receives the chosen value after the
     * options are restyled.
     */
    public interface OnSelectListener {
        public boolean OnOpen(SelectButtons selectButtons);

        public void OnSelect(SelectButtons selectButtons, String value);
    }
}
