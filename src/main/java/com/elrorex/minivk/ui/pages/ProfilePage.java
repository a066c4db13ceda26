/*
 * Shows the signed-in user's profile in the shared layout. The first visit inflates the profile
 * view once, wires its wall, friends and profile buttons, and asks users.get for the user with
 * photo, status, online and city fields. On success the name, status and online text are filled
 * and faded in and the avatar is set. On failure the view is removed so the next visit starts
 * over. currentUser stays null until a reply arrives, so the wall and profile buttons do nothing
 * before then.
 */
package com.elrorex.minivk.ui.pages;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.elrorex.minivk.api.VK;
import com.elrorex.minivk.api.json.User;
import com.elrorex.minivk.ui.activities.FriendActivity;
import com.elrorex.minivk.ui.activities.MainActivity;
import com.elrorex.minivk.ui.activities.UserActivity;
import com.elrorex.minivk.ui.activities.WallActivity;
import com.elrorex.minivk.ui.widget.AttachmentImageView;
import com.elrorex.minivkv.R;

public class ProfilePage extends Page {
    /**
     * Null before the first visit and after a failed request; onNavigatedTo uses this to decide
     * whether to build the view.
     */
    private ViewGroup root; // Inflated contents
    private User.Response currentUser;

    /**
     * Must run after root is inflated, since every handler is found inside it.
     */
    private void attachClickHandlers() {
        root.findViewById(R.id.me_wall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentUser != null) {
                    Intent intent = new Intent();
                    intent.setClass(Activity.getApplicationContext(), WallActivity.class);
                    intent.putExtra("uid", currentUser.id);
                    Activity.startActivity(intent);
                }
            }
        });

        // The friends button needs no loaded user; it always passes uid 0.
        root.findViewById(R.id.me_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Activity.getApplicationContext(), FriendActivity.class);
                intent.putExtra("uid", 0);
                Activity.startActivity(intent);
            }
        });

        root.findViewById(R.id.me_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentUser != null) {
                    Intent intent = new Intent();
                    intent.setClass(Activity.getApplicationContext(), UserActivity.class);
                    intent.putExtra("uid", currentUser.id);
                    Activity.startActivity(intent);
                }
            }
        });
    }

    public ProfilePage(MainActivity activity) {
        super(activity);
    }

    @Override
    public void requestUpdate(Runnable callback) {

    }

    /**
     * Fades a view in over 250 ms and keeps it fully visible afterwards.
     */
    private void viewAnimation(View v) {
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(250);
        alpha.setFillEnabled(true);
        alpha.setFillAfter(true);
        alpha.start();
        v.startAnimation(alpha);
    }

    /**
     * Clears name and status first, so they start empty until the reply arrives.
     */
    private void loadProfileInfo() {
        final AttachmentImageView avatar = root.findViewById(R.id.me_avatar);
        final TextView name = root.findViewById(R.id.me_name);
        final TextView status = root.findViewById(R.id.me_status);
        final TextView online = root.findViewById(R.id.me_status2);

        name.setText("");
        status.setText("");

        VK.Instance.request(Activity, "users.get", new VK.ObjectResponse<User.Root>() {
            @Override
            public void onSuccess(User.Root response) {
                // The first user in the reply becomes currentUser, which enables the wall and
                // profile buttons.
                currentUser = response.response.get(0);

                name.setText(currentUser.first_name + " " + currentUser.last_name);
                status.setText(currentUser.status);
                // Any online value above zero picks the first label; zero picks the second.
                online.setText(currentUser.online > 0 ? "Онлайн" : "Оффлайн");
                viewAnimation(name);
                viewAnimation(status);
                viewAnimation(online);

                avatar.setSource(currentUser.photo_200);
            }

            @Override
            public void onError(int errorCode, String message) {
                // Dropped, so that the next visit inflates and requests the profile again.
                Layout.removeView(root);
                root = null;
            }
        }, User.Root.class, "&fields=photo_200,status,online,city");
    }

    @Override
    public void onNavigatedTo() {
        super.onNavigatedTo();

        // Layout must already be set by attachPage. Inflating, click handlers and the request
        // happen only on the first visit, or again after the request failed.
        if(root == null) {
            root = (ViewGroup)Activity.getLayoutInflater().inflate(R.layout.me_layout, null);
            Layout.addView(root);

            attachClickHandlers();
            loadProfileInfo();
        }

        // Sets the title on every visit, including ones that build nothing.
        Activity.setTitle("Мой профиль");
    }
}
