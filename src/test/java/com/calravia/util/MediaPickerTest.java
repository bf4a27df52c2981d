/*
 * Runs the avatar flow of FragmentUserInfo inside MainActivity: a click starts a chooser for a
 * result, and a 600x300 PNG is fed back as the picked file. The test then reads the icon's image
 * URI and decodes the JPEG written there to check its 400x400 size.
 */
package com.calravia.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calravia.ui.FragmentUserInfo;
import com.calravia.ui.MainActivity;
import com.huijifen.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import ashy.earl.imageloader.NetworkImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerTest {
    /** The profile's avatar: a picture picked in the gallery is cropped to 400x400, written as JPEG and shown. */
    @Test
    public void pickedImageIsWrittenAndShown() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentUserInfo f = new FragmentUserInfo();
        // The fragment's view exists only after the main looper has run the transaction.
        a.jumpNewFragment(f, null);
        ShadowLooper.idleMainLooper();
        f.getView().findViewById(R.id.imageContent).performClick();
        ShadowActivity sa = shadowOf(a);
        // receiveResult below matches this same intent to find the request code the fragment used.
        Intent request = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());

        File picked = new File(a.getCacheDir(), "picked.png");
        // A 2:1 picture, so a 400x400 result shows it was made square, not copied as it was.
        Bitmap wide = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        sa.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The result is handled at once: the URI is read without idling the looper.
        String uri = ((NetworkImageView) f.getView().findViewById(R.id.icon)).getImageUri();
        assertTrue(uri, uri.startsWith("file://") && uri.endsWith(".jpg"));
        Bitmap written;
        try (FileInputStream in = new FileInputStream(uri.substring("file://".length()))) {
            written = BitmapFactory.decodeStream(in);
        }
        assertEquals(400, written.getWidth());
        assertEquals(400, written.getHeight());

        // Another activity's result is not the picker's: the icon stays.
        f.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(uri, ((NetworkImageView) f.getView().findViewById(R.id.icon)).getImageUri());
    }
}
