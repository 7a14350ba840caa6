/*
 * A single shared instance hands back one String object per distinct value, holding keys and
 * values weakly so strings no longer in use can be garbage collected. Every map access takes the
 * write lock. When the first locked lookup finds no live instance, a second locked pass checks
 * again and inserts, so two threads racing on the same value get the same object. intern must not
 * be called after dispose, which sets the map to null.
 */
package com.fenlefen.es.impl;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StringInterner {

    private WeakHashMap<String, WeakReference<String>> map;
    private ReentrantReadWriteLock lock;
    public static final StringInterner INSTANCE = new StringInterner();

    private StringInterner() {
        map = new WeakHashMap<String, WeakReference<String>>();
        lock = new ReentrantReadWriteLock();
    }

    public String intern(String string) {

        // Null passes straight through without touching the lock.
        if (string == null)
            return null;

        WeakReference<String> entry = null;

        // WeakHashMap.get also clears out collected entries, so even a lookup takes the write lock.
        ReentrantReadWriteLock.WriteLock lookupLock = lock.writeLock();
        lookupLock.lock();
        try {
            entry = map.get(string);
        } finally {
            lookupLock.unlock();
        }
        String existing = null;
        // The referent may already have been collected, leaving an entry whose get returns null;
        // that case falls through to insertion.
        if (entry != null)
            existing = entry.get();
        if (existing == null) {
            ReentrantReadWriteLock.WriteLock wLock = lock.writeLock();
            wLock.lock();
            try {
                // This is rechecked under the lock because another thread may have inserted the
                // value after the first lookup released it.
                entry = map.get(string);
                if (entry != null)
                    existing = entry.get();
                if (existing == null) {
                    map.put(string, new WeakReference<String>(string));
                    existing = string;
                }
            } finally {
                wLock.unlock();
            }
        }
        return existing;

    }

    public void dispose() {
        ReentrantReadWriteLock.WriteLock wLock = lock.writeLock();
        wLock.lock();
        try {
            this.map.clear();
            this.map = null;
        } finally {
            wLock.unlock();
        }
    }

}
