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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkImageViewTest {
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
        assertSame("served from memory, no new load", mLoaded[0], mLoaded[1]);
        assertSame(mLoaded[0], ((BitmapDrawable) second.getDrawable()).getBitmap());
    }
}
