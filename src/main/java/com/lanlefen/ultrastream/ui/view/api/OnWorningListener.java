/*
 * Callbacks that report warnings and messages, each tagged with a device id.
 */
package com.lanlefen.ultrastream.ui.view.api;

public interface OnWorningListener {
    void OnWorning(int deviceid, String title, String message);

    /**
     * Same warning, plus a code string.
     */
    void OnWorning(int deviceid, String title, String message, String code);

    void OnMessage(int deviceid, int channel, String message);
}
