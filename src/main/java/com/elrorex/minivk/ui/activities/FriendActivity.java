/*
 * Shows a friends list for one user: onCreate reads the "uid" extra, inflates a scroll view whose
 * first child holds the rows, then asks VK.Instance for friends.get. The success callback rebuilds
 * that child with one inflated row per friend, showing the name and photo_50 image, and tapping a
 * row opens UserActivity for that friend.
 */
package com.elrorex.minivk.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrorex.minivk.api.VK;
import com.elrorex.minivk.api.json.Friends;
import com.elrorex.minivk.ui.widget.AttachmentImageView;
import com.elrorex.minivkv.R;

public class FriendActivity extends Activity {
	private ScrollView scrollView;
	private ViewGroup mainLayout;
	private int userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing extra gives 0, which requestUpdate treats as no particular user, so no user_id
		// is sent.
		userId = getIntent().getIntExtra("uid", 0);
		scrollView = (ScrollView)getLayoutInflater().inflate(R.layout.list_layout, null);
		mainLayout = (ViewGroup)scrollView.getChildAt(0);
		
		setContentView(scrollView);
		
		requestUpdate();
	}
	
	private void requestUpdate() {
		// The trailing argument fills the %s of the parameter string: empty for uid 0, otherwise
		// "&user_id=" plus the id, e.g. "&user_id=5".
		VK.Instance.request(this, "friends.get", new VK.ObjectResponse<Friends.Root>() {
			@Override
			public void onSuccess(Friends.Root object) {
				// Old rows are cleared before the null check, so a response without data leaves
				// the list empty rather than stale.
				mainLayout.removeAllViews();
				DisplayMetrics metrics = new DisplayMetrics();
				FriendActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				if(object.response == null)
					return;

				for(final Friends.Item item : object.response.items) {
					View v = getLayoutInflater().inflate(R.layout.list_view, null);
					
					((TextView)v.findViewById(R.id.list_name)).setText(item.first_name + " " + item.last_name);
					((AttachmentImageView)v.findViewById(R.id.list_content)).setSource(item.photo_50);
					
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent();
							i.setClass(getApplicationContext(), UserActivity.class);
							i.putExtra("uid", item.id);
							startActivity(i);
						}
					});
					
					mainLayout.addView(v);

					// Each row starts one full screen height above its place and slides down over
					// 650 ms; on a 1920-pixel-tall display it starts at -1920.
					Animation a = new TranslateAnimation(0, 0, -metrics.heightPixels, 0);
					a.setDuration(650);
					v.startAnimation(a);
				}
				
				// The whole list fades in over 250 ms while the rows slide; fill-after keeps it at
				// full opacity once done.
				AlphaAnimation ar = new AlphaAnimation(0.0f, 1.0f);
				ar.setDuration(250);
				ar.setFillEnabled(true);
				ar.setFillAfter(true);
				mainLayout.startAnimation(ar);
			}

			@Override
			public void onError(int errorCode, String msg) {

			}
		}, Friends.Root.class, "&fields=first_name,last_name,online,photo_50%s", userId == 0 ? "" : "&user_id=" + userId);
	}
}
