/*
 * Runs NetworkImageView and ImageLoader under Robolectric against the test server's image URLs and
 * against local URIs. Each test starts a load, advances the main looper's clock past the loader's
 * delay, then waits with TestUtil.waitFor until a listener has written into an array, because
 * callbacks arrive after the call that started the load. The tests cover memory-cache reuse, a
 * recheck of a cached entry made due, and errors for images that can't be read.
 */
package ashy.earl.imageloader;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.calravia.ui.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkImageViewTest {
    /**
     * Holds the final bitmap per slot: slot 0 for the first view of a URL, slot 1 for the second.
     * Results not marked final are ignored, so they can't end the wait early.
     */
    private final Bitmap[] mLoaded = new Bitmap[2];

    private NetworkImageView load(String url, final int slot) {
        NetworkImageView v = new NetworkImageView(RuntimeEnvironment.getApplication());
        v.setImageUri(url, new ImageLoader.SimpleLoadListener<ImageView>() {
            @Override
            public void onLoadSucceed(ImageView view, String uri, Bitmap bm, boolean isFinal) {
                if (isFinal) {
                    mLoaded[slot] = bm;
                }
            }
        }, null);
        return v;
    }

    /** A server image is downloaded and decoded; a second view of the URL gets it from the memory cache at once. */
    @Test
    public void serverImageLoadsThenComesFromMemoryCache() {
        // A mall goods thumb of the seed (the server answers every /img/ URL it hands out).
        String url = whx.server.WhxServer.baseUrl().replaceFirst("/index\\.php.*", "/img/pg1.png");
        NetworkImageView first = load(url, 0);
        // The loader waits waitBeforeLoading (100 ms) on its own clock, which is Robolectric's.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        TestUtil.waitFor(() -> mLoaded[0] != null);
        assertEquals(240, mLoaded[0].getWidth());
        assertSame(mLoaded[0], ((BitmapDrawable) first.getDrawable()).getBitmap());

        NetworkImageView second = load(url, 1);
        // The second load receives the same Bitmap object before this line runs, with no clock
        // advance, which shows it came from memory.
        assertSame("served from memory, no new load", mLoaded[0], mLoaded[1]);
        assertSame(mLoaded[0], ((BitmapDrawable) second.getDrawable()).getBitmap());
    }

    /** A memory hit due for a check stays shown while the server is asked again for the image. */
    @Test
    public void staleMemoryHitStaysShownWhileChecked() {
        String url = whx.server.WhxServer.baseUrl().replaceFirst("/index\\.php.*", "/img/pg2.png");
        load(url, 0);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        TestUtil.waitFor(() -> mLoaded[0] != null); // now on disk and in memory
        UnlimitDiskCache.FileInfo saved = ImageLoader.getInstance().getConfig().diskCache.get(url);
        assertNull("the server sent no ETag", saved.etag);
        assertNull("the server sent no Last-Modified", saved.lastModifyTime);
        ImageLoader.ImageOption check = new ImageLoader.ImageOption.Builder().cacheInMemory(true)
                .resetBeforeLoad(true).checkImageUpdate(true).waitBeforeLoading(100).create();
        // Zeroing serverDate on the in-memory entry, under the key the loader uses for this URL,
        // makes the next hit due for a check.
        ImageLoader.getInstance().getConfig().memoryCache.get(url + "_-1x-1").serverDate = 0;

        final boolean[] asked = new boolean[1];
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.getInstance().displayImage(url, view, check, null, (v, uri, done, total) -> asked[0] = true);
        // Checked as soon as displayImage returns: the memory hit is already shown before the
        // server is asked.
        assertSame(mLoaded[0], ((BitmapDrawable) view.getDrawable()).getBitmap());
        // Download progress is reported from 500 ms of (Robolectric's) clock on.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // A progress callback is the evidence that the server was asked again.
        TestUtil.waitFor(() -> asked[0]);
    }

    /** A local file that is missing, and an assets uri, end in an error rather than an empty success. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void undecodableLocalImagesEndInError() {
        final Object[] end = new Object[2];
        String[] uris = {"file:///no/such/image.png", "assets://no_such_image.png"};
        for (int i = 0; i < 2; i++) {
            final int slot = i;
            new NetworkImageView(RuntimeEnvironment.getApplication()).setImageUri(uris[i], new ImageLoader.SimpleLoadListener<ImageView>() {
                @Override
                public void onLoadSucceed(ImageView view, String uri, Bitmap bm, boolean isFinal) {
                    // A non-final success stores null, which leaves the slot open for a later
                    // callback. A final success stores a marker string, which fails the instanceof
                    // checks below.
                    end[slot] = isFinal ? "final success" : null;
                }

                @Override
                public void onLoadError(ImageView view, String uri, ImageLoader.LoadImageException e) {
                    end[slot] = e;
                }
            }, null);
        }
        // Both loads are started before a single clock advance, so one idle covers both delays.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        TestUtil.waitFor(() -> end[0] != null && end[1] != null);
        // The slot's value serves as the failure message, so a failed check shows which callback
        // arrived instead.
        assertTrue(String.valueOf(end[0]), end[0] instanceof ImageLoader.LoadImageException);
        assertTrue(String.valueOf(end[1]), end[1] instanceof ImageLoader.LoadImageException);
    }
}
