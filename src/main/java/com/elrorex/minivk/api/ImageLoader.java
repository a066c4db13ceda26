/*
 * One static map holds loaded bitmaps and another lists the callbacks waiting on each URL being
 * fetched; both are guarded by locking cache. The first request for an uncached URL registers
 * itself as a waiter and starts a thread. Later requests for the same URL only join that list, and
 * a cached URL is answered by a post to the main looper. When a fetch ends, its URL leaves pending
 * whether or not it loaded, so a later request tries again.
 */
package com.elrorex.minivk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads bitmaps by URL off the UI thread and keeps them in memory, so each URL is fetched once.
 * A URL that fails to load gets no callback.
 */
public class ImageLoader {
    public interface CacheCallback {
        void success(Bitmap bitmap, Object tag);
    }

    private static final HashMap<String, Bitmap> cache = new HashMap<>();
    private static final HashMap<String, ArrayList<Runnable>> pending = new HashMap<>();

    public static void getBitmapFromCache(final Context context, final String url, final CacheCallback callback, final Object tag) {
        final Bitmap cached;

        synchronized (cache) {
            cached = cache.get(url);

            if (cached == null) {
                // The waiter reads the bitmap from the map when it runs rather than capturing it,
                // because it is created before any bitmap exists.
                Runnable waiter = new Runnable() {
                    @Override
                    public void run() {
                        callback.success(cache.get(url), tag);
                    }
                };

                // A fetch of this URL is already running: its result is handed on to this caller too.
                if (pending.containsKey(url)) {
                    pending.get(url).add(waiter);
                    return;
                }

                ArrayList<Runnable> waiters = new ArrayList<>();
                waiters.add(waiter);
                pending.put(url, waiters);
            }
        }

        // A cached bitmap is handed back later on the UI thread, as a fetched one would be: callers
        // finish building their views first.
        if (cached != null) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.success(cached, tag);
                }
            });
            return;
        }

        // Only the first requester of a URL reaches this point, so at most one thread fetches a
        // given URL at a time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;

                try {
                    InputStream in = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ArrayList<Runnable> waiters;

                // Storing the bitmap and removing the waiters under one lock means a caller
                // arriving now either finds the cached bitmap, or finds no pending entry and
                // starts its own fetch; it can never join a list that is about to be dropped.
                synchronized (cache) {
                    if (bitmap != null)
                        cache.put(url, bitmap);

                    waiters = pending.remove(url);
                }

                if (bitmap != null) {
                    // Waiters run outside the lock, in the order they asked, and each gets its own
                    // tag.
                    for (Runnable waiter : waiters)
                        waiter.run();
                }
            }
        }).start();
    }
}
