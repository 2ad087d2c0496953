// Stand-in for Glide's DrawableTransitionOptions (not served here): the image is set at once.
package com.bumptech.glide.load.resource.drawable;

public final class DrawableTransitionOptions {
    public DrawableTransitionOptions crossFade() {
        return this;
    }
}
