/*
 * Reads one colour adjustment range from a ByteBuffer as three ints (min, max, default) followed
 * by a float that is consumed and not stored, so the next record starts aligned. Setters allow the
 * values to be changed afterwards.
 */
package com.lanlefen.streamsdk.bean.boxinfo;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdColor implements Serializable {
	private int Min;
	private int Max;
	private int Default;

	public NmdColor(ByteBuffer par) {
		Min = ByteBufferUtils.getInt(par);
		Max = ByteBufferUtils.getInt(par);
		Default = ByteBufferUtils.getInt(par);
		// skip the trailing 4-byte field, which is not kept
		ByteBufferUtils.getFloat(par);
	}

	public int getMin() {
		return Min;
	}

	public void setMin(int min) {
		Min = min;
	}

	public int getMax() {
		return Max;
	}

	public void setMax(int max) {
		Max = max;
	}

	public int getDefault() {
		return Default;
	}

	public void setDefault(int aDefault) {
		Default = aDefault;
	}
}
