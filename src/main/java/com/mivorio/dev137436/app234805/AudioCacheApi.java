package com.mivorio.dev137436.app234805;

/**
 * The audio cache as the radio screens hold it: AudioCacheService implements it. The screens only
 * keep fields of this type, so it declares nothing of its own.
 */
public interface AudioCacheApi {
}
