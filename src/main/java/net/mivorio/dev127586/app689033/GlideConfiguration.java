package net.mivorio.dev127586.app689033;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configure the default options for Glide
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * Decoding images as ARGB_8888 keeps full color and alpha at the cost of more memory per
     * pixel.
     */
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
