/*
 * Shows a cached bitmap: setSource stores the URL and passes it to ImageLoader.getBitmapFromCache
 * with a callback, and the callback posts the bitmap back to the view.
 */
package com.elrorex.minivk.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elrorex.minivk.api.ImageLoader;

public class AttachmentImageView extends ImageView {
    private String sourceUrl;
    private boolean isScheduledLoading;

    public AttachmentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setSource(String url) {
        sourceUrl = url;

        // The view keeps its current image until ImageLoader calls success on this callback.
        ImageLoader.getBitmapFromCache(this.getContext(), sourceUrl, new ImageLoader.CacheCallback() {
            @Override
            public void success(Bitmap cachedBitmap, Object tag) {
                // post runs setImageBitmap on the UI thread, the only thread allowed to change
                // views.
                AttachmentImageView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(cachedBitmap);
                    }
                });
            }
        }, null);
    }
}
