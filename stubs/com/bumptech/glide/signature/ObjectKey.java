// Stand-in for Glide's ObjectKey (not served here): nothing is cached, so the key is only kept.
package com.bumptech.glide.signature;

public final class ObjectKey {
    private final Object key;

    public ObjectKey(Object key) {
        this.key = key;
    }
}
