/*
 * Single-method callback reporting the current player time as a long.
 */
package com.lanlefen.ultrastream.ui.view.api;

public interface OnPlayTimeListener {
	void OnPlayerTime(long time);
}
