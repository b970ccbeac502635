/*
 * Callback contract for help-step clicks returning a boolean, and help-hide events.
 */
package com.lanlefen.ultrastream.ui.view.api;

public interface OnHelpListener {
	boolean OnHelpClick(int step);
	void OnHelpHide();
}
