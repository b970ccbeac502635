/*
 * Finds the first entry in a list of named values whose value matches, and returns its name, value
 * and index.
 */
package com.lanlefen.ultrastream.db.bean;

import com.lanlefen.streamsdk.bean.boxinfo.NmdVideoCupValue;

import java.util.List;

public class SelectObject {
    public String name = "";
    public int value;
    public int pos;


    public static SelectObject getCurSelectName(List<NmdVideoCupValue> list,int value) {
        SelectObject obj = new SelectObject();
        // A null or empty list, or no match, returns the defaults of empty name, value 0 and pos
        // 0, so pos 0 alone does not prove a match.
        if(list ==null || list.size()<=0) return obj;


        int i =0;
        for (NmdVideoCupValue nmdVideoCupValue : list) {
            if (nmdVideoCupValue.getValue() == value) {
                obj.name = nmdVideoCupValue.getName();
                obj.value = nmdVideoCupValue.getValue();
                obj.pos = i;
                break;
            }
            i++;
        }
        return obj;
    }

}
