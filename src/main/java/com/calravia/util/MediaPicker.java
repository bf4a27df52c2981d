/*
 * Runs one picture pick from start to finish. startPick stores the output path and launches the
 * gallery, the camera, or a chooser holding both. The host then passes its result to
 * handlePhotoActivityResult, which reads the bitmap, crops it when crop is on, writes it as JPEG,
 * and calls the listener exactly once with onPicked or onCancel. The crop settings and output path
 * are fields read only when the result arrives, so they must be set before the pick starts.
 */
package com.calravia.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture from the gallery or the camera, optionally crops it to a fixed size, and writes
 * it as JPEG to the path given to startPick. The host forwards its results to
 * handlePhotoActivityResult.
 */
public class MediaPicker {
	/**
	 * Pick types for startPick. TYPE_ALL offers the gallery and the camera in one chooser.
	 */
	public static final int TYPE_GALLERY = 1;
	public static final int TYPE_CAMERA = 2;
	/**
	 * Equals 3. startPick treats any value other than 1 or 2 the same way and opens the chooser.
	 */
	public static final int TYPE_ALL = TYPE_GALLERY | TYPE_CAMERA;

	private final Activity mActivity;
	private final PickListener mListener;
	/**
	 * The picker's own request codes are mRequestCode and mRequestCode + 1 (camera).
	 */
	private final int mRequestCode;
	private boolean mIsCrop;
	private int mCropWidth;
	private int mCropHeight;
	private String mOutPath;

	public MediaPicker(Activity activity, PickListener listener, int requestCode) {
		mActivity = activity;
		mListener = listener;
		mRequestCode = requestCode;
	}

	/**
	 * Starts the picking activity. Fragments override this to start it themselves, so the result
	 * comes back to the fragment.
	 */
	public void startPhotoActivity(Intent intent, int requestCode) {
		mActivity.startActivityForResult(intent, requestCode);
	}

	/**
	 * With crop on, the picture is cut to the width:height ratio around its center and scaled to
	 * width x height pixels.
	 */
	public void setIsCrop(boolean isCrop, int width, int height) {
		mIsCrop = isCrop;
		mCropWidth = width;
		mCropHeight = height;
	}

	public void startPick(int type, String outPath) {
		mOutPath = outPath;
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
		gallery.setType("image/*");
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (type == TYPE_CAMERA) {
			startPhotoActivity(camera, mRequestCode + 1);
		} else if (type == TYPE_GALLERY) {
			startPhotoActivity(gallery, mRequestCode);
		} else {
			Intent chooser = Intent.createChooser(gallery, null);
			// EXTRA_INITIAL_INTENTS adds the camera as an extra choice beside the gallery apps.
			// Either pick returns under mRequestCode, and readBitmap tells them apart by whether
			// the result carries a Uri.
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
			startPhotoActivity(chooser, mRequestCode);
		}
	}

	/**
	 * Returns false for request codes that are not the picker's, leaving them to the caller. A
	 * result that is not OK or carries no picture ends in onCancel.
	 */
	public boolean handlePhotoActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode && requestCode != mRequestCode + 1) {
			return false;
		}
		Bitmap bitmap = resultCode == Activity.RESULT_OK ? readBitmap(data) : null;
		if (bitmap != null && mIsCrop) {
			bitmap = crop(bitmap, mCropWidth, mCropHeight);
		}
		// onPicked is always given true for isImage. A JPEG write that fails also ends in
		// onCancel, so the listener never sees a path that wasn't written.
		if (bitmap != null && writeJpeg(bitmap, mOutPath)) {
			mListener.onPicked(true, mOutPath);
		} else {
			mListener.onCancel();
		}
		return true;
	}

	/**
	 * A content or file Uri (gallery) is decoded; without one, the camera's "data" thumbnail is
	 * used.
	 */
	private Bitmap readBitmap(Intent data) {
		if (data == null) {
			return null;
		}
		Uri uri = data.getData();
		if (uri == null) {
			Object thumb = data.getExtras() == null ? null : data.getExtras().get("data");
			return thumb instanceof Bitmap ? (Bitmap) thumb : null;
		}
		InputStream in = null;
		try {
			in = mActivity.getContentResolver().openInputStream(uri);
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	private static Bitmap crop(Bitmap src, int width, int height) {
		int w = src.getWidth();
		int h = src.getHeight();
		// The largest centered part with the target ratio.
		int cw = Math.min(w, h * width / height);
		int ch = Math.min(h, w * height / width);
		// Example: a 400x300 picture with a 100x100 target gives cw = min(400, 300*100/100) = 300
		// and ch = min(300, 400*100/100) = 300, so a 300x300 part is cut from (50, 0) and scaled
		// to 100x100. Math.max keeps each side at least 1, because integer division can round one
		// to 0: a 2-pixel-wide picture with a 3:1 target gives ch = 2*1/3 = 0.
		Bitmap part = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
		return Bitmap.createScaledBitmap(part, width, height, true);
	}

	private static boolean writeJpeg(Bitmap bitmap, String path) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// Quality is 90 out of 100. compress returns false when it can't write, and
			// handlePhotoActivityResult turns that into onCancel.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Close errors are ignored, because the read or write result has already been decided by then.
	 */
	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}

	public interface PickListener {
		void onCancel();

		void onPicked(boolean isImage, String path);
	}
}
