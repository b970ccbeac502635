/*
 * Callback contract for live and record toggle clicks, each receiving the requested state.
 */
package com.lanlefen.ultrastream.ui.view.api;

public interface OnUseRemoteCallBack {
	boolean OnClickLive(boolean live);
	boolean OnClickREC(boolean rec);
}
