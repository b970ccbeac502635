/*
 * Callback interface through which StreamJNI.open reports push-stream network events.
 */
package com.lanlefen.streamsdk.api;

import java.nio.ByteBuffer;

public interface OnJNINetCallBack {
    /**
     * 推流网络事件回调
     */
    void OnNmdCallBack(String id, int event, ByteBuffer extra, int len, String usr, int code);
}
