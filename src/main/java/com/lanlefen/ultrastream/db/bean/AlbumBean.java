/*
 * Holds one album media entry: a file path, a display name, an image-or-video type code and a
 * duration, with value equality over all four fields.
 */
package com.lanlefen.ultrastream.db.bean;

import java.io.Serializable;
import java.util.Objects;

public class AlbumBean implements Serializable {

    public static final int ALBUM_TYPE_IMAGE = 0; // 图片
    public static final int ALBUM_TYPE_VIDEO = 1; // 视频

    private String path;
    private String name;
    private int type; // 图片/视频
    private long duration; // 文件时长

    /**
     * The name defaults to the empty string, so two entries built this way with equal path, type
     * and duration compare equal.
     */
    public AlbumBean(String path, int type, long duration) {
        this(path,"",type,duration);
    }

    public AlbumBean(String path, String name, int type, long duration) {
        this.path = path;
        this.name = name;
        this.type = type;
        this.duration = duration;
    }


    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Equality requires the exact same runtime class, so a subclass instance never equals an
     * AlbumBean; name and path are compared null-tolerantly through Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlbumBean bean = (AlbumBean) o;
        return type == bean.type &&
                duration == bean.duration &&
                Objects.equals(name, bean.name) &&
                Objects.equals(path, bean.path);
    }

    /**
     * Hashes the same four fields that equals compares, so beans that are equal always get equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, path, type, duration);
    }
}
