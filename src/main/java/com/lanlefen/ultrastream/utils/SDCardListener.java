/*
 * Turns file events in one watched folder into a single onDirChangeNotify callback for subclasses;
 * no events arrive until startWatching is called.
 */
package com.lanlefen.ultrastream.utils;

import android.os.FileObserver;

import com.lanlefen.nlib.utils.LogUtil;

/**
 * Watches one folder (the album) and reports when a file in it is added, removed, moved or
 * finished writing. Events come on FileObserver's own thread.
 */
public abstract class SDCardListener extends FileObserver {

    private static final int EVENTS = FileObserver.CREATE | FileObserver.DELETE
            | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CLOSE_WRITE;

    public SDCardListener(String dirPath) {
        super(dirPath, EVENTS);
    }

    @Override
    public void onEvent(int event, String path) {
        // path is null for events on the folder itself
        if (path == null) {
            return;
        }
        // Masking with ALL_EVENTS drops extra flag bits FileObserver may add, leaving only the
        // event type to test against EVENTS.
        if ((event & FileObserver.ALL_EVENTS & EVENTS) != 0) {
            LogUtil.d("album change event:" + event + " " + path);
            onDirChangeNotify();
        }
    }

    public abstract void onDirChangeNotify();
}
