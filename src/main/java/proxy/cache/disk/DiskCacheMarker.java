/*
 * Marker interface with no methods: implementing it only tags a type.
 */
package proxy.cache.disk;

public interface DiskCacheMarker {
}
