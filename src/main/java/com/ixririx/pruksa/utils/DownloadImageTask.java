/*
 * Loads one image URL synchronously through Universal Image Loader on a background thread, using
 * memory and disk caching and EXIF orientation. On the UI thread it then sets the bitmap on the
 * given ImageView. Only urls[0] is read.
 */
package com.ixririx.pruksa.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	ImageView imageView;


	public DownloadImageTask(ImageView imageView) {
		this.imageView = imageView;
	}

	Bitmap image = null;

	@Override
	protected Bitmap doInBackground(String... urls) {

		String urlDisplay = urls[0];
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		DisplayImageOptions displayImageOptions = builder.build();
		image = imageLoader.loadImageSync(urlDisplay,  displayImageOptions);

		return image;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A null bitmap from a failed load leaves the view's current image in place.
		if (image != null) {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			result.compress(
					Bitmap.CompressFormat.JPEG, 50, bs);
			imageView.setImageBitmap(result);
		}
	}
}
