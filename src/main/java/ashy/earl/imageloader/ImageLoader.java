/*
 * Loads images from a uri into a display target through memory, disk and network layers spread
 * over several message loops. displayImage runs on the caller's loop: it derives a target size,
 * serves a memory-cache hit at once and otherwise starts an ImageLoadJob. After an optional delay,
 * that job checks on the background loop whether to decode the uri directly, decode a disk-cached
 * file or join a download. Downloads are shared per uri by a DownloadJob, which runs the HTTP
 * request on the network loop and reports back on the background loop, while decoding runs on the
 * decode loop and replies to the loop that asked for it. Final results return to the loop that
 * created the job, where the target image and listener are updated, and decoded bitmaps are
 * written to the memory cache through that cache's own loop; initWithConfig must be called once
 * before any display call.
 */
package ashy.earl.imageloader;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ashy.earl.common.R;
import ashy.earl.imageloader.ImageLoader.ImageOption.ScaleType;
import ashy.earl.imageloader.ImageLoader.LoadImageException.Reason;
import ashy.earl.imageloader.LruMemoryCacheNotLock.BitmapInfo;
import ashy.earl.imageloader.UnlimitDiskCache.FileInfo;
import ashy.earl.task.Job;
import ashy.earl.task.MarkTracker;
import ashy.earl.task.MessageLoop;
import ashy.earl.task.MessageLoop.Priority;
import ashy.earl.task.MessageTask;
import ashy.earl.task.MessageTask.MessageHandler;
import ashy.earl.task.RunAndReplyTask;
import ashy.earl.task.RunAndReplyTask.Result;
import ashy.earl.task.RunAndReplyTask.ResultHandler;
import ashy.earl.task.RunAndReplyTask.TaskHandler;
import ashy.earl.task.Task;
import ashy.earl.task.TaskManager;
import ashy.earl.task.TaskManager.Intent;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide singleton: getInstance creates it, initWithConfig fills in its caches and options,
 * and the nested job classes reach it through getInstance to use the package-private helpers
 * below.
 */
public class ImageLoader {
    /**
     * Created lazily by getInstance; there is no way to reset it.
     */
    private static ImageLoader sSelf;
    /**
     * Shared no-op listener substituted when a caller passes none, so the jobs can call
     * loadListener without null checks; the unchecked cast is harmless because every method
     * ignores its arguments.
     */
    private static SimpleLoadListener<?> sEmptyLoadListener = new SimpleLoadListener<Object>();
    /**
     * Holds no state, so one instance serves every ImageView overload of displayImage.
     */
    private static ImageViewDelegate sImageViewDelegate = new ImageViewDelegate();
    
    /**
     * Null until initWithConfig runs; this field and the three below are read by displayImage and
     * the job helpers.
     */
    private Config mConfig;
    private MemoryCache<String, BitmapInfo> mMemoryCache;
    private UnlimitDiskCache mDiskCache;
    private ImageOption mDefaultOption;
    /**
     * Maps a uri to its in-flight DownloadJob so that concurrent loads of the same uri share one
     * request. Entries are added in addDownloadTask and removed by finishDownloadTask. The map is
     * not synchronized, and every access in this file happens on the background loop.
     */
    private HashMap<String, DownloadJob> mOngoingDownloadJobs = new HashMap<String, DownloadJob>();
    
    private TaskManager mTaskManager;
    /**
     * Runs quick checks, disk cache access and download bookkeeping; it is also the reply loop for
     * decode tasks.
     */
    private MessageLoop mBgLoop;
    /**
     * Every memory cache write is posted here by putBitmapInfo.
     */
    private MessageLoop mMemoryCacheLoop;
    private MessageLoop mDecodeLoop;
    private MessageLoop mNetworkLoop;
    
    /**
     * Bridges RunAndReplyTask to innerHandleTask; it runs on the decode loop for each task posted
     * by decodeImage.
     */
    private TaskHandler mInnerTaskHandler = new TaskHandler() {
        public Result<?, ?> onHandleTask(int taskId, Object taskArg) throws Throwable {
            return innerHandleTask(taskId, taskArg);
        };
    };
    
    /**
     * Only task id understood by innerHandleTask.
     */
    private static final int TASK_DECODE_IMAGE = 1;
    
    /**
     * Applies memory cache writes on mMemoryCacheLoop; extraArg is the two-element array built by
     * putBitmapInfo, key first and BitmapInfo second.
     */
    private MessageHandler mInnerMessageHandler = new MessageHandler() {
        public void handleMessage(MessageTask task) {
            switch (task.what) {
            case MSG_PUT_MEMORY_CACHE:
                Object[] args = (Object[])task.extraArg;
                String key = (String)args[0];
                BitmapInfo info = (BitmapInfo)args[1];
                mMemoryCache.put(key, info);
                break;
            }
        };
    };
    
    private static final int MSG_PUT_MEMORY_CACHE = 1;
     
    /**
     * Reachable only through getInstance; it obtains the four loops up front, but the caches stay
     * null until initWithConfig.
     */
    private ImageLoader() {
        mTaskManager = TaskManager.getInstance();
        mBgLoop = mTaskManager.obtainMessageLoop(Intent.BACKGROUND);
        mMemoryCacheLoop = mTaskManager.obtainMessageLoop(Intent.UI);
        mDecodeLoop = mTaskManager.obtainMessageLoop(Intent.IMAGE_DECODE);
        mNetworkLoop = mTaskManager.obtainMessageLoop(Intent.NETWORK);
    }
    
    /**
     * Creates the instance on first use, taking the class lock only while sSelf is still null.
     */
    public static ImageLoader getInstance() {
        if (sSelf == null) {
            synchronized (ImageLoader.class) {
                if (sSelf == null) {
                    sSelf = new ImageLoader();
                }
            }
        }
        return sSelf;
    }
    
    // run in image decode thread.
    private Result<?, ?> innerHandleTask(int taskId, Object taskArg) 
            throws IOException, OutOfMemoryError, Throwable {
        // taskArg is the array built by decodeImage, in the order uri, width, height, scale type,
        // and decoding is left entirely to the configured ImageHandle. Whatever
        // directlyDecodeImage throws leaves this method, and didDecodeImage sorts the error it
        // receives in the reply's errorRst.
        switch (taskId) {
        case TASK_DECODE_IMAGE:
            Object[] args = (Object[])taskArg;
            String uri = (String)args[0];
            int width = (Integer)args[1];
            int height = (Integer)args[2];
            ScaleType scaleType = (ScaleType)args[3];
            
            BitmapInfo info = mConfig.imageHandle.directlyDecodeImage(uri, width, height, scaleType);
            return Result.newOk(info);
            
        default:
            throw new IllegalAccessError("Unsupport task:" + taskId);
        }
    }
    
    /**
     * Must run exactly once, before any displayImage call; a second call throws even when it
     * passes the same config. Later settings come only from the config captured here.
     */
    public void initWithConfig(Config config) {
        if (mConfig != null) {
            throw new IllegalStateException("Image loader already config!");
        }
        mConfig = config;
        mMemoryCache = mConfig.memoryCache;
        mDiskCache = mConfig.diskCache;
        mDefaultOption = mConfig.imageOption;
    }
    
    public Config getConfig() {
        return mConfig;
    }
    
    /**
     * Convenience overloads: they target ImageView through the shared delegate, and a null option
     * falls back to the configured default.
     */
    public ImageLoadJob<ImageView> displayImage(String uri, ImageView imageView) {
        return displayImage(uri, imageView, sImageViewDelegate, null, null, null);
    }
    
    public ImageLoadJob<ImageView> displayImage(String uri, ImageView imageView, ImageOption option) {
        return displayImage(uri, imageView, sImageViewDelegate, option, null, null);
    }
    
    public ImageLoadJob<ImageView> displayImage(String uri, ImageView imageView, ImageOption option, 
            LoadListener<ImageView> loadListener, ProgressListener<ImageView> progressListener) {
        return displayImage(uri, imageView, sImageViewDelegate, option, loadListener, progressListener);
    }
    
    /**
     * Main entry, run on the caller's loop, which becomes the job's create loop where all image
     * and listener updates happen. Returns null when a memory hit is final; otherwise it returns
     * the started job, which the caller may cancel.
     */
    @SuppressWarnings("unchecked")
	public <V> ImageLoadJob<V> displayImage(String uri, V target, ImageDelegate<V> imageDelegate, 
            ImageOption option, final LoadListener<V> loadListenerOrigin, ProgressListener<V> progressListener) {
        LoadListener<V> loadListener = loadListenerOrigin;
        if (loadListener == null) {
            loadListener = (LoadListener<V>)sEmptyLoadListener;
        }
        if (option == null) {
            option = mDefaultOption;
        }
        
        Point imageSize = findoutImageSize(target, imageDelegate, option);
        String memoryCacheKey = uri + "_" + imageSize.x + "x" + imageSize.y;
        BitmapInfo cacheBitmap = null;
        if (option.cacheInMemory) {
            boolean done = false;
            cacheBitmap = mMemoryCache.get(memoryCacheKey);
            if (cacheBitmap != null) {
                loadListener.onLoadStart(target, uri);
                // A hit is final unless the option asks for update checks and the cached entry
                // says it should be checked; a non-final hit is still shown at once, and a job is
                // started to revalidate it.
                if (!option.checkImageUpdate || !cacheBitmap.shouldCheckupdate()) {
                	done = true;
                }
                imageDelegate.setImage(target, cacheBitmap.bitmap);
                loadListener.onLoadSucceed(target, uri, cacheBitmap.bitmap, done);
            }
            
            if (done) {
            	return null;
            }
        }
        
        ImageLoadJob<V> job = new ImageLoadJob<V>(mBgLoop);
        job.loadListener = loadListener;
        job.progressListener = progressListener;
        job.option = option;
        job.imageDelegate = imageDelegate;
        job.target = target;
        job.width = imageSize.x;
        job.height = imageSize.y;
        job.uri = uri;
        job.memoryCacheKey = memoryCacheKey;
        // Handing the hit to the job stops start from showing the default image or calling
        // onLoadStart a second time, and makes quickCheck skip the disk decode and go straight to
        // the update check.
        if (cacheBitmap != null) {
            job.mCacheBitmap = cacheBitmap;
            job.mCacheResultFetched = true;
        }
        
        job.start();
        return job;
    }
    
    // the memory cache is updated in memory cache loop.
    void putBitmapInfo(String key, BitmapInfo info) {
        // Cache writes are posted to mMemoryCacheLoop as MSG_PUT_MEMORY_CACHE instead of being
        // made on the background loop that decoded the bitmap.
        Task task = MessageTask.obtain(mInnerMessageHandler, MSG_PUT_MEMORY_CACHE, new Object[] {key, info});
        mMemoryCacheLoop.postTask(task);
    }
    
    boolean shouldDecodeDirectly(String uri) {
        // True means quickCheck decodes the uri itself, bypassing the disk cache and network.
        return mConfig.imageHandle.shouldDecodeDirectly(uri);
    }
    
    // decodes in image decode thread, the result is replied to the calling loop.
    Task decodeImage(String uri, int width, int height, ScaleType scaleType, int resultTaskId, 
            ResultHandler resultHandler) {
        // MessageLoop.current() is captured as the reply loop, so the result returns to the
        // caller's loop, which is the background loop for every caller in this file. The returned
        // task lets the job track it under resultTaskId.
        Object[] args = new Object[] {uri, width, height, scaleType};
        Task decodeImageTask = new RunAndReplyTask(TASK_DECODE_IMAGE, args, mInnerTaskHandler, 
                resultTaskId, resultHandler, MessageLoop.current());
        mDecodeLoop.postTask(decodeImageTask);
        return decodeImageTask;
    }
    
    ImageDownloader getImageDownloader(String uri) {
        // The default handle returns a fresh downloader on each call; each one is used by a single
        // DownloadJob.
        return mConfig.imageHandle.getImageDownloader(uri);
    }
    
    public File getDiskCacheSaveFile(String uri) {
        // Final location of a downloaded file; DownloadJob writes a ".tmp" sibling first and
        // renames it here on success.
        return mDiskCache.getSaveFile(uri);
    }
    
    // run in background loop.
    UnlimitDiskCache.FileInfo getDiskCache(String uri) {
        // Fails fast with IllegalAccessError when called off the background loop, keeping disk
        // cache reads on that one loop.
        throwIfNotRightLoop(mBgLoop);
        return mDiskCache.get(uri);
    }
    
    // run in background loop.
    void putDiskCache(String uri, UnlimitDiskCache.FileInfo info) {
        // Same loop check as getDiskCache, so disk cache writes also happen only on the background
        // loop.
        throwIfNotRightLoop(mBgLoop);
        mDiskCache.put(uri, info);
    }
    
    // run in background loop.
    void addDownloadTask(String uri, ImageLoadJob<?> loadJob) {
        // The first job for a uri creates, registers and starts a DownloadJob; later jobs for the
        // same uri join the list and receive the same outcome.
        DownloadJob job = mOngoingDownloadJobs.get(uri);
        if (job == null) {
            job = new DownloadJob(uri, mNetworkLoop, mBgLoop);
            mOngoingDownloadJobs.put(uri, job);
            job.addImageLoadJob(loadJob);
            job.start();
        } else {
            job.addImageLoadJob(loadJob);
        }
    }
    
    // run in background loop.
    void removeDownloadTask(String uri, ImageLoadJob<?> loadJob) {
        // Does nothing when the download has already finished; removing the last job cancels the
        // download (see removeImageLoadJob).
        DownloadJob job = mOngoingDownloadJobs.get(uri);
        if (job != null) {
            job.removeImageLoadJob(loadJob);
        }
    }
    
    // run in background loop.
    void finishDownloadTask(String uri) {
        // Called when a download ends or loses all its jobs, so the next request for the same uri
        // starts a fresh DownloadJob.
        mOngoingDownloadJobs.remove(uri);
    }
    
    private void throwIfNotRightLoop(MessageLoop rightLoop) {
        // Compares loop identity with the loop bound to the current thread.
        if (rightLoop != MessageLoop.current()) {
            throw new IllegalAccessError("This method must be invoked in loop: " + rightLoop 
                    + ", current is: " + MessageLoop.current());
        }
    }
    
    private <T> Point findoutImageSize(T target, ImageDelegate<T> imageDelegate, ImageOption option) {
        // The delegate's size is used when it is positive and within the limit, where -1 means no
        // limit; otherwise the limit itself is used. A layout width of 400 with maxWidth 300 gives
        // 300, and wrap_content (0 from ViewDelegate) with maxWidth -1 gives -1, which
        // getBestSampleSize reads as "do not downscale".
        int width = imageDelegate.getWidth(target);
        width = (width > 0 && (option.maxWidth == -1 || width <= option.maxWidth)) ? width : option.maxWidth;
        int height = imageDelegate.getHeight(target);
        height = (height > 0 && (option.maxHeight == -1 || height <= option.maxHeight)) ? height : option.maxHeight;
        return new Point(width, height);
    }
    
    /**
     * Every callback runs on the loop that called displayImage, either directly from it or from
     * the job's create loop.
     */
    public static interface LoadListener<T> {
        /**
         * start to load image.
         * @param target
         * @param url
         */
        public void onLoadStart(T target, String url);
        
        /**
         * load and decode image finish.
         * @param target
         * @param url
         * @param bitmap will be null when the uri is empty.
         * @param isFinalResult whether this is the final result, if false, image loader will continue to check whether the bitmap is modified.
         */
        public void onLoadSucceed(T target, String url, Bitmap bitmap, boolean isFinalResult);
        
        /**
         * 加载遇到错误时被回调。
         * @param target
         * @param uri
         * @param error load error.
         */
        public void onLoadError(T target, String uri, LoadImageException error);
    }
    
    /**
     * Runs on the create loop, at most once per 500 ms per download; total is the response content
     * length, which OkHttp reports as -1 when unknown.
     */
    public static interface ProgressListener<V> {
        public void onProgress(V target, String uri, long current, long total);
    }
    
    /**
     * No-op base for overriding only the needed callbacks; an instance also serves as the shared
     * empty listener.
     */
    public static class SimpleLoadListener<T> implements LoadListener<T> {
        public void onLoadStart(T target, String uri) {
        }
    
        public void onLoadSucceed(T target, String uri, Bitmap bitmap, boolean isFinalResult) {
        }
    
        public void onLoadError(T target, String uri, LoadImageException error) {
        }
    }
    
    /**
     * Unchecked exception handed to onLoadError rather than thrown; source is kept as the cause.
     */
    public static class LoadImageException extends RuntimeException {
        private static final long serialVersionUID = 6023519848464163415L;
        
        public final ImageLoadJob<?> job;
        public final Reason reason;

        public LoadImageException(ImageLoadJob<?> job, Reason reason, Throwable source) {
            super(source);
            this.job = job;
            this.reason = reason;
        }

        /**
         * Raised in this file as follows: OutOfMemoryError while decoding gives
         * DECODE_OUT_OF_MEMORY, IOException while decoding gives RESOURCE_NOT_EXIST, any other
         * decode throwable gives DECODE_FAILED, and an IOException from the downloader gives
         * DOWNLOAD_FAILED.
         */
        public enum Reason {
            PROTOCOL_NOT_SUPPORT,
            DECODE_OUT_OF_MEMORY,
            RESOURCE_NOT_EXIST,
            DECODE_FAILED,
            DOWNLOAD_FAILED;
        }
    }
    
    /**
     * 支持自定义加载和解析图片。
     * 通过Config.Builder传入，未设置时使用DefaultImageHandle。
     */
    public static interface ImageHandle {
        /**
         * Checked on the background loop before the disk cache is consulted.
         */
        boolean shouldDecodeDirectly(String uri);
        ImageDownloader getImageDownloader(String uri);
        /**
         * Runs on the decode loop; width or height may be -1 when the size is unbounded, and
         * anything thrown is reported as a load error.
         */
        BitmapInfo directlyDecodeImage(String uri, int width, int height, ImageOption.ScaleType scaleType) 
                throws IOException, OutOfMemoryError, Throwable;
    }
    
    /**
     * Immutable per-request settings, built only through Builder.create.
     */
    public static class ImageOption {
        public static enum ScaleType {
            FIT,
            CROP,
        }
        
        /**
         * -1 means no limit; see findoutImageSize.
         */
        public final int maxWidth;
        public final int maxHeight;
        public final boolean cacheInMemory;
        /**
         * When true, the default image is shown while loading, unless a memory hit has already
         * been shown.
         */
        public final boolean resetBeforeLoad;
        /**
         * When true, a cached result whose BitmapInfo reports shouldCheckupdate is shown first and
         * then revalidated over the network.
         */
        public final boolean checkImageUpdate;
        /**
         * Shown when the uri is null or empty.
         */
        public final int emptyRes;
        public final Drawable emptyDrawable;
        public final int errorRes;
        public final Drawable errorDrawable;
        public final BitmapFactory.Options decodeOption;
        public final ScaleType scaleType;
        public final int defaultRes;
        public final Drawable defaultDrawable;
        /**
         * Delay in ms before the quick check is posted to the background loop; a job canceled
         * within it does no disk or network work, since quickCheck returns early.
         */
        public final int waitBeforeLoading;
        
        /**
         * A drawable takes priority, a resource id is used only when positive, and otherwise the
         * target is cleared with a null drawable; the default and error variants below follow the
         * same order.
         */
        public <T> void showEmptyImage(ImageDelegate<T> imageDelegate, T target) {
            if (emptyDrawable != null) {
                imageDelegate.setImage(target, emptyDrawable);
            } else if (emptyRes > 0) {
                imageDelegate.setImage(target, emptyRes);
            } else {
            	imageDelegate.setImage(target, (Drawable)null);
            }
        }
        
        public <T> void showDefaultImage(ImageDelegate<T> imageDelegate, T target) {
            if (defaultDrawable != null) {
                imageDelegate.setImage(target, defaultDrawable);
            } else if (defaultRes > 0) {
                imageDelegate.setImage(target, defaultRes);
            } else {
            	imageDelegate.setImage(target, (Drawable)null);
            }
        }
        
        public <T> void showErrorImage(ImageDelegate<T> imageDelegate, T target) {
            if (errorDrawable != null) {
                imageDelegate.setImage(target, errorDrawable);
            } else if (errorRes > 0) {
                imageDelegate.setImage(target, errorRes);
            } else {
            	imageDelegate.setImage(target, (Drawable)null);
            }
        }
        
        /**
         * Private, so instances come only from Builder.create.
         */
        private ImageOption(Builder builder) {
            maxWidth = builder.maxWidth;
            maxHeight = builder.maxHeight;
            cacheInMemory = builder.cacheInMemory;
            resetBeforeLoad = builder.resetBeforeLoad;
            emptyRes = builder.emptyRes;
            emptyDrawable = builder.emptyDrawable;
            errorRes = builder.errorRes;
            errorDrawable = builder.errorDrawable;
            decodeOption = builder.decodeOption;
            scaleType = builder.scaleType;
            defaultRes = builder.defaultRes;
            defaultDrawable = builder.defaultDrawable;
            waitBeforeLoading = builder.waitBeforeLoading;
            checkImageUpdate = builder.checkImageUpdate;
        }
        
        public static class Builder {
            /**
             * Defaults: unbounded size, no memory cache, no reset, no update check, no delay;
             * scaleType is filled in by create.
             */
            private int maxWidth = -1;
            private int maxHeight = -1;
            private boolean cacheInMemory;
            private boolean resetBeforeLoad;
            private boolean checkImageUpdate;
            private int emptyRes;
            private Drawable emptyDrawable;
            private int errorRes;
            private Drawable errorDrawable;
            private BitmapFactory.Options decodeOption;
            private ScaleType scaleType;
            private int defaultRes;
            private Drawable defaultDrawable;
            private int waitBeforeLoading;
            
            public ImageOption create() {
                // An unset scale type becomes CROP, so scaleType is never null in a created
                // option.
                if (scaleType == null) {
                    scaleType = ScaleType.CROP;
                }
                return new ImageOption(this);
            }
            
            public Builder maxWidth(int val) {
                this.maxWidth = val;
                return this;
            }
            
            public Builder maxHeight(int val) {
                this.maxHeight = val;
                return this;
            }
            
            public Builder cacheInMemory(boolean val) {
                this.cacheInMemory = val;
                return this;
            }
            
            public Builder resetBeforeLoad(boolean val) {
                this.resetBeforeLoad = val;
                return this;
            }
            
            public Builder checkImageUpdate(boolean val) {
                checkImageUpdate = val;
                return this;
            }
            
            /**
             * The resource and drawable setters clear each other (a drawable sets the id to -1),
             * so whichever of the pair is called last wins; emptyDrawable(d) followed by
             * emptyRes(5) shows resource 5.
             */
            public Builder emptyRes(int val) {
                this.emptyRes = val;
                this.emptyDrawable = null;
                return this;
            }
            
            public Builder emptyDrawable(Drawable val) {
                this.emptyDrawable = val;
                this.emptyRes = -1;
                return this;
            }
            
            public Builder errorRes(int val) {
                this.errorRes = val;
                this.errorDrawable = null;
                return this;
            }
            
            public Builder errorDrawable(Drawable val) {
                this.errorDrawable = val;
                this.errorRes = -1;
                return this;
            }
            
            public Builder decodeOption(BitmapFactory.Options val) {
                this.decodeOption = val;
                return this;
            }
            
            public Builder scaleType(ScaleType val) {
                this.scaleType = val;
                return this;
            }
            
            public Builder defaultRes(int val) {
                this.defaultRes = val;
                this.defaultDrawable = null;
                return this;
            }
            
            public Builder defaultDrawable(Drawable val) {
                this.defaultDrawable = val;
                this.defaultRes = -1;
                return this;
            }
            
            public Builder waitBeforeLoading(int val) {
                // The value is a post delay in ms, so negatives are rejected.
                if (val < 0) {
                    throw new IllegalArgumentException("waitBeforeLoading < 0");
                }
                this.waitBeforeLoading = val;
                return this;
            }
        }
    }
    
    /**
     * Adapts any target type to the loader; a width or height of 0 or less means unknown, so the
     * option's max is used instead.
     */
    public interface ImageDelegate<T> {
        public void setImage(T target, Drawable drawable);
        public void setImage(T target, int resId);
        public void setImage(T target, Bitmap bitmap);
        public int getWidth(T target);
        public int getHeight(T target);
        public long getUniqueId(T target);
    }
    
    /**
     * Maps the three setImage forms onto the matching ImageView setters.
     */
    public static class ImageViewDelegate extends ViewDelegate<ImageView> {
        @SuppressWarnings("deprecation")
		public void setImage(ImageView target, Drawable drawable) {
            target.setImageDrawable(drawable);
        }
        
        public void setImage(ImageView target, int resId) {
            target.setImageResource(resId);
        }

        public void setImage(ImageView target, Bitmap bitmap) {
            target.setImageBitmap(bitmap);
        }
    }
    
    /**
     * Sizes come from layout params rather than measured size, so they are available before
     * layout. MATCH_PARENT and WRAP_CONTENT are negative constants and become 0 (unknown), as does
     * a view with no params.
     */
    public static abstract class ViewDelegate<V extends View> implements ImageDelegate<V> {
        public int getWidth(V target) {
            int width = 0;
            if (target != null) {
                ViewGroup.LayoutParams layout = target.getLayoutParams();
                if (layout != null) {
                    width = layout.width < 0 ? 0 : layout.width;
                }
            }
            return width;
        }
        
        public int getHeight(V target) {
            int height = 0;
            if (target != null) {
                ViewGroup.LayoutParams layout = target.getLayoutParams();
                if (layout != null) {
                    height = layout.height < 0 ? 0 : layout.height;
                }
            }
            return height;
        }
        
        public long getUniqueId(V target) {
            // Identity comes from hashCode, with 0 for a null target.
            return target == null ? 0 : target.hashCode();
        }
    }
    
    /**
     * Built by Config.Builder when no handle is set. It serves uris starting with "http" through
     * OkHttp and decodes "file" and "package" uris locally.
     */
    public static class DefaultImageHandle implements ImageHandle {
        private static final int TIME_OUT = 20000;
    
        private OkHttpClient mOkHttpClient;
        /**
         * Fetched lazily from the configured app context the first time a package icon is decoded,
         * so it needs initWithConfig to have run.
         */
        private static PackageManager sPackageManager;
        
        public DefaultImageHandle() {
            mOkHttpClient = new OkHttpClient();
        }

        public boolean shouldDecodeDirectly(String uri) {
            return !(uri.startsWith("http") || uri.startsWith("https")) && (uri.startsWith("assets")
                    || uri.startsWith("file") || uri.startsWith("package"));
        }
        
        public ImageDownloader getImageDownloader(String uri) {
            // Every downloader shares this one OkHttpClient, so requests reuse its connection
            // pool.
            return new OkHttpImageDownloader(uri, mOkHttpClient);
        }
        
        /**
         * Only "file" and "package" uris are decoded. Any other uri, or a file that does not decode,
         * throws IOException, which ImageLoadJob reports as an error. Local results get
         * Long.MAX_VALUE as serverDate.
         */
        public BitmapInfo directlyDecodeImage(String uri, int width, int height, ScaleType scaleType) 
                throws IOException, OutOfMemoryError, Throwable {
            // For "package" uris the bitmap may be null when the icon is not a BitmapDrawable, and
            // PackageManager.NameNotFoundException for an unknown package propagates; it is not an
            // IOException, so it ends up as DECODE_FAILED.
            BitmapInfo info = new BitmapInfo();
            if (uri.startsWith("file")) {
                info.bitmap = decodeFromFile(uri, width, height, scaleType);
                if (info.bitmap == null) {
                    throw new IOException("Can't decode " + uri);
                }
            } else if (uri.startsWith("package")){
                info.bitmap = decodeFromPackage(uri);
            } else {
                throw new IOException("Can't decode " + uri);
            }
            info.serverDate = Long.MAX_VALUE;
            return info;
        }
        
        public static Point getBitmapSize(String file) {
            // inJustDecodeBounds reads only the header, so no pixels are allocated for this size
            // probe.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file, options);
            Point size = new Point();
            size.x = options.outWidth;
            size.y = options.outHeight;
            return size;
        }
        
        /**
         * Returns a power-of-two inSampleSize, or 1 when either target side is -1. CROP compares
         * the sides that must still fill the target, and FIT compares the sides that must fit
         * inside it, chosen by comparing aspect ratios through cross products.
         */
        public static int getBestSampleSize(int bitmapWidth, int bitmapHeight, int width, int height, 
                ScaleType scaleType) {
            int sampleSize = 1;
            if (width == -1 || height == -1) {
                return sampleSize;
            }
            
            int bitmapSide = bitmapWidth;
            int targetSide = width;
            
            switch (scaleType) {
            case CROP:
                // Cross-multiplied aspect test: true when the target is relatively wider than the
                // bitmap. In that case CROP follows widths and FIT follows heights.
                if (width * bitmapHeight > bitmapWidth * height) {
                        bitmapSide = bitmapWidth;
                        targetSide = width;
                } else {
                        bitmapSide = bitmapHeight;
                        targetSide = height;
                }
                break;
                
            case FIT:
                if (width * bitmapHeight > bitmapWidth * height) {
                        bitmapSide = bitmapHeight;
                        targetSide = height;
                } else {
                        bitmapSide = bitmapWidth;
                        targetSide = width;
                }
                break;
                
            default:
                bitmapSide = Math.max(bitmapWidth, bitmapHeight);
                targetSide = Math.max(width, height);
                break;
            }
            // Doubles until the chosen bitmap side divided by the sample falls below the target
            // side. For a 1000x800 bitmap into 300x300 with CROP, 300*800=240000 is not more than
            // 1000*300=300000, so heights apply: 800/1 and 800/2=400 are at least 300, 800/4=200
            // is not, and the result is 4.
            while (true) {
                if (bitmapSide / sampleSize < targetSide) {
                    break;
                }
                sampleSize *= 2;
            }

            return sampleSize;
        }
        
        public static Bitmap decodeFromFile(String uri, int width, int height, ScaleType scaleType) {
            String filename = uri.substring("file://".length());
            Point size = getBitmapSize(filename);
            int sampleSize = getBestSampleSize(size.x, size.y, width, height, scaleType);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(filename, options);
        }
        
        public static Bitmap decodeFromPackage(String uri) throws PackageManager.NameNotFoundException {
            if (sPackageManager == null) {
                synchronized(DefaultImageHandle.class) {
                    if (sPackageManager == null) {
                        sPackageManager = ImageLoader.getInstance().getConfig().appContext.getPackageManager();
                    }
                }
            }
            String packageName = uri.substring("package://".length());
            Drawable icon = sPackageManager.getApplicationIcon(packageName);
            Bitmap bitmap = null;
            if (icon instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable)icon).getBitmap();
            }
            return bitmap;
        }
    }
    
    /**
     * One instance per request, called on the network loop in a fixed order: getResourceInfo, then
     * downloadImage only when the content changed, then releaseResource in all cases.
     * cancelDownload may be called from the background loop.
     */
    public static abstract class ImageDownloader {
        final String uri;
        
        public ImageDownloader(String uri) {
            this.uri = uri;
        }
        
        public abstract ResourceInfo getResourceInfo(String etag, String modifyTime) throws IOException;
        public abstract void downloadImage(OutputStream os, CopyListener copyListener) throws IOException;
        public abstract void cancelDownload();
        public abstract void releaseResource();
    }
    
    public static class OkHttpImageDownloader extends ImageDownloader {
        private OkHttpClient mOkHttpClient;
        private Response mResponse;
        private Call mCall;

        public OkHttpImageDownloader(String uri, OkHttpClient client) {
            super(uri);
            mOkHttpClient = client;
        }

        /**
         * etag and modifyTime come from the disk cache entry and turn the GET into a conditional
         * request; both are null for a first download. The response is kept for downloadImage and
         * releaseResource.
         */
        @Override
        public ResourceInfo getResourceInfo(String etag, String modifyTime) throws IOException {
            Request.Builder builder = new Request.Builder().get().url(uri);
            // An etag takes priority; If-Modified-Since is sent only when there is no etag.
            if (!TextUtils.isEmpty(etag)) {
                builder.addHeader("If-None-Match", etag);
            } else if (!TextUtils.isEmpty(modifyTime)) {
                builder.addHeader("If-Modified-Since", modifyTime);
            }
            
            mCall = mOkHttpClient.newCall(builder.build());
            mResponse = mCall.execute();
            // 304 answers a conditional request and means the cached file is still valid.
            if (!mResponse.isSuccessful() && mResponse.code() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                throw new IOException("Http request failed, code:" + mResponse.code());
            }
            
            // Missing or unparsable Date and Expires headers become 0.
            long serverDate = getDate(mResponse.header("Date"), 0);
            long expiredTime = getDate(mResponse.header("Expires"), 0);
            return new ResourceInfo(mResponse.header("ETag"), mResponse.header("Last-Modified"), 
                    serverDate, expiredTime, mResponse.code() == HttpURLConnection.HTTP_NOT_MODIFIED);
        }
        
        /**
         * Uses Date.parse on the raw header; a null or unrecognised value falls back to
         * defaultDate instead of failing the request.
         */
        private long getDate(String dateString, long defaultDate) {
            try {
                return Date.parse(dateString);
            } catch (Exception e) {
            }
            return defaultDate;
        }

        /**
         * Reads the body of the response kept by getResourceInfo, so it must be called after that
         * method has succeeded.
         */
        @Override
        public void downloadImage(OutputStream os, CopyListener copyListener) throws IOException {
            InputStream ips = mResponse.body().byteStream();
            int count = 0;
            // contentLength is cast to int and passed unchanged as the progress total.
            int total = (int)mResponse.body().contentLength();
            byte[] buf = new byte[8192];
            int readBytes = -1;
            try {
                // Copies 8 KB at a time and reports the cumulative count after each write, so the
                // listener sees totals such as 8192 and then 16384.
                while ((readBytes = ips.read(buf)) != -1) {
                    os.write(buf, 0, readBytes);
                    count += readBytes;
                    copyListener.onCopyed(count, total);
                }
            } finally {
                // Both streams are closed here, including the caller's output stream, which
                // DownloadJob relies on before renaming the file.
                Util.closeQuietly(ips);
                Util.closeQuietly(os);
            }
        }

        @Override
        public void cancelDownload() {
            // Cancelling the call ends the network loop's read; that loop releases the body itself
            // (closing it here, from another loop, races the read and throws).
            if (mCall != null) {
                mCall.cancel();
            }
        }

        @Override
        public void releaseResource() {
            // Called in DownloadJob's finally block, so the body is closed on the network loop
            // whether the download succeeded, failed or was never started.
            if (mResponse != null) {
                Util.closeQuietly(mResponse.body());
            }
        }
        
    }
    
    /**
     * Called on the network loop after each chunk with the cumulative byte count.
     */
    public static interface CopyListener {
        public void onCopyed(int copyed, int total);
    }
    
    /**
     * Header values from one response: etag and modifyTime may be null, serverDate and expiredTime
     * are 0 when absent, and isNotModified is set on a 304.
     */
    public static class ResourceInfo {
        public final String etag;
        public final String modifyTime;
        public final boolean isNotModified;
        public final long serverDate;
        public final long expiredTime;
        
        public ResourceInfo(String etag, String modifyTime, long serverDate, long expiredTime, boolean isNotModified) {
            this.etag = etag;
            this.modifyTime = modifyTime;
            this.serverDate = serverDate;
            this.expiredTime = expiredTime;
            this.isNotModified = isNotModified;
        }
    }
    
    /**
     * Immutable loader configuration; any part left unset in Builder is filled in by build.
     */
    public static class Config {
        public final Context appContext;
        public final boolean debug;
        public final AssetManager assetManager;
        public final MemoryCache<String, BitmapInfo> memoryCache;
        public final UnlimitDiskCache diskCache;
        public final ImageOption imageOption;
        public final ImageHandle imageHandle;
        
        private Config(Builder builder) {
            debug = builder.debug;
            assetManager = builder.assetManager;
            imageHandle = builder.imageHandle;
            appContext = builder.appContext;
            memoryCache = builder.memoryCache;
            diskCache = builder.diskCache;
            imageOption = builder.imageOption;
        }
            
        public static class Builder {
            private boolean debug;
            private AssetManager assetManager;
            private Context appContext;
            private ImageHandle imageHandle;
            private MemoryCache<String, BitmapInfo> memoryCache;
            private UnlimitDiskCache diskCache;
            private ImageOption imageOption;
            
            /**
             * Only the application context is stored, so the config does not hold the context
             * passed in.
             */
            public Builder(Context context) {
                if (context == null) {
                    throw new IllegalArgumentException("context should not be null!");
                }
                debug = false;
                appContext = context.getApplicationContext();
                assetManager = appContext.getAssets();
            }
            
            public Builder imageHandle(ImageHandle imageHandle) {
                this.imageHandle = imageHandle;
                return this;
            }
            
            public Builder memoryCache(MemoryCache<String, BitmapInfo> cache) {
                this.memoryCache = cache;
                return this;
            }
            
            public Builder diskCache(UnlimitDiskCache cache) {
                this.diskCache = cache;
                return this;
            }
            
            public Builder imageOption(ImageOption option) {
                this.imageOption = option;
                return this;
            }
            
            /**
             * Fills each unset part with a default: the OkHttp/local handle, an LRU memory cache,
             * the option below, and a disk cache.
             */
            public Config build() {
                if (imageHandle == null) {
                    imageHandle = new DefaultImageHandle();
                }
                
                if (memoryCache == null) {
                    memoryCache = new LruMemoryCacheNotLock(getDefaultLruCacheSize());
                }
                
                if (imageOption == null) {
                    // The default option caches in memory and leaves update checks off, so memory
                    // hits are final; it uses the launcher icon as the empty and loading image and
                    // waits 100 ms before the quick check.
                    imageOption = new ImageOption.Builder()
                        .cacheInMemory(true)
                        .emptyRes(R.drawable.ic_launcher)
                        .defaultRes(R.drawable.ic_launcher)
                        .resetBeforeLoad(true)
                        .scaleType(ScaleType.CROP)
                        .waitBeforeLoading(100)
                        .create();
                }
                
                if (diskCache == null) {
                    // Disk cache rooted at the app's cache directory.
                    diskCache = new UnlimitDiskCache(appContext.getCacheDir());
                }
                
                return new Config(this);
            }
            
            public static int getDefaultLruCacheSize() {
                // One eighth of the heap limit, in bytes; for example a 256 MiB limit gives 32
                // MiB.
                int mem = (int)Runtime.getRuntime().maxMemory();
                int cacheSize = mem / 8;
                
                Log.d("", "cacheSize:" + cacheSize);
                return cacheSize;
            }
        }
    }
    
    /**
     * Progress snapshot created by DownloadJob and shared by all of that download's jobs on their
     * way to the create loop.
     */
    static class ProgressInfo {
        public int download;
        public int total;
    }
    
    /**
     * One display request. Its package-private fields are filled on the create loop before start,
     * then read on the background loop. Work moves between the create loop (UI updates), the
     * background loop (checks, decode replies, download callbacks) and the decode loop.
     */
    public static class ImageLoadJob<T> extends Job {
        /**
         * Each id serves both as a message "what" and as the key under which the pending task is
         * tracked.
         */
        private static final int TASK_QUICK_CHECK = 0;
        private static final int TASK_RESULT_SUCCEED_CACHE = 1;
        private static final int TASK_RESULT_SUCCEED_FINAL = 2;
        private static final int TASK_DECODE = 3;
        private static final int TASK_RESULT_ERROR = 4;
        private static final int TASK_RESULT_PROGRESS = 5;
        private static final int TASK_CANCEL = 6;
        
        LoadListener<T> loadListener;
        ProgressListener<T> progressListener;
        ImageOption option;
        ImageDelegate<T> imageDelegate;
        T target;
        String uri;
        String memoryCacheKey;
        int width;
        int height;
        /**
         * A non-final result shown before an update check.
         */
        private BitmapInfo mCacheBitmap;
        /**
         * Set once a result has been shown or queued; a later decode then counts as final.
         */
        private boolean mCacheResultFetched;
        private BitmapInfo mFinalBitmap;
        private MessageLoop mBgLoop;
        /**
         * Loop that ran displayImage; every image and listener update is posted here.
         */
        private MessageLoop mCreateLoop;
        private ImageLoader mImageLoader;
        
        ImageLoadJob(MessageLoop bgLoop) {
            super(TASK_CANCEL, "ImageLoadJob");
            mBgLoop = bgLoop;
            mImageLoader = ImageLoader.getInstance();
            mCreateLoop = MessageLoop.current();
        }
        
        private MessageHandler mInnerMessageHandler = new MessageHandler() {
            public void handleMessage(MessageTask task) {
                innerHandleMessage(task);
            }
        };
        
        /**
         * Each tracked task is untracked before it is handled, since it has already run; progress
         * and cancel messages are never tracked.
         */
        private void innerHandleMessage(MessageTask task) {
            switch (task.what) {
            case TASK_QUICK_CHECK:
                untrackTaskSynced(TASK_QUICK_CHECK);
                quickCheck();
                break;
                
            case TASK_RESULT_SUCCEED_CACHE:
                untrackTaskSynced(TASK_RESULT_SUCCEED_CACHE);
                didSucceed(false);
                break;
                
            case TASK_RESULT_SUCCEED_FINAL:
                untrackTaskSynced(TASK_RESULT_SUCCEED_FINAL);
                didSucceed(true);
                break;
                
            case TASK_RESULT_ERROR:
                untrackTaskSynced(TASK_RESULT_ERROR);
                didError((LoadImageException)task.extraArg);
                break;
                
            case TASK_RESULT_PROGRESS:
                didProgress((ProgressInfo)task.extraArg);
                break;
                
            case TASK_CANCEL:
                didCancel();
                break;
                
            default:
                break;
            }
        }
        
        private ResultHandler mInnerResultHandler = new ResultHandler() {
            public void onResult(int taskId, Result<?, ?> result) {
                innerResult(taskId, result);
            }
        };
        
        /**
         * TASK_DECODE is the only reply; it arrives on the background loop because decodeImage
         * captured that loop.
         */
        @SuppressWarnings("unchecked")
        private void innerResult(int taskId, Result<?, ?> result) {
            switch (taskId) {
            case TASK_DECODE:
                untrackTaskSynced(TASK_DECODE);
                didDecodeImage((Result<BitmapInfo, Throwable>)result);
                break;
            }
        }
        
        void start() {
            // A null or empty uri completes synchronously on the caller's loop: the empty image is
            // shown, success is reported with a null bitmap, and no background work is posted.
            if (TextUtils.isEmpty(uri)) {
                loadListener.onLoadStart(target, uri);
                option.showEmptyImage(imageDelegate, target);
                loadListener.onLoadSucceed(target, uri, null, true);
                finishJob("finish-with-empty-uri");
                return;
            }
            
            // Skipped after a memory hit, so a bitmap already on screen is not replaced by the
            // placeholder.
            if (option.resetBeforeLoad && !mCacheResultFetched) {
                option.showDefaultImage(imageDelegate, target);
            }
            
            if (!mCacheResultFetched) {
                loadListener.onLoadStart(target, uri);
            }
            
            // Tracked before being posted, with a delay of waitBeforeLoading ms.
            Task task = MessageTask.obtain(mInnerMessageHandler, TASK_QUICK_CHECK);
            trackTaskSynced(TASK_QUICK_CHECK, task);
            mBgLoop.postTaskDelayed(task, option.waitBeforeLoading);
        }
        
        @Override
        public void cancel() {
            // Posts TASK_CANCEL with IMMEDIATE priority before marking the job canceled, so that
            // didCancel on the background loop detaches it from any download; the isCanceled check
            // stops a second post on repeated calls.
            if (!isCanceled()) {
                mBgLoop.postTask(MessageTask.obtain(mInnerMessageHandler, TASK_CANCEL), Priority.IMMEDIATE);
            }
            super.cancel();
        }
        
        // run in background loop, under the job's lock so a cancel from the main loop can't
        // finish the job between the canceled check and the tracking below.
        private synchronized void quickCheck() {
            if (isCanceled()) {
                return;
            }
            mTracker.addMark("quick-check");
            
            // Three outcomes: a local uri is decoded directly; a disk cache entry is decoded when
            // nothing has been shown yet; otherwise a download is joined, which happens when
            // nothing has been shown or when updates are to be checked.
            boolean decodeDirectly = mImageLoader.shouldDecodeDirectly(uri);
            // 支持一些资源可以直接解码，无需走网络。
            if (decodeDirectly) {
                // Marking the result fetched before decoding makes didDecodeImage treat it as
                // final, so a local uri is decoded once and is never downloaded or revalidated.
                if (!mCacheResultFetched) {
                    mCacheResultFetched = true;
                    Task decodeTask = mImageLoader.decodeImage(uri, width, height, option.scaleType, 
                            TASK_DECODE, mInnerResultHandler);
                    trackTaskSynced(TASK_DECODE, decodeTask);
                }
            } else {
                FileInfo info = mImageLoader.getDiskCache(uri);
                // When there is a memory hit, the disk entry is skipped and control falls to the
                // download branch, which runs only when checkImageUpdate is set.
                if (info != null && !mCacheResultFetched) {
                    String realUri = "file://" + info.file.getAbsolutePath();
                    Task decodeTask = mImageLoader.decodeImage(realUri, width, height, option.scaleType, 
                            TASK_DECODE, mInnerResultHandler);
                    trackTaskSynced(TASK_DECODE, decodeTask);
                } else if (option.checkImageUpdate || !mCacheResultFetched) {
                    // 发起网络请求。
                    mImageLoader.addDownloadTask(this.uri, this);
                }
            }
        }
        
        private void didDecodeImage(Result<BitmapInfo, Throwable> result) {
            if (isCanceled()) {
                return;
            }
            
            // The decode error is converted to a Reason (see LoadImageException.Reason) and
            // reported on the create loop.
            if (!result.isOk) {
                Throwable t = result.errorRst;
                Reason reason;
                if (t instanceof OutOfMemoryError) {
                    reason = Reason.DECODE_OUT_OF_MEMORY;
                } else if (t instanceof IOException) {
                    reason = Reason.RESOURCE_NOT_EXIST;
                } else {
                    reason = Reason.DECODE_FAILED;
                }
                mTracker.addMark("decode-error-" + reason);
                
                LoadImageException exception = new LoadImageException(this, reason, t);
                postError(exception);
            } else {
                BitmapInfo info = result.okRst;
                // A successful decode that yields null info skips straight to the download below.
                if (info != null) {
                    if (option.cacheInMemory) {
                        // Every successful decode is cached, including a stale result that is
                        // about to be revalidated.
                        mImageLoader.putBitmapInfo(memoryCacheKey, info);
                    }
                    
                    // Final when a result was already shown, when update checks are off, or when
                    // the entry is still fresh. Example: a stale disk entry with checkImageUpdate
                    // is shown as non-final and a download follows; the decode of the downloaded
                    // file then sees mCacheResultFetched set and finishes the job.
                    if (mCacheResultFetched || !option.checkImageUpdate || !info.shouldCheckupdate()) {
                        // 已有缓存结果或缓存在有效期内，不再更新图片。
                        mFinalBitmap = info;
                        mTracker.addMark("decode-ok-final-bitmap");
                        postSucceed(true);
                        return;
                    } else {
                        // 这里是缓存结果失效了，继续验证图片是否有更新。
                        mTracker.addMark("decode-ok-check-update");
                        mCacheBitmap = info;
                        mCacheResultFetched = true;
                        postSucceed(false);
                    }
                }
                
                // Reached after a non-final result or null info; the flag makes the decode after
                // the download final.
                mCacheResultFetched = true;
                mImageLoader.addDownloadTask(this.uri, this);
            }
        }
        
        private void postError(LoadImageException exception) {
            // Tracked before it is posted to the create loop, like the success messages.
            Task task = MessageTask.obtain(mInnerMessageHandler, TASK_RESULT_ERROR, exception);
            trackTaskSynced(TASK_RESULT_ERROR, task);
            mCreateLoop.postTask(task);
        }
        
        // run in create loop.
        private void didError(LoadImageException e) {
            // Runs on the create loop: the error image is shown and the listener is told, then the
            // job finishes; nothing happens if the job was canceled.
            if (!isCanceled()) {
                option.showErrorImage(imageDelegate, target);
                loadListener.onLoadError(target, uri, e);
                
                finishJob("finish-with-error");
            }
        }
        
        // run in create loop.
        private void didProgress(ProgressInfo info) {
            if (!isCanceled() && progressListener != null)  {
                progressListener.onProgress(target, uri, info.download, info.total);
            }
        }
        
        // run in background loop.
        private void didCancel() {
            mImageLoader.removeDownloadTask(uri, this);
        }
        
        private void postSucceed(boolean finalResult) {
            // The id alone tells didSucceed which stored BitmapInfo to read.
            final int taskId = finalResult ? TASK_RESULT_SUCCEED_FINAL : TASK_RESULT_SUCCEED_CACHE;
            Task task = MessageTask.obtain(mInnerMessageHandler, taskId);
            trackTaskSynced(taskId, task);
            mCreateLoop.postTask(task);
        }
        
        private void didSucceed(boolean finalResult) {
            if (!isCanceled()) {
                Bitmap bitmap;

                if (finalResult) {
                    // mFinalBitmap and mCacheBitmap are set on the background loop before the
                    // message is posted.
                    bitmap = mFinalBitmap.bitmap;
                } else {
                    bitmap = mCacheBitmap.bitmap;
                }
                
                imageDelegate.setImage(target, bitmap);
                loadListener.onLoadSucceed(target, uri, bitmap, finalResult);
                
                // A non-final result leaves the job running so that it can still receive the
                // download outcome.
                if (finalResult) {
                    finishJob("finish-with-succeed-final-result");
                } else {
                    mTracker.addMark("get-cache-result");
                }
            }
        }
        
        // run in background loop.
        void downloadSucceed(FileInfo fileInfo, MarkTracker downloadTracker) {
            // Called by DownloadJob for both a fresh file and a 304; either way the file is
            // decoded, and the download's marks are attached to this job's tracker.
            if (!isCanceled()) {
                String realUri = "file://" + fileInfo.file.getAbsolutePath();
                Task decodeTask = mImageLoader.decodeImage(realUri, width, height, option.scaleType, 
                        TASK_DECODE, mInnerResultHandler);
                trackTaskSynced(TASK_DECODE, decodeTask);
                mTracker.addSubMarkTracker(downloadTracker);
            }
        }
        
        // run in background loop.
        void downloadFailed(IOException error, MarkTracker downloadTracker) {
            if (!isCanceled()) {
                // The same IOException is reported to every job sharing the download.
                LoadImageException exception = new LoadImageException(this, Reason.DOWNLOAD_FAILED, error);
                postError(exception);
                mTracker.addSubMarkTracker(downloadTracker);
            }
        }
        
        // run in background loop.
        void downloadProgress(ProgressInfo info) {
            // Not tracked; if the job is canceled by the time the message reaches the create loop,
            // didProgress drops it.
            if (!isCanceled()) {
                Task task = MessageTask.obtain(mInnerMessageHandler, TASK_RESULT_PROGRESS, info);
                mCreateLoop.postTask(task);
            }
        }
        
        @Override
        public void finishJob(String tag) {
            // Drops the listeners, delegate and target after finishing, so a completed job no
            // longer holds the view.
            super.finishJob(tag);
            
            loadListener = null;
            progressListener = null;
            imageDelegate = null;
            target = null;
        }
    }
    
    /**
     * Single in-flight download for one uri. It is created and started on the background loop,
     * runs the HTTP request on the network loop, and posts each outcome back to the callback loop,
     * which ImageLoader sets to the background loop, where it is passed to every waiting
     * ImageLoadJob.
     */
    private static class DownloadJob extends Job implements MessageHandler, CopyListener {
        /**
         * Minimum gap between progress posts.
         */
        private static final int MIN_UPDATE_UI_TIME = 500; //ms.
        
        private static final int TASK_DOWNLOAD = 0;
        private static final int TASK_SUCCEED_NO_UPDATE = 1;
        private static final int TASK_SUCCEED = 2;
        private static final int TASK_ERROR = 3;
        private static final int TASK_PROGRESS = 4;
        
        /**
         * Jobs waiting on this download; changed and iterated only on the callback loop.
         */
        private List<ImageLoadJob<?>> mJobs = new ArrayList<>(2);
        private MessageLoop mNetworkLoop;
        private MessageLoop mCallbackLoop;
        private final String mUri;
        /**
         * Disk cache entry read in start; it supplies the conditional headers, and its file is
         * reused on a 304.
         */
        private FileInfo mOldFileInfo;
        private ImageDownloader mDownloader;
        private ResourceInfo mResourceInfo;
        private File mSaveTo;
        /**
         * Download target that becomes mSaveTo only after a complete download.
         */
        private File mSaveToTmp;
        private ImageLoader mImageLoader;
        /**
         * Starting at 0 lets the first chunk always report, since elapsedRealtime counts from
         * boot.
         */
        private long mLastTime = 0;
        
        public DownloadJob(String uri, MessageLoop networkLoop, MessageLoop callbackLoop) {
            super(1, "DownloadJob");
            mUri = uri;
            mNetworkLoop = networkLoop;
            mCallbackLoop = callbackLoop;
            mImageLoader = ImageLoader.getInstance();
        }
        
        public void addImageLoadJob(ImageLoadJob<?> job) {
            mJobs.add(job);
        }
        
        /**
         * When the last job leaves, the job is canceled, the HTTP call is canceled if a downloader
         * exists, and the uri is dropped from the map so a later request starts over.
         */
        public void removeImageLoadJob(ImageLoadJob<?> job) {
            mJobs.remove(job);
            
            if (mJobs.isEmpty()) {
                cancel();
                if (mDownloader != null) {
                    mDownloader.cancelDownload();
                }
                mImageLoader.finishDownloadTask(mUri);
            }
        }
        
        /**
         * TASK_DOWNLOAD runs on the network loop, where it was posted in start; the other messages
         * arrive on the callback loop.
         */
        public void handleMessage(MessageTask task) {
            switch (task.what) {
            case TASK_DOWNLOAD:
                download(mOldFileInfo);
                break;
                
            case TASK_SUCCEED_NO_UPDATE:
                // Finishing and removing the map entry before notifying means each job re-decodes
                // the old cached file on its own.
                if (!isCanceled()) {
                    finishJob("download-succeed-no-update");
                    mImageLoader.finishDownloadTask(mUri);
                    for (ImageLoadJob<?> job : mJobs) {
                        job.downloadSucceed(mOldFileInfo, mTracker);
                    }
                }
                break;
                
            case TASK_SUCCEED:
                if (!isCanceled()) {
                    finishJob("download-succeed");
                    mImageLoader.finishDownloadTask(mUri);
                    // The temp file is renamed before the new disk cache entry, built from the
                    // response headers, is stored.
                    mSaveToTmp.renameTo(mSaveTo);
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.etag = mResourceInfo.etag;
                    fileInfo.expiredTime = mResourceInfo.expiredTime;
                    fileInfo.file = mSaveTo;
                    fileInfo.lastModifyTime = mResourceInfo.modifyTime;
                    fileInfo.serverDate = mResourceInfo.serverDate;
                    mImageLoader.putDiskCache(mUri, fileInfo);
                    
                    for (ImageLoadJob<?> job : mJobs) {
                        job.downloadSucceed(fileInfo, mTracker);
                    }
                }
                break;
                
            case TASK_ERROR:
                if (!isCanceled()) {
                    finishJob("download-error");
                    mImageLoader.finishDownloadTask(mUri);
                    // extraArg is the IOException caught in download.
                    IOException error = (IOException)task.extraArg;
                    for (ImageLoadJob<?> job : mJobs) {
                        job.downloadFailed(error, mTracker);
                    }
                }
                break;
                
            case TASK_PROGRESS:
                if (!isCanceled()) {
                    ProgressInfo info = (ProgressInfo)task.extraArg;
                    for (ImageLoadJob<?> job : mJobs) {
                        job.downloadProgress(info);
                    }
                }
                break;
                
            default:
                break;
            }
        }

        @Override
        public void onCopyed(int copyed, int total) {
            // Runs on the network loop for each chunk. With chunks at t, t+120 ms and t+510 ms,
            // the first and third are posted; each post carries a new ProgressInfo.
            long now = SystemClock.elapsedRealtime();
            if (now - mLastTime >= MIN_UPDATE_UI_TIME) {
                mLastTime = now;
                ProgressInfo info = new ProgressInfo();
                info.download = copyed;
                info.total = total;
                mCallbackLoop.postTask(MessageTask.obtain(this, TASK_PROGRESS, info));
            }
        }

        // run in network loop.
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void download(FileInfo oldFileInfo) {
            // The network thread's traffic is tagged with the host's hash (API 14 and up); the tag
            // also appears in the tracker mark.
            int tag = ImageLoader.findDefaultTrafficStatsTag(mUri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TrafficStats.setThreadStatsTag(tag);
            }
            
            mTracker.addMark("start-download-" + Integer.toHexString(tag));
            
            String etag = null;
            String lastModifyTime = null;
            // Without a previous entry the request is unconditional.
            if (oldFileInfo != null) {
                etag = oldFileInfo.etag;
                lastModifyTime = oldFileInfo.lastModifyTime;
            }
            
            // Stored in a field so removeImageLoadJob can cancel the call from the background
            // loop.
            mDownloader = mImageLoader.getImageDownloader(mUri);
            try {
                ResourceInfo info = mDownloader.getResourceInfo(etag, lastModifyTime);
                // On a 304 nothing is written; the jobs decode the existing cached file.
                if (info.isNotModified) {
                    mCallbackLoop.postTask(MessageTask.obtain(this, TASK_SUCCEED_NO_UPDATE));
                } else {
                    mResourceInfo = info;
                    mTracker.addMark("download-new-content");
                    
                    // create save file.
                    mSaveTo = mImageLoader.getDiskCacheSaveFile(mUri);
                    // Writing to ".tmp" means the save path gets a file only through the rename in
                    // TASK_SUCCEED, and a failure deletes the partial temp file below.
                    mSaveToTmp = new File(mSaveTo.getAbsolutePath() + ".tmp");
                    FileOutputStream fos = new FileOutputStream(mSaveToTmp);
                    mDownloader.downloadImage(fos, this);
                    
                    mCallbackLoop.postTask(MessageTask.obtain(this, TASK_SUCCEED));
                }
            } catch (IOException e) {
                // mSaveToTmp is null when the failure came before any file was created, as when
                // getResourceInfo throws.
                if (mSaveToTmp != null) {
                    mSaveToTmp.delete();
                }
                
                mCallbackLoop.postTask(MessageTask.obtain(this, TASK_ERROR, e));
            } finally {
                // Closes the response body on every path, including after a 304 or an error.
                mDownloader.releaseResource();
            }
        }
        
        
        public void start() {
            // run in background loop.
            mOldFileInfo = mImageLoader.getDiskCache(mUri);
            Task task = MessageTask.obtain(this, TASK_DOWNLOAD);
            trackTaskSynced(TASK_DOWNLOAD, task);
            mNetworkLoop.postTask(task);
        }
    }
    
    private static int findDefaultTrafficStatsTag(String uri) {
        // Hash of the uri's host, or 0 when the uri is empty or has no host.
        int tag = 0;
        if (!TextUtils.isEmpty(uri)) {
            final Uri parsed = Uri.parse(uri);
            if (parsed != null) {
                String host = parsed.getHost();
                if (host != null) {
                    tag = host.hashCode();
                }
            }
        }
        return tag;
    }
}
