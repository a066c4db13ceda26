/*
 * Shadows TabHost with nothing beyond ShadowViewGroup and TabSpec with nothing at all, so wherever
 * these replace Robolectric's own shadows, the framework's tab code runs.
 */
package com.elrorex.minivk;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows keep tabs to itself and leaves TabWidget empty, unlike a phone;
 * these empty shadows let TabHost's real code run instead.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
