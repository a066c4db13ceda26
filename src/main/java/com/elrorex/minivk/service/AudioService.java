/*
 * Plays streamed audio tracks in a foreground service that clients reach by binding. onCreate
 * prepares one notification that opens MainActivity and one MediaPlayer that is reused for every
 * track, and onStartCommand posts that notification and puts the service in the foreground. A
 * bound client gets the service through AudioBinder and calls play with a TrackInfo. play sends
 * the track's mp3 URL through the relay from AppPreferences, prepares it asynchronously, starts it
 * once prepared and rewrites the notification text. The player, current track, Wi-Fi lock and
 * notification builder are shared by these calls until onDestroy releases them.
 */
package com.elrorex.minivk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.elrorex.minivk.AppPreferences;
import com.elrorex.minivk.ui.DialogUtils;
import com.elrorex.minivk.ui.activities.MainActivity;
import com.elrorex.minivkv.R;

import java.io.IOException;
import java.net.URLEncoder;

public class AudioService extends Service {
    /**
     * Track data handed to play, which reads name and artist for the notification text and mp3Url
     * for the stream.
     */
    public static class TrackInfo {
        public int id;
        public String name;
        public String artist;

        public String mp3Url;
    }

    /**
     * One id serves the foreground notification and every track update, so each update replaces
     * that notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    public static final int PLAY = 0x1;
    public static final int REQUEST_SYNC = 0x2;
    public static final int PAUSE = 0x3;
    public static final int SEEK = 0x4;

    private Notification notification;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Messenger messenger;

    private PowerManager powerManager;
    private WifiManager wifiManager;

    /**
     * Null until the first play; each later play creates a fresh lock.
     */
    private WifiManager.WifiLock wifiLock;

    private TrackInfo currTrack;

    private MediaPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        powerManager = (PowerManager)getApplicationContext().getSystemService(POWER_SERVICE);
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MainActivity.class);

        // Tapping the player notification opens MainActivity; FLAG_UPDATE_CURRENT refreshes an
        // existing matching PendingIntent instead of making a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        notificationBuilder.setContentTitle("Плеер");
        notificationBuilder.setContentText("Фоновая служба запущена");
        notificationBuilder.setSmallIcon(R.drawable.music);
        notificationBuilder.setContentIntent(pendingIntent);

        notification = notificationBuilder.build();

        // One player for the service's whole life: play resets and reuses it and installs its own
        // completion listener in place of this one.
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every one of them returns this same service instance.
        return new AudioBinder();
    }

    /**
     * Releasing the player also drops its wake lock.
     */
    @Override
    public void onDestroy() {
        player.release();
        if(wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-posts the current notification, which after a play shows that track, and makes the
        // service foreground under the same id; START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        notificationManager.notify(NOTIFICATION_ID, notification);
        startForeground(NOTIFICATION_ID, notification);

        return START_NOT_STICKY;
    }

    public void play(TrackInfo trackInfo) {
        this.currTrack = trackInfo;

        try {
            // reset returns the player to its idle state, the only state in which setDataSource is
            // allowed, so the previous track has to be dropped first.
            player.reset();

            // The track URL is percent-encoded into one query value, so characters such as ?, =
            // and & inside it stay part of url; for example a?b=1 becomes a%3Fb%3D1.
            String url = String.format("%s?act=stream&url=%s", AppPreferences.getInstance().Data.audioRelayUrl, URLEncoder.encode(trackInfo.mp3Url));

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(url);
            player.prepareAsync();

            // Keeps Wi-Fi up while streaming. The completion listener releases the lock when the
            // track ends; a track started before that releases the earlier track's lock here.
            if(wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
            wifiLock = wifiManager.createWifiLock("audio:wifiLock");
            wifiLock.acquire();
            // Makes the player hold a partial wake lock while playing, so the CPU keeps running
            // with the screen off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // prepareAsync returns at once, so playback starts here when preparation
                    // finishes.
                    player.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    wifiLock.release();
                }
            });

            // The notification shows "Artist - Name" and is re-posted under the same id.
            notificationBuilder.setContentText(trackInfo.artist + " - " + trackInfo.name);
            notification = notificationBuilder.build();
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (IOException e) {
            // setDataSource can throw IOException; the user sees a Toast, and currTrack already
            // refers to the track that failed.
            DialogUtils.showNetworkErrorNotify(getApplicationContext(), "Не удалось воспроизвести трек");
            e.printStackTrace();
        }
    }

    public TrackInfo getCurrentTrack() {
        return currTrack;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Returned from onBind, so a client in the same process gets the service object and calls play
     * and getPlayer on it directly.
     */
    public class AudioBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }
}
