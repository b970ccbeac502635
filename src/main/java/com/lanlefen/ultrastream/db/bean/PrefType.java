package com.lanlefen.ultrastream.db.bean;

/**
 * Preference keys; each constant's comment names the setting it stores.
 */
public enum PrefType {
    KEY_RECORD_TIME, // 录播时长
    KEY_RECORD_SIZE, // 录播大小
    KEY_RULAR_TYPE, // 录播规则
    KEY_VERSION_CODE, // 版本
    KEY_RECORD_VIDEO_PATH, // 录制视频路径
    KEY_VIDEO_BUFFER_SIZE, // 录制缓冲缓存大小
    ;
}
