/*
 * Holds bitmaps in an access-ordered LinkedHashMap and keeps a running byte total beside it. Put
 * adds the new entry's size, subtracts the size of any entry it replaces, then evicts from the
 * least recently used end until the total fits the limit.
 */
package ashy.earl.imageloader;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按字节数限制大小的 LRU 内存缓存，超出上限时先移除最久未使用的图片。
 * 不加锁：只在一个线程（ImageLoader 的 UI loop）里使用。
 */
public class LruMemoryCacheNotLock implements MemoryCache<String, LruMemoryCacheNotLock.BitmapInfo> {
    // accessOrder = true: get and put move an entry to the tail, so the head is the eldest.
    private final LinkedHashMap<String, BitmapInfo> mMap = new LinkedHashMap<String, BitmapInfo>(16, 0.75f, true);
    private final int mMaxSize;
    /**
     * Always the sum of sizeOf over the entries currently in the map; put and trimToSize keep it
     * that way.
     */
    private int mSize;

    public LruMemoryCacheNotLock(int maxBytes) {
        mMaxSize = maxBytes;
    }

    @Override
    public BitmapInfo get(String key) {
        return mMap.get(key);
    }

    @Override
    public void put(String key, BitmapInfo value) {
        mSize += sizeOf(value);
        BitmapInfo old = mMap.put(key, value);
        if (old != null) {
            mSize -= sizeOf(old);
        }
        // The entry just added can be evicted too: with a 1000-byte limit, a 1200-byte bitmap is
        // removed once the older entries are gone.
        trimToSize();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, BitmapInfo>> it = mMap.entrySet().iterator();
        while (mSize > mMaxSize && it.hasNext()) {
            mSize -= sizeOf(it.next().getValue());
            it.remove();
        }
    }

    private static int sizeOf(BitmapInfo info) {
        // Bytes are estimated as row bytes times height; for example, a row of 400 bytes with 50
        // rows counts as 20000. Entries with no info or no bitmap count as 0, so they never force
        // eviction.
        return info == null || info.bitmap == null ? 0 : info.bitmap.getRowBytes() * info.bitmap.getHeight();
    }

    public static class BitmapInfo {
        public Bitmap bitmap;
        /**
         * 图片被认为是最新的截止时间（毫秒）。本地解码的图片为 Long.MAX_VALUE，永不需要检查。
         */
        public long serverDate;

        /**
         * serverDate 已经过去时，需要再向服务器确认图片是否更新。
         */
        public boolean shouldCheckupdate() {
            return serverDate < System.currentTimeMillis();
        }
    }
}
