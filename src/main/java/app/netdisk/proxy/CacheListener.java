package app.netdisk.proxy;

import com.selmezo.videocache.ProxyCacheException;

import proxy.cache.Cache;

/**
 * Called on the main thread as a source is cached, or once when caching fails.
 */
public interface CacheListener {
    void onCacheAvailable(Cache cache, String url, int percentsAvailable);

    void onError(ProxyCacheException e);
}
