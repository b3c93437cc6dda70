package com.mivorio.dev137436.app234805;

/**
 * The type of the radio screens' playlistLoaderTask field, a loader tied to the cache
 * connection. The screens only ever clear that field, so it declares nothing.
 */
public interface CacheStatus {
}
