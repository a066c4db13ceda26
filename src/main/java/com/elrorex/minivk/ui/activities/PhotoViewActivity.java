/*
 * Shows a full-screen photo from a list of URLs passed in the "photos" extra and lets the user
 * swipe between them or toggle a 3x zoom. The touch listener drags the image horizontally and, on
 * release, either snaps it back or calls beginAnimation, which moves currentPage and slides the
 * image off before setFromUrl loads the next bitmap. isLoading and the image's attached animation
 * block dragging while a bitmap loads or a slide runs; in zoom mode drags pan the enlarged image
 * instead.
 */
package com.elrorex.minivk.ui.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.elrorex.minivk.api.ImageLoader;
import com.elrorex.minivkv.R;

import java.util.ArrayList;

/**
 * Activity for viewing photos, swiping between the passed ones
 * */
public class PhotoViewActivity extends Activity {
	public static class Description {
		/**
		 * Only this field is filled, from the intent's URL list.
		 */
		public String photoUrl;
		public long date;
		public String owner;
	}

	private ImageView photo;
	private Bitmap prevBitmap;
	private DisplayMetrics metrics;
	private View content;
	private ArrayList<Description> pages;
	private boolean isLoading;
	private boolean isZooming;
	private boolean isDoingGesture;
	private float zoomFactor;
	private float zoomX, zoomY;
	private float startX, startY;
	private int screenWidth;

	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photoview_activity);
		pages = new ArrayList<Description>();

		// The extra must hold at least one URL: the first is shown at once and currentPage starts
		// at 0.
		ArrayList<String> urls = getIntent().getStringArrayListExtra("photos");

		for(String url : urls) {
			Description desc = new Description();
			desc.photoUrl = url;

			pages.add(desc);
		}

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		photo = (ImageView) findViewById(R.id.photoview_image);
		setFromUrl(urls.get(0));
		content = findViewById(R.id.photoview_content);

		photo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(motionEvent.getAction() == MotionEvent.ACTION_MOVE && isLoading == false && photo.getAnimation() == null) {
					// The first move of a gesture only records its starting point; later moves
					// measure from it.
					if(isDoingGesture == false) {
						startX = motionEvent.getX();
						startY = motionEvent.getY();
						isDoingGesture = true;
						return true;
					}

					if(isZooming == false) {
						ViewCompat.setTranslationX(photo, motionEvent.getX() - startX);
					} else {
						// When zoomed, the offset since the previous move event is added to the pan.
						zoomX += motionEvent.getX() - startX;
						zoomY += motionEvent.getY() - startY;
						startX = motionEvent.getX();
						startY = motionEvent.getY();

						updateZoomFactor();
					}
				}

				if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
					isDoingGesture = false;

					if(isZooming == false) {
						float x = ViewCompat.getTranslationX(photo);
						// A drag further than 100 pixels either way turns the page; shorter ones
						// snap back to centre.
						if (Math.abs(x) > 100)
							beginAnimation(x);
						else
							ViewCompat.setTranslationX(photo, 0);
					}
				}

				return true;
			}
		});
	}

	private void beginAnimation(float offsetX) {
		// Dragging right means the previous photo and dragging left the next; at either end of the
		// list the image just snaps back.
		if(offsetX > 0) {
			if(currentPage == 0) {
				ViewCompat.setTranslationX(photo, 0);
				return;
			}

			currentPage--;
		}

		if(offsetX < 0) {
			if (currentPage == pages.size() - 1) {
				ViewCompat.setTranslationX(photo, 0);
				return;
			}

			currentPage++;
		}

		// Slides from where the finger left it to a full screen width in the drag's direction,
		// e.g. from -150 to -1080 on a 1080-pixel-wide screen, then resets and loads the new page.
		int targetX = offsetX < 0 ? -metrics.widthPixels : metrics.widthPixels;
		Animation a = new TranslateAnimation(offsetX, targetX, 0, 0);
		a.setDuration(250);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ViewCompat.setTranslationX(photo, 0);
				setFromUrl(pages.get(currentPage).photoUrl);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		photo.startAnimation(a);
	}

	private void setFromUrl(String url) {
		// Set before the load so drags are ignored until the bitmap is shown; the result is
		// applied through runOnUiThread because it touches views.
		isLoading = true;

		ImageLoader.getBitmapFromCache(this, url, new ImageLoader.CacheCallback() {
			@Override
			public void success(final Bitmap bitmap, Object arg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						photo.setImageBitmap(bitmap);
						isLoading = false;

						AlphaAnimation a = new AlphaAnimation(0, 1);
						a.setDuration(250);

						ViewCompat.setTranslationX(photo, 0);
						photo.startAnimation(a);
					}
				});
			}
		}, null);
	}

	private void updateZoomFactor() {
		ViewCompat.setScaleX(photo, zoomFactor);
		ViewCompat.setScaleY(photo, zoomFactor);

		ViewCompat.setTranslationX(photo, zoomX);
		ViewCompat.setTranslationY(photo, zoomY);
	}

	public void onZoom(View v) {
		isZooming = !isZooming;
		// Each call toggles between 3x and 1x and clears the pan, so zooming out recentres the
		// image.
		zoomFactor = isZooming == true ? 3.0f : 1.0f;
		zoomX = zoomY = 0;

		updateZoomFactor();
	}
}
