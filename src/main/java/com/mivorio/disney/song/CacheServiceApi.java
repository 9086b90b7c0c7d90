/*
 * Gives the cache service a type that callers can hold, and the callback through which it pushes
 * per-uri status changes.
 */
package com.mivorio.disney.song;

/**
 * The type AudioCacheService is known by when a caller holds the cache service without naming
 * the class. The screen keeps a CacheServiceApi only in pendingLoader and never calls a method
 * through it, so no method is declared here; StatusListener is how the service reports item
 * status changes.
 */
public interface CacheServiceApi {
	/**
	 * Told the new status each time an item's status changes, on the thread that changed it.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}
}
