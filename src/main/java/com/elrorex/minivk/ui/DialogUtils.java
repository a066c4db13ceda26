/*
 * Shows the given error text in a short Toast on the given context.
 */
package com.elrorex.minivk.ui;

import android.content.Context;
import android.widget.Toast;

public class DialogUtils {
    public static void showNetworkErrorNotify(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
