/*
 * Holds four int picture adjustments: contrast, brightness, saturation and hue. They are filled
 * from a ByteBuffer or left at zero by the no-argument constructor, then set one by one.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxColor implements Serializable {
	private int Contrast;
	private int Brightness;
    private  int Saturation;
    private  int Hue;

    /**
     * Reads four ints from one buffer in the order contrast, brightness, saturation, hue; swapping
     * two lines would swap their values.
     */
    public NmdBoxColor(ByteBuffer data) {
		Contrast = ByteBufferUtils.getInt(data);
		Brightness = ByteBufferUtils.getInt(data);
        Saturation = ByteBufferUtils.getInt(data);
		Hue = ByteBufferUtils.getInt(data);
	}

	/**
	 * Leaves all four values at the int default of 0.
	 */
	public NmdBoxColor(){}

    public int getContrast() {
        return Contrast;
    }

    public void setContrast(int contrast) {
        Contrast = contrast;
    }

    public int getBrightness() {
        return Brightness;
    }

    public void setBrightness(int brightness) {
        Brightness = brightness;
    }

    public int getSaturation() {
        return Saturation;
    }

    public void setSaturation(int saturation) {
        Saturation = saturation;
    }

    public int getHue() {
        return Hue;
    }

    public void setHue(int hue) {
        Hue = hue;
    }
}
