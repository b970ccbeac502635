/*
 * Single Java entry point to the native "streamer" library, exposed as a lazily created singleton.
 * Its native methods cover server and stream settings, a push session opened with an
 * OnJNINetCallBack, and a player session driven through mwsOpen, mwsRun, mwsStop and mwsClose with
 * an OnJNIPlayerCallBack. Frame polling goes through getFrameCount and then getFrame, which
 * BizFrame calls in that order. The library loads in the static initializer, so every native
 * method depends on that load having succeeded.
 */
package com.lanlefen.streamsdk.jni;

import com.lanlefen.streamsdk.api.OnJNINetCallBack;
import com.lanlefen.streamsdk.api.OnJNIPlayerCallBack;
import com.lanlefen.streamsdk.bean.player.FrameCount;
import com.lanlefen.streamsdk.bean.player.FrameInfo;

public final class StreamJNI {
    static {
        // Runs once when the class is initialized, before getInstance can return;
        // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found.
        System.loadLibrary("streamer");
    }

    /**
     * Set lazily by getInstance and never reset.
     */
    private static StreamJNI instance = null;

    public native int addServer(String name, int port, String ip, String user, int profid, String key, String url, String pass, int preset, String len, String path);

    public native int auth(String password, String profile);

    public native void close();

    public native int control(String info, int len);


    public native int delServer(String ip, int port);

    public native int enableServer(String name, int port, int enable);

    /**
     * Fills the given FrameInfo with the next queued frame; BizFrame calls it once for each frame
     * counted by getFrameCount.
     */
    public native int getFrame(FrameInfo info);

    /**
     * Fills the given FrameCount with the pending audio and video frame counts, which BizFrame
     * reads before draining.
     */
    public native int getFrameCount(FrameCount count);

    public native int getInfo(String password);

    public native int getSettings(String bpstype);

    public native int getStatus(String instruction);

    public native int insert(String option);

    public native int livingTest(String streamtype, int third, String third2, String third3, int third4, String third5, String third6, String third7, int third8, String third9);

    public native int lock(String name, String certify, double stream);

    public native void mwsClose();

    /**
     * The only synchronized method here, so concurrent mwsOpen calls on the singleton run one at a
     * time.
     */
    public synchronized native boolean mwsOpen(String function, OnJNIPlayerCallBack run);

    public native void mwsRun();

    public native void mwsStop();

    public native boolean open(String param, String name, OnJNINetCallBack methodName);

    public native int remove(String value);

    public native int reqKeyFrame();

    public native int setAudio(String profile, int version, int number);

    public native int setAudioPrebufferDuration(int duration);

    public native int setBufferSize(int bufferSize);

    public native int setDate(String paramValue, int order, String count, String arg6);

    public native int setDispatchDuration(int duration);

    public native int setDropSize(int dropSize, int bufferSize);

    public native int setFirstOver(String extra, String second, int other, String bitmap, int count, String first, String darkType);

    public native int setLocalBpsDuration(int duration);

    public native int setName(String name, int port, String key);

    public native int setNet(String name, int port, int profid, String key, String value, String server, String url);

    public native int setParameter(String width, int swizzle, int yPosition, int frameSize, int surfaceType, int gravity, int verticalError, int horizontalError, int useDepth, int creator, int packr, int packg);

    public native int setPasswd(String name, int port, String key);

    public native int setServer(String stop, int enable, int address, String followedBy, String bits, int timeLeft, String alwaysOnTop, String focus, String option, int key, String viewToUpdate, String path);

    public native int setStream(String name, int port, int key, int fps);

    public native int setVolume(String profName, int profVersion, int bitsPerPixel, int polygonsPerPixel, int pixelOffset,
                                int windingRule, int estimatedVertexCount);

    public native int unlock(String user);

    public native int setColor(String ip, int boxId, int brightness, int contrast, int saturation);

    public native int setRecord(String ip, int boxId, int overwrite, int split, int streamId, int isTs, String fileType, String filePre);

    public native int setExt(String ip, int boxId, int mode, int resolution, int fps);

    public native int setSoftap(String ip, int boxId, int enabled, String ssid, String password);

    public native int setAutoRec(String ip, int boxId);

    public native int upgrade(String ip, String version, int port, String address);

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static StreamJNI getInstance() {
        if (instance == null) {
            synchronized (StreamJNI.class) {
                if (instance == null) {
                    instance = new StreamJNI();
                }
            }
        }
        return instance;
    }

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private StreamJNI() {
    }


}
