/*
 * Saves one frame of the player's video texture as a JPEG when asked. setPhotoPath arms a one-shot
 * flag. On the next frameAvailableSoon, the render handler built in the constructor draws the
 * frame with this object set as its take-photo listener, and OnTakePhoto reads the drawn pixels
 * into a reused IntBuffer. A worker thread flips and channel-swaps a copy of those pixels into a
 * Bitmap, writes it under the chosen directory, and reports the file path or an error to the
 * registered listener. setEglContext must be given the render thread's context before frames
 * arrive.
 */
package com.lanlefen.streamsdk.biz.player.display;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamPlayerCallBack;
import com.lanlefen.streamsdk.biz.player.encoder.RenderHandler;
import com.lanlefen.ultrastream.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;

public class CaptureImage implements StreamPlayerCallBack.OnTakePhotoListener {
    /**
     * Passed to RenderHandler.createHandler to pick the handler made in the constructor; nothing
     * else in this class reads it.
     */
    private static final String MIME_TYPE = "catch/image";

    private String nPhotoPath;
    private IntBuffer buffer;

    /**
     * Pending-capture flag, set by setPhotoPath and cleared by frameAvailableSoon, so one request
     * yields one draw.
     */
    private boolean takePhoto = false;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private RenderHandler mRenderHandler;
    private StreamPlayerCallBack.OnTakePhotoListener onTakePhotoListener;

    public CaptureImage(int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        mRenderHandler = RenderHandler.createHandler(MIME_TYPE);
    }

    public void setOnTakePhotoListener(StreamPlayerCallBack.OnTakePhotoListener onTakePhotoListener) {
        this.onTakePhotoListener = onTakePhotoListener;
    }

    public void setPhotoPath(String path) {
        // While a capture is pending, a new request is dropped along with its path, so the first
        // path wins.
        if (takePhoto)
            return;
        takePhoto = true;
        nPhotoPath = path;
    }

    public void setEglContext(EGLContext eglContext, int texId) {
        mRenderHandler.setEglContext(eglContext, texId, surfaceWidth, surfaceHeight, true);

    }

    public void frameAvailableSoon(final float[] stMatrix, final float[] mMvpMatrix) {
        // Runs on every frame but only does work after setPhotoPath; the flag is cleared before
        // drawing so a request triggers a single draw.
        if (takePhoto) {
            takePhoto = false;
            mRenderHandler.setTakePhotoListener(this);
            mRenderHandler.draw(stMatrix, mMvpMatrix);
        }
    }

    protected void release() {
        if (mRenderHandler != null) {
            mRenderHandler.release();
            mRenderHandler = null;
        }
    }

    @Override
    public void OnTakePhoto(String stringExtra) {
        // The buffer is reused across captures and is only reallocated when the pixel count
        // changes, for example when a 1280x720 capture becomes 1920x1080.
        if (buffer == null || (buffer != null && buffer.capacity() != this.surfaceWidth * this.surfaceHeight)) {
            buffer = IntBuffer.wrap(new int[surfaceWidth * surfaceHeight]);
        }
        GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        final int[] snapshot = buffer.array().clone();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker reads a copy of the reused buffer taken on the GL thread.
                int[] mData = snapshot;
                int[] mPixels = new int[surfaceWidth * surfaceHeight];
                int offset1, offset2;
                int texturePixel;
                // flip vertically and swap the red and blue channels (RGBA -> ARGB)
                for (int i = 0; i < surfaceHeight; i++) {
                    for (int j = 0; j < surfaceWidth; j++) {
                        offset1 = i * surfaceWidth + j;
                        offset2 = (surfaceHeight - i - 1) * surfaceWidth + j;
                        texturePixel = mData[offset1];
                        // Example: 0x80332211 gives blue 0x33, red 0x00110000 and green_alpha
                        // 0x80002200, so the stored pixel is 0x80112233; the & 0xff drops the sign
                        // bits that >> copies in.
                        int blue = texturePixel >> 16 & 0xff;
                        int red = texturePixel << 16 & 0x00ff0000;
                        int green_alpha = (texturePixel & 0xff00ff00);
                        mPixels[offset2] = (green_alpha) | blue | red;
                    }
                }
                Bitmap mSnap = Bitmap.createBitmap(mPixels, surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
                // Saving, and every listener callback it makes, runs on this worker thread rather
                // than on the thread that called OnTakePhoto.
                saveImageToSDCard(mSnap);
            }
        });
        thread.start();

    }

    private void saveImageToSDCard(Bitmap bitmap) {
        // A null bitmap returns without calling the listener; an empty path recycles the bitmap
        // and returns, also without a callback.
        if (bitmap == null) {
            buffer.rewind();
            LogUtil.d("没有抓到图片");
            return;
        }
        if (TextUtils.isEmpty(nPhotoPath)) {
            buffer.rewind();
            bitmap.recycle();
            return;
        }
        File mPhotoPath = new File(nPhotoPath);
        if (!mPhotoPath.exists()) {
            // Only a failed directory creation reports an error here; an existing directory goes
            // straight on to encoding.
            if (!mPhotoPath.mkdirs()) {
                buffer.rewind();
                bitmap.recycle();
                if (onTakePhotoListener != null) {
                    onTakePhotoListener.OnTakePhotoError();
                }
                LogUtil.d("sd卡不可用或者没有权限等原因导致无法创建目录");
                return;
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JPEG is encoded at quality 90 entirely in memory, then copied to the file in
        // 1024-byte chunks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

        byte[] bytes = baos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try {
            // The file name comes from Constants.getNextImageName, so each capture is written as
            // that name inside the chosen directory.
            String photoName = Constants.getNextImageName();
            File photo = new File(nPhotoPath, photoName);
            LogUtil.d(photo.getName());
            FileOutputStream fos = new FileOutputStream(photo);
            int len;
            byte temp[] = new byte[1024];
            while ((len = bais.read(temp)) > 0) {
                fos.write(temp, 0, len);
            }
            bais.close();
            fos.close();
            if (this.onTakePhotoListener != null) {
                this.onTakePhotoListener.OnTakePhoto(photo.getPath());
            }
        } catch (Exception e) {
            LogUtil.e("Exception ", e);
            if (this.onTakePhotoListener != null) {
                this.onTakePhotoListener.OnTakePhotoError();
            }
        }
        buffer.rewind();
        bitmap.recycle();
    }

    @Override
    public void OnTakePhotoError() {

    }
}
