/*
 * Decodes image files at a power-of-two reduced size and keeps them in an LruCache whose byte
 * budget is an eighth of the maximum heap, keyed by path, modification time, target size and fit
 * mode. Callers of find and of pass themselves as holders, and these are recorded per bitmap in a
 * weak map. When the cache evicts a bitmap, mayDispose asks each holder and recycles the bitmap
 * only if all of them agree. loadUncached decodes without using the cache.
 */
package com.brisalio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

/**
 * Image files decoded near the size they are shown at, kept in memory (an eighth of the heap) and
 * shared by the views that show them. A bitmap pushed out of the cache is recycled only when every
 * view it was handed to agrees.
 */
public class BitmapCache {
  public enum Quality {
    SMOOTH
  }

  /**
   * A holder of cached bitmaps.
   */
  public interface ICleanup {
    /**
     * Whether the bitmap may be recycled, i.e. the holder no longer shows it.
     */
    boolean shouldDisposeBitmap(Bitmap bitmap);
  }

  private static final BitmapCache instance = new BitmapCache();

  /**
   * Weak keys drop a record once its bitmap is unreachable; the map's own lock also guards the
   * read-then-write steps in addOwner and mayDispose.
   */
  private final Map<Bitmap, Set<ICleanup>> owners = Collections.synchronizedMap(new WeakHashMap<Bitmap, Set<ICleanup>>());

  /**
   * The budget is in bytes, clamped to int: a 256 MiB heap gives 33554432 bytes.
   */
  private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
      return getBitmapSize(bitmap);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
      // Only evictions recycle; removal or replacement by put leaves the bitmap alone, and a
      // holder still showing it keeps it alive outside the cache.
      if (evicted && mayDispose(oldValue)) {
        oldValue.recycle();
      }
    }
  };

  public static BitmapCache get() {
    return instance;
  }

  public static int getBitmapSize(Bitmap bitmap) {
    return bitmap.getAllocationByteCount();
  }

  /**
   * The cached bitmap of the file for that size, or null when it is not in the cache.
   *
   * @param fit true to fit inside width x height, false to cover it
   */
  @Nullable
  public Bitmap find(File file, int width, int height, boolean fit, ICleanup owner) {
    // Width, height and fit must match exactly; the same file at another size is a miss.
    Bitmap bitmap = cache.get(key(file, width, height, fit));
    if (bitmap != null) {
      // Registers the caller so that a later eviction asks it before recycling.
      addOwner(bitmap, owner);
    }
    return bitmap;
  }

  /**
   * The cached bitmap of the file for that size, decoded now when it is not in the cache; null when
   * the file cannot be decoded.
   */
  @Nullable
  public Bitmap of(File file, int width, int height, boolean fit, ICleanup owner) {
    Bitmap bitmap = find(file, width, height, fit, owner);
    if (bitmap == null) {
      // Decoded outside any lock: two callers that miss at once may both decode, and the later put
      // replaces the earlier entry.
      bitmap = loadUncached(file, width, height, fit);
      if (bitmap != null) {
        addOwner(bitmap, owner);
        cache.put(key(file, width, height, fit), bitmap);
      }
    }
    return bitmap;
  }

  /**
   * Decodes the file at the largest power-of-two reduction that still fits (fit) or covers (!fit)
   * maxWidth x maxHeight; a size of 0 or less decodes it whole. Null when it cannot be decoded.
   */
  @Nullable
  public Bitmap loadUncached(File file, int maxWidth, int maxHeight, boolean fit) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // Bounds-only pass: it fills outWidth and outHeight without allocating pixels, and an
    // undecodable file leaves them at zero or below.
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      return null;
    }

    int sampleSize = 1;
    if (maxWidth > 0 && maxHeight > 0) {
      // Example: a 4000x3000 file into 1000x1000 with fit gives scale 0.25 and target 1000x750, so
      // sampleSize becomes 2, then 4, stops before 8 and decodes 1000x750. Without fit, the scale
      // is 1/3 and the target 1333x1000, so it stops at 2 and decodes 2000x1500.
      double scale = fit
          ? Math.min((double) maxWidth / options.outWidth, (double) maxHeight / options.outHeight)
          : Math.max((double) maxWidth / options.outWidth, (double) maxHeight / options.outHeight);
      double targetWidth = options.outWidth * scale;
      double targetHeight = options.outHeight * scale;
      while (options.outWidth / (sampleSize * 2) >= targetWidth && options.outHeight / (sampleSize * 2) >= targetHeight) {
        sampleSize *= 2;
      }
    }

    options = new BitmapFactory.Options();
    options.inSampleSize = sampleSize;
    return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
  }

  private static String key(File file, int width, int height, boolean fit) {
    // The modification time in the key makes a rewritten file miss its old entry.
    return file.getAbsolutePath() + "@" + file.lastModified() + ":" + width + "x" + height + (fit ? ":fit" : ":fill");
  }

  private void addOwner(Bitmap bitmap, ICleanup owner) {
    synchronized (owners) {
      Set<ICleanup> holders = owners.get(bitmap);
      if (holders == null) {
        holders = Collections.newSetFromMap(new WeakHashMap<ICleanup, Boolean>());
        owners.put(bitmap, holders);
      }
      holders.add(owner);
    }
  }

  private boolean mayDispose(Bitmap bitmap) {
    synchronized (owners) {
      Set<ICleanup> holders = owners.get(bitmap);
      if (holders != null) {
        for (ICleanup holder : holders) {
          if (!holder.shouldDisposeBitmap(bitmap)) {
            return false;
          }
        }
      }
      owners.remove(bitmap);
      return true;
    }
  }
}
