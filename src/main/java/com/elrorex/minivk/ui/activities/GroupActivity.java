/*
 * Lists the groups of one user: onCreate reads the "uid" extra, inflates a scroll view and
 * requests groups.get from VK.Instance. The success callback refills the scroll view's first child
 * with one row per group, showing its name and photo_50 image, and each row opens WallActivity for
 * that group.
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
import com.elrorex.minivk.api.json.Groups;
import com.elrorex.minivk.ui.widget.AttachmentImageView;
import com.elrorex.minivkv.R;

public class GroupActivity extends Activity {
	private ScrollView scrollView;
	private ViewGroup mainLayout;
	private int userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 0 when the extra is absent; then no user_id is appended to the request.
		userId = getIntent().getIntExtra("uid", 0);
		scrollView = (ScrollView)getLayoutInflater().inflate(R.layout.list_layout, null);
		mainLayout = (ViewGroup)scrollView.getChildAt(0);
		
		setContentView(scrollView);
		requestUpdate();
	}
	
	private void requestUpdate() {
		// The %s in "&extended=1%s" takes the final argument, e.g. "&user_id=7" for uid 7, or
		// nothing for 0.
		VK.Instance.request(this, "groups.get", new VK.ObjectResponse<Groups.Root>() {
			@Override
			public void onSuccess(Groups.Root object) {
				// Clearing first means a reload never duplicates rows, and a null response leaves
				// an empty list.
				mainLayout.removeAllViews();
				DisplayMetrics metrics = new DisplayMetrics();
				GroupActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				if(object.response == null)
					return;

				for(final Groups.Item item : object.response.items) {
					View v = getLayoutInflater().inflate(R.layout.list_view, null);
					
					((TextView)v.findViewById(R.id.list_name)).setText(item.name);
					((AttachmentImageView)v.findViewById(R.id.list_content)).setSource(item.photo_50);
					
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent();
							i.setClass(getApplicationContext(), WallActivity.class);
							// The group id goes to WallActivity negated, so group 42 is opened
							// with uid -42.
							i.putExtra("uid", -item.id);
							startActivity(i);
						}
					});
					
					mainLayout.addView(v);

					// Rows drop in from one screen height above over 650 ms while the container
					// fades in over 250 ms and stays opaque.
					Animation a = new TranslateAnimation(0, 0, -metrics.heightPixels, 0);
					a.setDuration(650);
					v.startAnimation(a);
				}
				
				AlphaAnimation ar = new AlphaAnimation(0.0f, 1.0f);
				ar.setDuration(250);
				ar.setFillEnabled(true);
				ar.setFillAfter(true);
				mainLayout.startAnimation(ar);
			}

			@Override
			public void onError(int errorCode, String msg) {

			}
		}, Groups.Root.class, "&extended=1%s", userId == 0 ? "" : "&user_id=" + userId);
	}
}
