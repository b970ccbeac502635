/*
 * Holds date settings: an auto-time flag, a time zone, a mask and the current time. A ByteBuffer
 * constructor fills them, the display and array helpers pass CurrentTime to Utils, and update
 * merges another instance under this instance's Mask.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.ByteBufferUtils;
import com.lanlefen.ultrastream.utils.Utils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdBoxDate implements Serializable {
	/**
	 * 1 means automatic, as isAutoTime checks; the no-argument constructor keeps this default.
	 */
	private int AutoTime = 1;
	private String TimeZone;
	private int Mask;
	private String CurrentTime;

	public NmdBoxDate() {
	}

	public NmdBoxDate (ByteBuffer data) {
		AutoTime = ByteBufferUtils.getInt(data);
		Mask = ByteBufferUtils.getInt(data);
		// A long is read and dropped, so the two string reads that follow start after it.
		ByteBufferUtils.getLong(data);
		TimeZone = ByteBufferUtils.getString(data, 48);
		CurrentTime = ByteBufferUtils.getString(data, 48);
	}

    public int getAutoTime() {
        return AutoTime;
    }

	public String getTimeZone() {
		return TimeZone;
	}

	public void setAutoTime(int autoTime) {
        AutoTime = autoTime;
    }

	public void setTimeZone(String timeZone) {
		TimeZone = timeZone;
	}

	public String getCurrentTime() {
		return CurrentTime;
	}

	public void setCurrentTime(String currentTime) {
		CurrentTime = currentTime;
	}

	public boolean isAutoTime(){
	    return AutoTime == 1;
    }

    public int[] getCurrentTimeArray() {
        return Utils.timeToIntArray(CurrentTime);
    }

	/**
	 * Joins the first five parts as a/b/c d:e; the array from Utils needs at least five entries or
	 * indexing throws.
	 */
	public String getCurrentTimeDisplayStr() {
		String[] timeArray = Utils.timeToStringArray(CurrentTime);
		return timeArray[0] + "/" + timeArray[1] + "/" + timeArray[2] + " " + timeArray[3] + ":" + timeArray[4];
	}

    /**
     * This instance's Mask decides which fields change. 0 allows both, 1 only CurrentTime, 2 only
     * TimeZone, and any other value neither; an empty string in box never overwrites, and AutoTime
     * is always copied. Example: with Mask 2 and box holding a new time and zone, only TimeZone
     * and AutoTime change.
     */
    public void update(NmdBoxDate box) {
	    if (Mask == 0 || Mask == 1) {
            if (!TextUtils.isEmpty(box.CurrentTime)) {
                CurrentTime = box.CurrentTime;
            }
        }
        if (Mask == 0 || Mask == 2) {
		    if (!TextUtils.isEmpty(box.TimeZone)) {
                TimeZone = box.TimeZone;
            }
        }
        AutoTime = box.AutoTime;
    }
}
