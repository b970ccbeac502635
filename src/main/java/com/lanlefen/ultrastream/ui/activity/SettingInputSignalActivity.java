/*
 * Shows one of four settings lists, chosen by the type BizInputSignal reports: a general input
 * signal list, or a video, audio or input-specific status list. The type picks the title, the data
 * handed to SettingAdapter, and whether tapping an item opens a further screen. Only the general
 * list (type 3) navigates.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.adapter.SettingAdapter;
import com.lanlefen.ultrastream.ui.biz.BizInputSignal;
import com.lanlefen.ultrastream.utils.UIHelp;

import java.util.LinkedHashMap;

public class SettingInputSignalActivity extends SettingBaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView settingList;
	private BizInputSignal mbiz;

	private SettingAdapter mAdapter;

	@Override
	protected void initData() {
		mbiz = new BizInputSignal(this);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.setting_inputsignal_activity);

		initTitle();
		initList();

	}

	// type: 3 general signal, 0 video status, 1 audio status, 2 input specific
	private void initTitle() {
		// -1 marks an unrecognised type; it leaves the title blank instead of passing an invalid
		// resource id to setText.
		int title_id = -1;
		// mbiz is read here, so initData must have created it before initView runs.
		if (mbiz.getType() == 3) {
			title_id = R.string.setting_general_input_signal;
		} else if (mbiz.getType() == 0) {
			title_id = R.string.setting_video_status;
		} else if (mbiz.getType() == 1) {
			title_id = R.string.setting_audio_status;
		} else if (mbiz.getType() == 2) {
			title_id = R.string.setting_input_specific;
		}

		findViewById(R.id.left_back_iv).setOnClickListener(this);
		if (title_id != -1) {
			((TextView) findViewById(R.id.middle_title)).setText(title_id);
		} else {
			((TextView) findViewById(R.id.middle_title)).setText("");
		}
	}

	private void initList() {
		mAdapter = new SettingAdapter(this);
		settingList = (ListView) findViewById(R.id.setting_list);
		settingList.setAdapter(mAdapter);
		settingList.setOnItemClickListener(this);
	}

	@Override
	protected boolean upDateViewByData() {

		if (mbiz.getType() == 3) {
			mAdapter.setData(mbiz.getInputSignalBeans());
		} else if (mbiz.getType() == 0) {

			// LinkedHashMap keeps insertion order, so entries reach getStatusBeans in the order
			// they were put, with the "type" entry first naming the status kind; the audio and
			// input-specific branches differ only in that value.
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

			map.put("type", "TYPE_VEDIO_SIGNAL_STATUS");
			map.put("afsdfs", "sfsfsfsfsfsfs");
			map.put("fsssssssssssssssssssssssssssssssssssss", "eeeee");
			map.put("sfs", "ddddddddddddddddddddddddddddddddddddddddddddd");

			mAdapter.setData(mbiz.getStatusBeans(map));
		} else if (mbiz.getType() == 1) {

			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

			map.put("type", "TYPE_AUDIO_SIGNAL_STATUS");
			map.put("afsdfs", "sfsfsfsfsfsfs");
			map.put("fsssssssssssssssssssssssssssssssssssss", "eeeee");
			map.put("sfs", "ddddddddddddddddddddddddddddddddddddddddddddd");

			mAdapter.setData(mbiz.getStatusBeans(map));
		} else if (mbiz.getType() == 2) {
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

			map.put("type", "TYPE_INPUT_SPECIFIC_STATUS");
			map.put("afsdfs", "sfsfsfsfsfsfs");
			map.put("fsssssssssssssssssssssssssssssssssssss", "eeeee");
			map.put("sfs", "ddddddddddddddddddddddddddddddddddddddddddddd");

			mAdapter.setData(mbiz.getStatusBeans(map));
		}

		// A type outside 0 to 3 matches no branch and leaves the adapter's data unchanged.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.left_back_iv) {
			// The screen is closed through mbiz, which is passed 100, rather than by calling
			// finish directly.
			mbiz.finishSelf(100);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == null || parent.getAdapter() == null) {
			return;
		}

		// Tapping an item in a status list does nothing; the general list passes the box id and
		// the tapped position to the next screen.
		if (mbiz.getType() == 3) {
			UIHelp.goToSettingGeneralSignalActivity(this, mbiz.getBoxId(), position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean handleMessage(Message msg) {
		return super.handleMessage(msg);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The biz helper is released after the base class teardown.
		mbiz.onDestroy();
	}

}
