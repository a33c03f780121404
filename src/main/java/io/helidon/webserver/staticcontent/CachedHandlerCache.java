/*
 * Keeps CachedHandler objects by string key in an access-ordered LinkedHashMap, guarded by one
 * ReentrantLock, and drops least recently used entries once the size exceeds capacity. Handlers
 * that leave the map through remove, replacement by put, eviction or clear are gathered while the
 * lock is held and disposed after it is released. computeValue runs get, the supplier and put as
 * separate steps, so the lock is not held while the supplier runs.
 */
package io.helidon.webserver.staticcontent;

import io.helidon.common.LruCache;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Thread-safe access-order cache of {@link CachedHandler} instances.
 */
final class CachedHandlerCache implements LruCache<String, CachedHandler> {
    /**
     * With accessOrder true, get and put move an entry to the end, so the first entry in iteration
     * is the least recently used one; put's eviction loop depends on this.
     */
    private final Map<String, CachedHandler> cache = new LinkedHashMap<>(16, 0.75f, true);
    private final ReentrantLock lock = new ReentrantLock();
    private final int capacity;

    CachedHandlerCache(int capacity) {
        // A negative capacity becomes 0. With 0, every put evicts the entry it just inserted, so
        // the map stays empty and the new handler is disposed.
        this.capacity = Math.max(0, capacity);
    }

    @Override
    public Optional<CachedHandler> get(String key) {
        Objects.requireNonNull(key);

        lock.lock();
        try {
            return Optional.ofNullable(cache.get(key));
        } finally {
            lock.unlock();
        }
    }

    Optional<CachedHandler> acquire(String key) {
        Objects.requireNonNull(key);

        lock.lock();
        try {
            CachedHandler found = cache.get(key);
            if (found != null) {
                // The handler is acquired while the lock is held, so at that moment it is still in
                // the map; a later remove or eviction cannot come between the lookup and the
                // acquire.
                found.acquire();
            }
            return Optional.ofNullable(found);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public CachedHandler peek(String key, CachedHandler defaultValue) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(defaultValue);

        lock.lock();
        try {
            // Scans the entries instead of calling get, so peeking does not change the access
            // order; the cost grows with the size.
            for (Map.Entry<String, CachedHandler> entry : cache.entrySet()) {
                if (Objects.equals(entry.getKey(), key)) {
                    return entry.getValue();
                }
            }
        } finally {
            lock.unlock();
        }
        return defaultValue;
    }

    @Override
    public Optional<CachedHandler> remove(String key) {
        Objects.requireNonNull(key);

        CachedHandler removed;
        lock.lock();
        try {
            removed = cache.remove(key);
        } finally {
            lock.unlock();
        }
        if (removed != null) {
            removed.dispose();
        }
        return Optional.ofNullable(removed);
    }

    @Override
    public Optional<CachedHandler> put(String key, CachedHandler value) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);

        // An identity set disposes each instance once, even if it was both replaced and evicted,
        // and keeps distinct handlers apart even if they compare equal.
        Set<CachedHandler> evicted = Collections.newSetFromMap(new IdentityHashMap<>());
        CachedHandler oldValue;
        lock.lock();
        try {
            oldValue = cache.put(key, value);
            // Putting the same instance again under its key does not dispose it.
            if (oldValue != null && oldValue != value) {
                evicted.add(oldValue);
            }
            // With capacity 2, keys a and b, then get(a) and put(c), the order is b, a, c and b is
            // evicted.
            while (cache.size() > capacity) {
                Map.Entry<String, CachedHandler> eldest = cache.entrySet().iterator().next();
                cache.remove(eldest.getKey());
                evicted.add(eldest.getValue());
            }
        } finally {
            lock.unlock();
        }
        evicted.forEach(CachedHandler::dispose);
        return Optional.ofNullable(oldValue);
    }

    @Override
    public Optional<CachedHandler> computeValue(String key, Supplier<Optional<CachedHandler>> valueSupplier) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(valueSupplier);

        Optional<CachedHandler> value = get(key);
        if (value.isPresent()) {
            return value;
        }
        Optional<CachedHandler> newValue = valueSupplier.get();
        // The supplier's value is returned even if put disposes it at once, as with capacity 0.
        newValue.ifPresent(nv -> put(key, nv));
        return newValue;
    }

    public int size() {
        lock.lock();
        try {
            return cache.size();
        } finally {
            lock.unlock();
        }
    }

    public int capacity() {
        return capacity;
    }

    public void clear() {
        Set<CachedHandler> removed = Collections.newSetFromMap(new IdentityHashMap<>());
        lock.lock();
        try {
            removed.addAll(cache.values());
            cache.clear();
        } finally {
            lock.unlock();
        }
        removed.forEach(CachedHandler::dispose);
    }
}
