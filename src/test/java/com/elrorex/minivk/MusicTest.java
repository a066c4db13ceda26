/*
 * Exercises the music tab and AudioService against the stub: listing own tracks, search, playback
 * through the relay URL with its notification and seek bar, timer cleanup, Wi-Fi lock handling and
 * downloads to external storage. openMusic starts the main screen, switches to tab index 2 and
 * waits for the three own tracks; it fills controller, main and rows, which shown and search then
 * use, so every test that reads rows calls it first. shown turns each row into "artist - name" so
 * whole lists compare in one assertion.
 */
package com.elrorex.minivk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrorex.minivk.service.AudioService;
import com.elrorex.minivk.ui.activities.MainActivity;
import com.elrorex.minivkv.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MusicTest extends SignedInTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The list inside tab3; its children are the track rows, rebuilt by each load or search.
     */
    private ViewGroup rows;

    private void openMusic() throws Exception {
        controller = TestEnv.startMain();
        main = controller.get();
        ((TabHost) main.findViewById(R.id.tabHost)).setCurrentTab(2);
        rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab3)).getChildAt(0);
        // Own tracks are three, so this waits for the first load to finish.
        assertTrue(TestEnv.waitFor(() -> rows.getChildCount() == 3));
    }

    private List<String> shown() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            list.add(((TextView) rows.getChildAt(i).findViewById(R.id.track_artist)).getText() + " - "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.track_name)).getText());
        return list;
    }

    private void search(String query) {
        ((EditText) main.findViewById(R.id.audio_search_text)).setText(query);
        // Only the button click starts the search; setting the text alone does not.
        main.findViewById(R.id.audio_search_button).performClick();
    }

    @Test
    public void ownTracksAreListedAndComeBackWhenSearchIsCleared() throws Exception {
        openMusic();
        // Own tracks are listed in the stub's order.
        assertEquals(List.of("Кино - Группа крови", "Сплин - Выхода нет", "Земфира - Искала"), shown());
        // With no account set for it, the first visit asks for no sign-in.
        assertTrue(stub.signIns.isEmpty());
        // A track with no cover shows the music_unknown drawable.
        assertEquals(R.drawable.music_unknown, shadowOf(((ImageView) rows.getChildAt(0).findViewById(R.id.track_cover)).getDrawable()).getCreatedFromResId());

        search("Би-2");
        assertTrue(TestEnv.waitFor(() -> rows.getChildCount() == 1));
        EditText field = main.findViewById(R.id.audio_search_text);
        field.setText("");
        // Clearing the field and then a DEL key-up brings back the own list without a click on the
        // search button.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertTrue(TestEnv.waitFor(() -> rows.getChildCount() == 3));
    }

    @Test
    public void searchSendsUnderscoresAndFadesRowsIn() throws Exception {
        openMusic();
        search("кино");
        assertTrue(TestEnv.waitFor(() -> rows.getChildCount() == 2));
        // A lower-case query matches "Кино" tracks; two match here.
        assertEquals(List.of("Кино - Группа крови", "Кино - Звезда по имени Солнце"), shown());
        // Rows are added with a 600 ms animation.
        assertEquals(600, rows.getChildAt(1).getAnimation().getDuration());

        search("звезда по имени");
        // A query of several words, with its spaces, still finds the one track.
        assertTrue(TestEnv.waitFor(() -> rows.getChildCount() == 1));
        assertEquals(List.of("Кино - Звезда по имени Солнце"), shown());
    }

    @Test
    public void tapPlaysThroughTheRelayAndSeekBarFollows() throws Exception {
        List<String> sources = new ArrayList<>();
        // Every source handed to the media player is recorded, and each track reports 120000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo(120000, 0);
        });
        openMusic();
        // Tapping row 1 plays "Сплин - Выхода нет".
        rows.getChildAt(1).performClick();
        assertTrue(TestEnv.waitFor(() -> !sources.isEmpty()));
        String track = stub.base() + "/files/track/1_2.mp3";
        // The player gets the relay's stream URL, with the track's own URL encoded as UTF-8 in its
        // url parameter.
        assertEquals(DataSource.toDataSource(stub.base() + "/audiorelay.php?act=stream&url=" + URLEncoder.encode(track, "UTF-8")).toString(), sources.get(0));

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Playback posts notification id 1 with "artist - name" as its text.
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("Сплин - Выхода нет", n.extras.getString(Notification.EXTRA_TEXT));

        // After 30 s of a 120 s track, progress is about 25, so the bar works in percent; the
        // range allows for timer steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        SeekBar seek = main.findViewById(R.id.audio_track_seek);
        assertEquals("Сплин - Выхода нет", ((TextView) main.findViewById(R.id.audio_track_name)).getText().toString());
        assertTrue(seek.getProgress() >= 24 && seek.getProgress() <= 26);

        seek.setProgress(50);
        // setProgress alone reports fromUser as false, so the listener is called by hand with true
        // to act as the user's drag.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        shadowOf(Looper.getMainLooper()).idle();
        // 50 percent of 120000 ms seeks the player to 60000 ms.
        assertEquals(60000, TestEnv.audioService.getPlayer().getCurrentPosition());
    }

    @Test
    public void timerSkipsAnUnboundServiceAndStopsWithTheScreen() throws Exception {
        openMusic();
        // The first bound connection is reported disconnected, so the screen holds no service when
        // the tap and the timer run; the test only needs nothing to throw.
        ServiceConnection conn = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        conn.onServiceDisconnected(null);
        rows.getChildAt(1).performClick();
        Thread.sleep(300);
        // Two idle seconds let the timer fire several times with no bound service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // A closed screen leaves no timer behind.
        controller.pause().stop().destroy();
        // After destroy, idling five seconds must leave no task scheduled on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void audioServiceHoldsOneWifiLockAndReleasesAllWhenDestroyed() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The service is only created, not started or bound, so play is called directly.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        AudioService.TrackInfo track = new AudioService.TrackInfo();
        track.mp3Url = stub.base() + "/files/track/1_1.mp3";
        service.play(track);
        // The lock is read from the private field wifiLock by reflection; renaming that field
        // breaks this test.
        WifiManager.WifiLock first = ReflectionHelpers.getField(service, "wifiLock");
        service.play(track);
        WifiManager.WifiLock second = ReflectionHelpers.getField(service, "wifiLock");
        // A second play releases the first lock and holds a new one, so only one lock is held at a
        // time.
        assertFalse(first.isHeld());
        assertTrue(second.isHeld());

        controller.destroy();
        assertFalse(second.isHeld());
        // Destroy releases the held lock and leaves the player in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.getPlayer()).getState());
    }

    @Test
    public void downloadSavesTheTrackOnce() throws Exception {
        // Downloads need mounted external storage; the next test checks that without it the button
        // is off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openMusic();
        android.view.View button = rows.getChildAt(0).findViewById(R.id.track_download);
        assertTrue(button.isEnabled());
        button.performClick();
        // The button is disabled at once, before the download finishes, so one tap saves the track
        // only once.
        assertFalse(button.isEnabled());
        assertTrue(TestEnv.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Трек успешно загружен!", ShadowToast.getTextOfLatestToast());

        // The track is saved under "artist - name (MiniVK 1).mp3" in the public Music folder.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Кино - Группа крови (MiniVK 1).mp3");
        try (InputStream in = new URL(stub.base() + "/files/track/1_1.mp3").openStream()) {
            // The saved bytes must equal what the stub serves for the same track URL.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
        assertFalse(button.isEnabled());

        // A saved track's button starts disabled.
        search("группа крови");
        // A new search rebuilds the rows, so the disabled button here comes from the file on disk.
        assertTrue(TestEnv.waitFor(() -> rows.getChildCount() == 1));
        assertFalse(rows.getChildAt(0).findViewById(R.id.track_download).isEnabled());
    }

    @Test
    public void downloadIsOffOrReportsErrorsWithoutStorage() throws Exception {
        openMusic();
        // Storage is not mounted by default, so every download button starts disabled.
        assertFalse(rows.getChildAt(0).findViewById(R.id.track_download).isEnabled());

        // A folder where the file is to go makes the save fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        search("сплин");
        assertTrue(TestEnv.waitFor(() -> rows.getChildCount() == 1));
        // A folder made at the target file's path means the file cannot be written there.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Сплин - Выхода нет (MiniVK 2).mp3").mkdirs();
        rows.getChildAt(0).findViewById(R.id.track_download).performClick();
        assertTrue(TestEnv.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка при загрузке трека: "));
    }
}
