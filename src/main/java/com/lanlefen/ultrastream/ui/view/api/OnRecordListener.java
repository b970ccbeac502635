/*
 * Callback contract for recording: start, stop with success flag, progress counts, errors.
 */
package com.lanlefen.ultrastream.ui.view.api;

public interface OnRecordListener {
	void OnRecordStart();
	void OnRecordStop(boolean is_ok);
	void OnRecordingTime(int count, long time);
	void OnRecordError(String error);
}
