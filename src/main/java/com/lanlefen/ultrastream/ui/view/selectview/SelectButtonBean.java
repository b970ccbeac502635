/*
 * Holds one option for SelectButtons: a value string used for matching and two resource IDs. The
 * IDs are drawn as drawables when sourceType is SOURCE_TYPE_IMAGE and as string resources
 * otherwise. The select ID styles the item while it is the chosen one; the unselect ID is used
 * otherwise and in the header.
 */
package com.lanlefen.ultrastream.ui.view.selectview;

public class SelectButtonBean {

    /**
     * Compared against sourceType; any value other than SOURCE_TYPE_IMAGE is drawn as text.
     */
    public static final int SOURCE_TYPE_IMAGE = 0;
    public static final int SOURCE_TYPE_TEXT = 1;
    private int sourceSelectId, sourceUnSelectId, sourceType;
    private String value;

    public SelectButtonBean(int sourceSlectId, int sourceUnSelectId, int sourceType, String value) {

        this.sourceSelectId = sourceSlectId;
        this.sourceUnSelectId = sourceUnSelectId;
        this.sourceType = sourceType;
        this.value = value;
    }

    /**
     * Uses one resource for both states, so the item looks the same selected or not, apart from
     * the text colour SelectButtons applies.
     */
    public SelectButtonBean(int sourceId, int sourceType, String value) {

        this.sourceSelectId = sourceId;
        this.sourceUnSelectId = sourceId;
        this.sourceType = sourceType;
        this.value = value;
    }

    public int getSourceSelectId() {
        return sourceSelectId;
    }

    public void setSourceSelectId(int sourceSelectId) {
        this.sourceSelectId = sourceSelectId;
    }

    public int getSourceUnSelectId() {
        return sourceUnSelectId;
    }

    public void setSourceUnSelectId(int sourceUnSelectId) {
        this.sourceUnSelectId = sourceUnSelectId;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the selected-state ID, the same value as getSourceSelectId.
     */
    public int getSourceId() {
        return this.sourceSelectId;
    }
}
