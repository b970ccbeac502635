/*
 * Opens UseDeviceActivity the way the app's box list does and supplies shadows that let video
 * frames flow under Robolectric. open resets the shared static collections, registers a larger
 * video/avc decoder, brings the ShadowStreamJNI client and box online, locks the box, then builds
 * the activity from UIHelp's intent and starts a GlThread on its player view. CodecShadow and
 * EglShadow share state through encoderInputs and windows: createInputSurface records each
 * encoder's input Surface, eglCreateWindowSurface records each EGL surface's window, and a swap on
 * a window that is an encoder input feeds that encoder. Opened.close must run before the next
 * open, so the GL thread and the player are gone.
 */
package com.lanlefen.ultrastream.ui.use;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.text.TextUtils;
import android.view.Surface;

import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.streamsdk.biz.player.StreamPlayer;
import com.lanlefen.streamsdk.biz.player.display.StreamVideoView;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.BoxFoundBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.manager.LockManager;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.ui.activity.UseDeviceActivity;
import com.lanlefen.ultrastream.utils.UIHelp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The use-device screen as the main list opens it, and stand-ins for the graphics Robolectric does
 * not run. Robolectric's GLSurfaceView has no GL thread with a surface and its MediaCodec copies
 * input to output without touching a Surface, so:
 * - GlThread calls StreamVideoView's renderer the way GLSurfaceView's thread does (surface created,
 *   changed, then onDrawFrame continuously); GL calls are Robolectric's no-op GLES/EGL shadows, so
 *   nothing is drawn and a read-back gives black pixels;
 * - CodecShadow: a decoder configured with a Surface signals that Surface's SurfaceTexture
 *   (onFrameAvailable, as the platform does) for each buffer released with render = true, and an
 *   encoder's createInputSurface() gives a Surface;
 * - EglShadow: each eglSwapBuffers on a window surface made from such an input Surface hands the
 *   encoder one input buffer stamped with the swap time, standing for the frame drawn into it.
 * Robolectric's codecs pass bytes through and its MediaMuxer writes the samples as they come, so a
 * recording holds the stand-in's AAC frames (passed through as "PCM") and 16-byte video samples,
 * not a playable MP4.
 */
public final class UseDeviceRig {
    /**
     * The tests use the same serial number and address to add, look up and control the box.
     */
    static final String SN = "C301171116021";
    static final String IP = "127.0.0.2";
    /** An IDR access unit of the stand-in's 1280x720 stream is a few KB; Robolectric's buffers are 512 B. */
    private static final int DECODER_BUFFER = 64 * 1024;

    /** "mime WxH" of each decoder configured to render on a Surface, in order. */
    static final List<String> surfaceDecoders = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by identity because each encoder's own Surface instance is the key. createInputSurface
     * fills the map and eglSwapBuffers reads it, from different threads, hence the synchronized
     * wrapper.
     */
    private static final Map<Surface, MediaCodec> encoderInputs = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Maps each EGL window surface to the window object it was made from, so a swap can find the
     * encoder behind it.
     */
    private static final Map<EGLSurface, Object> windows = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Static helpers only.
     */
    private UseDeviceRig() {
    }

    /**
     * The box is found, comes online and is locked as BizMain.goToUseDeviceActivity does, then the
     * screen starts from the intent UIHelp builds there (a plain activity stands for the main list);
     * a GlThread renders its preview.
     */
    static Opened open(int type, AwaitFn await) throws Exception {
        // Entries from an earlier screen are dropped, so a swap cannot reach an old encoder and
        // surfaceDecoders.get(0) is this screen's first decoder.
        encoderInputs.clear();
        windows.clear();
        surfaceDecoders.clear();
        // The decoder copies each input buffer to output unchanged. Input and output buffers are
        // both 64 KiB, so a full access unit fits.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(DECODER_BUFFER, DECODER_BUFFER,
                (in, out) -> out.put(in)));
        // the app's first request opens its client (it is up long before a box is opened)
        StreamManager.getInstance();
        StreamNet.getInstance().insert(IP);
        // The box is inserted only after the client is open, so the insert has a client to work
        // through.
        await.await("client", ShadowStreamJNI::isClientOpen);
        BoxFoundBean bean = new BoxFoundBean();
        bean.setSerialnumber(SN);
        bean.setEthip(IP);
        bean.setWifiip("");
        // The found box becomes a database row, and the next await waits for its online flag to be
        // 1.
        StreamManager.getInstance().insertFoundBean(bean, null, true);
        await.await("online", () -> BoxDao.getDao().getEntityBySN(SN) != null
                && BoxDao.getDao().getEntityBySN(SN).getEonline() == 1);
        // The row id is used both as the lock id and as the screen's "id" extra.
        String id = BoxDao.getDao().getEntityBySN(SN).getId();
        // LockManager reports -10 when the box's online broadcast lands while its lock request is
        // starting; the list's row is then tapped again
        final List<Integer> locked = new ArrayList<>();
        // Up to three lock requests, stopping on the first result of 0. For example, results [-10]
        // lead to a retry, and [-10, 0] end the loop.
        for (int tries = 0; tries < 3 && (locked.isEmpty() || locked.get(locked.size() - 1) != 0); tries++) {
            // The count before this request, so the await waits for a result newer than those
            // already seen.
            int asked = locked.size();
            LockManager.getInstance().lockDelay(id, (what, lockId, result, msg) -> locked.add(result), 0);
            await.await("lock", () -> locked.size() > asked);
        }
        // Three refusals in a row fail the test, with every result listed.
        if (locked.get(locked.size() - 1) != 0) {
            throw new AssertionError("lock refused: " + locked);
        }
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // UIHelp starts the screen from a plain activity, and the shadow captures the intent so it
        // can be replayed below.
        UIHelp.goToUseDeviceActivity(list, id, type, false);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Opened opened = new Opened();
        opened.boxId = id;
        // setup takes the activity through create, start and resume, so its views exist for the GL
        // thread.
        opened.controller = Robolectric.buildActivity(UseDeviceActivity.class, intent).setup();
        opened.gl = new GlThread(opened.controller.get().findViewById(R.id.stream_player_view));
        opened.gl.start();
        return opened;
    }

    /**
     * The polling wait supplied by the test, so the rig waits the same way the tests do.
     */
    interface AwaitFn {
        void await(String what, Callable<Boolean> condition) throws Exception;
    }

    static final class Opened {
        String boxId;
        ActivityController<UseDeviceActivity> controller;
        GlThread gl;

        UseDeviceActivity activity() {
            return controller.get();
        }

        /**
         * Leaves the screen: the player stops (mwsStop ends mwsRun, StreamPlayer's close clears its
         * source) and the GL stand-in ends.
         */
        void close() throws InterruptedException {
            // The GL thread is stopped before the activity is destroyed, so onDrawFrame is not
            // called on a view being torn down.
            gl.finish();
            // The guard means a second close on the same Opened does not drive a destroyed
            // activity again.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
            // Waits up to 3 s for the player to stop and its source to clear, then returns without
            // failing if they have not.
            long end = System.currentTimeMillis() + 3000;
            while ((ShadowStreamJNI.isPlaying() || !TextUtils.isEmpty(StreamPlayer.getInstance().getSource()))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    /** GLSurfaceView's thread in continuous render mode, calling the renderer directly. */
    static final class GlThread extends Thread {
        private final StreamVideoView view;
        private volatile boolean finished;

        GlThread(StreamVideoView view) {
            super("gl-stand-in");
            this.view = view;
            // A daemon thread, so a draw loop that outlives finish's join does not keep the JVM
            // alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            // The GL objects are null, since every GL call goes to no-op shadows.
            view.onSurfaceCreated(null, null);
            // The size matches the box's initial 1280x720 stream.
            view.onSurfaceChanged(null, 1280, 720);
            while (!finished) {
                view.onDrawFrame(null);
                try {
                    // A 16 ms pause gives about 60 frames a second.
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    // An interrupt also ends the loop.
                    return;
                }
            }
        }

        void finish() throws InterruptedException {
            // The loop checks the volatile flag each pass. join waits at most 2 s and returns even
            // if the thread is still drawing.
            finished = true;
            join(2000);
        }
    }

    @Implements(MediaCodec.class)
    public static class CodecShadow extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;
        /**
         * Written in configure and read in releaseOutputBuffer; volatile so a release on another
         * thread sees the latest Surface.
         */
        private volatile Surface output;

        @Override
        @Implementation(minSdk = 27)
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                        @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
            // Only codecs configured with a Surface are recorded, so encoders configured without
            // one never appear in surfaceDecoders.
            super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
            output = surface;
            if (surface != null) {
                // keys and values are parallel arrays, so each value is found by the position of
                // its key.
                List<String> k = Arrays.asList(keys);
                surfaceDecoders.add(values[k.indexOf("mime")] + " " + values[k.indexOf("width")] + "x"
                        + values[k.indexOf("height")]);
            }
        }

        @Override
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            // The base release runs first, so buffer bookkeeping is unchanged whether or not a
            // frame is signalled.
            super.releaseOutputBuffer(index, render);
            Surface surface = output;
            if (render && surface != null) {
                // A Surface that was not made from a SurfaceTexture has no texture to signal, so
                // the release stays silent.
                SurfaceTexture texture = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
                if (texture != null) {
                    // what the platform's consumer side does when a buffer is queued to the surface
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
                }
            }
        }

        @Implementation
        protected Surface createInputSurface() {
            // Each call makes a new Surface, which EglShadow later recognises as an encoder input
            // through the map.
            Surface surface = new Surface(new SurfaceTexture(false));
            encoderInputs.put(surface, codec);
            return surface;
        }
    }

    @Implements(EGL14.class)
    public static class EglShadow extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                           int[] attribs, int offset) {
            // The base shadow creates the surface, and the window is remembered for
            // eglSwapBuffers.
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
            windows.put(surface, window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Swaps on windows that are not encoder inputs, such as the preview, find no encoder
            // and only return true.
            Object window = windows.get(surface);
            MediaCodec encoder = window == null ? null : encoderInputs.get(window);
            if (encoder != null) {
                try {
                    // A timeout of 0 does not wait. When no input buffer is free, the index is
                    // negative and that frame is skipped.
                    int index = encoder.dequeueInputBuffer(0);
                    if (index >= 0) {
                        encoder.getInputBuffer(index).put(new byte[16]);
                        // The timestamp is the swap time in microseconds from nanoTime / 1000, and
                        // every sample is flagged as a key frame.
                        encoder.queueInputBuffer(index, 0, 16, System.nanoTime() / 1000,
                                MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    }
                } catch (IllegalStateException e) {
                    // encoder already stopped
                }
            }
            // The swap always reports success, because nothing is drawn.
            return true;
        }
    }
}
