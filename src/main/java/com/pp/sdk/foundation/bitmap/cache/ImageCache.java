package com.pp.sdk.foundation.bitmap.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;

import android.util.LruCache;
import com.pp.sdk.foundation.bitmap.BitmapDecoder;
import com.pp.sdk.foundation.bitmap.BitmapUtils;
import com.pp.sdk.foundation.bitmap.ImageLoader;
import com.pp.sdk.foundation.bitmap.cache.store.DefaultCacheParams;
import com.pp.sdk.foundation.bitmap.cache.store.DiskLruCache;
import com.pp.sdk.foundation.bitmap.cache.store.FileStore;
import com.pp.sdk.foundation.display.LoadOptions;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A cache that holds strong references to a limited number of Bitmaps. Each time a Bitmap is accessed, it is moved to
 * the head of a queue. When a Bitmap is added to a full cache, the Bitmap at the end of that queue is evicted and may
 * become eligible for garbage collection.<br />
 * 
 * <p>
 * 这个类，扩充了内存缓存，使用了软引用缓存和弱引用缓存，
 * </p>
 */
public class ImageCache {

    // The percentage of memory cache hold
    private float memCachePercent;

    // An extend memory cache that use soft reference to speed up bpp image cache.
    private Map<String, SoftReference<BitmapDrawable>> softCache;
    /**
     * Holds drawables evicted from memoryCache so they can be recovered while something else still
     * references them.
     */
    private Map<String, WeakReference<BitmapDrawable>> weakCache;

    // Thread safe lock for opt synchronize
    private Object lock = new Object();

    // 原有的内存缓存,使用DVM内存
    private LruCache<String, BitmapDrawable> memoryCache;

    // 磁盘上得缓存
    private DiskLruCache diskCache;
    private DiskLruCache thumbDiskCache;

    /**
     * 根据用户意图构建一个ImageCache
     */
    public ImageCache(Context context, float memCachePercent, int diskCacheSizeInBytes) {
        this.memCachePercent = memCachePercent;

        // 设置diskCache使用的参数
        DefaultCacheParams diskCacheParams = new com.pp.sdk.foundation.bitmap.cache.store.DefaultCacheParams(
                        diskCacheSizeInBytes);

        com.pp.sdk.foundation.bitmap.cache.store.FileStore fileStore = new FileStore();
        // diskCache is sized by the given byte limit; thumbDiskCache is built on a FileStore
        // instead.
        diskCache = new DiskLruCache(diskCacheParams, true);
        thumbDiskCache = new com.pp.sdk.foundation.bitmap.cache.store.DiskLruCache(fileStore, true);
        // 在子线程中注册DiskCache，不阻塞UI线程
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Registration runs on its own thread and the constructor does not wait for it, so
                // disk calls made right after construction may run before it completes.
                diskCache.register();
                thumbDiskCache.register();
            }
        }).start();

        initCaches();
    }

    /**
     * 构造缓存
     */
    private void initCaches() {
        // 软引用缓存
        softCache = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<BitmapDrawable>>(11, 1f, true) {
            // Access-ordered, so the least recently used entry is dropped when an 11th is added.
            // Capacity 11 with load factor 1 holds the 10 entries without rehashing.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, SoftReference<BitmapDrawable>> eldest) {
                return size() > 10;
            }
        });

        // 弱引用缓存
        weakCache = Collections.synchronizedMap(new LinkedHashMap<String, WeakReference<BitmapDrawable>>(20, 0.75f,
                true) {
            // This cache has no size bound. Each insert checks only the eldest entry, and drops it
            // only when its drawable has been collected or its bitmap recycled, so any number of
            // live entries stay.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, WeakReference<BitmapDrawable>> eldest) {
                WeakReference<BitmapDrawable> weakReference = eldest.getValue();
                BitmapDrawable bd = null;
                Bitmap bm = null;
                boolean flag = false;
                if (null != weakReference && (null != (bd = weakReference.get()))
                                && (null != (bm = bd.getBitmap())) && !bm.isRecycled()) {

                    flag = false;
                } else {
                    flag = true;
                }

                return flag;
            }
        });

        // 原有的内存缓存
        memoryCache = new LruCache<String, BitmapDrawable>(calculateMemCacheSize(this.memCachePercent)) {

            // Only true evictions move into weakCache. An entry replaced by a put for the same
            // key, or removed explicitly, is not kept.
            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // An evicted entry is kept in the weak reference cache
                if (evicted && oldValue != null) {
                    weakCache.put(key, new WeakReference<BitmapDrawable>(oldValue));
                }

                // The removed entry is a recycling drawable, so notify it
                // that it has been removed from the memory cache
                if (ImageLoader.RecyclingBitmapDrawable.class.isInstance(oldValue)) {
                    ((ImageLoader.RecyclingBitmapDrawable) oldValue).setCached(false);
                }
            }

            // Sizes are in bytes, so the bound from calculateMemCacheSize is a byte count.
            @Override
            protected int sizeOf(String key, BitmapDrawable bitmapDrawable) {
                return BitmapUtils.getBitmapSize(bitmapDrawable);
            }
        };
    }

    /**
     * percent must lie in [0.01, 0.8] or this throws. The result is capped at 5 MB and falls back
     * to 1 MB if rounding gives zero. With a 64 MB heap and 0.1, 6.7 MB is capped to 5 MB.
     */
    private int calculateMemCacheSize(float percent) {
        if (percent < 0.01f || percent > 0.8f) {
            throw new IllegalArgumentException(
                            "setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
        }
        // 取得分配给dalvik的最大内存
        int cacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
        cacheSize = cacheSize <= 0 ? 1024 * 1024 * 1 : (cacheSize);
        cacheSize = cacheSize > 1024 * 1024 * 5 ? 1024 * 1024 * 5 : cacheSize;
        return cacheSize;
    }

    /**
     * Adds this bitmap to the soft reference cache.
     * 
     * @param data
     *            The unique identifier for the bitmap
     * @param value
     *            The bitmap drawable to cache
     */
    public void putInSoftCache(String data, BitmapDrawable value) {
        // Removing the key from weakCache first keeps a key out of both reference caches at once.
        synchronized (lock) {
            if (weakCache != null) {
                weakCache.remove(data);
            }
            if (softCache != null) {
                // Add to the soft cache
                softCache.put(data, new SoftReference<BitmapDrawable>(value));
            }
        }
    }

    /**
     * Adds this bitmap to the cache.
     * 
     * @param key
     *            The unique identifier for the bitmap
     * @param value
     *            The bitmap drawable to cache
     */
    public void addToCache(String key, BitmapDrawable value) {
        if (key == null || value == null) {
            return;
        }

        // Add to memory cache
        if (ImageLoader.RecyclingBitmapDrawable.class.isInstance(value)) {
            // The added entry is a recycling drawable, so notify it
            // that it has been added into the memory cache
            ((ImageLoader.RecyclingBitmapDrawable) value).setCached(true);
        }
        // The drawable is marked cached before it enters memoryCache. Replacing an existing key
        // fires entryRemoved, which marks the old drawable uncached.
        memoryCache.put(key, value);

        // Only one reference cache is cleared for the key: softCache is left alone when weakCache
        // held it.
        if (weakCache.containsKey(key)) {
            weakCache.remove(key);
        } else if (softCache.containsKey(key)) {
            softCache.remove(key);
        }
    }

    // Takes a bitmap out of the soft cache that can be reused as inBitmap for the given options
    protected Bitmap getReusableBitmap(Options options) {
        // Scans softCache from least to most recently used and hands out the first mutable,
        // unrecycled bitmap that fits the options. It removes that entry so no other decode
        // receives the same bitmap, and drops entries without a usable bitmap along the way.
        Bitmap reusableBitmap = null;

        if (null != softCache && !softCache.isEmpty()) {
            synchronized (lock) {
                final Iterator<Entry<String, SoftReference<BitmapDrawable>>> iterator = softCache.entrySet()
                                .iterator();
                Bitmap bitmap = null;
                Entry<String, SoftReference<BitmapDrawable>> entry;

                while (iterator.hasNext()) {
                    entry = iterator.next();
                    SoftReference<BitmapDrawable> sreference = entry.getValue();
                    if (sreference == null) {
                        iterator.remove();
                        continue;
                    }

                    final BitmapDrawable drawable = sreference.get();
                    if (drawable != null) {
                        bitmap = drawable.getBitmap();
                    }
                    // Check to see it the item can be used for inBitmap
                    if (null != bitmap && bitmap.isMutable() && !bitmap.isRecycled()) {
                        if (canReuse(bitmap, options)) {
                            reusableBitmap = bitmap;
                            // Remove from reusable set so it can't be used again
                            iterator.remove();
                            break;
                        }
                    } else {
                        // Remove from the set if the reference has been cleared.
                        iterator.remove();
                    }

                }
            }
        }
        return reusableBitmap;
    }

    /**
     * @param candidate
     *            - Bitmap to check
     * @param options
     * @return Returns true if <code>candidate</code> can be used for inBitmap re-use with <code>options</code>
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean canReuse(Bitmap candidate, Options options) {

        // Before KitKat an inBitmap must match the decoded size exactly, and no subsampling may be
        // used.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return (candidate.getWidth() == options.outWidth && candidate.getHeight() == options.outHeight
                            && options.inSampleSize == 1);
        }
        // From Android 4.4 (KitKat) onward we can re-use if the byte size of
        // the new bitmap is smaller than the reusable bitmap candidate
        // allocation byte count.

        int width = options.outWidth / options.inSampleSize;
        // Needs an inSampleSize of at least 1. A 200x100 image with inSampleSize 2 and an
        // ARGB_8888 candidate needs 100*50*4 = 20000 bytes, which must not exceed the candidate's
        // allocation. Bytes per pixel come from the candidate's config, not from the options.
        int height = options.outHeight / options.inSampleSize;

        int byteCount = width * height
                        * bytesPerPixel(candidate.getConfig());
        return byteCount <= candidate.getAllocationByteCount();
    }

    /**
     * Return the byte usage per pixel of a bitmap based on its configuration.
     * 
     * @param config
     *            The bitmap configuration
     * @return The byte usage per pixel
     */
    private static int bytesPerPixel(Config config) {
        // Configs not listed here count as one byte per pixel.
        if (config == Config.ARGB_8888) {
            return 4;
        } else if (config == Config.RGB_565) {
            return 2;
        } else if (config == Config.ARGB_4444) {
            return 2;
        } else if (config == Config.ALPHA_8) {
            return 1;
        }
        return 1;
    }

    /**
     * Writes the bitmap to disk.
     * 
     * @param key
     *            the unique identifier for the bitmap
     * @param bitmap
     *            the bitmap to write to disk
     * @param format
     *            JPEG or PNG
     * @param options
     *            the load options
     * @throws IOException
     * @throws OutOfMemoryError
     */
    public void writeToDisk(String key, Bitmap bitmap, Bitmap.CompressFormat format, LoadOptions options)
                    throws IOException, OutOfMemoryError {
        // If no editor is returned, nothing is written and no error is raised. Images are kept at
        // full quality.
        DiskLruCache.Editor editor = diskCache.edit(key, false);
        OutputStream out = null;
        boolean success = false;
        try {
            if (null != editor) {
                out = new BufferedOutputStream(editor.newOutputStream());
                if (null != out) {
                    bitmap.compress(format, 100, out);
                    success = true;
                }
            }
        } finally {
            // The stream is closed before commit so buffered bytes reach the entry first. An
            // exception from compress leaves success false, and the edit is aborted.
            if (null != out) {
                out.close();
            }
            if (null != editor) {
                if (success) {
                    editor.commit();
                } else {
                    editor.abort();
                }
            }
        }
    }

    /**
     * Returns the bitmap drawable for the key from the memory cache or the weak reference cache.
     * 
     * @param imageKey
     * @return the cached bitmap drawable
     */
    public BitmapDrawable getFromCache(String imageKey) {
        // Looks in memoryCache, then weakCache. A live weak hit is moved back into memoryCache; a
        // collected or recycled one is removed and null is returned.
        if (null == imageKey) {
            return null;
        }
        BitmapDrawable bd = null;
        bd = memoryCache.get(imageKey);
        if (null == bd) {
            synchronized (lock) {
                WeakReference<BitmapDrawable> reference = weakCache.get(imageKey);
                if (null != reference) {
                    bd = reference.get();
                    if (null == bd || bd.getBitmap().isRecycled()) {
                        weakCache.remove(imageKey);
                        bd = null;
                    } else {
                        // 将图片从弱引用缓存移动到内存缓存中
                        weakCache.remove(imageKey);
                        memoryCache.put(imageKey, bd);
                    }
                } else {
                    weakCache.remove(imageKey);
                }
            }
        }
        return bd;
    }

    /**
     * Clears all the caches
     */
    public void clearCaches() {
        // Clear the memory cache
        if (memoryCache != null) {
            // Clearing weakCache after memoryCache also discards whatever the eviction hook moved
            // into it during evictAll.
            memoryCache.evictAll();
        }

        if (weakCache != null) {
            weakCache.clear();
        }

        if (softCache != null) {
            softCache.clear();
        }
    }

    /**
     * Editors and sizes come from thumbDiskCache, while snapshots and removals use diskCache.
     */
    public DiskLruCache.Editor openDiskEditor(String url, boolean startEditAtOnce) {
        return thumbDiskCache.edit(url, startEditAtOnce);
    }

    public DiskLruCache.Snapshot openDiskSnapshot(String url) {
        return diskCache.get(url);
    }

    public long diskSize(String url) {
        return thumbDiskCache.sizeOf(url);
    }

    public void removeFromDisk(String url) {
        diskCache.remove(url);
    }

    public void markDiskEntry(String url, boolean editable) {
        thumbDiskCache.completeEdit(url, diskCache, editable);
    }

    /**
     * Decodes and returns the bitmap from the given {@link DiskLruCache.Snapshot}.
     * 
     * @param snapshot
     *            the disk cache snapshot
     * @return the decoded bitmap, or null
     * @throws OutOfMemoryError
     */
    public Bitmap decodeSnapshot(DiskLruCache.Snapshot snapshot, LoadOptions options) throws OutOfMemoryError {

        // options must not be null here. The snapshot stream is assumed to be a FileInputStream.
        // Returns null when the snapshot or its stream is null, or when reading the descriptor
        // fails.
        Bitmap bitmap = null;

        FileInputStream input = null;

        if (null != snapshot) {
            if (null != (input = (FileInputStream) snapshot.getStream())) {
                try {
                    // 此处需要注意：当我们调用了close方法之后，其手柄就失效了.
                    FileDescriptor fd = input.getFD();
                    // The descriptor is valid only until input is closed in the finally block, so
                    // decoding must finish inside this try. The reusing path is taken only when
                    // the bitmap is both recycled after use and memory-cached.
                    if (options.isRecycleAfterUse() && options.isMemoryCacheEnabled()) {
                        bitmap = decodeReusingBitmap(fd, options);
                    } else {
                        bitmap = decodeDescriptor(fd, options);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (null != input) {
                            input.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.w("BPPImageCache", "decodeBitmapFromSnapshot snapShot is null");
        }

        return bitmap;
    }

    public Bitmap decodeFromDiskKey(String key, LoadOptions options) throws OutOfMemoryError {
        if (null == key || null == options) {
            return null;
        }
        DiskLruCache.Snapshot snapshot = openDiskSnapshot(key);
        return decodeSnapshot(snapshot, options);
    }

    /**
     * Decodes the bitmap with respect to the given options.
     * 
     * @param fd
     *            the file descriptor at the right position
     * @param options
     *            the options to use
     * @return return the decoded bitmap. Can be null.
     * @throws OutOfMemoryError
     */
    public Bitmap decodeDescriptor(FileDescriptor fd, LoadOptions options) throws OutOfMemoryError {
        Bitmap bitmap = null;
        if (null == fd) {
            return null;
        }
        // A positive failed resource id selects the decoder overload that takes loading and failed
        // resource ids instead of decode options.
        if (null != options && options.getRequestedHeight() > 0) {
            bitmap = BitmapDecoder.decodeDescriptorSampled(fd, options.getRequestedWidth(), options.getRequestedHeight());
        } else {
            bitmap = BitmapDecoder.decodeDescriptor(fd, options.getDecodeOptions());
        }
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Bitmap decodeReusingBitmap(FileDescriptor fd, LoadOptions options) throws OutOfMemoryError {
        Bitmap bitmap = null;
        if (null == fd) {
            return null;
        }

        if (null != options && options.getRequestedHeight() > 0) {
            bitmap = BitmapDecoder.decodeDescriptorSampled(fd, options.getRequestedWidth(), options.getRequestedHeight());
        } else {
            // options must not be null on this branch.
            int width = options.getMaxWidth();
            int height = options.getMaxHeight();
            // Without known dimensions, decode with inJustDecodeBounds=true to check them
            final Options decodeOptions = new Options();
            decodeOptions.inPreferredConfig = Config.RGB_565;

            // Known maximum sizes stand in for the real bounds, so the file is not read just to
            // size the reuse check. Otherwise a bounds-only pass fills outWidth and outHeight.
            if (height > 0 && width > 0) {
                decodeOptions.outWidth = width;
                decodeOptions.outHeight = height;
            } else {
                decodeOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd, null, decodeOptions);
            }
            decodeOptions.inJustDecodeBounds = false;
            // inSampleSize stays 1, so canReuse sees the full size and never divides by zero.
            // inMutable lets the result serve later as an inBitmap, since getReusableBitmap
            // accepts only mutable bitmaps.
            decodeOptions.inSampleSize = 1;
            decodeOptions.inMutable = true;
            final Bitmap inBitmap = getReusableBitmap(decodeOptions);
            if (null != inBitmap) {
                decodeOptions.inBitmap = inBitmap;
            }
            try {
                bitmap = BitmapDecoder.decodeDescriptor(fd, decodeOptions);
            } catch (Throwable t) {
                // Only a failure to decode into the reused bitmap is retried, this time without
                // it. Any other throwable is swallowed and null is returned.
                if (t.getMessage().contains("Problem decoding into existing bitmap")) {
                    decodeOptions.inBitmap = null;
                    bitmap = BitmapDecoder.decodeDescriptor(fd, decodeOptions);
                }
            }
        }
        return bitmap;
    }
}
