/*
 * Builds option lists for a selection screen: time zones from a raw text file, one per line, or
 * server entries parsed from raw JSON files, then sorted by name. getCurrentName and
 * getCurSelectPos match a current choice against such a list by value.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SelectBean;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class BizSelectTimeZone extends BizSettingBase {
    public BizSelectTimeZone(BaseActivity mContext) {
        super(mContext);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

    }

    /**
     * Type 0 gives time zones, and types 1, 2 and 4 give server lists from their raw files; any
     * other id yields an empty list. Sorting uses String.compareTo on names, so it is
     * case-sensitive.
     */
    public ArrayList<SelectBean> getData(int typeId) {
        ArrayList<SelectBean> list = null;
        switch (typeId) {
            case 0:
                list = getTimeZoneData(mContext);
                break;
            case 4:
                list = getSelectServerData(mContext, typeId, R.raw.restream_io);
                break;
            case 1:
                list = getSelectServerData(mContext, typeId, R.raw.twitch);
                break;
            case 2:
                list = getSelectServerData(mContext, typeId, R.raw.youtobe);
                break;
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        if (list.size() > 1) {
            Collections.sort(list, new Comparator<SelectBean>() {
                @Override
                public int compare(SelectBean a, SelectBean b) {
                    return a.getName().compareTo(b.getName());
                }
            });
        }
        return list;
    }


    /**
     * Each line becomes one entry with that line as both name and value and type 0. An IOException
     * stops reading but keeps the lines read so far.
     */
    public static ArrayList<SelectBean> getTimeZoneData(Context mContext) {
        ArrayList<SelectBean> list = new ArrayList<>();
        DataInputStream in = new DataInputStream(mContext.getResources().openRawResource(R.raw.timezone));
        try {
            String str = null;
            while ((str = in.readLine()) != null) {
                list.add(new SelectBean(0, str, str));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Parses the JSON array and sets each entry's type to typeId.
     */
    public static ArrayList<SelectBean> getSelectServerData(Context mContext, int typeId, int resId) {
        ArrayList<SelectBean> list;
        Type listType = new TypeToken<ArrayList<SelectBean>>() {
        }.getType();
        String json = getSelectJson(mContext, resId);
        list = (ArrayList<SelectBean>) GsonUtil.parseJsonWithGson(json, listType);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setType(typeId);
        }
        return list;
    }

    /**
     * Lines are joined with no separator, which JSON tolerates because line breaks are only
     * whitespace between tokens. On an IOException, the text read so far is returned.
     */
    public static String getSelectJson(Context mContext, int resId) {
        StringBuilder sb = new StringBuilder();
        try {
            DataInputStream in = new DataInputStream(mContext.getResources().openRawResource(resId));
            String str = null;
            while ((str = in.readLine()) != null) {
                sb.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }


    /**
     * A bean with an empty name takes the name of the first entry with an equal value. Otherwise,
     * or when nothing matches, its own name is returned.
     */
    public static String getCurrentName(ArrayList<SelectBean> list, SelectBean currentBean) {
        if (TextUtils.isEmpty(currentBean.getName())) {
            for (SelectBean bean : list) {
                if (bean.getValue().equals(currentBean.getValue())) {
                    return bean.getName();
                }
            }
        }
        return currentBean.getName();
    }

    /**
     * Returns the index of the first entry with an equal value. With no match it returns
     * list.size(), for example 3 for a three-entry list, one past the last index.
     */
    public static int getCurSelectPos(ArrayList<SelectBean> list, SelectBean currentBean) {
        int pos = 0;
        for (SelectBean bean : list) {
            if (bean.getValue().equals(currentBean.getValue())) {
                return pos;
            }
            pos++;
        }
        return pos;
    }
}
