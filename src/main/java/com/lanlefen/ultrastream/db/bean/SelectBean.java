/*
 * Holds a display name and a value, plus a type tag telling which list the item belongs to. Only
 * the type can be changed after construction.
 */
package com.lanlefen.ultrastream.db.bean;

import java.io.Serializable;

/**
 * One picker item. type: 0 time zone, 1 twitch, 2 youtube, 4 restream. The server lists are
 * parsed by Gson from raw JSON with the keys "name" and "value".
 */
public class SelectBean implements Serializable {

    /**
     * The server JSON has no type key, so items parsed by Gson keep 0 here until setType is
     * called.
     */
    private int type;
    private String name;
    private String value;

    public SelectBean(int type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
