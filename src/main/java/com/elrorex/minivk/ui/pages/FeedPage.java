/*
 * Shows a paged newsfeed inside the layout given by attachPage. A horizontal drag on that layout
 * goes through a gesture detector, which asks for the previous or the next page. loadFeed then
 * fetches that page with newsfeed.get and rebuilds the layout from the reply. Each page is
 * requested with a cursor kept in feedPages under its page number, and a new cursor is added
 * whenever the last known page loads. inflatePost builds one card for each post that passes the ad
 * and word filter, taking the author name and avatar from the groups and profiles of the same
 * reply. isBusy stops swipes and loads from overlapping while a request runs.
 */
package com.elrorex.minivk.ui.pages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrorex.minivk.api.ImageLoader;
import com.elrorex.minivk.api.VK;
import com.elrorex.minivk.api.json.NewsFeed;
import com.elrorex.minivk.ui.activities.MainActivity;
import com.elrorex.minivk.ui.activities.PhotoViewActivity;
import com.elrorex.minivk.ui.activities.WallActivity;
import com.elrorex.minivk.ui.widget.AttachmentImageView;
import com.elrorex.minivkv.R;

import java.util.ArrayList;

public class FeedPage extends Page {
    /**
     * Cursors sent as start_from, indexed by page number; entry 0 is the empty string used for the
     * first page. After pages 0 and 1 load, it holds the empty string plus two reply cursors, so
     * going back to 0 and forward again reuses the stored cursor for page 1 and adds nothing.
     */
    private ArrayList<String> feedPages = new ArrayList<>();
    /**
     * Index of the page now shown; only the success handler of loadFeed changes it.
     */
    private int currPage;

    private GestureDetector paginatorGestureDetector;
    private ViewGroup paginatorView;
    private boolean hasContent;

    /**
     * Set while a newsfeed request is in flight. Swipes and further loads are ignored until
     * the reply clears it.
     */
    private boolean isBusy;

    private String nextFeed;

    /**
     * Lower-case words; isInBlacklist hides a post whose lower-cased text contains any of them.
     */
    static String[] blackListWords = new String[] {
        "призыванет",
        "займ",
        "zaym",
        "узнай"
    };

    /**
     * Builds the detector that turns sideways drags on the layout into page changes; the
     * constructor calls this, and attachPage routes the layout's touches to the detector.
     */
    private void attachPaginator() {
        paginatorGestureDetector = new GestureDetector(Activity, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the down event is what makes the layout receive the moves that follow.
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
                // distanceX is the previous x minus the current x, so a finger moving left gives a
                // positive value and goes forward, and moving right goes back. A step of 25 to the
                // left loads currPage + 1, while a step under 20 in either direction, or any step
                // while a load runs, is not consumed.
                if(Math.abs(distanceX) > 20 && !isBusy) {
                    if(distanceX < 0)
                        goBack();

                    if(distanceX > 0)
                        goForward();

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
    }

    public FeedPage(MainActivity activity) {
        super(activity);

        // Seeds the cursor list so that page 0 is requested with an empty start_from.
        feedPages.add("");
        currPage = 0;

        attachPaginator();
    }

    @Override
    public void attachPage(ScrollView scrollView, LinearLayout layout) {
        super.attachPage(scrollView, layout);

        // Every touch on the layout passes through the detector, and its return value decides
        // whether the touch is consumed.
        Layout.setOnTouchListener((v, event) -> paginatorGestureDetector.onTouchEvent(event));
    }

    @Override
    public void requestUpdate(Runnable callback) {

    }

    /**
     * Negative source ids name groups and are matched against the group id with the sign flipped,
     * so source -42 matches group 42. Positive ids are looked up among the profiles, and Unknown
     * is returned when the reply holds no match.
     */
    private String getFeedAuthor(NewsFeed.Root root, int sourceId) {
        if(sourceId < 0) {
            for(NewsFeed.Group grp : root.response.groups)
                if(grp.id == -sourceId) return grp.name;
        }
        else {
            for(NewsFeed.Profile f : root.response.profiles)
                if(f.id == sourceId)
                    return f.first_name + " " + f.last_name;
        }

        return "Unknown";
    }

    /**
     * Same lookup as getFeedAuthor, but returns the photo_50 field of the matching group or
     * profile.
     */
    private String getFeedAvatar(NewsFeed.Root root, int sourceId) {
        if(sourceId < 0) {
            for(NewsFeed.Group grp : root.response.groups)
                if(grp.id == -sourceId) return grp.photo_50;
        }
        else {
            for(NewsFeed.Profile f : root.response.profiles)
                if(f.id == sourceId)
                    return f.photo_50;
        }

        return "Unknown";
    }

    /**
     * A post is hidden if marked_as_ads is above zero or if its lower-cased text contains a listed
     * word. A post with null text passes the word check.
     */
    private boolean isInBlacklist(NewsFeed.Item item) {
        if(item.marked_as_ads > 0)
            return true;

        // Blacklist
        for(String word : blackListWords) {
            if (item.text != null && item.text.toLowerCase().contains(word))
                return true;
        }

        return false;
    }

    private void setPreview(AttachmentImageView previewImg, String url) {
        previewImg.setSource(url);
    }

    /**
     * Inflates one card, fills in author, time, avatar, preview, text and like count, adds it to
     * Layout and returns it so the caller can animate it. The avatar comes through an asynchronous
     * cache callback, so it can appear after the card is shown.
     */
    private View inflatePost(NewsFeed.Root root, NewsFeed.Item item) {
        ViewGroup cellView = (ViewGroup)Activity.getLayoutInflater().inflate(R.layout.feed_view, null);
        // Tapping the author block opens the wall for the post's owner_id.
        cellView.findViewById(R.id.feed_author_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Activity.getApplicationContext(), WallActivity.class);
                intent.putExtra("uid", item.owner_id);
                Activity.startActivity(intent);
            }
        });
        // One preview widget serves the whole post. The time below is date in seconds times 1000L,
        // so the product is computed in long milliseconds for DateFormat.
        AttachmentImageView preview = (AttachmentImageView)cellView.findViewById(R.id.feed_preview0);

        ((TextView)cellView.findViewById(R.id.feed_author)).setText(getFeedAuthor(root, item.source_id));
        ((TextView)cellView.findViewById(R.id.feed_time)).setText(DateFormat.format("dd.MM.yyyy HH:mm", item.date * 1000L));


        ImageLoader.getBitmapFromCache(Activity, getFeedAvatar(root, item.source_id), new ImageLoader.CacheCallback() {
            @Override
            public void success(Bitmap loadedImage, Object userData) {
                // The view update is posted to the UI thread rather than done inside the cache
                // callback.
                Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A later page load may have removed this card before the image arrived;
                        // only a card still attached gets the bitmap.
                        if(cellView.getParent() != null)
                            ((ImageView)cellView.findViewById(R.id.feed_avatar)).setImageBitmap(loadedImage);
                    }
                });
            }
        }, null);

        // Counts only attachment previews, so a photo attachment still replaces a preview set from
        // the post-level video.
        boolean isPreviewSet = false;

        // Uses the last first_frame entry of the first video.
        if(item.video != null)
            setPreview(preview, item.video.items.get(0).first_frame.get(item.video.items.get(0).first_frame.size() - 1).url);

        if(item.attachments != null) {
            // Collects every photo url of the post. Each listener set below holds this same list,
            // so whichever one stays opens the viewer with all the post's photos.
            ArrayList<String> attachedPhotos = new ArrayList<>();

            for(NewsFeed.Attachment att : item.attachments) {
                if(att.photo != null && att.photo.sizes != null) {
                    // The third-last size entry is used both for the preview and for the viewer.
                    String src = att.photo.sizes.get(att.photo.sizes.size() - 3).url;

                    if(!isPreviewSet) {
                        setPreview(preview, src);
                        isPreviewSet = true;
                    }

                    attachedPhotos.add(src);

                    preview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(Activity.getApplicationContext(), PhotoViewActivity.class);
                            intent.putStringArrayListExtra("photos", attachedPhotos);
                            Activity.startActivity(intent);
                        }
                    });
                }

                // A video attachment sets the preview only while no photo has set it.
                if(att.video != null && att.video.first_frame != null && !isPreviewSet)
                    setPreview(preview, att.video.first_frame.get(att.video.first_frame.size() - 3).url);
            }
        }

        // Missing or empty text hides the text view instead of showing it empty.
        if(item.text != null && item.text.length() > 0)
            ((TextView)cellView.findViewById(R.id.feed_text)).setText(item.text);
        else
            cellView.findViewById(R.id.feed_text).setVisibility(View.GONE);

        if(item.likes != null)
            ((TextView)cellView.findViewById(R.id.feed_likes)).setText(String.valueOf(item.likes.count));

        // The card is added here, so the caller uses the returned view only for its fade-in.
        Layout.addView(cellView);
        Layout.invalidate();
        Layout.requestLayout();

        Log.i("TAGTAG", "inflatePost: Inflated");

        return cellView;
    }

    /**
     * Stays on page 0 when there is nothing earlier. currPage changes only once the page loads.
     */
    private void goBack() {
        if(currPage - 1 >= 0) {
            loadFeed(currPage - 1);
        }
    }

    /**
     * Reads the stored cursor for currPage + 1 through loadFeed.
     */
    private void goForward() {
        loadFeed(currPage + 1);
    }

    /**
     * Returns at once while another request runs. Otherwise it fades the layout out, marks the
     * page busy and sends newsfeed.get. On success the layout is cleared, scrolled to the top and
     * refilled. On error the fade-out is undone.
     */
    public void loadFeed(final int pageId) {
        if(isBusy)
            return;

        // Fade-out over 250 ms; fill-after keeps the layout transparent until the success fade-in
        // or clearAnimation in onError replaces it.
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(250);
        alpha.setFillEnabled(true);
        alpha.setFillAfter(true);
        alpha.start();
        Layout.startAnimation(alpha);

        isBusy = true;

        // Ten items per request; start_from carries the cursor stored for pageId, which feedPages
        // must already hold.
        VK.Instance.request(Activity, "newsfeed.get",
                new VK.ObjectResponse<NewsFeed.Root>() {
                    @Override
                    public void onSuccess(NewsFeed.Root root) {
                        // Removes the previous page's cards before any new one is added.
                        Layout.removeAllViews();
                        ScrollView.scrollTo(0, 0);
                        DisplayMetrics metrics = new DisplayMetrics();
                        Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        for(NewsFeed.Item item : root.response.items) {
                            if (isInBlacklist(item))
                                continue;

                            // Only items of type post are shown; every other item type is skipped.
                            if(!item.type.equals("post"))
                                continue;

                            View cellView = inflatePost(root, item);

                            // Fade in animation
                            AlphaAnimation alpha = new AlphaAnimation(0, 1);
                            // Each card fades in over 650 ms, on top of the 250 ms fade-in of the
                            // whole layout below.
                            alpha.setDuration(650);
                            cellView.startAnimation(alpha);
                        }

                        // Remember the cursor of the next page when this was the last known one
                        if(pageId == feedPages.size() - 1)
                            feedPages.add(root.response.next_from);

                        // Set only here, so a failed load leaves the page index unchanged.
                        currPage = pageId;

                        AlphaAnimation alpha = new AlphaAnimation(0, 1);
                        alpha.setDuration(250);
                        alpha.setFillEnabled(true);
                        alpha.setFillAfter(true);
                        alpha.start();
                        Layout.startAnimation(alpha);

                        isBusy = false;
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // The shown page stays: the fade-out is undone and swipes work again. If no
                        // page has loaded yet, the next visit asks for page 0 again.
                        Layout.clearAnimation();
                        hasContent = feedPages.size() > 1;
                        isBusy = false;
                    }
                },
                NewsFeed.Root.class,
                "&count=10&start_from=" + feedPages.get(pageId));
    }

    @Override
    public void onNavigatedTo() {
        super.onNavigatedTo();

        // Loads page 0 on the first visit only; later visits keep the current page. hasContent is
        // set as soon as the request starts, and cleared if it fails before any page loaded.
        if(!hasContent) {
            loadFeed(0);
            hasContent = true;
        }

        // Sets the title on every visit, even when no reload happens.
        Activity.setTitle("Лента");
    }
}
