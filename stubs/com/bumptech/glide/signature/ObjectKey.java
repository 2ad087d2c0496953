// Stand-in for Glide's ObjectKey (not served here): nothing is cached, so the key is not kept.
package com.bumptech.glide.signature;

public final class ObjectKey {
    public ObjectKey(Object key) {
    }
}
