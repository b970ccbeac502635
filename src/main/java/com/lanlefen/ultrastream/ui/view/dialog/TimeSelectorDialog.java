/*
 * Lets the user pick a date and time with five scrolling pickers for year, month, day, hour and
 * minute. updateView takes the Calendar to edit and selects its current values. Each picker
 * selection writes straight into that Calendar. Changing the year or month rebuilds the day list
 * to the new month's length. Confirm hands the same Calendar to the callback and closes; close
 * only dismisses.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.nlib.view.BaseDialog;
import com.lanlefen.nlib.view.PickerView;
import com.lanlefen.ultrastream.R;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeSelectorDialog extends BaseDialog implements View.OnClickListener, PickerView.OnSelectListener {

    private View mDialogView;
    private OnTimeSelectorCallBack mCallBack;
    /**
     * Value lists for the pickers. All except day are filled once in initData; day is rebuilt
     * whenever the month length can change.
     */
    private ArrayList<String> year = new ArrayList<>();
    private ArrayList<String> month = new ArrayList<>();
    private ArrayList<String> day = new ArrayList<>();
    private ArrayList<String> hour = new ArrayList<>();
    private ArrayList<String> minute = new ArrayList<>();
    private PickerView year_pv;
    private PickerView month_pv;
    private PickerView day_pv;
    private PickerView hour_pv;
    private PickerView minute_pv;
    /**
     * The Calendar passed to updateView. It is kept by reference, so the caller's object is edited
     * in place.
     */
    private Calendar selectedCalender;


    public TimeSelectorDialog(Activity activity) {
        super(activity);
        initData();
    }

    private void initData() {
        // 81 years, 1970 through 2050. A calendar year outside this range has no matching entry to
        // select.
        for (int i = 1970; i <= 2050; i++) {
            year.add(String.valueOf(i));
        }

        for (int i = 1; i < 13; i++) {
            month.add(fomatTimeUnit(i));
        }

        for (int i = 0; i < 24; i++) {
            hour.add(fomatTimeUnit(i));
        }

        for (int i = 0; i < 60; i++) {
            minute.add(fomatTimeUnit(i));
        }
    }

    @Override
    protected View getView(Activity activity) {

        if (mDialogView == null) {

            mDialogView = LayoutInflater.from(activity)
                    .inflate(R.layout.selector_time_dialog_layout, null);

            mDialogView.findViewById(R.id.selector_close_iv).setOnClickListener(this);
            mDialogView.findViewById(R.id.selector_sure_iv).setOnClickListener(this);

            year_pv = mDialogView.findViewById(R.id.year_pv);
            year_pv.setOnSelectListener(this);

            month_pv = mDialogView.findViewById(R.id.month_pv);
            month_pv.setOnSelectListener(this);

            day_pv = mDialogView.findViewById(R.id.day_pv);
            day_pv.setOnSelectListener(this);

            hour_pv = mDialogView.findViewById(R.id.hour_pv);
            hour_pv.setOnSelectListener(this);

            minute_pv = mDialogView.findViewById(R.id.minute_pv);
            minute_pv.setOnSelectListener(this);

        }

        return mDialogView;
    }

    /**
     * Uses the pickers bound in getView, so the view must already be built. The day list is filled
     * by dayChannge after year and month are known, because its length depends on both.
     */
    @Override
    protected void updateView(Object object) {

        year_pv.setData(year);
        month_pv.setData(month);
        hour_pv.setData(hour);
        minute_pv.setData(minute);

        selectedCalender = (Calendar) object;

        year_pv.setCurrentSelect(DateUtil.calendar2DateString(selectedCalender, "yyyy"));
        month_pv.setCurrentSelect(DateUtil.calendar2DateString(selectedCalender, "MM"));

        dayChannge();

        day_pv.setCurrentSelect(DateUtil.calendar2DateString(selectedCalender, "dd"));

        hour_pv.setCurrentSelect(DateUtil.calendar2DateString(selectedCalender, "HH"));
        minute_pv.setCurrentSelect(DateUtil.calendar2DateString(selectedCalender, "mm"));
    }

    @Override
    protected void dimissView() {
        mDialogView = null;
    }

    /**
     * Confirm reports the Calendar as already edited by onSelect; close leaves the edits in it as
     * well.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.selector_close_iv) {
            dimiss();
        } else if (id == R.id.selector_sure_iv) {
            mCallBack.OnTimeSelect(selectedCalender);
            dimiss();
        }
    }

    /**
     * Pads to two digits, e.g. 5 becomes "05" and 12 stays "12", to match the "MM", "dd", "HH" and
     * "mm" strings used for selection.
     */
    private String fomatTimeUnit(int unit){
        return unit<10 ? "0"+String.valueOf(unit) : String.valueOf(unit);
    }

    /**
     * A null callback is swapped for the no-op Null implementation, so confirm does not need a
     * null check.
     */
    public void setOnTimeSelectorCallBack(OnTimeSelectorCallBack callBack) {
        this.mCallBack = callBack == null ? new OnTimeSelectorCallBack.Null() : callBack;
    }

    @Override
    public void onSelect(PickerView view, String text) {

        int id = view.getId();
        if (id == R.id.year_pv) {
            int day = Integer.parseInt(DateUtil.calendar2DateString(selectedCalender, "dd"));
            // The day is set to 1 before the year or month changes, so a lenient Calendar cannot
            // roll into the next month. For example, without this, Jan 31 moved to February would
            // become March 2 or 3.
            selectedCalender.set(Calendar.DAY_OF_MONTH, 1);
            selectedCalender.set(Calendar.YEAR, Integer.parseInt(text));
            dayChannge(day);
        } else if (id == R.id.month_pv) {
            int day = Integer.parseInt(DateUtil.calendar2DateString(selectedCalender, "dd"));
            selectedCalender.set(Calendar.DAY_OF_MONTH, 1);
            // Picker months are 1 to 12, while Calendar.MONTH counts from 0.
            selectedCalender.set(Calendar.MONTH, Integer.parseInt(text)-1);
            dayChannge(day);
        } else if (id == R.id.day_pv) {
            selectedCalender.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text));
        } else if (id == R.id.hour_pv) {
            selectedCalender.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text));
        } else if (id == R.id.minute_pv) {
            selectedCalender.set(Calendar.MINUTE, Integer.parseInt(text));
        }
    }

    private void dayChannge(){
        day.clear();
        for (int i = 1; i <= selectedCalender.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
            day.add(fomatTimeUnit(i));
        }
        day_pv.setData(day);
    }

    /**
     * Keeps the earlier day if the new month has it, otherwise falls back to 1. E.g. day 31 moved
     * to a 30-day month becomes day 1, not day 30.
     */
    private void dayChannge(int curruntDay){
        day.clear();
        int maxDay = selectedCalender.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 1; i <= maxDay; i++) {
            day.add(fomatTimeUnit(i));
        }
        int dayTemp = curruntDay > maxDay ? 1 : curruntDay;
        day_pv.setData(day);
        selectedCalender.set(Calendar.DAY_OF_MONTH, dayTemp);
        day_pv.setCurrentSelect(DateUtil.calendar2DateString(selectedCalender, "dd"));
    }

    public interface OnTimeSelectorCallBack {
        /**
         * 选择后的回调
         *
         * @param calendar 选择的时间
         */
        void OnTimeSelect(Calendar calendar);

        /**
         * No-op callback used when none, or null, is supplied.
         */
        class Null implements OnTimeSelectorCallBack{

            @Override
            public void OnTimeSelect(Calendar calendar) {}
        }
    }
}
