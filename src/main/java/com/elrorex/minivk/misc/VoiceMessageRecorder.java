/*
 * Stores the Context given at construction in a private field and declares no other members.
 */
package com.elrorex.minivk.misc;

import android.content.Context;

/**
 * Voice message recording; DialogActivity only constructs it so far.
 */
public class VoiceMessageRecorder {
    private Context context;

    public VoiceMessageRecorder(Context context) {
        this.context = context;
    }
}
