/*
 * Times an animation: start records the start time, and process invalidates the view while
 * progress stays below 1.
 */
package com.elrorex.minivk.ui.widget;

import android.view.View;

public class CustomDrawableAnimation {
    private View view;
    private int duration;
    private long startTime;
    private long endTime;

    public CustomDrawableAnimation(View view) {
        this.view = view;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        endTime = startTime + 5000;

        process();
    }

    public void process() {
        if(getProgress() < 1.0f) {
            view.postInvalidate();
        }
    }

    public float getProgress() {
        // Example: duration 400 after 100 ms gives 0.25; duration 0 gives Infinity or NaN.
        return (float)(System.currentTimeMillis() - startTime) / duration;
    }
}
