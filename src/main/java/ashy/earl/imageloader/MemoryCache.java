/*
 * A key/value contract of get and put; what a missing key returns is left to each implementation.
 */
package ashy.earl.imageloader;

/**
 * 内存缓存接口，ImageLoader 通过它读写已解码的图片。
 */
public interface MemoryCache<K, V> {
    V get(K key);

    void put(K key, V value);
}
