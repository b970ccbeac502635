/*
 * Plain holder for a float range made of min, max, default and a fourth resv value, set by the
 * constructor in that argument order. NmdBoxInfo fills its HDMI, Mic and Phone ranges from four
 * consecutive buffer floats each.
 */
package com.lanlefen.streamsdk.bean.boxinfo;

import java.io.Serializable;

public class NmdRange implements Serializable {

    /**
     * Min range
     */
    private float Min;
    /**
     * Max range
     */
    private float Max;
    /**
     * Default value
     */
    private float Default;

    /**
     * Stored and exposed through a getter and setter, but nothing else in this class reads it.
     */
    private float resv;


    public NmdRange(float min, float max, float def, float resv) {
        this.Min = min;
        this.Max = max;
        this.Default = def;
        this.resv = resv;
    }

    public float getDefault() {
        return Default;
    }

    public void setDefault(float def) {
        Default = def;
    }

    public float getMax() {
        return Max;
    }

    public void setMax(float max) {
        Max = max;
    }

    public float getMin() {
        return Min;
    }

    public void setMin(float min) {
        Min = min;
    }

    public float getResv() {
        return resv;
    }

    public void setResv(float resv) {
        this.resv = resv;
    }
}
