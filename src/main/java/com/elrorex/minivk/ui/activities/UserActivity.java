/*
 * Shows one user's profile: onCreate reads the "uid" extra, inflates profile_view hidden, and
 * requests users.get. On success the fields are filled and the view is made visible and slid down
 * from one screen height above; on error a network-error notice shows the message. The four button
 * handlers open messaging, wall, friends and groups screens for the same user id.
 */
package com.elrorex.minivk.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.elrorex.minivk.api.VK;
import com.elrorex.minivk.api.json.User;
import com.elrorex.minivk.ui.DialogUtils;
import com.elrorex.minivk.ui.widget.AttachmentImageView;
import com.elrorex.minivkv.R;

public class UserActivity extends Activity {
	private ViewGroup mainView;
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the extra the id defaults to 1.
		userId = getIntent().getIntExtra("uid", 1);
		mainView = (ViewGroup)getLayoutInflater().inflate(R.layout.profile_view, null);
		// Kept hidden until the profile arrives, so empty fields are never shown.
		mainView.setVisibility(View.GONE);

		setContentView(mainView);
		requestInfo();
	}

	public void onWriteMessage(View v) {
		Intent i = new Intent();
		i.setClass(this, DialogActivity.class);
		i.putExtra("uid", userId);
		startActivity(i);
	}

	public void onShowWall(View v) {
		Intent i = new Intent();
		i.setClass(this, WallActivity.class);
		i.putExtra("uid", userId);
		startActivity(i);
	}

	public void onShowFriends(View v) {
		Intent i = new Intent();
		i.setClass(this, FriendActivity.class);
		i.putExtra("uid", userId);
		startActivity(i);
	}

	public void onShowPublics(View v) {
		Intent i = new Intent();
		i.setClass(this, GroupActivity.class);
		i.putExtra("uid", userId);
		startActivity(i);
	}

	private void requestInfo() {
		// user_ids carries the single id, including the default 1 when no extra was given.
		VK.Instance.request(this, "users.get", new VK.ObjectResponse<User.Root>() {
			@Override
			public void onSuccess(final User.Root object) {
				DisplayMetrics metrics = new DisplayMetrics();
				UserActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// Every entry writes into the same views and restarts the slide-in, so with
				// several entries the last one is what remains; the city line falls back to a "not
				// specified" text when city is absent.
				for (final User.Response response : object.response) {
					((TextView) mainView.findViewById(R.id.me_name)).setText(response.first_name + " " + response.last_name);
					((TextView) mainView.findViewById(R.id.me_status)).setText(response.status);
					((TextView) mainView.findViewById(R.id.me_status2)).setText(response.online > 0 ? "Онлайн" : "Оффлайн");
					((AttachmentImageView) mainView.findViewById(R.id.me_avatar)).setSource(response.photo_200);
					((TextView) mainView.findViewById(R.id.me_city)).setText(String.format("Город: %s", response.city != null ? response.city.title : "Не указан"));
					((TextView) mainView.findViewById(R.id.me_birthday)).setText(String.format("День рождения: %s", response.bdate));
					((TextView) mainView.findViewById(R.id.me_phone_number)).setText(String.format("Мобильный телефон: %s", response.mobile_phone));

					// The profile drops from one full screen height above over one second.
					Animation a = new TranslateAnimation(0, 0, -metrics.heightPixels, 0);
					a.setDuration(1000);

					mainView.setVisibility(View.VISIBLE);
					mainView.startAnimation(a);
				}
			}

			@Override
			public void onError(int errorCode, String msg) {
				DialogUtils.showNetworkErrorNotify(UserActivity.this, "Не удалось загрузить профиль: " + msg);
			}
		}, User.Root.class, "&fields=first_name,last_name,online,status,photo_200,city,bdate,contacts&user_ids=" + userId);
	}
}
