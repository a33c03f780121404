/*
 * Checks CachedHandlerCache using handlers that count calls. JUnit Jupiter makes a new instance
 * for each test method, so every test starts from an empty two-slot cache and three unused Handler
 * objects. Each test then reads the acquired and disposed counters to tell whether the cache
 * called into a handler.
 */
package io.helidon.webserver.staticcontent;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

class CachedHandlerCacheTest {
    private static final class Handler implements CachedHandler {
        int acquired;
        int disposed;

        @Override
        public void acquire() {
            acquired++;
        }

        @Override
        public void dispose() {
            disposed++;
        }
    }

    private final CachedHandlerCache cache = new CachedHandlerCache(2);
    private final Handler a = new Handler();
    private final Handler b = new Handler();
    private final Handler c = new Handler();

    @Test
    void getReturnsStoredHandlerOrEmpty() {
        cache.put("a", a);
        assertSame(a, cache.get("a").orElseThrow());
        assertEquals(Optional.empty(), cache.get("x"));
    }

    @Test
    void acquireCallsAcquireOnFoundHandlerOnly() {
        cache.put("a", a);
        assertSame(a, cache.acquire("a").orElseThrow());
        assertEquals(Optional.empty(), cache.acquire("x"));
        // Only the hit on a counts: the miss on x calls no handler, and put does not acquire.
        assertEquals(1, a.acquired);
    }

    @Test
    void peekReturnsStoredHandlerOrDefault() {
        cache.put("a", a);
        assertSame(a, cache.peek("a", b));
        assertSame(b, cache.peek("x", b));
    }

    @Test
    void putReturnsPreviousDisposesReplacedAndEvictsPastCapacity() {
        assertEquals(Optional.empty(), cache.put("a", a));
        assertSame(a, cache.put("a", b).orElseThrow());
        assertEquals(1, a.disposed);
        // The cache now holds key a with handler b. Adding keys b and c overflows capacity 2, so
        // the oldest key a goes and its handler b is disposed once.
        cache.put("b", c);
        cache.put("c", new Handler());
        assertEquals(1, b.disposed);
        assertEquals(2, cache.size());
        assertEquals(2, cache.capacity());
    }

    @Test
    void computeValueUsesCachedOrStoresSupplied() {
        cache.put("a", a);
        // The supplier would fail the test if it ran, so this shows that a cached hit skips it.
        assertSame(a, cache.computeValue("a", () -> fail("supplier ran")).orElseThrow());
        assertSame(b, cache.computeValue("b", () -> Optional.of(b)).orElseThrow());
        assertSame(b, cache.get("b").orElseThrow());
    }

    @Test
    void removeDisposesAndReturnsHandler() {
        cache.put("a", a);
        assertSame(a, cache.remove("a").orElseThrow());
        assertEquals(1, a.disposed);
        assertEquals(Optional.empty(), cache.remove("a"));
        assertEquals(0, cache.size());
    }

    @Test
    void clearDisposesEachDistinctHandlerOnce() {
        cache.put("a", a);
        // The same instance is stored under two keys, so clear must dispose it once, not once per
        // key.
        cache.put("b", a);
        cache.clear();
        assertEquals(0, cache.size());
        assertEquals(1, a.disposed);
    }

    @Test
    void getMovesEntryOutOfNextEvictionAndPeekDoesNot() {
        cache.put("a", a);
        cache.put("b", b);
        // Trace: get a leaves b oldest, so putting c evicts b. Peek a then leaves a oldest, so
        // putting d evicts a while c survives.
        cache.get("a");
        cache.put("c", c);
        assertEquals(1, b.disposed);
        cache.peek("a", b);
        cache.put("d", new Handler());
        assertEquals(1, a.disposed);
        assertEquals(0, c.disposed);
    }

    @Test
    void sameInstancePutAgainIsNotDisposed() {
        cache.put("a", a);
        // Putting the same instance again reports it as the previous value but must not dispose
        // it, since it is still stored.
        assertSame(a, cache.put("a", a).orElseThrow());
        assertEquals(0, a.disposed);
    }

    @Test
    void zeroOrNegativeCapacityStoresNothing() {
        // Both zero and negative capacity report 0 and hold nothing, so the handler put is
        // disposed at once.
        for (int capacity : new int[] {0, -3}) {
            CachedHandlerCache empty = new CachedHandlerCache(capacity);
            Handler handler = new Handler();
            empty.put("a", handler);
            assertEquals(0, empty.capacity());
            assertEquals(0, empty.size());
            assertEquals(1, handler.disposed);
        }
    }

    @Test
    void emptySupplierResultIsNotStored() {
        AtomicInteger runs = new AtomicInteger();
        // Two rounds show the empty result is never cached: the supplier runs both times, leaving
        // runs at 2.
        for (int i = 0; i < 2; i++) {
            assertEquals(Optional.empty(), cache.computeValue("a", () -> {
                runs.incrementAndGet();
                return Optional.empty();
            }));
        }
        assertEquals(2, runs.get());
        assertEquals(0, cache.size());
    }

    @Test
    void nullArgumentsThrowAndLeaveCacheAsItWas() {
        cache.put("a", a);
        // Each rejected call must throw before changing state, so size stays 1 and a is never
        // disposed.
        assertThrows(NullPointerException.class, () -> cache.get(null));
        assertThrows(NullPointerException.class, () -> cache.put("b", null));
        assertThrows(NullPointerException.class, () -> cache.peek("a", null));
        assertThrows(NullPointerException.class, () -> cache.computeValue("a", null));
        assertEquals(1, cache.size());
        assertEquals(0, a.disposed);
    }
}
