/*
 * Keeps, per cache, a companion index cache mapping element keys to cache keys, and uses it to
 * evict a cached entry given only an element key.
 */
package br.com.brirolio.bootcommons.cache;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

public class InvertedIndexCacheManager {

	private CacheManager cacheManager;
	private String invertedCachePrefix;

	public InvertedIndexCacheManager(CacheManager cacheManager, String invertedCachePrefix) {
		this.cacheManager = cacheManager;
		this.invertedCachePrefix = invertedCachePrefix;
	}

	/**
	 * Evicts the cached entry the index points to, then the index entry itself; an unknown key
	 * only clears the index. Entries written with an organization are stored as "key_org", so the
	 * caller passes the suffixed key.
	 */
	public void expireKeyByInvertedKey(String cacheName, Object invertedKey) {
		Cache inverted = cacheManager.getCache(invertedCacheName(cacheName));
		Cache.ValueWrapper valueWrapper = inverted.get(invertedKey);
		if (valueWrapper != null) {
			Object key = valueWrapper.get();
			expireKey(cacheName, key);
		}
		inverted.evict(invertedKey);
	}

	private void expireKey(String cacheName, Object key) {
		Cache cache = cacheManager.getCache(cacheName);
		cache.evict(key);
	}

	void createInvertedCacheEntry(String cacheName, Object invertedKey, Object key, Object organization) {
		Cache cache = cacheManager.getCache(invertedCacheName(cacheName));
		if (organization != null) {
			cache.put(invertedKey+"_"+organization, key+"_"+organization);
		} else {
			cache.put(invertedKey, key);
		}
	}

	private String invertedCacheName(String cacheName) {
		return invertedCachePrefix + cacheName;
	}
}
