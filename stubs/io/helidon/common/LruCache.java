// Stand-in for the library interface LruCache: only the methods CachedHandlerCache overrides.
package io.helidon.common;

import java.util.Optional;
import java.util.function.Supplier;

public interface LruCache<K, V> {
    Optional<V> get(K key);

    V peek(K key, V defaultValue);

    Optional<V> remove(K key);

    Optional<V> put(K key, V value);

    Optional<V> computeValue(K key, Supplier<Optional<V>> valueSupplier);
}
