/*
 * Callback contract for left and right slide gestures, each returning a boolean.
 */
package com.lanlefen.ultrastream.ui.view.api;

public interface OnSlideListener {
	boolean OnLeft();
	boolean OnRight();
}
