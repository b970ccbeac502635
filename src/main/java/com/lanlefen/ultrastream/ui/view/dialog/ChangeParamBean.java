/*
 * Mutable holder for a chosen resolution, frame-rate entry and bitrate entry, plus an enabled flag
 * and a fallback frame-rate entry; ChangeParamerDialog reads and rewrites it.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import com.lanlefen.streamsdk.bean.boxinfo.NmdResolution;
import com.lanlefen.streamsdk.bean.boxinfo.NmdVideoCupValue;

public class ChangeParamBean {
    private boolean enable;
    /**
     * Defaults are a zero resolution and empty-named, zero-valued entries; followInput stays null
     * until set.
     */
    private NmdResolution resolution = new NmdResolution(0, 0);
    private NmdVideoCupValue fps = new NmdVideoCupValue("", 0);
    private NmdVideoCupValue mbs = new NmdVideoCupValue("", 0);
    private NmdVideoCupValue followInput;

    public void setEnable(boolean e) {
        enable = e;
    }

    public boolean isEnable() {
        return enable;
    }

    public NmdVideoCupValue getFps() {
        return fps;
    }
    public void setFps(NmdVideoCupValue fps) {
        this.fps = fps;
    }
    public NmdVideoCupValue getMbs() {
        return mbs;
    }
    public void setMbs(NmdVideoCupValue mbs) {
        this.mbs = mbs;
    }
    public NmdResolution getResolution() {
        return resolution;
    }
    public void setResolution(NmdResolution resolution) {
        this.resolution = resolution;
    }

    @Override
    public String toString() {
        // Joins the resolution text with the frame-rate and bitrate names, separated by commas.
        return resolution.toString() + "," + fps.getName() + "," + mbs.getName();

    }

    /**
     * Compares only resolution, fps and mbs, ignoring enable and followInput. The parameter is
     * typed ChangeParamBean, so calls made through an Object reference use the inherited
     * Object.equals.
     */
    public boolean equals(ChangeParamBean obj) {
        return resolution.equals(obj.resolution)
        && fps.equals(obj.fps)
        && mbs.equals(obj.mbs);
    }

    public NmdVideoCupValue getFollowInput() {
        return followInput;
    }

    public void setFollowInput(NmdVideoCupValue followInput) {
        this.followInput = followInput;
    }
}
