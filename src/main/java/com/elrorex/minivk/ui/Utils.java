/*
 * Linear interpolation from a to b; lerp(2, 6, 0.25) = 3.
 */
package com.elrorex.minivk.ui;

public class Utils {
    public static float lerp(float a, float b, float f) {
        return (a * (1.0f - f)) + (b * f);
    }
}
