/*
 * Holds decoded bitmaps in an LruCache keyed by strings and sized in kilobytes as a fraction of
 * the VM's maximum heap. getInstance stores the cache in a headless fragment that retains its
 * instance, so the same cache comes back after the activity is recreated. Bitmaps are added only
 * under new keys, and the least recently used entries are evicted once their summed sizes exceed
 * the limit.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.core.util.Logger;

public class ImageMemoryCache {

	private static final String logTag = ImageMemoryCache.class.getSimpleName();

	static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
	static final int smallCacheSizeKb = maxMemoryKb / 10;

	/**
	 * Held per instance, so creating a new instance leaves the map of existing instances untouched.
	 */
	private LruCache<String, Bitmap> memoryCache;

	private int cacheSizeKb;

	private ImageMemoryCache(float percent) {
		initCache(percent);
	}

	/**
	 * A newly created retain fragment starts with no value, so the first call builds the cache and
	 * attaches it. Later calls ignore percent and return the stored instance.
	 */
	public static ImageMemoryCache getInstance(FragmentManager fm, float percent) {
		CacheRetainFragment mRetainFragment = getRetainFragment(fm);
		ImageMemoryCache cache = (ImageMemoryCache) mRetainFragment.getRetainedValue();
		if (cache == null) {
			cache = new ImageMemoryCache(percent);
			mRetainFragment.setRetainedValue(cache);
		}
		return cache;
	}

	private void initCache(float percent) {
		cacheSizeKb = calculateCacheSizeKb(percent);
		// The chosen size is also written to the configuration service under IMAGE_CACHE_SIZE.
		WispEngine.getInstance().getConfigurationService().putInt("IMAGE_CACHE_SIZE",
				cacheSizeKb);
		Logger.info(logTag, "Image cache size=" + cacheSizeKb);
		memoryCache = new LruCache<String, Bitmap>(this.cacheSizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return sizeInKb(key, bitmap);
			}

			// Sizes are whole kilobytes rounded down, with a floor of 1 so tiny bitmaps still
			// count; e.g. 400 row bytes by 100 rows is 40,000 bytes, or 39 KB.
			protected int sizeInKb(String key, Bitmap bitmap) {
				final int size;
				size = getBitmapByteCount(bitmap) / 1024;
				if (size == 0) {
					return 1;
				}
				return size;
			}
		};
	}

	public void addBitmap(String data, Bitmap bitmap) {
		if (data != null && bitmap != null && memoryCache != null) {
			// An existing entry is kept and the new bitmap dropped, so replacing an image needs
			// removeBitmap first; this get also marks the entry as recently used.
			if (memoryCache.get(data) == null) {
				memoryCache.put(data, bitmap);
				Logger.info(logTag, "!!!!!addBitmapToCache mMemoryCache.size =" + memoryCache.size());
			}
		}
	}

	public void removeBitmap(String data) {
		if (memoryCache != null) {
			memoryCache.remove(data);
		}
	}

	public void clearCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
			Logger.error(logTag, "!!!!!Clear Cache, end size=" + memoryCache.size());
		}
	}

	public Bitmap getBitmap(String key) {
		Bitmap bitmap = null;
		if (memoryCache != null) {
			bitmap = memoryCache.get(key);
		}
		return bitmap;
	}

	public static int getBitmapByteCount(Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * For example, 0.25 with a 256 MB heap limit gives 0.25 * 268,435,456 / 1024 = 65,536 KB.
	 * Values outside 0.05 to 0.8 throw.
	 */
	public static int calculateCacheSizeKb(float percent) {
		if (percent < 0.05f || percent > 0.8f) {
			throw new IllegalArgumentException(
					"setMemCacheSizePercent - percent must be " + "between 0.05 and 0.8 (inclusive)");
		}
		return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
	}

	public static CacheRetainFragment getRetainFragment(FragmentManager fm) {
		CacheRetainFragment mRetainFragment = (CacheRetainFragment) fm.findFragmentByTag(logTag);
		// If not retained (or first time running), we need to create it.
		if (mRetainFragment == null) {
			mRetainFragment = new CacheRetainFragment();
			// commitAllowingStateLoss lets this run even after the activity has saved its state.
			// The fragment has no view and is found again by its tag.
			fm.beginTransaction().add(mRetainFragment, logTag).commitAllowingStateLoss();
		}
		return mRetainFragment;
	}

	public static class CacheRetainFragment extends Fragment {
		private Object retainedValue;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		public void setRetainedValue(Object value) {
			retainedValue = value;
		}

		public Object getRetainedValue() {
			return retainedValue;
		}
	}
}
