/*
 * Loads images into views through a single shared loader. A memory-cache hit is posted to the
 * handler's thread and shown right away. On a miss, any other task still attached to the view is
 * cancelled and a placeholder drawable is set that holds a weak reference to a new task, which
 * then runs on a shared thread pool. The view's current drawable, read through TaskHolder, is the
 * only link from a view to its pending load, so getBitmapTask and setDrawable must read and write
 * the same slot. RecyclingBitmapDrawable counts cache and display uses and passes itself to its
 * DrawableRecycler once both reach zero after it has been shown.
 */
package com.pp.sdk.foundation.bitmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.pp.sdk.foundation.bitmap.cache.ImageCache;
import com.pp.sdk.foundation.display.DrawableRecycler;
import com.pp.sdk.foundation.display.ImageDisplayer;
import com.pp.sdk.foundation.display.LoadOptions;
import com.pp.sdk.foundation.executor.ExecutorSizes;
import com.pp.sdk.foundation.bitmap.display.ImageOptions;
import com.pp.sdk.main.AppGlobals;
import com.pp.sdk.main.SdkContext;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 图片加载管理类
 *
 */
public class ImageLoader implements ImageDisplayer {

	/**
	 * These flags and the lock are exposed to tasks only through the ImageDisplayer methods
	 * isWorkPaused, isExitingEarly and getTag.
	 */
	private boolean pauseWork = false;
	private final Object lock = new Object();
	private boolean exitTasksEarly = false;
	/**
	 * A Handler built without a Looper binds to the Looper of the thread that constructs the
	 * instance, so every post from displayDrawableOnUiThread and postToUiThread runs on that
	 * thread.
	 */
	private Handler handler = new Handler();

	private static ImageLoader instance;
	ImageCache imageCache;

	/**
	 * Every load task goes through this static queue. A ThreadPoolExecutor starts threads beyond
	 * the core size only when the queue refuses an offer, so the queue's behaviour decides whether
	 * maxPoolSize is ever reached.
	 */
	private static TaskQueue<Runnable> taskQueue = new TaskQueue<Runnable>();

	private static final ThreadFactory threadFactory = new ThreadFactory() {

		private final AtomicInteger counter = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			// Threads are numbered per pool starting at 1, giving "AsyncTask #1", "AsyncTask #2"
			// and so on.
			return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
		}
	};

	/**
	 * With a keep-alive of 0 seconds, threads above the core size end as soon as they go idle. The
	 * pool is static and shared by all loads.
	 */
	private static Executor executor = new ThreadPoolExecutor(
			ExecutorSizes.corePoolSize,
			ExecutorSizes.maxPoolSize, 0, TimeUnit.SECONDS,
			taskQueue, threadFactory);

	private ImageLoader() {
	}

	/**
	 * Only the first call builds the cache, and its arguments are the only ones used. Later calls
	 * return the existing instance and ignore the sizes passed in.
	 */
	public static ImageLoader getInstance(Context context,
			float memCacheSizePercent, int diskCacheSize) {
		if (instance == null) {
			instance = new ImageLoader();
			instance.imageCache = new ImageCache(context, memCacheSizePercent, diskCacheSize);
		}
		return instance;
	}

	/**
	 * When no instance exists, the config must be non-null, its memory percent must lie strictly
	 * between 0 and 0.8, and its disk size must be positive. For example, 0.25 with a disk size of
	 * 50 passes, but 0.8 throws IllegalStateException.
	 */
	public static ImageLoader getInstance() {
		if (instance == null) {
			CacheConfig params = SdkContext.createCacheConfig();
			if (params == null ||
					params.memCachePercent <= 0 || params.memCachePercent >= 0.8
					|| params.diskCacheSize <= 0) {
				throw new IllegalStateException("cacheParams must not null and memCacheSizePercent must in (0-0.8), maxDiskCacheSize must >0");
			}
			instance = getInstance(AppGlobals.getAppContext(),
					params.memCachePercent,
					params.diskCacheSize);
		}
		return instance;
	}

	protected BitmapDrawable getBitmapFromMemCache(String key) {
		BitmapDrawable drawable = imageCache.getFromCache(key);
		return drawable;
	}

	/**
	 * Characters are compared from the last index down. Either argument being null gives false, so
	 * stringsEqual(null, null) is false, while the same reference returns true at once.
	 */
	public static boolean stringsEqual(String a, String b) {

		if (a == null || b == null) return false;

		if (b == a) return true;
		int len = b.length();
		if (len == a.length()) {
			for (int i = len - 1; i >= 0; i--) {
				if (a.charAt(i) != b.charAt(i)) return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Cancels any pending work attached to the provided View.
	 * @param key
	 * @param view
	 * @param options
	 * @return false if the same key is already being loaded into the view
	 */
	protected boolean cancelPotentialWork(String key, View view, LoadOptions options) {
		// A null key returns true without cancelling anything, so the caller still sets a
		// placeholder and reports the failure.
		if (key == null)
			return true;
		// The task can only be found while its placeholder drawable is still in the view. Once the
		// view shows something else, the old task is no longer reachable from here.
		LoadTask task = getBitmapTask(view, options);

		if (task != null) {
			String subKey = task.getKey();
			// If the task has no key or it differs from the new key, cancel
			// the old task.
			if (subKey == null || !stringsEqual(subKey, key)) {
				// Only the task is cancelled here. Its placeholder stays in the view until the
				// caller replaces it with setDrawable.
				task.cancel();
			} else {
				// 同一个任务
				return false;
			}
		}
		// No task associated with the view, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * The slot is chosen exactly as in setDrawable: the background when progressive, the ImageView
	 * drawable otherwise, and the background for other views. options must not be null.
	 */
	public static LoadTask getBitmapTask(View view, LoadOptions options) {
		if (view != null) {
			Drawable drawable = null;
			if (options.isProgressive()) {
				drawable = view.getBackground();
			} else if (view instanceof ImageView) {
				drawable = ((ImageView) view).getDrawable();
			} else {
				drawable = view.getBackground();
			}
			// The result can still be null when the holder's weak reference has been cleared or
			// collected.
			if (drawable instanceof TaskHolder) {
				return ((TaskHolder) drawable).getTask();
			}
		}
		return null;
	}

	/**
	 * @param view
	 * @param drawable
	 * @param options
	 */
	@Override
	public void display(View view, Drawable drawable, LoadOptions options) {
		// FADEIN wraps the image as the second layer of a TransitionDrawable and cross-fades to it
		// over 200 ms. Any other or missing scale mode sets the drawable directly.
		if (options != null && (options.getScaleMode() != null)) {
			switch (options.getScaleMode()) {
			case FADEIN:
				final TransitionDrawable td = new TransitionDrawable(
						new Drawable[] {
								new ColorDrawable(
										android.R.color.transparent),
										drawable });
				// TransitionDrawable is a LayerDrawable, so the static setDisplayed recurses into
				// its layers and the wrapped image's display count is still updated.
				setDrawable(view, td, options);
				td.startTransition(200);
				break;
			default:
				setDrawable(view, drawable, options);
				break;
			}

		} else {
			setDrawable(view, drawable, options);
		}

	}

	/**
	 * A RecyclingBitmapDrawable is copied with the view's Resources so each view gets its own
	 * object. The new drawable is marked displayed before the old one is unmarked, so when both
	 * feed the same counts they never touch zero in between, which would hand the bitmap to the
	 * recycler while it is on screen.
	 */
	@SuppressLint("NewApi")
	private void setDrawable(View view, Drawable drawable, LoadOptions options) {
		Drawable oldDrawable = null;
		Drawable newDrawable = null;
		if (options.isProgressive()) {
			oldDrawable = view.getBackground();
			if (drawable instanceof RecyclingBitmapDrawable) {
				newDrawable = ((RecyclingBitmapDrawable) drawable)
						.copyWithResources(view.getResources());
			} else {
				newDrawable = drawable;
			}
			view.setBackgroundDrawable(newDrawable);
		} else {
			if (view instanceof ImageView) {
				oldDrawable = ((ImageView) view).getDrawable();
				if (drawable instanceof RecyclingBitmapDrawable) {
					newDrawable = ((RecyclingBitmapDrawable) drawable)
							.copyWithResources(view.getResources());
				} else {
					newDrawable = drawable;
				}
				((ImageView) view).setImageDrawable(newDrawable);
			} else {
				oldDrawable = view.getBackground();
				if (drawable instanceof RecyclingBitmapDrawable) {
					newDrawable = ((RecyclingBitmapDrawable) drawable)
							.copyWithResources(view.getResources());
				} else {
					newDrawable = drawable;
				}
				view.setBackgroundDrawable(newDrawable);
			}
		}

		setDisplayed(newDrawable, true);
		setDisplayed(oldDrawable, false);
	}

	/**
	 * The display is always posted, even when the caller is already on the handler's thread, so it
	 * happens after the current message finishes.
	 */
	public void displayDrawableOnUiThread(final View view,
			final Drawable drawable, final LoadOptions options) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				display(view, drawable, options);
			}
		});
	}

	/**
	 * 生成新的key
	 * @param key
	 * @param options
	 * @return
	 */
	protected String generateKey(String key, LoadOptions options) {
		// A null key or null options gives null. Otherwise the requested size is appended, so
		// "icon" at 120 by 90 becomes "icon120X90".
		if (key == null) {
			return null;
		}
		String newKey = null;
		if (options != null) {
			newKey = key + options.getRequestedWidth() + "X" + options.getRequestedHeight();
		}
		return newKey;
	}

	public void loadImage(String key, View view, LoadOptions options,
			LoadListener listener, ProgressListener progressListener) {
		// This is a load with no secondary key, so the placeholder always comes from options.
		loadImageWithSecondaryKey(key, null, view, options, listener, progressListener);
	}
	

	/**
	 * On a cache hit the image is shown and any attached task is cancelled. On a miss a new task
	 * is attached and run, unless the view already carries a task with an equal key, in which case
	 * nothing changes.
	 */
	@SuppressLint("NewApi")
	public void loadImageWithSecondaryKey(String key, String secondaryKey, View view, LoadOptions options,
			LoadListener listener, ProgressListener progressListener) {

		System.currentTimeMillis();
		if (view == null) {
			return;
		}

		// if options is null, use default options
		if (options == null) {
			options = ImageOptions.getDefault();
		}

		String mKey = key;
		String generateKey = null;
		Bitmap loading = null;
		BitmapDrawable value = null;
		// On the fade-in path both the cache lookup and task matching use the size-suffixed key,
		// while listeners and the task's execute argument still receive the original key.
		if (options.isFadeIn()) {
			generateKey = generateKey(mKey, options);
			value = getBitmapFromMemCache(generateKey);
			mKey = generateKey;
		} else {
			value = getBitmapFromMemCache(mKey);
		}
		Bitmap bitmap = null;

		// 如果有缓存 ， 直接设置图片
		if ((value != null) &&
				((bitmap = value.getBitmap()) != null)
				&& !bitmap.isRecycled()
		) {
			// 同步执行了，终止异步处理的任务
			LoadTask loadTask = getBitmapTask(view, options);
			// A cached image wins, so a load started earlier for this view is cancelled.
			if (loadTask != null) {
				loadTask.cancel();
			}
			// if the listener does not handle the bitmap, display it here
			if (listener != null) {
				// If the listener returns true, it has shown the bitmap itself and no display is
				// posted.
				if (!listener.onBitmapLoaded(key, view, bitmap)) {
					displayDrawableOnUiThread(view, value, options);
				}
			}else {
				displayDrawableOnUiThread(view, value, options);
			}
		} else {
			// 检查是否要取消之前任务，如果不一样则取消，如果一样则保持原样
			if (cancelPotentialWork(mKey, view, options)) {
				// This is reached only when no task with an equal key is attached; an equal-key
				// load is left running with its current placeholder.
				Drawable backGroundDrawable = null;
				String originalSecondaryKey = secondaryKey;
				// 创建新任务
				LoadTask task = createTask(key, secondaryKey, view, options, listener, progressListener, generateKey);
				// The placeholder defaults to the options' loading bitmap. A valid cached bitmap
				// for the secondary key replaces it.
				loading = options.getLoadingBitmap();
				// 如果第二key的图片已在缓存中，则用它作为占位图
				BitmapDrawable mBitmapdrawble = null;
				if (secondaryKey != null) {
					mBitmapdrawble = getBitmapFromMemCache(secondaryKey);
				}
				if (mBitmapdrawble!= null && ((bitmap = mBitmapdrawble.getBitmap()) != null)
						&& !bitmap.isRecycled()) {
					loading = mBitmapdrawble.getBitmap();
					// Clearing secondaryKey marks that the placeholder came from the cache.
					// Together with originalSecondaryKey, this makes onDrawableLoaded fire only in
					// that case. The task was already created with the original secondary key.
					secondaryKey = null;
				}
				// The placeholder weakly references the new task, and putting it in the view is
				// what lets later calls find and cancel this task.
				backGroundDrawable = createDrawable(view, loading, task);
				if (listener != null && originalSecondaryKey != null && secondaryKey == null) {
					listener.onDrawableLoaded(key, originalSecondaryKey, view, backGroundDrawable);
				}
				// The placeholder is installed before the task is executed, so the view already
				// points at the task when it starts.
				setDrawable(view, backGroundDrawable, options);
				//如果key为空，则不执行任务，仍然失败
				if (key == null) {
					if (listener != null) {
						// A null key reports error code 0, and the placeholder set above stays in
						// the view.
						listener.onLoadFailed(key, view, 0);
					}
				} else {
					task.executeOnExecutor(executor , key);
				}

			}
		}
	}


	/**
	 * On fade-in, the generated size key is passed to SecondaryLoadTask where the secondary key
	 * would otherwise go. Otherwise a plain LoadTask gets the secondary key.
	 */
	private LoadTask createTask(String key, String secondaryKey, View view, LoadOptions options, LoadListener listener,
			ProgressListener progressListener, String generateKey) {
		LoadTask task;
		if (options.isFadeIn()) {
			task = new SecondaryLoadTask(key ,generateKey, view, options, imageCache, this, listener, progressListener);
		} else {
			task =  new LoadTask(key, secondaryKey, view, options, imageCache, this, listener, progressListener);
		}
		return task;
	}

	/**
	 * A nine-patch drawable is used only when the loading bitmap carries a valid nine-patch chunk.
	 * Every other case, including a null loading bitmap, gets a RecyclingBitmapDrawable. Both
	 * kinds are TaskHolders.
	 */
	private Drawable createDrawable(View view, Bitmap loading, LoadTask task) {
		if (view == null) {
			return null;
		}
		Drawable backGroundDrawable = null;
		byte[] chunk = loading == null ? null : loading.getNinePatchChunk();
		if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
			backGroundDrawable = new RecyclingNinePatchDrawable(view.getResources(), loading,
					chunk, new Rect(), null, task);

		} else {
			// setting drawable
			backGroundDrawable  = new RecyclingBitmapDrawable(view.getResources(),
					loading, task);
		}
		return backGroundDrawable;
	}

	/**
	 * This nine-patch placeholder holds its task only weakly, so the drawable does not keep the
	 * task alive. cancelTask just clears that reference, which detaches the task from the view
	 * without stopping it.
	 */
	public static class RecyclingNinePatchDrawable extends NinePatchDrawable implements TaskHolder {

		private final WeakReference<LoadTask> taskReference;

		public RecyclingNinePatchDrawable(Bitmap bitmap, byte[] chunk, Rect padding, String srcName, LoadTask task) {
			super(bitmap, chunk, padding, srcName);
			// Wrap the task to avoid a direct reference to it
			taskReference = new WeakReference<LoadTask>(task);
		}

		@SuppressLint("NewApi")
		public RecyclingNinePatchDrawable(Resources resources, Bitmap bitmap, byte[] chunk, Rect padding,
				String srcName, LoadTask task) {
			super(resources, bitmap, chunk, padding, srcName);
			taskReference = new WeakReference<LoadTask>(task);
		}

		@Override
		public LoadTask getTask() {
			return taskReference.get();
		}

		@Override
		public void cancelTask() {
			taskReference.clear();
		}
	}

	@Override
	public boolean isWorkPaused() {
		return pauseWork;
	}

	@Override
	public boolean isExitingEarly() {
		return exitTasksEarly;
	}

	/**
	 * The returned lock object is the one shared with the ImageDisplayer contract, not a view tag.
	 */
	@Override
	public Object getTag() {
		return lock;
	}

	@Override
	public void postToUiThread(Runnable runnable) {
		if (handler != null) {
			handler.post(runnable);
		}
	}

	/**
	 * removeCallbacks drops only queued posts of this same Runnable instance that have not yet
	 * run.
	 */
	@Override
	public void removeFromUiThread(Runnable runnable) {
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
	}

	// 包装我们的Bitmap
	public static class RecyclingBitmapDrawable extends BitmapDrawable implements TaskHolder {


		/** 若不为空，状态变化都转交给它处理 **/
		private WeakReference<RecyclingBitmapDrawable> cachedDrawable;

		// 缓存计数
		private int cacheCount = 0;
		// 显示计数
		private int displayCount = 0;

		/**
		 * taskReference is null for drawables built with the recycler constructor, which is why
		 * getTask and cancelTask check it.
		 */
		private WeakReference<LoadTask> taskReference;
		// 只有drawable 被显示之后才能回收
		private boolean hasBeenDisplayed;

		/**
		 * drawableRecycler stays null for drawables built with the task constructor, so checkState
		 * never hands such a placeholder to a recycler.
		 */
		private DrawableRecycler drawableRecycler;

		/**
		 * Constructor
		 * @param res 当前drawable对象所属资源对象
		 * @param bitmap 图片
		 * @param task
		 */
		public RecyclingBitmapDrawable(Resources res, Bitmap bitmap, LoadTask task) {
			super(res, bitmap);
			// Wrap the task to avoid a direct reference to it
			// 创建任务弱引用
			taskReference = new WeakReference<LoadTask>(task);
		}
		
		public RecyclingBitmapDrawable(Resources res, Bitmap bitmap, DrawableRecycler drawableRecycler) {
			super(res, bitmap);
			this.drawableRecycler = drawableRecycler;
		}

		@Override
		public LoadTask getTask() {
			return taskReference == null ? null : taskReference.get();
		}

		@Override
		public void cancelTask() {
			if (taskReference == null) {
				return;
			}
			taskReference.clear();
		}

		/**
		 * Notifies the drawable that it's displayed state has changed.
		 *
		 * @param isDisplayed
		 */
		public void setDisplayed(boolean isDisplayed) {
			// Each call moves the display count by one, so shows and hides must be balanced. For
			// example, one show then one hide takes displayCount from 1 to 0 and sets
			// hasBeenDisplayed, and checkState may then recycle the drawable.
			if (cachedDrawable != null) {
				RecyclingBitmapDrawable recycling = cachedDrawable.get();
				if (recycling != null) {
					recycling.setDisplayed(isDisplayed);
				}
			} else {
				synchronized (this) {
					if (isDisplayed) {
						displayCount++;
						hasBeenDisplayed = true;
					} else {
						displayCount--;
					}
				}
				checkState();
			}
		}

		/**
		 * Notifies the drawable that it's cached state has changed.
		 *
		 * @param isCached
		 *            说明：控制内存缓存队列中的cache计数
		 */
		public void setCached(boolean isCached) {
			// 共用同一个已有的
			if (cachedDrawable != null) {
				// The cache count moves by one per call and, with the display count, decides
				// whether checkState may recycle the drawable.
				RecyclingBitmapDrawable drawable = cachedDrawable.get();
				if (drawable != null) {
					drawable.setCached(isCached);
				}
			} else {
				synchronized (this) {
					if (isCached) {
						cacheCount++;
					} else {
						cacheCount--;
					}
				}
				checkState();
			}
		}

		/**
		 * return this to reuse queue
		 */
		private synchronized void checkState() {
			// 有代理的，使用代理的
			if (cachedDrawable != null) {
				RecyclingBitmapDrawable drawable = cachedDrawable.get();
				if (drawable != null) {
					drawable.checkState();
				}
			}
			// 当不需要显示也不需要缓存，并且曾经显示过 , 则交给回收器
			else if (cacheCount <= 0 && displayCount <= 0 && hasBeenDisplayed
					&& hasValidBitmap() && drawableRecycler != null) {
				// Both counts are tested with <= 0, so counts pushed below zero by unbalanced
				// calls still qualify. A drawable never shown, or whose bitmap is already
				// recycled, is never stored.
				drawableRecycler.store(this);
			}
		}

		/**
		 *
		 * copy
		 * @param resources
		 * @return
		 */
		RecyclingBitmapDrawable copyWithResources(Resources resources) {
			// The counts and the flag are copied by value, so later changes to either drawable do
			// not affect the other. The WeakReference object itself is shared, so cancelTask on
			// either one clears the task for both.
			RecyclingBitmapDrawable newRecycling = new RecyclingBitmapDrawable(resources,
					getBitmap(), this.drawableRecycler);
			newRecycling.cacheCount = this.cacheCount;
			newRecycling.displayCount = this.displayCount;
			newRecycling.hasBeenDisplayed = this.hasBeenDisplayed;
			newRecycling.drawableRecycler = this.drawableRecycler;
			newRecycling.taskReference = this.taskReference;
			// 共用同一个代理
			if (cachedDrawable != null) {
				newRecycling.cachedDrawable = this.cachedDrawable;
			}
			return newRecycling;
		}

		/**
		 * @return
		 */
		private synchronized boolean hasValidBitmap() {
			// A null or already-recycled bitmap counts as invalid, which stops checkState from
			// storing the drawable.
			Bitmap bitmap = getBitmap();
			return bitmap != null && !bitmap.isRecycled();
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
		}

	}

	/**
	 * 工具类 设置显示和取消显示
	 * @param drawable
	 * @param isDisplayed
	 */
	private static void setDisplayed(Drawable drawable, boolean isDisplayed) {
		// The method recurses through LayerDrawable layers, including nested ones. Null and other
		// drawable types are ignored because instanceof fails for them.
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) drawable).setDisplayed(isDisplayed);
		} else if (drawable instanceof LayerDrawable) {
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			int count = layerDrawable.getNumberOfLayers();
			for (int i = 0; i < count; i++) {
				setDisplayed(layerDrawable.getDrawable(i), isDisplayed);
			}
		}
	}

	/**
	 * Before any getInstance call this does nothing, and it never creates the loader.
	 */
	public static void clearCache() {
		if (instance != null) {
			instance.imageCache.clearCaches();

		}
	}

	/**
	 * Listener for image load
	 */
	public interface LoadListener {
		/**
		 * Called when the placeholder taken from the secondary key is set
		 * @param key
		 * @param secondaryKey
		 * @param v
		 * @param backGroundDrawable
		 * @return
		 */
		public boolean onDrawableLoaded(String key, String secondaryKey, View v, Drawable backGroundDrawable);

		/**
		 * Called when Load failed  for some reason
		 * @param key
		 * @param v
		 * @return
		 *		if you use set error drawable, return true , do not let system set the image
		 */
		public boolean onLoadFailed(String key, View v, int errorCode);

		/**
		 * Called when image load started
		 * @param key
		 * @param v
		 */
		public boolean onLoadStarted(String key, View v);

		/**
		 * Called when bitmap cache hit
		 * @param key
		 * @param view
		 * @param bitmap
		 * @return
		 *		if you set the bitmap yourself, return true , do not let default set the image
		 */
		public boolean onBitmapLoaded(String key, View view, Bitmap bitmap);
	}

	/**
	 * Each task created by createTask receives this listener unchanged.
	 */
	public interface ProgressListener {
		public void onProgress(String key, View view, long downloadedSize, long count);
	}
	

	/**
	 * Placeholder drawables implement this so getBitmapTask can recover the pending task from the
	 * view itself.
	 */
	public static interface TaskHolder {
		public LoadTask getTask();
		public void cancelTask();
	}
}
