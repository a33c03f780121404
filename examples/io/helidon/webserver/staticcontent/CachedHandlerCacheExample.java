/*
 * Runs a two-slot CachedHandlerCache through put, get, peek, acquire, computeValue, remove and
 * clear, printing each returned value. Its handlers print a line whenever the cache calls their
 * acquire or dispose, so the output interleaves each result with the handler calls that operation
 * causes.
 */
package io.helidon.webserver.staticcontent;

import java.util.Optional;

/**
 * Uses {@link CachedHandlerCache} as a caller in its package would, with handlers of its own.
 */
final class CachedHandlerCacheExample {
    private record NamedHandler(String name) implements CachedHandler {
        @Override
        public void acquire() {
            System.out.println("  acquired " + name);
        }

        @Override
        public void dispose() {
            System.out.println("  disposed " + name);
        }
    }

    public static void main(String[] args) {
        CachedHandlerCache cache = new CachedHandlerCache(2);
        System.out.println("put a: " + cache.put("a", new NamedHandler("a")));
        System.out.println("put b: " + cache.put("b", new NamedHandler("b")));
        System.out.println("get a: " + cache.get("a"));
        // This is a third key in a two-slot cache, and get has just touched a, so the tests expect
        // b to be evicted and disposed here.
        System.out.println("put c: " + cache.put("c", new NamedHandler("c")));
        System.out.println("size " + cache.size());
        System.out.println("peek b: " + cache.peek("b", new NamedHandler("default")));
        System.out.println("acquire c: " + cache.acquire("c"));
        // The tests expect an empty supplier result not to be stored, so the size printed next
        // should be unchanged.
        System.out.println("computeValue d, empty: " + cache.computeValue("d", Optional::empty));
        System.out.println("size " + cache.size());
        System.out.println("computeValue d: "
                + cache.computeValue("d", () -> Optional.of(new NamedHandler("d"))));
        System.out.println("remove d: " + cache.remove("d") + ", size " + cache.size());
        System.out.println("clear:");
        cache.clear();
        System.out.println("size " + cache.size());
        try {
            cache.get(null);
        } catch (NullPointerException e) {
            System.out.println("get null: " + e);
        }
    }
}
