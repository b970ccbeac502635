/*
 * Keeps the callbacks for network operations in one place: one slot per kind of reply, plus a list
 * for box-info events. Setters fill the slots, and a later call for the same slot replaces the
 * earlier listener. The fields are protected, so subclasses and classes in this package can read
 * them to deliver results. destroy() is the teardown step: it drops every reference this object
 * holds and leaves the box-info list null, so adding or removing box-info listeners must happen
 * before it.
 */
package com.lanlefen.streamsdk.biz.net;

import com.lanlefen.streamsdk.api.StreamNetCallBack;

import java.util.ArrayList;

public class StreamNetCallBackInfo {
    /**
     * Box-info is the only event kept as a list rather than a single slot, so several observers
     * can receive it at once. The list is created with the object, so add and remove work before
     * any other setup call. It keeps insertion order and allows duplicates.
     */
    protected ArrayList<StreamNetCallBack.OnBoxInfoListener> onBoxInfoListeners = new ArrayList<>();
    /**
     * Every single-slot field below holds at most one listener. Passing null to its setter empties
     * the slot.
     */
    protected StreamNetCallBack.OnInitListener onInitListener;
    protected StreamNetCallBack.OnLockListener onLockListener;
    protected StreamNetCallBack.OnErrorLockListener onErrorLockListener;

    public void setOnInitListener(StreamNetCallBack.OnInitListener onInitListener) {
        this.onInitListener = onInitListener;
    }

    /**
     * ArrayList does not reject duplicates, so adding the same listener twice stores it twice.
     * This throws NullPointerException after destroy(), because the list is then null and is never
     * recreated.
     */
    public void addOnBoxInfoListener(StreamNetCallBack.OnBoxInfoListener onBoxInfoListener) {
        this.onBoxInfoListeners.add(onBoxInfoListener);
    }

    /**
     * Removes only the first entry that matches by equals, so a listener added twice needs two
     * removals. A listener that was never added is ignored. After destroy() this fails in the same
     * way as add.
     */
    public void removeOnBoxInfoListener(StreamNetCallBack.OnBoxInfoListener onBoxInfoListener) {
        this.onBoxInfoListeners.remove(onBoxInfoListener);
    }

    public void setOnLockListener(StreamNetCallBack.OnLockListener onLockListener) {
        this.onLockListener = onLockListener;
    }

    /**
     * Lock and unlock share the OnLockListener type, so one object can fill both slots if it is
     * passed to both setters.
     */
    protected StreamNetCallBack.OnLockListener onUnLockListener;
    protected StreamNetCallBack.OnAuthListener onAuthListener;
    /**
     * Many events share OnSetListener but each has its own field. One instance given to several
     * setters therefore receives all of those events, and it cannot tell them apart by type alone.
     */
    protected StreamNetCallBack.OnSetListener onSetNameListener;
    protected StreamNetCallBack.OnSetListener onSetDateListener;
    protected StreamNetCallBack.OnSetListener onSetParameterListener;

    public void setOnAuthListener(StreamNetCallBack.OnAuthListener onAuthListener) {
        this.onAuthListener = onAuthListener;
    }

    public void setOnSetNameListener(StreamNetCallBack.OnSetListener onSetNameListener) {
        this.onSetNameListener = onSetNameListener;
    }

    public void setOnSetPassWordListener(StreamNetCallBack.OnSetPassWordListener onSetPassWordListener) {
        this.onSetPassWordListener = onSetPassWordListener;
    }

    /**
     * Declared after its setter. Java field order does not affect the assignment, and destroy()
     * still clears this field.
     */
    protected StreamNetCallBack.OnSetPassWordListener onSetPassWordListener;

    public void setOnSetDateListener(StreamNetCallBack.OnSetListener onSetDateListener) {
        this.onSetDateListener = onSetDateListener;
    }

    public void setOnSetParameterListener(StreamNetCallBack.OnSetListener onSetParameterListener) {
        this.onSetParameterListener = onSetParameterListener;
    }

    public void setOnSetAudioListener(StreamNetCallBack.OnSetListener onSetAudioListener) {
        this.onSetAudioListener = onSetAudioListener;
    }

    protected StreamNetCallBack.OnSetListener onSetAudioListener;
    protected StreamNetCallBack.OnSetListener onSetNetListener;
    protected StreamNetCallBack.OnSetListener onSetVolumeListener;
    protected StreamNetCallBack.OnSetListener onControlListener;
    protected StreamNetCallBack.OnSetListener onVumeterListener;
    protected StreamNetCallBack.OnRateDiskTestListener onRateDiskTestListener;
    protected StreamNetCallBack.OnRateFormatDiskListener onRateFormatDiskListener;
    protected StreamNetCallBack.OnRateLivingListener onRateLivingListener;
    protected StreamNetCallBack.OnRateLivingTestListener onRateLivingTestListener;
    protected StreamNetCallBack.OnRateRecordListener onRateRecordListener;
    protected StreamNetCallBack.OnRateUpgradeListener onRateUpgradeListener;
    protected StreamNetCallBack.OnRateCheckUpgradeListener onRateCheckUpgradeListener;
    protected StreamNetCallBack.OnSetListener onClientKeyListener;
    protected StreamNetCallBack.OnSetListener onResetFactoryListener;
    protected StreamNetCallBack.OnSetListener onRebootListener;
    protected StreamNetCallBack.OnSetListener onResetAllListener;
    protected StreamNetCallBack.OnSetListener onStopDiskTestListener;
    protected StreamNetCallBack.OnSetListener onRecordStartListener;
    protected StreamNetCallBack.OnSetListener onLivingStartListener;
    protected StreamNetCallBack.OnSetListener onRecordStopListener;
    protected StreamNetCallBack.OnSetListener onLivingStopListener;
    protected StreamNetCallBack.OnSetListener onSetEnableServerListener;
    protected StreamNetCallBack.OnSetListener onSetLivingListener;
    protected StreamNetCallBack.OnSetListener onSetFirstListener;
    protected StreamNetCallBack.OnSetListener onSetDelLivingListener;
    protected StreamNetCallBack.OnSetListener onSetStreamListener;

    public void setOnSetNetListener(StreamNetCallBack.OnSetListener onSetNetListener) {
        this.onSetNetListener = onSetNetListener;
    }

    public void setOnControlListener(StreamNetCallBack.OnSetListener onControlListener) {
        this.onControlListener = onControlListener;
    }

    public void setOnUnLockListener(StreamNetCallBack.OnLockListener onUnLockListener) {
        this.onUnLockListener = onUnLockListener;
    }

    public void setOnSetVolumeListener(StreamNetCallBack.OnSetListener onSetVolumeListener) {
        this.onSetVolumeListener = onSetVolumeListener;
    }

    public void setOnVumeterListener(StreamNetCallBack.OnSetListener onVumeterListener) {
        this.onVumeterListener = onVumeterListener;
    }

    public void setOnResetAllListener(StreamNetCallBack.OnSetListener onResetAllListener) {
        this.onResetAllListener = onResetAllListener;
    }

    public void setOnResetFactoryListener(StreamNetCallBack.OnSetListener onResetFactoryListener) {
        this.onResetFactoryListener = onResetFactoryListener;
    }

    public void setOnLivingStartListener(StreamNetCallBack.OnSetListener onLivingStartListener) {
        this.onLivingStartListener = onLivingStartListener;
    }

    public void setOnLivingStopListener(StreamNetCallBack.OnSetListener onLivingStopListener) {
        this.onLivingStopListener = onLivingStopListener;
    }

    public void setOnRecordStartListener(StreamNetCallBack.OnSetListener onRecordStartListener) {
        this.onRecordStartListener = onRecordStartListener;
    }

    public void setOnRecordStopListener(StreamNetCallBack.OnSetListener onRecordStopListener) {
        this.onRecordStopListener = onRecordStopListener;
    }

    public void setOnSetLivingListener(StreamNetCallBack.OnSetListener onSetLivingListener) {
        this.onSetLivingListener = onSetLivingListener;
    }

    /**
     * Despite lacking the set prefix, this behaves like the setters around it and overwrites the
     * enable-server slot.
     */
    public void onSetEnableServerListener(StreamNetCallBack.OnSetListener onSetEnableServerListener) {
        this.onSetEnableServerListener = onSetEnableServerListener;
    }

    public void setOnSetFirstListener(StreamNetCallBack.OnSetListener onSetFirstListener) {
        this.onSetFirstListener = onSetFirstListener;
    }

    public void setOnRebootListener(StreamNetCallBack.OnSetListener onRebootListener) {
        this.onRebootListener = onRebootListener;
    }

    public void setOnRateDiskTestListener(StreamNetCallBack.OnRateDiskTestListener onRateDiskTestListener) {
        this.onRateDiskTestListener = onRateDiskTestListener;
    }

    public void setOnRateFormatDiskListener(StreamNetCallBack.OnRateFormatDiskListener onRateFormatDiskListener) {
        this.onRateFormatDiskListener = onRateFormatDiskListener;
    }

    public void setOnRateLivingListener(StreamNetCallBack.OnRateLivingListener onRateLivingListener) {
        this.onRateLivingListener = onRateLivingListener;
    }

    public void setOnRateLivingTestListener(StreamNetCallBack.OnRateLivingTestListener onRateLivingTestListener) {
        this.onRateLivingTestListener = onRateLivingTestListener;
    }

    public void setOnRateRecordListener(StreamNetCallBack.OnRateRecordListener onRateRecordListener) {
        this.onRateRecordListener = onRateRecordListener;
    }

    public void setOnRateUpgradeListener(StreamNetCallBack.OnRateUpgradeListener onRateUpgradeListener) {
        this.onRateUpgradeListener = onRateUpgradeListener;
    }

    public void setOnRateCheckUpgradeListener(StreamNetCallBack.OnRateCheckUpgradeListener onRateCheckUpgradeListener) {
        this.onRateCheckUpgradeListener = onRateCheckUpgradeListener;
    }

    public void setOnStopDiskTestListener(StreamNetCallBack.OnSetListener onStopDiskTestListener) {
        this.onStopDiskTestListener = onStopDiskTestListener;
    }

    public void setOnClientKeyListener(StreamNetCallBack.OnSetListener onClientKeyListener) {
        this.onClientKeyListener = onClientKeyListener;
    }

    public void setOnErrorLockListener(StreamNetCallBack.OnErrorLockListener onErrorLockListener) {
        this.onErrorLockListener = onErrorLockListener;
    }

    public void setOnSetDelLivingListener(StreamNetCallBack.OnSetListener onSetDelLivingListener) {
        this.onSetDelLivingListener = onSetDelLivingListener;
    }

    public void setOnSetStreamListener(StreamNetCallBack.OnSetListener onSetStreamListener) {
        this.onSetStreamListener = onSetStreamListener;
    }


    /**
     * Sets every listener field declared in this class to null, so the callbacks, and anything
     * they capture, are no longer reachable through this object. The setters still work afterwards
     * and can refill a slot. Only the box-info list cannot be used again.
     */
    protected void destroy() {
        onInitListener = null;
        // The list is emptied before it is dropped, so any other holder of the same list object
        // also sees it empty, not just this field.
        onBoxInfoListeners.clear();
        onBoxInfoListeners = null;
        onErrorLockListener = null;
        onLockListener = null;
        onUnLockListener = null;
        onAuthListener = null;
        onSetNameListener = null;
        onSetPassWordListener = null;
        onSetDateListener = null;
        onSetParameterListener = null;
        onSetAudioListener = null;
        onSetNetListener = null;
        onSetVolumeListener = null;
        onControlListener = null;
        onVumeterListener = null;
        onClientKeyListener = null;
        onResetFactoryListener = null;
        onRebootListener = null;
        onResetAllListener = null;
        onStopDiskTestListener = null;
        onSetEnableServerListener = null;
        onRateRecordListener = null;
        onRateLivingListener = null;
        onRateDiskTestListener = null;
        onRateFormatDiskListener = null;
        onRateLivingTestListener = null;
        onRateUpgradeListener = null;
        onRateCheckUpgradeListener = null;
        onRecordStartListener = null;
        onLivingStartListener = null;
        onRecordStopListener = null;
        onLivingStopListener = null;
        onSetLivingListener = null;
        onSetFirstListener = null;
        onSetDelLivingListener = null;
        onSetStreamListener = null;
    }
}
