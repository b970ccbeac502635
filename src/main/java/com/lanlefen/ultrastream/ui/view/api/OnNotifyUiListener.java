/*
 * Callback contract for warnings with the previous tip, id-based messages, and audio meter levels.
 */
package com.lanlefen.ultrastream.ui.view.api;

public interface OnNotifyUiListener {
	void OnWorning(int id, String tip, String last_tip);
	void OnMessage(int id, int extro1, String extro2);
	void onAudioVumeter(int vume);
}
