/*
 * Actions a recording screen delegates outward: photo, video buffer size, starting with a
 * RecordMp4Bean, stopping, album.
 */
package com.lanlefen.ultrastream.ui.view.api;

import com.lanlefen.streamsdk.bean.recorder.RecordMp4Bean;

public interface OnUseRecordCallBack {
    void takePhoto();
    void setVideoBufferSize(String buffSize);
    void startRecord(RecordMp4Bean bean);
    void stopRecord();
    void goToAlbum();
}
