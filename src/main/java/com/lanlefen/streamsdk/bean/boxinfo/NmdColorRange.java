/*
 * Holds the contrast, brightness, saturation and hue ranges decoded back to back from one
 * ByteBuffer, each through NmdColor. NmdBoxInfo builds it right after its capability lists.
 */
package com.lanlefen.streamsdk.bean.boxinfo;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdColorRange implements Serializable {
	private NmdColor Contrast;
	private NmdColor Brightness;
	private NmdColor Saturation;
	private NmdColor Hue;

	/**
	 * The four reads run in fixed wire order, and reordering them would put each value into the
	 * wrong field.
	 */
	public NmdColorRange(ByteBuffer par) {
		Contrast = new NmdColor(par);
		Brightness = new NmdColor(par);
		Saturation = new NmdColor(par);
		Hue = new NmdColor(par);
	}

	public NmdColor getContrast() {
		return Contrast;
	}

	public void setContrast(NmdColor contrast) {
		Contrast = contrast;
	}

	public NmdColor getBrightness() {
		return Brightness;
	}

	public void setBrightness(NmdColor brightness) {
		Brightness = brightness;
	}

	public NmdColor getSaturation() {
		return Saturation;
	}

	public void setSaturation(NmdColor saturation) {
		Saturation = saturation;
	}

	public NmdColor getHue() {
		return Hue;
	}

	public void setHue(NmdColor hue) {
		Hue = hue;
	}
}
