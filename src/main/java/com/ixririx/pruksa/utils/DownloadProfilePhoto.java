/*
 * Shows a profile photo behind a spinner, falling back to a placeholder chosen by role and gender
 * when there is no usable image. All the work runs on the UI thread. onPreExecute shows the
 * progress bar, hides the photo views, and either starts an asynchronous display through Universal
 * Image Loader or sets a default drawable. doInBackground does nothing, and onPostExecute waits
 * one second before swapping the spinner for the photo views.
 */
package com.ixririx.pruksa.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;

public class DownloadProfilePhoto extends AsyncTask<Void, Void, Void> {
	private String photoUrl;
	private String gender;
	private ProgressBar progressBar;
	private ImageView photoView;
	/**
	 * Optional second view; it is null-checked every time it is shown or hidden.
	 */
	private ImageView secondaryPhotoView;
	/**
	 * Stays empty unless given. An empty type is neither "visitor" nor a guard type, so it gets
	 * the user placeholders.
	 */
	private String userType = "";
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public DownloadProfilePhoto(String url, String gender, ProgressBar progressBar, ImageView imageView) {
		this.photoUrl = url;
		this.gender = gender;
		this.progressBar = progressBar;
		this.photoView = imageView;
	}

	public DownloadProfilePhoto(String url, String gender, ProgressBar progressBar, ImageView imageView, String usertype) {
		this.photoUrl = url;
		this.gender = gender;
		this.userType = usertype;
		this.progressBar = progressBar;
		this.photoView = imageView;
	}

	public DownloadProfilePhoto(String url, String gender, ProgressBar progressBar, ImageView imageView, ImageView secondaryView) {
		this.photoUrl = url;
		this.gender = gender;
		this.progressBar = progressBar;
		this.photoView = imageView;
		secondaryPhotoView = secondaryView;
	}

	public DownloadProfilePhoto(String url, String gender, ProgressBar progressBar, ImageView imageView, ImageView secondaryView, String usertype) {
		this.photoUrl = url;
		this.gender = gender;
		this.userType = usertype;
		this.progressBar = progressBar;
		this.photoView = imageView;
		secondaryPhotoView = secondaryView;
	}


	@Override
	protected Void doInBackground(Void... arg0) {

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// The photo views become visible one second after post-execution, whether or not the image
		// loader has finished.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
				photoView.setVisibility(View.VISIBLE);
				if (secondaryPhotoView != null)
					secondaryPhotoView.setVisibility(View.VISIBLE);
			}
		}, 1000);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressBar.setVisibility(View.VISIBLE);
		photoView.setVisibility(View.GONE);
		if (secondaryPhotoView != null)
			secondaryPhotoView.setVisibility(View.GONE);

		// A visitor with a null gender gets the male visitor default, as an unknown gender does.
		if (gender == null && userType.equals("visitor")) {
			gender = "";
		}

		// Needs a non-empty URL that CommonUtilities reports as an image type; photoUrl itself
		// must not be null.
		if (!photoUrl.equals("") && CommonUtilities.isSupportedFileType(photoUrl,"image")) {

			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.cacheInMemory(true);
			builder.considerExifParams(true);
			builder.cacheOnDisk(true);
			DisplayImageOptions displayImageOptions = builder.build();

			// displayImage loads asynchronously. The check below sets a placeholder if the view
			// has no drawable at this moment, and the loader sets the image once it has loaded.
			imageLoader.displayImage(photoUrl, photoView, displayImageOptions);
			if (photoView.getDrawable() == null) {
				// Placeholder rules: visitors get male or female visitor art, and "SECGUARDHS" or
				// "SECGUARD" get the guard image whatever the gender. Everyone else gets user art.
				// Gender "M" or "F" is matched ignoring case, and any other value gets the male
				// variant.
				if (!userType.equals("visitor")) {
					if (userType.equals("SECGUARDHS") || userType.equals("SECGUARD")) {
						photoView.setImageResource(R.drawable.default_photo_security_guard);
					} else {
						// For a non-visitor, a null gender throws inside this try; the error is
						// logged and no placeholder is set.
						try {
							if (gender.equalsIgnoreCase("M")) {
								photoView.setImageResource(R.drawable.default_photo_male_user);
							} else if (gender.equalsIgnoreCase("F")) {
								photoView.setImageResource(R.drawable.default_photo_female_user);
							} else {
								photoView.setImageResource(R.drawable.default_photo_male_user);
							}
						} catch (Exception e) {
							Log.e("DownloadProfilePhoto", "Error :" + e.getMessage());
						}
					}
				} else {
					if (gender.equalsIgnoreCase("M")) {
						photoView.setImageResource(R.drawable.default_photo_male_visitor);
					} else if (gender.equalsIgnoreCase("F")) {
						photoView.setImageResource(R.drawable.default_photo_female_visitor);
					} else {
						photoView.setImageResource(R.drawable.default_photo_male_visitor);
					}
				}
			}
		} else {
			// Same placeholder rules as above, used when the URL is empty or not an image type, so
			// no load is attempted.
			if (!userType.equals("visitor")) {
				if (userType.equals("SECGUARDHS") || userType.equals("SECGUARD")) {
					photoView.setImageResource(R.drawable.default_photo_security_guard);
				} else {
					try {
						if (gender.equalsIgnoreCase("M")) {
							photoView.setImageResource(R.drawable.default_photo_male_user);
						} else if (gender.equalsIgnoreCase("F")) {
							photoView.setImageResource(R.drawable.default_photo_female_user);
						} else {
							photoView.setImageResource(R.drawable.default_photo_male_user);
						}
					} catch (Exception e) {
						Log.e("DownloadProfilePhoto", "Error :" + e.getMessage());
					}
				}
			} else {
				if (gender.equalsIgnoreCase("M")) {
					photoView.setImageResource(R.drawable.default_photo_male_visitor);
				} else if (gender.equalsIgnoreCase("F")) {
					photoView.setImageResource(R.drawable.default_photo_female_visitor);
				} else {
					photoView.setImageResource(R.drawable.default_photo_male_visitor);
				}
			}

		}
		String TAG = "TAG";
		Log.d(TAG, "DownloadProfilePhoto");
	}
}
