/*
 * Shows a remote image in an ImageView and keeps one current load per view. setImageUri cancels
 * any unfinished earlier request and asks the shared ImageLoader instance for a new one, passing
 * the view itself as both the target and the load listener. The view's own callbacks clear the
 * stored request and then forward the event to whatever caller listener came with that URI.
 */
package ashy.earl.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 */
public class NetworkImageView extends ImageView implements ImageLoader.LoadListener<ImageView> {

    /**
     * Last URI passed to setImageUri; the next call is compared against it, so repeating the same
     * URI starts no new load.
     */
    private String mImageUri;
    private ImageLoader.ImageLoadJob<ImageView> mCurrentRequest;
    private ImageLoader.LoadListener<ImageView> mLoadListener;
    private ImageLoader mImageLoader;
    /**
     * Shared by every instance: memory caching on, a wait of 100 before loading, and image update
     * checks enabled.
     */
    private static ImageLoader.ImageOption option = new ImageLoader.ImageOption.Builder()
                                                                               .cacheInMemory(true)
                                                                               .waitBeforeLoading(100)
                                                                               .checkImageUpdate(true)
                                                                               .create();

    public NetworkImageView(Context context) {
        super(context);
        mImageLoader = ImageLoader.getInstance();
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageLoader = ImageLoader.getInstance();
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mImageLoader = ImageLoader.getInstance();
    }

    public void setImageUri(String uri){
        setImageUri(uri, null, null);
    }

    public void setImageUri(String uri,
                            ImageLoader.LoadListener<ImageView> loadListener,
                            ImageLoader.ProgressListener<ImageView> progressListener) {
        // The same URI as before does nothing, and the listeners are not swapped either. A null
        // current URI, or any different value including null, falls through to a new load.
        if (mImageUri == null || !mImageUri.equals(uri)) {
            mLoadListener = loadListener;
            mImageUri = uri;
            // An earlier load that is still running is cancelled before the new request replaces
            // it in mCurrentRequest.
            if(mCurrentRequest != null && !mCurrentRequest.isFinished()){
                mCurrentRequest.cancel();
            }
            // This view is passed as the load listener, so onLoadStart, onLoadSucceed and
            // onLoadError below run first and relay to mLoadListener.
            mCurrentRequest = mImageLoader.displayImage(uri, this, null, this, progressListener);
        }
    }

    public String getImageUri(){
        return  mImageUri;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void maybeLoadImage() {
    }

    @Override
    public void onLoadStart(ImageView view, String url) {
        if(mLoadListener != null){
            mLoadListener.onLoadStart(view, url);
        }
    }

    @Override
    public void onLoadSucceed(ImageView view, String url, Bitmap bm, boolean isFinal) {
        Log.v("","onLoadSucceed:" + url);
        // Dropping the finished request means the next setImageUri finds nothing to cancel.
        mCurrentRequest = null;
        if(mLoadListener != null){
            mLoadListener.onLoadSucceed(view, url, bm, isFinal);
        }
    }

    @Override
    public void onLoadError(ImageView view, String url, ImageLoader.LoadImageException e) {
        mCurrentRequest = null;
        Log.e("", "onLoadError", e);
        if(mLoadListener != null){
            mLoadListener.onLoadError(view, url, e);
        }
    }
}
