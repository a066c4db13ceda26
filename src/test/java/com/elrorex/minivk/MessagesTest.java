/*
 * Exercises the messaging screens against the stub back end from SignedInTest: the conversations
 * tab, the chat screen's history, sending and polling, photo attachments and the background
 * notification service. openChat, messages and text find a chat's message list and read its rows,
 * and openChat keeps the chat's controller so a test can later destroy that screen. lastStored
 * reads the newest entry the stub recorded, which is how sends and uploads are checked. setOffline
 * drives the failure paths, while TestEnv.waitFor and idling the main looper let background
 * requests, posted callbacks and scheduled polls finish before asserting.
 */
package com.elrorex.minivk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrorex.minivk.service.NotificationService;
import com.elrorex.minivk.ui.activities.DialogActivity;
import com.elrorex.minivk.ui.activities.MainActivity;
import com.elrorex.minivkv.R;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MessagesTest extends SignedInTest {
    /** The picker's side: hands out files of the test's folder by content URI. */
    public static class PhotoProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI's last path segment is taken as a file name in the app cache directory,
            // where the photo test writes cat.png; a name with no file, such as missing.png, makes
            // ParcelFileDescriptor.open throw FileNotFoundException, and the photo test expects
            // the chat to report that as a toast.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only openFile and getType serve anything; query, insert, delete and update return null
         * or zero.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every URI reports image/png, whatever bytes the file holds.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }


    /**
     * Holds the controller of the chat opened last; each openChat call overwrites it, so only the
     * latest chat can be torn down through it.
     */
    private ActivityController<DialogActivity> chatController;

    private DialogActivity openChat(int uid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("uid", uid);
        chatController = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        DialogActivity chat = chatController.get();
        // Fails the test unless the history shows at least one row in time, so callers always get
        // a loaded list.
        assertTrue(TestEnv.waitFor(() -> messages(chat).getChildCount() > 0));
        return chat;
    }

    private static ViewGroup messages(Activity chat) {
        return chat.findViewById(R.id.dialog_main);
    }

    private static String text(ViewGroup messages, int i) {
        return ((TextView) messages.getChildAt(i).findViewById(R.id.msg_text)).getText().toString();
    }

    /**
     * The stub appends messages in order, so the last element is the one the latest send or upload
     * stored.
     */
    private JsonNode lastStored() {
        return stub.messages.get(stub.messages.size() - 1);
    }

    @Test
    public void conversationsShowUserPeersWithUnreadCount() throws Exception {
        // A failed first load is tried again on the next visit.
        setOffline(true);
        // The main screen starts while offline, so its first load of conversations fails.
        MainActivity main = TestEnv.startMain().get();
        Thread.sleep(500);
        // The sleep gives the failed request time to finish; idling then runs whatever it posted
        // to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        setOffline(false);
        TabHost tabs = main.findViewById(R.id.tabHost);
        tabs.setCurrentTab(0);
        // Leaving tab 1 and coming back is the second visit that must retry the failed load.
        tabs.setCurrentTab(1);
        ViewGroup tab = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab2)).getChildAt(0);
        assertTrue(TestEnv.waitFor(() -> tab.getChildCount() > 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The chat and the group conversation are left out.
        assertEquals(2, tab.getChildCount());
        // The first row is the peer with an unread message, with its last text as the preview.
        assertEquals("Мария Смирнова", ((TextView) tab.getChildAt(0).findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Перезвони мне", ((TextView) tab.getChildAt(0).findViewById(R.id.dialog_lastmsg)).getText().toString());
        assertEquals(R.drawable.msg_bg_unread, shadowOf(tab.getChildAt(0).getBackground()).getCreatedFromResId());
        // A row with nothing unread gets no background at all, not a plain drawable.
        assertNull(tab.getChildAt(1).getBackground());
        // The header counts two unread messages across the listed peers.
        assertEquals("Сообщения (новых 2)", ((TextView) main.findViewById(R.id.logo)).getText().toString());

        // The second row belongs to uid 3, and a tap opens the chat with that uid as the extra.
        tab.getChildAt(1).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("uid", 0));
    }

    @Test
    public void chatShowsHistoryPhotosAndVoice() throws Exception {
        ViewGroup list = messages(openChat(2));
        // Rows run newest first: the last message of the conversation, "Перезвони мне", is row 0.
        assertEquals(4, list.getChildCount());
        assertEquals("Перезвони мне", text(list, 0));
        assertEquals("< Голосовое сообщение (нажмите, чтобы воспроизвести)", text(list, 1));
        assertEquals("Привет, как дела?", text(list, 2));
        // Row 2 is laid out to the right with the message_bg_notmine background; row 3 gets no
        // background.
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) list.getChildAt(2).getLayoutParams()).gravity);
        assertEquals(R.drawable.message_bg_notmine, shadowOf(list.getChildAt(2).getBackground()).getCreatedFromResId());
        assertNull(list.getChildAt(3).getBackground());

        List<String> played = new ArrayList<>();
        // Each source the media player is given is recorded, and every file is reported as 4000 ms
        // long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo(4000, 0);
        });
        list.getChildAt(1).performClick();
        // Tapping the voice row plays the file under the stub's voice path.
        assertEquals(DataSource.toDataSource(stub.base() + "/files/voice/301.mp3").toString(), played.get(0));

        // In the chat with uid 3, row 1 carries a photo; its view is visible at once, but the
        // bitmap arrives asynchronously.
        ViewGroup withPhoto = messages(openChat(3));
        android.widget.ImageView photo = withPhoto.getChildAt(1).findViewById(R.id.msg_attachment);
        assertEquals(android.view.View.VISIBLE, photo.getVisibility());
        assertTrue(TestEnv.waitFor(() -> photo.getDrawable() != null));
    }

    @Test
    public void sentTextIsStoredAndComesBackOnNextPoll() throws Exception {
        DialogActivity chat = openChat(2);
        ((TextView) chat.findViewById(R.id.dialog_message_text)).setText("Как дела? 100% & всё");
        chat.onSendMessage(null);
        // The field is cleared as soon as the send starts, before the stub has stored anything.
        assertEquals("", ((TextView) chat.findViewById(R.id.dialog_message_text)).getText().toString());
        assertTrue(TestEnv.waitFor(() -> lastStored().get("text").asText().equals("Как дела? 100% & всё")));
        // The message goes to the chat's peer, uid 2 as opened above.
        assertEquals(2, lastStored().get("to_id").asInt());

        // Advancing the clock 2.5 s lets the chat's scheduled poll run and pick up the stored
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Four history rows plus the sent one make five, with the new text at the top.
        assertTrue(TestEnv.waitFor(() -> messages(chat).getChildCount() == 5));
        assertEquals("Как дела? 100% & всё", text(messages(chat), 0));

        // A failed send puts the text back and says so.
        setOffline(true);
        ((TextView) chat.findViewById(R.id.dialog_message_text)).setText("Ещё раз");
        chat.onSendMessage(null);
        // Offline, the send fails, and the text is written back into the field.
        assertTrue(TestEnv.waitFor(() -> ((TextView) chat.findViewById(R.id.dialog_message_text)).getText().toString().equals("Ещё раз")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось отправить сообщение"));

        // A closed chat leaves no poll behind.
        chatController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A zero next-task time means nothing is left queued on the main looper after five idle
        // seconds.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void pickedPhotoIsUploadedAndSent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A few bytes under the name cat.png go into the cache directory, where PhotoProvider
        // opens files.
        Files.write(new File(app.getCacheDir(), "cat.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // Registers PhotoProvider under the photos.test authority used in the result URIs below.
        Robolectric.setupContentProvider(PhotoProvider.class, "photos.test");
        DialogActivity chat = openChat(2);
        // The count before attaching lets the test check that exactly one message is stored.
        int stored = stub.messages.size();

        chat.findViewById(R.id.dialog_attach_button).performClick();
        // Idling lets the attach menu dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView items = ((android.app.AlertDialog) menu).getListView();
        assertEquals("Фотография", items.getAdapter().getItem(0).toString());
        // Choosing the first item starts a GET_CONTENT picker for a result.
        items.performItemClick(null, 0, 0);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // A cancelled pick must store nothing; the count check below would see an extra message
        // otherwise.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_CANCELED, null);
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos.test/cat.png")));
        assertTrue(TestEnv.waitFor(() -> stub.messages.size() > stored));
        JsonNode attachment = lastStored().get("attachments").get(0);
        // The attachment refers to the stub's upload, owner 1 and id 1000.
        assertEquals(1, attachment.get("owner_id").asInt());
        assertEquals(1000, attachment.get("id").asInt());
        assertEquals(stored + 1, stub.messages.size());

        // The provider throws for missing.png, which the chat reports with a toast.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos.test/missing.png")));
        assertEquals("Файл не найден", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationServiceNotifiesOfIncomingMessages() throws Exception {
        MainActivity main = TestEnv.startMain().get();
        // Opening the main screen starts NotificationService; the test builds the service from
        // that same intent.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // The first poll only sets the baseline.
        Thread.sleep(500);
        // The first poll only records what is already there, so no notification with id 15 exists
        // yet.
        assertNull(shadowOf(manager).getNotification(15));

        // A message in the last conversation moves every other one down a place; only it is new.
        stub.messages.addObject().put("id", 99).put("from_id", 3).put("to_id", 1).put("date", 1).put("text", "Я уже приехал").put("read", false);
        // Five idle seconds let the service's next poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(TestEnv.waitFor(() -> shadowOf(manager).getNotification(15) != null));
        Notification n = shadowOf(manager).getNotification(15);
        // The notification is titled with the sender's name and shows the message text.
        assertEquals("Алексей Кузнецов", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Я уже приехал", n.extras.getString(Notification.EXTRA_TEXT));

        // Cancelling first means a notification found afterwards can only come from the next poll.
        manager.cancel(15);
        // A new message from uid 2 must be reported even after the earlier one changed the order
        // of conversations.
        stub.messages.addObject().put("id", 100).put("from_id", 2).put("to_id", 1).put("date", 1).put("text", "Ты где?").put("read", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(TestEnv.waitFor(() -> shadowOf(manager).getNotification(15) != null));
        n = shadowOf(manager).getNotification(15);
        assertEquals("Мария Смирнова", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ты где?", n.extras.getString(Notification.EXTRA_TEXT));

        // The user's own message raises nothing.
        manager.cancel(15);
        // from_id 1 is the signed-in user, so this message must raise nothing.
        stub.messages.addObject().put("id", 101).put("from_id", 1).put("to_id", 2).put("date", 2).put("text", "Дома").put("read", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The sleep gives the poll's background request time to finish, so the absence check is
        // not just early.
        Thread.sleep(500);
        assertNull(shadowOf(manager).getNotification(15));

        // A destroyed service polls no more.
        service.destroy();
        // After destroy, even an incoming message from another peer must not reach the
        // notification manager.
        stub.messages.addObject().put("id", 102).put("from_id", 2).put("to_id", 1).put("date", 3).put("text", "Алло?").put("read", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(500);
        // A final idle delivers anything a poll could still have posted before the last check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(15));
    }
}
