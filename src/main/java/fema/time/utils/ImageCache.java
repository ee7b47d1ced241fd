/*
 * Sizes cached bitmaps by their pixel memory in bytes and can recycle every cached bitmap before
 * emptying the cache.
 */
package fema.time.utils;

import android.graphics.Bitmap;
import android.os.Build;

import fema.time.debug.SysOut;

import java.util.Set;

public class ImageCache extends LruCache<Integer, Bitmap> {
    public ImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(Integer key, Bitmap bitmap) {
        // Below HONEYCOMB_MR2 the size is taken as row bytes times height.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
    }

    public void clean() {
        // Keys are copied to an array before looping; a bitmap whose recycle throws is skipped and
        // not counted.
        Set<Integer> keySet = map.keySet();
        Integer[] chiavi = new Integer[keySet.size()];
        keySet.toArray(chiavi);
        int count = 0;
        for (Integer chiave : chiavi) {
            try {
                map.get(chiave).recycle();
                count++;
            } catch (Exception e) {}
        }
        SysOut.sysOut("Released " + count + " images!", SysOut.DEBUGGING_LEVEL_DEBUG);
        evictAll();
    }
}
