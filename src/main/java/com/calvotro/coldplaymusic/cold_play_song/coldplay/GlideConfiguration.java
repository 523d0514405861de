/*
 * Tells Glide to prefer decoding images as ARGB_8888, which keeps an alpha channel and full colour
 * at four bytes per pixel. registerComponents adds nothing.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Specify preferred decoding format
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);

    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
