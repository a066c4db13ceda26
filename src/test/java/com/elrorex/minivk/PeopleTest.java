/*
 * Exercises the profile, friends, groups, wall and photo-viewer screens and ImageLoader's bitmap
 * cache against the stub. open builds and sets up any screen with a uid extra, list finds
 * list_main under the first child of the content view, and clickAndGetStarted clicks a view and
 * takes the next started intent from the activity's shadow, which is null if none was started.
 * drag sends two moves and an up, 20 ms apart, from (200, 200); the wall test uses
 * MainScreenTest.swipe for list gestures.
 */
package com.elrorex.minivk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorex.minivk.api.ImageLoader;
import com.elrorex.minivk.ui.activities.DialogActivity;
import com.elrorex.minivk.ui.activities.FriendActivity;
import com.elrorex.minivk.ui.activities.GroupActivity;
import com.elrorex.minivk.ui.activities.PhotoViewActivity;
import com.elrorex.minivk.ui.activities.UserActivity;
import com.elrorex.minivk.ui.activities.WallActivity;
import com.elrorex.minivkv.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeopleTest extends SignedInTest {

    private <T extends Activity> T open(Class<T> cls, int uid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("uid", uid);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static ViewGroup list(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).findViewById(R.id.list_main);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent clickAndGetStarted(Activity activity, View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * No down event is sent, so the first move is the gesture's starting point; the next move and
     * the up carry the offset.
     */
    private static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
    }

    @Test
    public void userProfileShowsDetailsAndOpensItsScreens() throws Exception {
        UserActivity user = open(UserActivity.class, 3);
        View root = user.findViewById(R.id.me_name).getRootView();
        assertTrue(TestEnv.waitFor(() -> text(root, R.id.me_name).length() > 0));
        assertEquals("Алексей Кузнецов", text(root, R.id.me_name));
        // uid 3 is online, and a profile without a city shows "Не указан".
        assertEquals("Онлайн", text(root, R.id.me_status2));
        assertEquals("Город: Не указан", text(root, R.id.me_city));
        assertEquals("День рождения: 20.1", text(root, R.id.me_birthday));

        // The handlers are called with a null view, so they must not use their argument.
        user.onWriteMessage(null);
        user.onShowWall(null);
        user.onShowFriends(null);
        user.onShowPublics(null);
        // The latest started comes first.
        for (Class<?> cls : new Class<?>[] {GroupActivity.class, FriendActivity.class, WallActivity.class, DialogActivity.class}) {
            Intent opened = shadowOf(user).getNextStartedActivity();
            assertEquals(cls.getName(), opened.getComponent().getClassName());
            // Every screen opened from the profile gets the same uid, 3.
            assertEquals(3, opened.getIntExtra("uid", 0));
        }
    }

    @Test
    public void friendsListOwnFriendsAndOpenProfiles() throws Exception {
        // uid 0 lists the signed-in user's own friends.
        FriendActivity friends = open(FriendActivity.class, 0);
        ViewGroup rows = list(friends);
        assertTrue(TestEnv.waitFor(() -> rows.getChildCount() > 0));
        assertEquals(3, rows.getChildCount());
        assertEquals("Ольга Новикова", text(rows.getChildAt(2), R.id.list_name));
        // Avatars load asynchronously, so the image is waited for separately from the rows.
        assertTrue(TestEnv.waitFor(() -> ((ImageView) rows.getChildAt(2).findViewById(R.id.list_content)).getDrawable() != null));

        Intent opened = clickAndGetStarted(friends, rows.getChildAt(2));
        assertEquals(UserActivity.class.getName(), opened.getComponent().getClassName());
        // Tapping the third friend opens UserActivity with that friend's uid, 4.
        assertEquals(4, opened.getIntExtra("uid", 0));

        ViewGroup ofMaria = list(open(FriendActivity.class, 2));
        // uid 2 has two friends, so the list follows the uid given, not the signed-in user.
        assertTrue(TestEnv.waitFor(() -> ofMaria.getChildCount() == 2));
    }

    @Test
    public void groupsOpenTheirWallsByNegativeId() throws Exception {
        GroupActivity groups = open(GroupActivity.class, 0);
        ViewGroup rows = list(groups);
        assertTrue(TestEnv.waitFor(() -> rows.getChildCount() == 2));
        assertEquals("Клуб любителей музыки", text(rows.getChildAt(0), R.id.list_name));

        Intent opened = clickAndGetStarted(groups, rows.getChildAt(0));
        assertEquals(WallActivity.class.getName(), opened.getComponent().getClassName());
        // The group with id 1 opens WallActivity with uid -1; a negative uid marks a group wall.
        assertEquals(-1, opened.getIntExtra("uid", 0));
    }

    @Test
    public void wallShowsPostsAndPagesByTenNeverBelowZero() throws Exception {
        WallActivity wall = open(WallActivity.class, 2);
        ViewGroup posts = list(wall);
        assertTrue(TestEnv.waitFor(() -> posts.getChildCount() == 3));
        assertEquals("Кто идёт в кино?", text(posts.getChildAt(0), R.id.feed_text));
        assertEquals("Мария Смирнова", text(posts.getChildAt(0), R.id.feed_author));
        // Like counts are shown as plain numbers.
        assertEquals("12", text(posts.getChildAt(2), R.id.feed_likes));
        assertTrue(TestEnv.waitFor(() -> ((ImageView) posts.getChildAt(1).findViewById(R.id.feed_avatar)).getDrawable() != null));

        Intent viewer = clickAndGetStarted(wall, posts.getChildAt(2).findViewById(R.id.feed_preview0));
        // Tapping the first preview opens the viewer with all photos of that post, in order.
        assertEquals(List.of(stub.base() + "/files/photo/101_604x403.png", stub.base() + "/files/photo/102_604x403.png"),
                viewer.getStringArrayListExtra("photos"));

        // A failed load is reported, and swipes still work after it.
        setOffline(true);
        // A swipe from 100 to 300 is to the right; offline it fails and shows a toast.
        MainScreenTest.swipe(posts, 100, 300);
        assertTrue(TestEnv.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось загрузить записи"));
        setOffline(false);

        // A swipe to the right on the first page reloads it; to the left goes ten further, past the end here.
        View first = posts.getChildAt(0);
        MainScreenTest.swipe(posts, 100, 300);
        // Three rows again, with a new view in row 0, show that the first page really reloaded
        // after the failure.
        assertTrue(TestEnv.waitFor(() -> posts.getChildCount() == 3 && posts.getChildAt(0) != first));
        MainScreenTest.swipe(posts, 300, 100);
        // A swipe to the left moves to offset 10; the wall has only three posts, so the page is
        // empty.
        assertTrue(TestEnv.waitFor(() -> posts.getChildCount() == 0));
        MainScreenTest.swipe(posts, 100, 300);
        // A swipe to the right from offset 10 goes back to offset 0 and its three posts.
        assertTrue(TestEnv.waitFor(() -> posts.getChildCount() == 3));
    }

    private static int shownWidth(ImageView photo) {
        // Each test photo has its own width, so the bitmap width tells which page is shown.
        return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void photoViewerTurnsPagesSnapsBackAndZooms() throws Exception {
        ArrayList<String> photos = new ArrayList<>();
        // Three photos, 100, 200 and 300 pixels wide.
        for (int w = 100; w <= 300; w += 100)
            photos.add(stub.base() + "/files/photo/1_" + w + "x50.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class).putStringArrayListExtra("photos", photos);
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        ImageView photo = viewer.findViewById(R.id.photoview_image);
        assertTrue(TestEnv.waitFor(() -> photo.getDrawable() != null));
        assertEquals(100, shownWidth(photo));

        // Each pair is a horizontal drag and the width expected after it: +150 on the first page
        // snaps back to 100, a short -50 also snaps back, -150 twice turns to 200 and then 300,
        // -150 on the last page stays at 300, and +150 goes back to 200.
        int[][] drags = {{150, 100}, {-50, 100}, {-150, 200}, {-150, 300}, {-150, 300}, {150, 200}};
        for (int[] d : drags) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drag(photo, d[0], 0);
            // The turn or snap-back animation must end before the page is checked.
            assertTrue(TestEnv.waitFor(() -> photo.getAnimation() == null || photo.getAnimation().hasEnded()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(TestEnv.waitFor(() -> shownWidth(photo) == d[1]));
            // After every turn or snap-back the image is back at zero translation.
            assertEquals(0f, photo.getTranslationX(), 0f);
        }

        viewer.onZoom(null);
        // Zoom triples the scale.
        assertEquals(3f, photo.getScaleX(), 0f);
        drag(photo, 30, 40);
        assertEquals(30f, photo.getTranslationX(), 0f);
        // While zoomed, a drag pans by its own offset, 30 by 40.
        assertEquals(40f, photo.getTranslationY(), 0f);
        // Each move adds only its own step to the pan.
        long t = SystemClock.uptimeMillis();
        for (int x : new int[] {200, 210, 220})
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 200, 0));
        // After the up above, the move at 200 only sets the starting point; 210 and 220 add 10
        // each, so 30 becomes 50.
        assertEquals(50f, photo.getTranslationX(), 0f);
        viewer.onZoom(null);
        // A second zoom returns to scale 1 and drops the pan.
        assertEquals(1f, photo.getScaleX(), 0f);
        assertEquals(0f, photo.getTranslationX(), 0f);
    }

    @Test
    public void imageLoaderFetchesOnceAndSkipsBadUrls() throws Exception {
        List<Bitmap> got = new CopyOnWriteArrayList<>();
        String url = stub.base() + "/files/avatar/9_20x20.png";
        ImageLoader.getBitmapFromCache(RuntimeEnvironment.getApplication(), url, (b, tag) -> got.add(b), null);
        ImageLoader.getBitmapFromCache(RuntimeEnvironment.getApplication(), url, (b, tag) -> got.add(b), null);
        // Two requests for the same URL and null tag both get a callback.
        assertTrue(TestEnv.waitFor(() -> got.size() == 2));
        ImageLoader.getBitmapFromCache(RuntimeEnvironment.getApplication(), url, (b, tag) -> got.add(b), "tag");
        // Right after the third request no callback has run yet, so even a cached bitmap is
        // delivered asynchronously.
        assertTrue(got.size() == 2 && TestEnv.waitFor(() -> got.size() == 3));
        // All three callbacks get the same Bitmap instance, so the URL was fetched only once.
        assertSame(got.get(0), got.get(1));
        assertSame(got.get(0), got.get(2));

        List<Object> bad = new CopyOnWriteArrayList<>();
        ImageLoader.getBitmapFromCache(RuntimeEnvironment.getApplication(), "Unknown", (b, tag) -> bad.add(b), null);
        ImageLoader.getBitmapFromCache(RuntimeEnvironment.getApplication(), null, (b, tag) -> bad.add(b), null);
        Thread.sleep(300);
        // A malformed URL and a null URL produce no callback within 300 ms.
        assertTrue(bad.isEmpty());
    }
}
