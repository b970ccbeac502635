/*
 * Static helpers for a streaming app: checking user-entered names against a length limit and a
 * character whitelist, lenient integer parsing that falls back to a default, formatting recording
 * sizes and bit rates for display, reading the video buffer size from stored settings, splitting a
 * "date time" string into six fields, opening an email chooser, and testing RTSP stream bits in a
 * flags word. The fields are all constants, so the methods share no mutable state. The parseInt
 * overloads are the common parsing path for several other helpers.
 */
package com.lanlefen.ultrastream.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.db.bean.PrefType;
import com.lanlefen.ultrastream.db.dao.SettingDao;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Allows letters, digits, dot, underscore, hyphen, plus, apostrophe, brackets, parentheses and
     * space; file_path_pattern adds only the slash.
     */
    public static final Pattern name_pattern = Pattern.compile("^[A-Za-z0-9._\\-+'\\[\\]() ]+$");
    public static final Pattern file_path_pattern = Pattern.compile("^[A-Za-z0-9._\\-+'\\[\\]()/ ]+$");
    /**
     * Bit flags: main stream is bit 0 and sub stream is bit 1, so a flags value of 3 enables both.
     */
    public static final int RTSP_MAIN_STREAM_ENABLE = 1;
    public static final int RTSP_SUB_STREAM_ENABLE = 1 << 1;
    public static final int DEFAULT_SIZE = 2;
    public static final int msToUs_Unit = 1000;
    public static final int msToNs_Unit = 1000000;

    //region text check
    public static boolean isNameLegal(String name) {
        // The empty check must come first, because the startsWith call below would throw on a null
        // name.
        if (TextUtils.isEmpty(name)) return false;
        if (isStartOrEndWithSpace(name)) return false;
        // Names longer than 32 characters are rejected before the regex runs.
        if (name.length() > 32) return false;

        return name_pattern.matcher(name).matches();
    }

    public static boolean isStartOrEndWithSpace(String str){
        return isStartOrEndWith(str," ");
    }

    public static boolean isStartOrEndWith(String str, String key){
        if (str.startsWith(key) || str.endsWith(key)) return true;
        return false;
    }

    /**
     * An Integer is unboxed directly, and anything else is cast to String. A non-String object
     * throws ClassCastException, which the catch turns into defaultValue. A null object reaches
     * Integer.parseInt, which throws, so null also yields defaultValue.
     */
    public static int parseInt(Object obj, int defaultValue) {
        try {
            if (obj instanceof Integer) return (int) obj;
            return parseInt((String) obj, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseInt(String s) {
        return parseInt(s, -1);
    }

    /**
     * Input is in megabytes; values of 1024 or more are shown in gigabytes, so 2048 gives "2.00
     * GB". String.format uses the default locale, so the decimal separator can vary.
     */
    public static String getRecFileSize(float currFileSize) {
        // size is given in MB
        String currFileSizeString;
        if (currFileSize < 1024) {
            currFileSizeString = String.format("%.2f MB", currFileSize);
        } else {
            currFileSize = currFileSize / 1024;
            currFileSizeString = String.format("%.2f GB", currFileSize);
        }
        return currFileSizeString;
    }

    /**
     * Input is in Kbps. Below 1024 the double is printed as is, so 512 gives "512.0 Kbps". Larger
     * values are truncated by integer division, so 3000 gives "2 Mbps" and 2097152 gives "2 Gbps".
     */
    public static String getParamRate(double rate) {
        String out;
        if (rate < 1024) {
            out = rate + " Kbps";
        } else {
            int mbps = (int) (rate / 1024);
            if (mbps < 1024) {
                out = mbps + " Mbps";
            } else {
                out = mbps / 1024 + " Gbps";
            }
        }
        return out;
    }

    public static int getCacheBufferSize(boolean isOpenCache) {
        int cacheSize = DEFAULT_SIZE;
        // With caching off, or if the settings lookup throws, the default of 2 is returned.
        if (!isOpenCache) return cacheSize;
        try {
            String size = SettingDao.getDao().getKeyValue(PrefType.KEY_VIDEO_BUFFER_SIZE, "2");
            cacheSize = Utils.parseInt(size, 2);
        } catch (Exception e) {
        }
        return cacheSize;
    }

    /**
     * Expects "date time" with hyphen-separated date and colon-separated clock, so "1-2-3 4:5:6"
     * gives {1,2,3,4,5,6}. Non-numeric parts become 0, and input without exactly one space returns
     * all zeros.
     */
    public static int[] timeToIntArray(String time) {
        int temp = 0;
        int index[] = new int[6];
        if (time != null && time.length() > 0) {
            String splitTime[] = time.split(" ");
            if (splitTime.length == 2) {
                String date[] = splitTime[0].split("-");
                String clock[] = splitTime[1].split(":");
                for (String item : date) {
                    index[temp++] = parseInt(item, 0);
                }
                for (String item : clock) {
                    index[temp++] = parseInt(item, 0);
                }
            }
        }
        return index;
    }

    public static String[] timeToStringArray(String time) {
        int temp = 0;
        // Uses the same split as timeToIntArray but keeps the raw strings, so slots that are never
        // filled stay null.
        String index[] = new String[6];
        if (time != null && time.length() > 0) {
            String splitTime[] = time.split(" ");
            if (splitTime.length == 2) {
                String date[] = splitTime[0].split("-");
                String clock[] = splitTime[1].split(":");
                for (String item : date) {
                    index[temp++] = item;
                }
                for (String item : clock) {
                    index[temp++] = item;
                }
            }
        }
        return index;
    }

    public static int getSecondOfTime(String time) {
        if (time != null) {
            int len = time.length();
            if (len >= 2) {
                // Parses the last two characters as seconds, so "12:30:07" gives 7; non-digits or
                // input shorter than two characters give 0.
                return Utils.parseInt(time.substring(len - 2, len), 0);
            }
        }
        return 0;
    }

    public static void sendEmail(Context context, String email) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        // Any "mailto:" prefix is stripped so the recipient extra holds a bare address.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email.replace("mailto:", "")});
        try {
            context.startActivity(Intent.createChooser(intent, "Send Email"));
        } catch (Exception me) {
            LogUtil.showToast(context, " Send Email Failed. (" + me.getMessage() + ")");
        }
    }

    /**
     * Linear search that returns the index of the first item equal to key, or -1 when none
     * matches.
     */
    public static int itemPosition(ArrayList<String> arrayList, String key) {
        boolean isExist = false;
        int position = 0;
        for (String item_str : arrayList) {
            if (item_str.equals(key)) {
                isExist = true;
                break;
            } else {
                position++;
            }
        }
        if (!isExist) position = -1;
        return position;
    }

    public static boolean isRtspMainStreamEnable(int flags) {
        return RTSP_MAIN_STREAM_ENABLE == (flags & RTSP_MAIN_STREAM_ENABLE);
    }

    public static boolean isRtspSubStreamEnable(int flags) {
        return RTSP_SUB_STREAM_ENABLE == (flags & RTSP_SUB_STREAM_ENABLE);
    }
}
