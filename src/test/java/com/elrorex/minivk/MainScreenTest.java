/*
 * Runs MainActivity, built by TestEnv.startMain before each test, with the signed-in setup that
 * SignedInTest provides. The tests switch tabs through the TabHost, read each page as the first
 * child of its tab's container, fake swipes with raw touch events, and use setOffline to make
 * loads fail and then succeed. Results are checked through titles, list texts, tab backgrounds,
 * bar visibility, started services and activities, and their extras.
 */
package com.elrorex.minivk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrorex.minivk.service.AudioService;
import com.elrorex.minivk.service.NotificationService;
import com.elrorex.minivk.ui.activities.FriendActivity;
import com.elrorex.minivk.ui.activities.MainActivity;
import com.elrorex.minivk.ui.activities.PhotoViewActivity;
import com.elrorex.minivk.ui.activities.UserActivity;
import com.elrorex.minivk.ui.activities.WallActivity;
import com.elrorex.minivkv.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends SignedInTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startMain() {
        controller = TestEnv.startMain();
        main = controller.get();
    }

    private TabHost tabs() {
        return main.findViewById(R.id.tabHost);
    }

    /**
     * Idles the main looper for a second first, so posted title updates finish before the text is
     * read.
     */
    private String title() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) main.findViewById(R.id.logo)).getText().toString();
    }

    private ViewGroup page(int tabId) {
        return (ViewGroup) ((ViewGroup) main.findViewById(tabId)).getChildAt(0);
    }

    private Intent nextStarted() {
        // Consumes each intent, so successive calls walk through the activities started so far.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Gives one entry per row, in child order; every row must contain a TextView with that id.
     */
    private static List<String> texts(ViewGroup posts, int id) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < posts.getChildCount(); i++)
            list.add(((TextView) posts.getChildAt(i).findViewById(id)).getText().toString());
        return list;
    }

    /** A swipe over the view; it must take the down event, or a phone sends it none of the moves. */
    static void swipe(View view, float fromX, float toX) {
        // All events share one down time and advance 20 ms apart at y 100: swipe(v, 300, 100)
        // moves through 200 to 100, which is leftward.
        long t = SystemClock.uptimeMillis();
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0)));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void tabsHighlightShowBarsAndSetTitles() {
        // The screen opens on tab 1 and starts the notification service before the audio one.
        assertEquals(1, tabs().getCurrentTab());
        assertEquals(NotificationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(AudioService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        String[] titles = {"Лента", "Сообщения (новых 2)", "Музыка", "Мой профиль"};

        // titles is indexed by tab number, so the visiting order can differ from the array's
        // order.
        for (int tab : new int[] {1, 2, 0, 3}) {
            tabs().setCurrentTab(tab);
            assertEquals(titles[tab], title());
            // Only the current tab's button gets button_hot; the other three keep button_bg.
            for (int i = 0; i < 4; i++)
                assertEquals(i == tab ? R.drawable.button_hot : R.drawable.button_bg,
                        shadowOf(tabs().getTabWidget().getChildAt(i).getBackground()).getCreatedFromResId());
            // The player and search bars show on tab 2 alone.
            int bars = tab == 2 ? View.VISIBLE : View.GONE;
            assertEquals(bars, main.findViewById(R.id.audio_player).getVisibility());
            assertEquals(bars, main.findViewById(R.id.audio_search).getVisibility());
        }

        // Closing the screen stops its heap log.
        controller.pause().stop().destroy();
        // Logs are cleared first, so only entries written after destroy count; six idle seconds
        // let any still-scheduled post run.
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ShadowLog.getLogsForTag("TAG").isEmpty());
    }

    @Test
    public void feedHidesAdsBlacklistAndOtherItems() throws Exception {
        tabs().setCurrentTab(0);
        ViewGroup feed = page(R.id.tab1);
        // The feed loads asynchronously, so the first row is awaited before the list is read.
        assertTrue(TestEnv.waitFor(() -> feed.getChildCount() > 0));

        // Eight rows remain after filtering; row 4 has empty text, and its text view is hidden, as
        // checked below.
        assertEquals(List.of("Интервью с группой", "Кто идёт в кино?", "Погода на выходные", "Пирог по бабушкиному рецепту", "",
                "С днём рождения!", "Плейлист недели", "Доброе утро"), texts(feed, R.id.feed_text));
        assertEquals(List.of("Клуб любителей музыки", "Мария Смирнова", "Новости города", "Ольга Новикова", "Алексей Кузнецов",
                "Мария Смирнова", "Клуб любителей музыки", "Ольга Новикова"), texts(feed, R.id.feed_author));
        assertEquals("25", ((TextView) feed.getChildAt(6).findViewById(R.id.feed_likes)).getText().toString());
        assertEquals(View.GONE, feed.getChildAt(4).findViewById(R.id.feed_text).getVisibility());
        // Avatars load after the rows appear, so the drawable is awaited rather than asserted at
        // once.
        assertTrue(TestEnv.waitFor(() -> ((android.widget.ImageView) feed.getChildAt(0).findViewById(R.id.feed_avatar)).getDrawable() != null));

        // The author block opens that wall; the preview opens the viewer with the post's photos.
        feed.getChildAt(4).findViewById(R.id.feed_author_block).performClick();
        Intent wall = nextStarted();
        assertEquals(WallActivity.class.getName(), wall.getComponent().getClassName());
        // The wall receives the author's id as uid; 0 is only the default for a missing extra.
        assertEquals(3, wall.getIntExtra("uid", 0));
        feed.getChildAt(4).findViewById(R.id.feed_preview0).performClick();
        Intent viewer = nextStarted();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the post's photo URLs under the VkStub server's base.
        assertEquals(List.of(stub.base() + "/files/photo/104_75x50.png"), viewer.getStringArrayListExtra("photos"));
    }

    @Test
    public void feedPagesForwardAndBackByCursor() throws Exception {
        tabs().setCurrentTab(0);
        ViewGroup feed = page(R.id.tab1);
        // The first page must be complete, with eight rows, before paging starts.
        assertTrue(TestEnv.waitFor(() -> feed.getChildCount() == 8));

        // A page that fails to load leaves the shown one, and the next swipe loads it.
        setOffline(true);
        // A swipe from 300 to 100 is leftward and asks for the next page.
        swipe(feed, 300, 100);
        // The animation clearing marks the end of the failed attempt, after which the shown page
        // is still there.
        assertTrue(TestEnv.waitFor(() -> feed.getAnimation() == null));
        assertEquals(8, feed.getChildCount());
        setOffline(false);
        swipe(feed, 300, 100);
        // Back online, the same swipe brings the next page of three rows.
        assertTrue(TestEnv.waitFor(() -> feed.getChildCount() == 3));
        assertEquals(List.of("Новый велосипед", "Дорогу на Лесной закроют в субботу", "Вернулась из поездки!"), texts(feed, R.id.feed_text));
        feed.getChildAt(2).findViewById(R.id.feed_preview0).performClick();
        // The third row's preview carries both of its photos.
        assertEquals(2, nextStarted().getStringArrayListExtra("photos").size());

        // A rightward swipe goes back, and the first page returns intact.
        swipe(feed, 100, 300);
        assertTrue(TestEnv.waitFor(() -> feed.getChildCount() == 8));
        assertEquals("Интервью с группой", texts(feed, R.id.feed_text).get(0));
    }

    @Test
    public void profilePageShowsUserAndOpensWallFriendsProfile() throws Exception {
        // A failed first load is asked for again on the next visit.
        setOffline(true);
        tabs().setCurrentTab(3);
        ViewGroup me = page(R.id.tab4);
        // The offline load leaves the page with no children.
        assertTrue(TestEnv.waitFor(() -> me.getChildCount() == 0));
        setOffline(false);
        // Leaving tab 3 and returning to it triggers the retry.
        tabs().setCurrentTab(0);
        tabs().setCurrentTab(3);
        assertTrue(TestEnv.waitFor(() -> ((TextView) me.findViewById(R.id.me_name)).getText().length() > 0));
        assertEquals("Иван Петров", ((TextView) me.findViewById(R.id.me_name)).getText().toString());
        assertEquals("На связи", ((TextView) me.findViewById(R.id.me_status)).getText().toString());
        assertEquals("Онлайн", ((TextView) me.findViewById(R.id.me_status2)).getText().toString());

        // Each entry holds a view id, the expected activity and the expected uid extra: friends
        // expects 0, while the wall and profile expect 1.
        Object[][] buttons = {{R.id.me_wall, WallActivity.class, 1}, {R.id.me_friend, FriendActivity.class, 0}, {R.id.me_profile, UserActivity.class, 1}};
        for (Object[] b : buttons) {
            me.findViewById((int) b[0]).performClick();
            Intent opened = nextStarted();
            assertEquals(((Class<?>) b[1]).getName(), opened.getComponent().getClassName());
            // The default of -1 makes a missing extra fail; b[2] is a boxed Integer, matched by
            // equals against the boxed result.
            assertEquals(b[2], opened.getIntExtra("uid", -1));
        }
    }
}
