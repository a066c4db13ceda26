/*
 * Declares an empty public class with no fields or methods.
 */
package com.elrorex.minivk.ui.utils;

public class FontScaler {
}
