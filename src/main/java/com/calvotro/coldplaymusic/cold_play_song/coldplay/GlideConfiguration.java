package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * ARGB_8888 keeps full colour and alpha at four bytes per pixel.
     */
    @Override
    public final void a(f_2 builder) {
        // Specify preferred decoding format
        builder.g = DecodeFormat.PREFER_ARGB_8888;

    }
}
