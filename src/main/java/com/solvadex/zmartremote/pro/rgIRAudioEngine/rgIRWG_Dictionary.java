package com.solvadex.zmartremote.pro.rgIRAudioEngine;

import java.util.Hashtable;

/**
 * A Hashtable keyed by K that is filled value first, as in setObjectForKey(value, key).
 */
public class rgIRWG_Dictionary<V, K> extends Hashtable<K, V> {

    /**
     * The arguments are in the reverse order to put.
     */
    public void setObjectForKey(V object, K key) {
        put(key, object);
    }
}
