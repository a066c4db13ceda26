/*
 * Polls the VK API from a foreground service and notifies the user of new incoming messages. Each
 * start command makes the service foreground with a status notification and starts, at most once,
 * a Handler loop. Every five seconds that loop asks messages.getConversations for the five latest
 * conversations with profiles. Each reply is compared with the previous one held in prevResponse,
 * and a changed last message produces a notification with sound that opens MainActivity. onDestroy
 * cancels the pending poll.
 */
package com.elrorex.minivk.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.elrorex.minivk.AppPreferences;
import com.elrorex.minivk.api.VK;
import com.elrorex.minivk.api.json.Conversations;
import com.elrorex.minivk.ui.activities.MainActivity;
import com.elrorex.minivkv.R;

public class NotificationService extends Service {
    /**
     * Id of the foreground status notification; message notifications use their own fixed id, 15.
     */
    private static final int NOTIFICATION_ID = 3;
    /**
     * Seconds between polls; postDelayed multiplies it by 1000, giving 5000 ms.
     */
    private static final int TIME_INTERVAL = 5;

    private NotificationManager notificationManager;
    /**
     * Null until the first successful reply, which only becomes the baseline, so messages already
     * present at start never notify.
     */
    private Conversations.Root prevResponse;
    private Handler timeTimer;

    private NotificationCompat.Builder createMessageNotification(String sender, String message) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MainActivity.class);

        // Request code 1 keeps this PendingIntent distinct from the status notification's, which
        // uses 0 with an equal intent; with the same code FLAG_UPDATE_CURRENT would make them one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(sender)
                .setContentText(message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.message);

        return builder;
    }

    /**
     * Linear scan of the reply's profiles; null when no profile has that id, and the caller then
     * uses a generic conversation title.
     */
    private Conversations.Profile findProfileById(Conversations.Root root, int pid) {
        for(Conversations.Profile p : root.response.profiles) {
            if(p.id == pid)
                return p;
        }

        return null;
    }

    private void attachEventCheckLoop() {
        // A Handler created in onStartCommand runs on the main thread's looper, so each poll
        // starts there. A later start keeps the loop already running.
        if(timeTimer != null)
            return;

        timeTimer = new Handler();
        timeTimer.post(new Runnable() {
            @Override
            public void run() {
                VK.Instance.request("messages.getConversations", new VK.ObjectResponse<Conversations.Root>() {
                    @Override
                    public void onSuccess(Conversations.Root response) {
                        if(prevResponse != null) {
                            // Each item is compared with the same conversation (by peer id) in
                            // the previous poll; one that was not there counts as changed.
                            for(int i = 0; i < response.response.items.size(); i++) {
                                Conversations.Item newItem = response.response.items.get(i);
                                Conversations.Item prevItem = null;
                                for(Conversations.Item p : prevResponse.response.items)
                                    if(p.conversation.peer.id == newItem.conversation.peer.id)
                                        prevItem = p;

                                // Reaching a conversation whose last message came from the
                                // signed-in user, whose id is parsed from the stored string, ends
                                // the scan of this reply.
                                if(newItem.last_message.from_id == Integer.parseInt(AppPreferences.getInstance().Data.id))
                                    break;

                                if(prevItem == null || prevItem.last_message.id != newItem.last_message.id) {
                                    String messageText = newItem.last_message.text;

                                    // Messages with no text, such as attachment-only ones, get a
                                    // placeholder so the notification body is never empty.
                                    if(messageText == null || messageText.length() == 0)
                                        messageText = "< Вложение >";

                                    Conversations.Profile profile = findProfileById(response, newItem.conversation.peer.id);
                                    NotificationCompat.Builder builder = createMessageNotification(profile == null ? "Беседа" : profile.first_name + " " + profile.last_name, messageText);

                                    // A fixed id means each new message notification replaces the
                                    // last one, so at most one is shown.
                                    notificationManager.notify(15, builder.build());
                                }
                            }
                        }

                        // Stored after each successful reply, so each poll is compared with the
                        // one just before it.
                        prevResponse = response;
                    }

                    @Override
                    public void onError(int errCode, String errText) {

                    }
                }, Conversations.Root.class, "&count=5&extended=1");

                // Scheduled as soon as request returns, whatever the reply; onError does nothing,
                // so failed polls do not stop the loop.
                timeTimer.postDelayed(this, TIME_INTERVAL * 1000);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        // timeTimer is null when onStartCommand never ran; removing all callbacks drops the
        // pending poll.
        if(timeTimer != null)
            timeTimer.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, so VK and the manager are set up again each time, while
        // attachEventCheckLoop keeps a single loop.
        VK.initialize();
        notificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        Intent notifyIntent = new Intent();
        notifyIntent.setClass(getApplicationContext(), MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentTitle("MiniVK");
        builder.setContentText("Клиент запущен и ждёт новых уведомлений");
        builder.setSmallIcon(R.drawable.message);
        builder.setContentIntent(pendingIntent);

        attachEventCheckLoop();
        startForeground(NOTIFICATION_ID, builder.build());
        createMessageNotification("test", "test2");

        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent, which is never read here.
        return START_STICKY;
    }
}
