package io.helidon.webserver.staticcontent;

/**
 * Handler kept by {@link CachedHandlerCache}; its callers create it and hand it in.
 */
interface CachedHandler {
    /**
     * Called under the cache's lock when {@link CachedHandlerCache#acquire(String)} hands it out.
     */
    void acquire();

    /**
     * Called once the cache lets go of it: on eviction, replacement, removal or clear.
     */
    void dispose();
}
