package com.mivorio.dev137436.app234805;

import com.mivorio.dev137436.app234805.CacheItem.CacheItemStatus;

/** Told by an AudioCacheMap each time an item's status is set. */
public interface AudioStatusListener {

    void onStatusChanged(String key, CacheItemStatus status);
}
