/*
 * Shows one owner's wall as pages of ten posts in a scrolling list, and turns horizontal drags on
 * the list into page changes. onCreate inflates the list, attaches the drag detector to its inner
 * container and loads the first page. Every page change goes through requestUpdate, which asks for
 * wall.get at the current offset and rebuilds the container from the reply. inflatePost turns one
 * post into a row, looking up its author name and avatar in the reply's profiles and groups. The
 * gesture handler and the request callbacks share currOffset and isBusy, and isBusy stops drags
 * from starting a new request while one is pending.
 */
package com.elrorex.minivk.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrorex.minivk.api.ImageLoader;
import com.elrorex.minivk.api.VK;
import com.elrorex.minivk.api.json.NewsFeed;
import com.elrorex.minivk.ui.DialogUtils;
import com.elrorex.minivk.ui.widget.AttachmentImageView;
import com.elrorex.minivkv.R;

import java.util.ArrayList;

public class WallActivity extends Activity {
    /**
     * Inner container of the scroll view: posts are added to it and cleared from it, and it
     * receives the drag listener.
     */
    private ViewGroup mainLayout;
    private ScrollView scrollView;

    /**
     * Wall owner taken from the "uid" extra, or 0 when the extra is absent; it is sent as
     * owner_id.
     */
    private int userId;
    /**
     * Number of posts to skip, moved in steps of 10 to match count=10 in the request; it cannot go
     * below 0 because a backward step needs at least 10.
     */
    private int currOffset;
    /**
     * True from the start of requestUpdate until its reply or error arrives.
     */
    private boolean isBusy;

    /**
     * Turns horizontal drags on the given view into page changes; only onDown and onScroll claim
     * events, while taps, long presses and flings pass through.
     */
    private void attachPaginator(View view) {
        final GestureDetector paginatorGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the down event is what makes the list receive the moves that follow.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // onScroll fires many times during one drag and distanceX is the movement since
                // the previous event, so the 20-pixel threshold needs a fast enough drag; once a
                // request starts, isBusy makes the rest of the drag be ignored.
                if (Math.abs(distanceX) > 20 && !isBusy) {
                    // GestureDetector reports distance as the previous position minus the current
                    // one, so a negative value is a drag to the right, which goes back ten posts.
                    if (distanceX < 0) {
                        // At offsets 0 to 9 the offset stays as it is, but the page is still
                        // reloaded.
                        if (currOffset >= 10) {
                            currOffset -= 10;
                        }

                        requestUpdate();
                    }

                    // A drag to the left skips ten more posts, e.g. offset 20 becomes 30; no upper
                    // bound is checked here.
                    if (distanceX > 0) {
                        currOffset += 10;

                        requestUpdate();
                    }

                    return true;
                }

                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        // Every touch on the view goes to the detector, and its result decides whether the view
        // consumes the event.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return paginatorGestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userId = getIntent().getIntExtra("uid", 0);
        // The layout's root is the ScrollView, and its first child holds the posts.
        scrollView = (ScrollView)getLayoutInflater().inflate(R.layout.list_layout, null);
        mainLayout = (ViewGroup)scrollView.getChildAt(0);

        this.setContentView(scrollView);

        attachPaginator(mainLayout);
        requestUpdate();
    }

    /**
     * Negative source ids denote groups and are matched by their absolute value, e.g. -42 finds
     * group 42; other ids are matched against profiles. Returns "Unknown" when neither list holds
     * the id.
     */
    private String getFeedAuthor(NewsFeed.Root root, int sourceId) {
        if (sourceId < 0) {
            for (NewsFeed.Group g : root.response.groups) {
                if (g.id == -sourceId)
                    return g.name;
            }
        } else {
            for (NewsFeed.Profile p : root.response.profiles) {
                if (p.id == sourceId)
                    return p.first_name + " " + p.last_name;
            }
        }

        return "Unknown";
    }

    /**
     * Same lookup as getFeedAuthor, but it returns the photo_50 field and falls back to the same
     * "Unknown" string.
     */
    private String getFeedAvatar(NewsFeed.Root root, int sourceId) {
        if (sourceId < 0) {
            for (NewsFeed.Group g : root.response.groups) {
                if (g.id == -sourceId)
                    return g.photo_50;
            }
        } else {
            for (NewsFeed.Profile p : root.response.profiles) {
                if (p.id == sourceId)
                    return p.photo_50;
            }
        }

        return "Unknown";
    }

    private void setPreview(AttachmentImageView view, String url) {
        view.setSource(url);
    }

    /**
     * Builds one post row, fills in author, time, avatar, preview, text and likes, appends it to
     * mainLayout and returns it so the caller can animate it.
     */
    private View inflatePost(NewsFeed.Root root, NewsFeed.Item item) {
        final ViewGroup view = (ViewGroup)getLayoutInflater().inflate(R.layout.feed_view, null);
        AttachmentImageView preview0 = (AttachmentImageView) view.findViewById(R.id.feed_preview0);
        ((TextView)view.findViewById(R.id.feed_author)).setText(getFeedAuthor(root, item.owner_id));
        ((TextView)view.findViewById(R.id.feed_time)).setText(DateFormat.format("dd.MM.yyyy HH:mm", item.date * 1000L));

        // The avatar arrives later through a callback, so the row is shown first and its avatar is
        // filled in afterwards.
        ImageLoader.getBitmapFromCache(this, getFeedAvatar(root, item.owner_id), new ImageLoader.CacheCallback() {
            @Override
            public void success(final Bitmap b, Object userData) {
                // The image view is changed inside runOnUiThread, since Android views may only be
                // touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(view.getParent() == null) // View isn't parented anymore
                            return;

                        ImageView preview = (ImageView)view.findViewById(R.id.feed_avatar);
                        preview.setImageBitmap(b);
                    }
                });
            }
        }, null);

        // Only photo attachments set anyPreview; video frames do not, so a photo later in the list
        // still replaces them.
        boolean anyPreview = false;
        if (item.video != null) {
            // Uses the last entry of the first video's first_frame list.
            setPreview(preview0, item.video.items.get(0).first_frame.get(item.video.items.get(0).first_frame.size() - 1).url);
        }

        if (item.attachments != null) {
            // A single list is captured by every click listener below and is filled before any
            // click, so a tap opens all photos of the post.
            ArrayList<String> attachedPhotos = new ArrayList<>();

            for (NewsFeed.Attachment a : item.attachments) {
                if (a.photo != null && a.photo.sizes != null) {
                    // The last entry of the size list is used both as the preview and as the
                    // viewer url.
                    String url = a.photo.sizes.get(a.photo.sizes.size() - 1).url;

                    if (!anyPreview) {
                        setPreview(preview0, url);
                        anyPreview = true;
                    }

                    attachedPhotos.add(url);
                    // The listener is set again for each photo; each one captures the same list,
                    // so the listener installed last behaves like the others.
                    preview0.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setClass(getApplicationContext(), PhotoViewActivity.class);
                            i.putStringArrayListExtra("photos", attachedPhotos);
                            startActivity(i);
                        }
                    });
                }

                if (a.video != null && a.video.first_frame != null && !anyPreview) {
                    setPreview(preview0, a.video.first_frame.get(a.video.first_frame.size() - 1).url);
                }
            }
        }

        // Null or empty text hides the text view instead of leaving a blank line.
        if (item.text != null && item.text.length() > 0) {
            ((TextView)view.findViewById(R.id.feed_text)).setText(item.text);
        } else {
            view.findViewById(R.id.feed_text).setVisibility(View.GONE);
        }

        if (item.likes != null) {
            ((TextView)view.findViewById(R.id.feed_likes)).setText(String.valueOf(item.likes.count));
        }

        // The row is added here, so callers must not add the returned view again.
        mainLayout.addView(view);

        return view;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Loads the page at currOffset: ten posts of owner userId, with extended=1 so the reply
     * carries the profiles and groups read by getFeedAuthor and getFeedAvatar.
     */
    private void requestUpdate() {
        // Cleared when the reply arrives, so swipes do nothing until then.
        isBusy = true;

        VK.Instance.request(this, "wall.get", new VK.ObjectResponse<NewsFeed.Root>() {
            @Override
            public void onSuccess(NewsFeed.Root resp) {
                // Old posts are removed only after the new page arrives, so a failed load leaves
                // the current page on screen.
                mainLayout.removeAllViews();

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                for (NewsFeed.Item item : resp.response.items) {
                    View postView = inflatePost(resp, item);

                    // Each post starts one screen height above its place and slides down over 650
                    // ms.
                    TranslateAnimation ta = new TranslateAnimation(0, 0, -metrics.heightPixels, 0);
                    ta.setDuration(650);
                    postView.startAnimation(ta);
                }

                AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
                aa.setDuration(250);
                // Fill-after keeps the container at full opacity once the 250 ms fade ends.
                aa.setFillEnabled(true);
                aa.setFillAfter(true);

                mainLayout.startAnimation(aa);
                isBusy = false;
            }

            @Override
            public void onError(int code, String msg) {
                // currOffset keeps the value set by the drag, so the next drag moves on from there
                // even though the page shown did not change.
                DialogUtils.showNetworkErrorNotify(WallActivity.this, "Не удалось загрузить записи: " + msg);
                isBusy = false;
            }
        }, NewsFeed.Root.class, "&count=10&offset=" + currOffset + "&owner_id=" + userId + "&extended=1");
    }
}
