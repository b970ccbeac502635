/*
 * Holds four int switches read from a ByteBuffer. Each switch has a raw int getter and setter, and
 * a boolean check that is true only when the value is 1.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxExt implements Serializable {

	/**
	 * These defaults are replaced at once, because the only constructor reads all four values from
	 * the buffer.
	 */
	private int isSSDP = 1;
	private int isStartupRec = 0;
	private int isStartupLive = 0;
	private int isSignalLost = 0;

	/**
	 * Reads in the order isSSDP, isStartupRec, isStartupLive, isSignalLost; that order decides
	 * which int each switch gets.
	 */
	public NmdBoxExt(ByteBuffer data) {
		isSSDP = ByteBufferUtils.getInt(data);
		isStartupRec = ByteBufferUtils.getInt(data);
		isStartupLive = ByteBufferUtils.getInt(data);
		isSignalLost = ByteBufferUtils.getInt(data);
	}

	public int getIsSSDP() {
		return isSSDP;
	}

	public void setIsSSDP(int master) {
		isSSDP = master;
	}

	/**
	 * Any value other than 1, such as 0, 2 or -1, counts as false.
	 */
	public boolean isSSDP(){
		return isSSDP == 1;
	}

	public int getIsStartupRec() {
		return isStartupRec;
	}

	public boolean isStartupRec(){
		return isStartupRec == 1;
	}

	public void setIsStartupRec(int isStartupRec) {
		this.isStartupRec = isStartupRec;
	}

	public int getIsStartupLive() {
		return isStartupLive;
	}

	public boolean isStartupLive(){
		return isStartupLive == 1;
	}

	public void setIsStartupLive(int isStartupLive) {
		this.isStartupLive = isStartupLive;
	}

    public int getIsSignalLost() {
        return isSignalLost;
    }

    public boolean isSignalLost(){
        return isSignalLost == 1;
    }

    public void setIsSignalLost(int isSignalLost) {
        this.isSignalLost = isSignalLost;
    }
}
