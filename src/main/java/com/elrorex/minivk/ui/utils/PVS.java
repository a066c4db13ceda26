package com.elrorex.minivk.ui.utils;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

public class PVS {
    // True when the view's vertical extent overlaps the display height
    public static boolean isViewVisible(Display display, View view) {
        DisplayMetrics dmx = new DisplayMetrics();
        display.getMetrics(dmx);

        // Screen coordinates, so the test is against the physical display height.
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);

        // A view at y=-50 with height 100 gives -50+100=50, so it still counts; a top edge exactly
        // at heightPixels also counts. Only the vertical axis is tested.
        return (loc[1] <= dmx.heightPixels) && (loc[1] + view.getHeight() >= 0);
    }
}
