/*
 * Image view that loads the avatar_mask bitmap and a DST_IN paint once, then on each draw sizes
 * rectangles from the mask and canvas clip before ImageView draws.
 */
package com.elrorex.minivk.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elrorex.minivkv.R;

public class AvatarView extends ImageView {
    private Bitmap mask;
    private Paint paint;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Paint clearPaint;

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mask = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.avatar_mask)).getBitmap();

        paint = new Paint();
        paint.setAntiAlias(true);
        // DST_IN keeps destination pixels only where the drawn source is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Throws ClassCastException unless the current drawable is a BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable)getDrawable();

        // Example: a 96x96 mask and 48x48 clip give srcRect 0,0,96,96 and dstRect 0,0,48,48.
        srcRect.set(0, 0, mask.getWidth(), mask.getHeight());

        Rect cb = canvas.getClipBounds();
        dstRect.set(0, 0, cb.width(), cb.height());
        super.onDraw(canvas);
    }
}
