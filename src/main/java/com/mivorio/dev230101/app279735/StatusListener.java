package com.mivorio.dev230101.app279735;

/**
 * Told of each change of a cache item's state.
 */
public interface StatusListener {
    /**
     * Receives the uri the item was fetched from and the state it just entered.
     */
    void onStatusChanged(String fromURI, CacheItem.CacheItemState newStatus);
}
