/*
 * Image button whose background switches between two bitmap drawables loaded once in the
 * constructor: setActive shows the hot one when true and the idle one when false.
 */
package com.elrorex.minivk.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.elrorex.minivkv.R;

public class TabButton extends ImageButton {
    private BitmapDrawable idleDrawable;
    private BitmapDrawable hotDrawable;

    private Matrix matrix;
    private CustomDrawableAnimation anim;

    private boolean isActive;

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both casts throw ClassCastException unless these resources are bitmap drawables.
        idleDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.button_bg);
        hotDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.button_hot);
    }

    public void setActive(boolean active) {
        isActive = active;

        if(active) {
            setBackgroundDrawable(hotDrawable);
        } else {
            setBackgroundDrawable(idleDrawable);
        }
    }
}
