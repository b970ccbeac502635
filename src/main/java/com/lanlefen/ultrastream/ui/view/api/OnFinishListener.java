/*
 * Callback contract for finish requests, plus a notification for slide-triggered finishing.
 */
package com.lanlefen.ultrastream.ui.view.api;

public interface OnFinishListener {
	boolean OnFinish();
	void finishBySlide(boolean is);
}
