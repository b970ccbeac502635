/*
 * Holds one help entry as int title and URL ids plus parallel lists of sub-entry ids that are read
 * together by position.
 */
package com.lanlefen.ultrastream.db.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class HelpBean implements Serializable {

    private int mainTitle = 0;
    private int mainUrl = 0;
    private ArrayList<Integer> subTitle = new ArrayList<>();
    private ArrayList<Integer> subUrl = new ArrayList<>();

    public HelpBean(int mainTitle) {
        this.mainTitle = mainTitle;
    }

    public HelpBean(int mainTitle, int mainUrl) {
        this.mainTitle = mainTitle;
        this.mainUrl = mainUrl;
    }

    public int getMainUrl() {
        return mainUrl;
    }

    /**
     * Appends to both lists in the same call, so they stay the same length and getSubUrl(i) pairs
     * with getSubTitle(i).
     */
    public void addSub(int integer, int integer2) {
        subTitle.add(integer);
        subUrl.add(integer2);
    }

    public int getMainTitle() {
        return mainTitle;
    }

    public int getSubSize() {
        return subTitle.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getSubSize() - 1.
     */
    public int getSubTitle(int position) {
        return subTitle.get(position);
    }

    public int getSubUrl(int position) {
        return subUrl.get(position);
    }
}
