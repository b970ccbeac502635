/*
 * Holds the text values behind a live event setting: a title, a description, a privacy value and
 * two sets of event fields, one for a default event and one for a selected event. Each set holds
 * an id, a bound id, a URL, a key and a title. The two StreamEventBean setters fill a set in one
 * call, while the plain getters and setters read or replace single fields.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import com.lanlefen.ultrastream.db.bean.StreamEventBean;

import java.io.Serializable;

public class BoxLivingEventData implements Serializable {
    /**
     * Every field starts as an empty string, so a getter returns "" rather than null until a
     * setter stores something else.
     */
    private String title = "";
    private String desc = "";

    //默认推流事件
    private String def_id = "";
    private String def_bound_id = "";
    private String def_url = "";
    private String def_key = "";
    private String def_title = "";

    //选中推流事件
    private String sel_id = "";
    private String sel_bound_id = "";
    private String sel_url = "";
    private String sel_key = "";
    private String sel_title = "";

    private String privacy = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDef_id() {
        return def_id;
    }

    public void setDef_id(String def_id) {
        this.def_id = def_id;
    }

    public String getDef_bound_id() {
        return def_bound_id;
    }

    public void setDef_bound_id(String def_bound_id) {
        this.def_bound_id = def_bound_id;
    }

    public String getDef_url() {
        return def_url;
    }

    public void setDef_url(String def_url) {
        this.def_url = def_url;
    }

    public String getDef_key() {
        return def_key;
    }

    public void setDef_key(String def_key) {
        this.def_key = def_key;
    }

    public String getDef_title() {
        return def_title;
    }

    public void setDef_title(String def_title) {
        this.def_title = def_title;
    }

    public String getSel_id() {
        return sel_id;
    }

    public void setSel_id(String sel_id) {
        this.sel_id = sel_id;
    }

    public String getSel_bound_id() {
        return sel_bound_id;
    }

    public void setSel_bound_id(String sel_bound_id) {
        this.sel_bound_id = sel_bound_id;
    }

    public String getSel_url() {
        return sel_url;
    }

    public void setSel_url(String sel_url) {
        this.sel_url = sel_url;
    }

    public String getSel_key() {
        return sel_key;
    }

    public void setSel_key(String sel_key) {
        this.sel_key = sel_key;
    }

    public String getSel_title() {
        return sel_title;
    }

    public void setSel_title(String sel_title) {
        this.sel_title = sel_title;
    }

    /**
     * Copies id, bound stream id, stream URL, stream key and title from the bean into all five
     * def_ fields; a null bean returns early and keeps the old values.
     */
    public void setDefaultEvent(StreamEventBean def) {
        if (def == null) return;
        this.def_id = def.getId();
        this.def_bound_id = def.getBoundStreamId();
        this.def_url = def.getStreamUrl();
        this.def_key = def.getStreamKey();
        this.def_title = def.getTitle();
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    /**
     * Copies only id and title from the bean and resets bound id, URL and key to empty, so values
     * from an earlier selection are not left next to the new id. A null bean returns early without
     * clearing anything.
     */
    public void setSelectEvent(StreamEventBean curEvent) {
        if (curEvent == null) return;
        this.sel_id = curEvent.getId();
        this.sel_title = curEvent.getTitle();
        this.sel_bound_id = "";
        this.sel_url = "";
        this.sel_key = "";
    }
}
