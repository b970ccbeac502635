// A small stand-in for the NoHttp library, which is not served by any registry here.
// It holds only the members this app calls. Runs requests on worker threads and delivers
// the callbacks on the main thread.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestQueue {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Task<?>> tasks = ConcurrentHashMap.newKeySet();
    private final ThreadPoolExecutor executor;

    /** Used by NoHttp.newRequestQueue(). Idle workers stop after 30 s and come back on demand. */
    public RequestQueue(int threadCount) {
        executor = new ThreadPoolExecutor(threadCount, threadCount, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "NoHttp-worker");
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
    }

    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        Task<T> task = new Task<>(what, request, listener);
        tasks.add(task);
        executor.execute(task);
    }

    /** Cancelled requests deliver no further callbacks. */
    public void cancelAll() {
        for (Task<?> task : tasks) {
            task.cancel();
        }
    }

    private final class Task<T> implements Runnable {

        private final int what;
        private final Request<T> request;
        private final OnResponseListener<T> listener;
        private volatile boolean cancelled;
        private volatile HttpURLConnection conn;

        Task(int what, Request<T> request, OnResponseListener<T> listener) {
            this.what = what;
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            post(() -> listener.onStart(what));
            Response<T> response;
            boolean replied;
            try {
                conn = request.open();
                request.send(conn);
                response = request.read(conn);
                replied = true;
            } catch (Exception e) {
                response = new Response<>(-1, null);
                replied = false;
            } finally {
                HttpURLConnection c = conn;
                if (c != null) {
                    c.disconnect();
                }
            }
            Response<T> result = response;
            if (replied) {
                post(() -> listener.onSucceed(what, result));
            } else {
                post(() -> listener.onFailed(what, result));
            }
            post(() -> {
                tasks.remove(this);
                listener.onFinish(what);
            });
        }

        /** Posts to the main thread; dropped if cancelled by then. */
        private void post(Runnable r) {
            mainHandler.post(() -> {
                if (!cancelled) {
                    r.run();
                }
            });
        }

        void cancel() {
            cancelled = true;
            tasks.remove(this);
            HttpURLConnection c = conn;
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
