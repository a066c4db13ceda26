/*
 * Base for pages drawn into a scroll view and linear layout from MainActivity. The constructor
 * stores the activity, and attachPage stores the views that subclasses fill when navigated to.
 */
package com.elrorex.minivk.ui.pages;

import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.elrorex.minivk.ui.activities.MainActivity;

public abstract class Page {
    protected MainActivity Activity;

    protected ScrollView ScrollView;
    protected LinearLayout Layout;

    public Page(MainActivity activity) {
        this.Activity = activity;
    }

    public void attachPage(ScrollView scrollView, LinearLayout layout) {
        ScrollView = scrollView;
        Layout = layout;
    }

    public abstract void requestUpdate(Runnable callback);

    /**
     * Slides the layout in from 400 pixels to the left over 500 ms, and does nothing before
     * attachPage.
     */
    public void startAppearAnimation() {
        if(Layout != null) {
            TranslateAnimation anim = new TranslateAnimation(-400, 0, 0, 0);
            anim.setDuration(500);
            anim.start();
            Layout.startAnimation(anim);
        }
    }

    public void onNavigatedTo() { }
}
