/*
 * Base class for the thumbnail loaders. A display call checks the shared memory cache by
 * String.valueOf(data). On a miss it puts an AsyncDrawable holding the placeholder into the
 * ImageView and runs a BitmapWorkerTask on the application executor, which calls the subclass's
 * decodeBitmap. The drawable links view and task, so a new request for the same view cancels an
 * older task, and a finished task only touches the view if it is still that view's task. Decoded
 * bitmaps go into the cache, a pause flag can hold workers back, and failures end in a listener
 * call or the placeholder resource.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.listeners.ImageLoadListener;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.audio.StickerManager;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

public abstract class ImageLoader {
	private static final String logTag = ImageLoader.class.getSimpleName();
	protected Bitmap placeholderBitmap;
	protected Resources resources;
	protected int targetSize;
	protected final Context context;
	/**
	 * Static, so every loader subclass shares one cache and one key space. It stays null until
	 * initImageCache runs; until then every display call decodes in the background and nothing is
	 * stored.
	 */
	protected static ImageMemoryCache imageCache;
	private boolean crossFadeEnabled = true;
	/**
	 * Together with pauseLock this forms a gate. While it is true, worker tasks block in
	 * decodeInBackground before decoding, and setPaused(false) or a cancellation wakes them.
	 */
	private boolean paused = false;
	private final Object pauseLock = new Object();
	/**
	 * Only controls whether decoded bitmaps are added to the cache; the display methods look up
	 * the cache regardless.
	 */
	private boolean memoryCacheEnabled = true;

	protected ImageLoader(Context context, int targetSize) {
		resources = context.getResources();
		this.targetSize = targetSize;
		this.context = context;
	}

	protected ImageLoader(Context context, boolean cacheEnabled, boolean initPlaceholder) {
		resources = context.getResources();
		this.context = context;
		this.memoryCacheEnabled = cacheEnabled;
	}

	protected ImageLoader(Context context, boolean cacheEnabled) {
		this(context, cacheEnabled, true);
	}

	/**
	 * Loads the image for the data parameter into an ImageView: from the
	 * memory cache if present, otherwise by
	 * {@link ImageLoader#decodeBitmap(java.lang.Object)} in a background task.
	 * Null data shows the placeholder.
	 */
	public void displayImage(Object data, ImageView imageView, int placeholder, ImageLoadListener listener) {
		if (data == null) {
			// A decoded placeholderBitmap takes priority over the resource id passed by the
			// caller.
			if (placeholderBitmap != null) {
				imageView.setImageBitmap(placeholderBitmap);
			} else {
				imageView.setImageResource(placeholder);
			}
		} else {
			Bitmap bitmap = null;
			if (imageCache != null) {
				// Keys of different types meet as strings, so a Long contact id 42 and a String
				// "42" would share one entry.
				bitmap = imageCache.getBitmap(String.valueOf(data));
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (cancelPotentialWork(data, imageView, placeholder)) {
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView, placeholder, listener);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholderBitmap, task);
				imageView.setImageDrawable(asyncDrawable);
				task.executeOnExecutor(ZangiApplication.getMainExecutorService(), data);
			}
		}
	}

	public void displayImage(Object data, ImageView imageView, int placeholder) {
		displayImage(data, imageView, placeholder, null);
	}

	public void displayImageWithRefresh(Object data, ImageView imageView, int placeholder, boolean removePrevious) {
		if (data == null) {
			if (placeholderBitmap != null) {
				imageView.setImageBitmap(placeholderBitmap);
			} else {
				imageView.setImageResource(placeholder);
			}
		} else {
			Bitmap bitmap = null;
			if (imageCache != null) {
				bitmap = imageCache.getBitmap(String.valueOf(data));
			}
			// Removing the cached entry forces a fresh decode. This is needed because addBitmap
			// never replaces an existing key, so the new result could not otherwise enter the
			// cache.
			if (removePrevious && imageCache != null) {
				imageCache.removeBitmap(String.valueOf(data));
				bitmap = null;
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (cancelPotentialWork(data, imageView, placeholder)) {
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView, placeholder);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholderBitmap, task);
				imageView.setImageDrawable(asyncDrawable);
				task.executeOnExecutor(ZangiApplication.getMainExecutorService(), data);
			}
		}
	}

	public void displayImageWithProgress(ProgressBar progressBar, Object data, ImageView imageView, int placeholder) {
		if (data == null) {
			if (placeholderBitmap != null) {
				imageView.setImageBitmap(placeholderBitmap);
			} else {
				imageView.setImageResource(placeholder);
			}
		} else {
			Bitmap bitmap = null;
			if (imageCache != null) {
				bitmap = imageCache.getBitmap(String.valueOf(data));
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (cancelPotentialWork(data, imageView, placeholder)) {
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView, placeholder);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholderBitmap, task);
				imageView.setImageDrawable(asyncDrawable);
				task.executeOnExecutor(ZangiApplication.getMainExecutorService(), data);
			}
		}
	}

	/**
	 * The decoded placeholderBitmap is reused as the loading drawable and as the null-data image
	 * for every later call on this loader.
	 */
	public void setPlaceholder(int placeholder) {
		final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		placeholderBitmap = BitmapFactory.decodeResource(resources, placeholder);
	}

	/**
	 * Creates the shared {@link ImageMemoryCache} if it does not exist yet.
	 */
	public static void initImageCache(FragmentManager fm, float percent) {
		// The first call wins, and later calls with another percent keep the existing cache.
		// ImageMemoryCache returns the instance retained in the fragment manager, so the cache
		// survives activity recreation.
		if (imageCache == null) {
			imageCache = ImageMemoryCache.getInstance(fm, percent);
		}
	}

	public void setCrossFadeEnabled(boolean crossFadeEnabled) {
		this.crossFadeEnabled = crossFadeEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.memoryCacheEnabled = cacheEnabled;
	}

	protected abstract Bitmap decodeBitmap(Object data);

	/**
	 * Returns false when the view's current task was given equal data, leaving that task to
	 * finish; otherwise it cancels the task with interruption and returns true. A task's data is
	 * set only once decodeInBackground starts, so a task still queued is cancelled and replaced
	 * even for equal data.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView, int placeholderId) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;
			if ((bitmapData == null || !bitmapData.equals(data))) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Links an ImageView to its pending task through the view's drawable. The weak reference lets
	 * a finished or discarded task be collected while the view still shows this drawable.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> taskRef;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			taskRef = new WeakReference<>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return taskRef.get();
		}
	}

	protected void showPlaceholder(ImageView imageView, int placeholder) {
		imageView.setImageResource(placeholder);
	}

	/**
	 * Fades from whatever the view currently shows, normally the AsyncDrawable placeholder, to the
	 * new bitmap over 100 ms.
	 */
	private void fadeInBitmap(ImageView imageView, Bitmap bitmap) {
		if (crossFadeEnabled) {
			final TransitionDrawable transitionDrawable = new TransitionDrawable(
					new Drawable[] { imageView.getDrawable(), new BitmapDrawable(resources, bitmap) });
			transitionDrawable.setCrossFadeEnabled(true);
			imageView.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(100);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Setting false wakes every waiting task. Each task re-checks the flag, so it runs only once
	 * paused is false or it has been cancelled.
	 */
	public void setPaused(boolean pause) {
		synchronized (pauseLock) {
			paused = pause;
			if (!paused) {
				pauseLock.notifyAll();
			}
		}
	}

	/**
	 * One task serves each display request that misses the cache. It holds the view, placeholder
	 * and listener weakly, so a slow decode does not keep a discarded view alive.
	 */
	class BitmapWorkerTask extends AsyncTask {
		private Object data;
		private final WeakReference<ImageView> imageViewRef;
		private final WeakReference<Integer> placeholderResIdRef;
		private final Integer placeholderResIdHolder;
		private final WeakReference<ImageLoadListener> listenerRef;

		@Override
		protected Object doInBackground(Object[] objects) {
			return decodeInBackground(objects);
		}

		/**
		 * On cancellation onPostExecute is not called, so no bitmap, listener call or placeholder
		 * is applied; the only effect is to wake tasks waiting on the pause lock.
		 */
		@Override
		@TargetApi(11)
		protected void onCancelled(Object object) {
			handleCancelled((Bitmap) object);
		}

		@Override
		protected void onPostExecute(Object object) {
			showBitmap((Bitmap) object);
		}

		public BitmapWorkerTask(ImageView imageView, int placeholderResId) {
			imageViewRef = new WeakReference<>(imageView);
			placeholderResIdHolder = placeholderResId;
			// The holder field keeps the boxed id strongly reachable, so the weak reference stays
			// set for the task's lifetime.
			placeholderResIdRef = new WeakReference<>(placeholderResIdHolder);
			listenerRef = null;
		}

		public BitmapWorkerTask(ImageView imageView, int placeholderResId, ImageLoadListener listener) {
			imageViewRef = new WeakReference<>(imageView);
			placeholderResIdHolder = placeholderResId;
			placeholderResIdRef = new WeakReference<>(placeholderResIdHolder);
			listenerRef = new WeakReference<>(listener);
		}

		protected Bitmap decodeInBackground(Object... params) {
			data = params[0];
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			synchronized (pauseLock) {
				// cancel(true) interrupts the thread. The swallowed InterruptedException returns
				// to the loop test, where isCancelled ends the wait.
				while (paused && !isCancelled()) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// Skips decoding when the view has since been given another task or released, so
			// recycled rows do not pay for stale requests.
			if (!isCancelled() && getImageView() != null) {
				bitmap = decodeBitmap(params[0]);
			}
			// A bitmap decoded here is cached even if the view is rebound before onPostExecute, so
			// a later request for the same data hits the cache.
			if (bitmap != null && imageCache != null && memoryCacheEnabled) {
				imageCache.addBitmap(dataString, bitmap);
			}
			return bitmap;
		}

		protected void showBitmap(final Bitmap value) {
			final Bitmap bitmap;
			// A cancel that arrives after decoding has finished still discards the bitmap on the
			// UI thread.
			if (isCancelled()) {
				bitmap = null;
			} else {
				bitmap = value;
			}
			final ImageView imageView = getImageView();
			if (bitmap != null && imageView != null) {
				fadeInBitmap(imageView, bitmap);
			} else {
				// On failure a registered listener takes the place of the placeholder and receives
				// the data. The placeholder resource is shown only when there is no listener and
				// the view still belongs to this task.
				ImageLoadListener listener = getListener();
				if (listener != null) {
					listener.onLoadFailed(data);
				} else {
					final int placeholderResId = getPlaceholderResId();
					if (imageView != null && placeholderResId != 0 && placeholderResIdRef.get() != null) {
						showPlaceholder(imageView, placeholderResId);
					}
				}
			}
		}

		@TargetApi(11)
		protected void handleCancelled(Bitmap result) {
			super.onCancelled(result);
			synchronized (pauseLock) {
				pauseLock.notifyAll();
			}
		}

		/**
		 * Returns the view only while its drawable still points back to this task. Once the view
		 * is rebound to other data this returns null, so the result is not shown in the wrong row.
		 */
		private ImageView getImageView() {
			final ImageView imageView = imageViewRef.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}

		private int getPlaceholderResId() {
			int placeholderResId = 0;
			if (placeholderResIdRef.get() != null) {
				placeholderResId = placeholderResIdRef.get();

				final ImageView imageView = imageViewRef.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

				if (this != bitmapWorkerTask) {
					placeholderResId = 0;
				}
			}
			return placeholderResId;
		}

		private ImageLoadListener getListener() {
			ImageLoadListener listener = null;
			if (listenerRef != null && listenerRef.get() != null) {
				listener = listenerRef.get();
				ImageView view = imageViewRef.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(view);
				if (this != bitmapWorkerTask) {
					listener = null;
				}
			}
			return listener;
		}
	}

	/**
	 * Decodes twice from the same descriptor: first only the bounds, to choose a sample size, then
	 * the pixels at that size.
	 */
	public static Bitmap decodeSampledBitmap(FileDescriptor fd, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fd, null, options);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// An image no larger than requested keeps 1. For example, 4000x3000 for a 400x300 request
		// gives ratios 10 and 10, and 12,000,000/100 = 120,000 is under the 240,000 cap, so 10 is
		// kept. An 8000x1000 image for 400x400 gives min(20, 3) = 3, and the loop raises it to 5,
		// where 8,000,000/25 = 320,000 no longer exceeds the cap.
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee a final image
			// with both dimensions larger than or equal to the requested height
			// and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			// An unusual aspect ratio (e.g. a panorama) may still leave too
			// many pixels, so the sample size is raised step by step until the
			// pixel count is no larger than double the requested size.
			final float totalPixels = width * height;
			// Anything more than 2x the requested pixels we'll sample down
			// further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns null until initImageCache has been called.
	 */
	public static ImageMemoryCache getImageCache() {
		return imageCache;
	}

	protected static StickerManager getStickerManager() {
		return WispEngine.getInstance().getStickerManager();
	}
}
