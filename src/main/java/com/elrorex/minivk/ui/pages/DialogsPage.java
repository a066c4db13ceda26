/*
 * Messages page that loads up to 50 conversations, shows one row per user conversation with name,
 * last message text and avatar, and opens DialogActivity for the tapped row. onNavigatedTo
 * triggers the load, requestUpdate builds the rows and puts the unread total in the page title,
 * and inflateDialog builds each row. The two share hasContent, so the list loads once per page
 * unless a load fails.
 */
package com.elrorex.minivk.ui.pages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrorex.minivk.api.ImageLoader;
import com.elrorex.minivk.api.VK;
import com.elrorex.minivk.api.json.Conversations;
import com.elrorex.minivk.ui.activities.DialogActivity;
import com.elrorex.minivk.ui.activities.MainActivity;
import com.elrorex.minivkv.R;

public class DialogsPage extends Page {
    private boolean hasContent;

    /**
     * Appends a row to layout and returns it; pid becomes the "uid" extra that DialogActivity
     * receives.
     */
    private View inflateDialog(ViewGroup layout, final int pid, String name, String lastMessage, String url) {
        final LinearLayout dialog = (LinearLayout) Activity.getLayoutInflater().inflate(R.layout.dialog_view, null);
        ((TextView)dialog.findViewById(R.id.dialog_title)).setText(name);
        ((TextView)dialog.findViewById(R.id.dialog_lastmsg)).setText(lastMessage);

        // The avatar loads later; when it arrives it is set on the UI thread and fades in over 250
        // ms.
        ImageLoader.getBitmapFromCache(Activity, url, new ImageLoader.CacheCallback() {
            @Override
            public void success(final Bitmap b, Object userData) {
                Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ImageView avatar = (ImageView)dialog.findViewById(R.id.dialog_avatar);
                        avatar.setImageBitmap(b);

                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(250);

                        avatar.startAnimation(anim);
                    }
                });
            }
        }, null);

        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(Activity, DialogActivity.class);
                i.putExtra("uid", pid);
                Activity.startActivity(i);
            }
        });

        layout.addView(dialog);

        return dialog;
    }

    public DialogsPage(MainActivity activity) {
        super(activity);
    }

    /**
     * Linear search of the reply's profiles; returns null when no profile has the id.
     */
    private Conversations.Profile findProfileById(Conversations.Root response, int id) {
        for (Conversations.Profile profile : response.response.profiles) {
            if (profile.id == id)
                return profile;
        }

        return null;
    }

    private void requestUpdate() {
        // extended=1 asks for the profiles list that findProfileById searches.
        VK.Instance.request(Activity, "messages.getConversations", new VK.ObjectResponse<Conversations.Root>() {
            @Override
            public void onSuccess(Conversations.Root resp) {
                int cDialog = 0;
                int unreadTotal = 0;

                for (Conversations.Item item : resp.response.items) {
                    // Only user conversations are shown
                    if (item.conversation.peer.type.equals("user")) {
                        Conversations.Profile p = findProfileById(resp, item.conversation.peer.id);
                        View view = inflateDialog(Layout, p.id, p.first_name + " " + p.last_name, item.last_message.text, p.photo_100);

                        DisplayMetrics metrics = new DisplayMetrics();
                        Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        // Rows slide in from one screen width to the left, and each later row
                        // takes 150 ms longer: 650, 800, 950 ms and so on.
                        TranslateAnimation ta = new TranslateAnimation(-metrics.widthPixels, 0, 0, 0);
                        ta.setDuration(150 * cDialog + 650);
                        view.startAnimation(ta);

                        // Unread rows get a distinct background, and their counts add up for the
                        // title, e.g. counts 2 and 3 give "Сообщения (новых 5)".
                        if (item.conversation.unread_count > 0) {
                            view.setBackgroundResource(R.drawable.msg_bg_unread);
                            unreadTotal += item.conversation.unread_count;
                        }

                        cDialog++;
                    }
                }

                String title;

                if (unreadTotal > 0)
                    title = String.format("Сообщения (новых %d)", unreadTotal);
                else
                    title = "Сообщения";

                Activity.setTitle(title);
            }

            @Override
            public void onError(int code, String msg) {
                // Nothing was added, so the next visit may load the list.
                hasContent = false;
            }
        }, Conversations.Root.class, "&count=50&extended=1");
    }

    @Override
    public void onNavigatedTo() {
        super.onNavigatedTo();

        // The list is only ever appended to, so loading once avoids duplicate rows; a failed
        // load is tried again on the next visit.
        if (!hasContent) {
            requestUpdate();
            // Set before the reply arrives, so a visit while the request is still pending does not
            // start a second load.
            hasContent = true;
        }
    }

    @Override
    public void requestUpdate(Runnable onFinish) {

    }
}
