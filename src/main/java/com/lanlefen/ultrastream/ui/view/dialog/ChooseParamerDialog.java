/*
 * Shows a picker dialog where the user picks one entry from a list carried by a ChooseParamBean,
 * with close, confirm and an optional refresh button. The flow is that getView builds and wires
 * the layout, and updateView then fills the picker and title from the bean. While the user
 * scrolls, onSelect writes the chosen index back into that same bean. A button press hands the
 * bean to the registered callback, and getDialogType and getPosition read it afterwards.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlefen.nlib.view.BaseDialog;
import com.lanlefen.nlib.view.PickerView;
import com.lanlefen.ultrastream.R;

import java.util.ArrayList;

public class ChooseParamerDialog extends BaseDialog implements View.OnClickListener, PickerView.OnSelectListener {

	private PickerView param_pv;
	private TextView textTitle;
	private OnChooseParamerCallBack mCallBack;
	private OnRefreshCallBack mRefreshCallBack;
	private ArrayList<String> param = new ArrayList<String>();
	private View mDialogView;
	private ChooseParamBean bean;
	private ImageView mRefreshTV;

	public interface OnChooseParamerCallBack {
		void OnChooseParamerCallBack(boolean isSure, ChooseParamBean bean);
	}

	public interface OnRefreshCallBack {
		void OnRefreshCallBack(ChooseParamBean bean);
	}

	public ChooseParamerDialog(Activity activity) {
		super(activity);
	}

	@Override
	protected View getView(Activity activity) {
		// The layout is inflated and wired only once per view lifetime. The refresh icon is shown
		// and clickable only if setOnRefreshCallBack ran before this point, because the check is
		// not repeated on later updates.
		if (mDialogView == null) {
			mDialogView = LayoutInflater.from(activity).inflate(R.layout.choose_paramer_dialog_layout, null);
			mDialogView.findViewById(R.id.selector_close_iv).setOnClickListener(this);
			mDialogView.findViewById(R.id.selector_sure_iv).setOnClickListener(this);
			mRefreshTV = (ImageView) mDialogView.findViewById(R.id.selector_refresh_iv);

			if (null != mRefreshCallBack) {
				mRefreshTV.setVisibility(View.VISIBLE);
				mRefreshTV.setOnClickListener(this);
			} else {
				mRefreshTV.setVisibility(View.GONE);
			}

			textTitle = (TextView) mDialogView.findViewById(R.id.tv_title);
			param_pv = (PickerView) mDialogView.findViewById(R.id.param_pv);
			param_pv.setOnSelectListener(this);
		}
		return mDialogView;
	}

	@Override
	protected void updateView(Object o) {
		// A null argument keeps the bean from the previous call, so the picker is refilled from
		// the old data. For this to work, a bean must have been passed at least once.
		if (null != o) {
			bean = (ChooseParamBean) o;
		}
		param = bean.getPickerData();
		param_pv.setData(param);
		param_pv.setCurrentSelected(bean.getPosition());
		Object title = bean.getTitle();
		// An Integer title is treated as a string resource id and a String as literal text. Any
		// other type leaves the previous title on screen.
		if (title instanceof Integer) {
			textTitle.setText((int) bean.getTitle());
		} else if (title instanceof String) {
			textTitle.setText((String) bean.getTitle());
		} 
	}

	@Override
	protected void dimissView() {
		// Clearing these forces getView to inflate a fresh layout next time. The bean and the
		// refresh icon reference are kept.
		mDialogView = null;
		param_pv = null;
		textTitle = null;

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The choose callback must be set before either button is pressed. Close reports false and
		// confirm reports true, each with the bean that onSelect has been updating, and both then
		// close the dialog. Refresh only notifies its callback and leaves the dialog open.
		if (id == R.id.selector_close_iv) {
			mCallBack.OnChooseParamerCallBack(false, bean);
			dimiss();
		} else if (id == R.id.selector_sure_iv) {
			mCallBack.OnChooseParamerCallBack(true, bean);
			dimiss();
		} else if (id == R.id.selector_refresh_iv) {
			mRefreshCallBack.OnRefreshCallBack(bean);
		}
	}

	public void setOnChooseParamerCallBack(OnChooseParamerCallBack callBack) {
		mCallBack = callBack;
	}

	public void setOnRefreshCallBack(OnRefreshCallBack callBack) {
		mRefreshCallBack = callBack;
	}
	

	@Override
	public void onSelect(PickerView view, String text) {
		if (R.id.param_pv == view.getId()) {
			// Writes the picker index back into the bean, so the choose callback and getPosition
			// see the latest choice.
			bean.setPosition(view.getCurrentSelected());
		}
	}
	

	public int getDialogType(){
		return bean.getType();
	}

	public int getPosition() {
		return bean.getPosition();
	}

}
