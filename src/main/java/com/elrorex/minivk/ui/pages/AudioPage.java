/*
 * Music page that lists the user's own tracks or search results, plays a chosen track through a
 * bound AudioService and can save tracks to storage. The constructor starts and binds the service,
 * and audioSvc stays null until the binding connects, so each use checks it first. The first
 * onNavigatedTo wires up the seek bar, search button and search field, starts a once-a-second
 * timer that moves the seek bar with playback, and loads the user's own list. Track rows fetch
 * fresh track details on each tap or download, and releaseService stops the timer and unbinds.
 */
package com.elrorex.minivk.ui.pages;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorex.minivk.AppPreferences;
import com.elrorex.minivk.api.AudioDownloader;
import com.elrorex.minivk.api.VK;
import com.elrorex.minivk.api.json.Audio;
import com.elrorex.minivk.service.AudioService;
import com.elrorex.minivk.ui.DialogUtils;
import com.elrorex.minivk.ui.activities.MainActivity;
import com.elrorex.minivk.ui.widget.AttachmentImageView;
import com.elrorex.minivkv.R;

import java.net.URLEncoder;

public class AudioPage extends Page {
    private boolean hasInitialContent;
    /**
     * Set when the service connects and cleared when it disconnects; null until the binding
     * completes.
     */
    private AudioService audioSvc;
    private SeekBar seekBar;
    /**
     * Created together with the page, so its runnables run on the looper of the thread that
     * constructed the page.
     */
    private final Handler timer = new Handler();

    /**
     * Polls once a second on the thread that created the Handler and reschedules itself until
     * releaseService. Ticks while audioSvc is not bound skip the update.
     */
    private void attachTimer() {
        timer.post(new Runnable() {
            @Override
            public void run() {
                MediaPlayer p = audioSvc == null ? null : audioSvc.getPlayer();

                AudioService.TrackInfo info = audioSvc == null ? null : audioSvc.getCurrentTrack();

                if(p != null && p.isPlaying()) {
                    ((TextView)Activity.findViewById(R.id.audio_track_name)).setText(info.artist + " - " + info.name);

                    int dur = p.getDuration();
                    int curr = p.getCurrentPosition();

                    // Float math avoids integer division: 30000 ms played of 120000 ms with a max
                    // of 100 gives 25. info is read only while the player is playing.
                    seekBar.setProgress((int) ((float)curr / dur * seekBar.getMax()));
                }

                // The runnable reschedules itself even when nothing was updated, so polling
                // continues until releaseService removes it.
                timer.postDelayed(this, 1000);
            }
        });
    }

    private ServiceConnection conn;

    /**
     * Must run only once per page, because each call starts another timer loop and replaces the
     * listeners; onNavigatedTo guards it with hasInitialContent.
     */
    private void attachPrimaryControls() {
        seekBar = (SeekBar)Activity.findViewById(R.id.audio_track_seek);
        attachTimer();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The timer also calls setProgress; only moves made by the user seek, so the timer
                // does not seek back to the spot it just set.
                if(!fromUser || audioSvc == null)
                    return;

                // e.g. progress 50 of max 100 on a 200000 ms track seeks to 100000 ms.
                float f = (float)seekBar.getProgress() / seekBar.getMax();

                audioSvc.getPlayer().seekTo((int) (f * audioSvc.getPlayer().getDuration()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Button searchBtn = (Button)Activity.findViewById(R.id.audio_search_button);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search text is read when the button is clicked, not when the listener is
                // set.
                performSearch(((TextView)Activity.findViewById(R.id.audio_search_text)).getText().toString());
            }
        });

        final EditText searchField = (EditText)Activity.findViewById(R.id.audio_search_text);
        // Returning false lets the EditText handle every key as usual; the emptiness check reads
        // the text as it is when the key event arrives.
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (searchField.getText().toString().length() == 0) {
                    updateOwnAudio(); //Show own audio items when search text is empty
                }

                return false;
            }
        });
    }

    public AudioPage(MainActivity activity) {
        super(activity);

        Intent i = new Intent();
        i.setClass(Activity, AudioService.class);

        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioSvc = ((AudioService.AudioBinder)service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                audioSvc = null;
            }
        };

        // Started before binding so the service keeps running after the page unbinds; with flags
        // 0, bindService does not create the service itself and relies on this startService.
        activity.startService(i);
        // The connection completes asynchronously through conn, so audioSvc is still null right
        // after the constructor returns.
        activity.bindService(i, conn, 0);
    }

    /**
     * Unbinds the connection made in the constructor and stops the timer; call it once per page.
     */
    public void releaseService() {
        timer.removeCallbacksAndMessages(null);
        Activity.unbindService(conn);
    }

    /**
     * The same name serves as the cached-file check and as the download target, e.g. artist "A",
     * title "B" and id 7 give "A - B (MiniVK 7).mp3".
     */
    private String getFileNameForTrack(Audio.Item track) {
        return String.format("%s - %s (MiniVK %d).mp3", track.artist, track.title, track.id);
    }

    /**
     * Builds one track row, appends it to Layout and returns it; downloadable tells whether
     * download storage is available.
     */
    private View inflateTrackView(final Audio.Item track, boolean downloadable) {
        final ViewGroup out = (ViewGroup)Activity.getLayoutInflater().inflate(R.layout.track_view, null);
        ((TextView)out.findViewById(R.id.track_artist)).setText(track.artist);
        ((TextView)out.findViewById(R.id.track_name)).setText(track.title);
        ((AttachmentImageView)out.findViewById(R.id.track_cover)).setImageResource(R.drawable.music_unknown);

        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listed item is not played directly; a getDetails request for owner_id and id
                // supplies the url that is played.
                VK.Instance.audioRequest(Activity, "getDetails", new VK.ObjectResponse<Audio.RootDetails>() {
                    @Override
                    public void onSuccess(Audio.RootDetails obj) {
                        Audio.Item track0 = obj.response.get(0);

                        AudioService.TrackInfo info = new AudioService.TrackInfo();
                        info.artist = track0.artist;
                        info.name = track0.title;
                        info.mp3Url = track0.url;

                        // Taps made before the service is bound do nothing.
                        if(audioSvc != null)
                            audioSvc.play(info);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        DialogUtils.showNetworkErrorNotify(Activity, "Не удалось воспроизвести трек");
                    }
                }, Audio.RootDetails.class, "&id=%d_%d", track.owner_id, track.id);
            }
        });

        final String fileName = getFileNameForTrack(track);
        final ImageButton downloadBtn = (ImageButton)out.findViewById(R.id.track_download);
        // Enabled only when storage is available and the file is not already cached.
        downloadBtn.setEnabled(downloadable && !AudioDownloader.getCurrent().isCached(fileName));
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request so repeated taps cannot start parallel downloads;
                // only a failed details request enables it again.
                downloadBtn.setEnabled(false);
                VK.Instance.audioRequest(Activity, "getDetails", new VK.ObjectResponse<Audio.RootDetails>() {
                    @Override
                    public void onSuccess(Audio.RootDetails obj) {
                        Audio.Item track0 = obj.response.get(0);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(Activity);
                        builder.setContentTitle("Загрузка трека");
                        builder.setProgress(100, 0, false);
                        builder.build();
                        // The download callbacks show their toasts through runOnUiThread.
                        AudioDownloader.getCurrent().beginDownload(track0.url, fileName, new AudioDownloader.AudioDownloadProgressListener() {
                            @Override
                            public void onSuccess() {
                                Activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Activity, "Трек успешно загружен!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onError(final String msg) {
                                Activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Activity, "Ошибка при загрузке трека: " + msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String msg) {
                        downloadBtn.setEnabled(true);
                        Toast.makeText(Activity, "Ошибка при загрузке трека: " + msg, Toast.LENGTH_SHORT).show();
                    }
                }, Audio.RootDetails.class, "&id=%d_%d", track.owner_id, track.id);
            }
        });
        Layout.addView(out);

        return out;
    }

    /**
     * Replaces the list with tracks matching text; spaces become underscores before URL encoding,
     * so "some song" is sent as "some_song".
     */
    private void performSearch(String text) {
        VK.Instance.audioRequest(Activity, "search", new VK.ObjectResponse<Audio.Root>() {
            @Override
            public void onSuccess(Audio.Root obj) {
                Layout.removeAllViews();
                boolean canDownload = AudioDownloader.getCurrent().isDownloadStorageAvailable();

                int cTrack = 0;
                for (Audio.Item item : obj.response.items) {
                    View trackView = inflateTrackView(item, canDownload);

                    AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
                    // Rows fade in one after another: 250 ms for the first, 600 ms for the second,
                    // 950 ms for the third.
                    a.setDuration(cTrack * 350 + 250);
                    a.setFillEnabled(true);
                    a.setFillAfter(true);
                    a.start();

                    trackView.startAnimation(a);
                    cTrack++;
                }
            }

            @Override
            public void onError(int code, String msg) {

            }
        }, Audio.Root.class, "&query=%s", URLEncoder.encode(text.replace(' ', '_')));
    }

    /**
     * Reloads the signed-in user's tracks using the id stored in AppPreferences and replaces the
     * current rows without animation.
     */
    private void updateOwnAudio() {
        VK.Instance.audioRequest(Activity, "get", new VK.ObjectResponse<Audio.Root>() {
            @Override
            public void onSuccess(Audio.Root obj) {
                Layout.removeAllViews();
                boolean canDownload = AudioDownloader.getCurrent().isDownloadStorageAvailable();

                for (Audio.Item item : obj.response.items) {
                    inflateTrackView(item, canDownload);
                }
            }

            @Override
            public void onError(int code, String msg) {

            }
        }, Audio.Root.class, "&uid=%s", AppPreferences.getInstance().Data.id);
    }

    @Override
    public void onNavigatedTo() {
        super.onNavigatedTo();
        Activity.setTitle("Музыка");

        // Setup runs once per page instance; later visits only change the title.
        if (!hasInitialContent) {
            // Direct sign-in only with an account given in the settings.
            AppPreferences.Settings data = AppPreferences.getInstance().Data;
            if (data.audioLogin != null) VK.Instance.directAuth(data.audioLogin, data.audioPassword, null, new VK.AuthorizationResponse() {
                @Override
                public void onSuccess(String accessToken, String userId) {

                }

                @Override
                public void on2FARequired(String url) {

                }

                @Override
                public void onError(String reason) {
                }
            });

            attachPrimaryControls();
            // The user's own list is loaded whether or not direct sign-in ran.
            updateOwnAudio();

            hasInitialContent = true;
        }
    }

    @Override
    public void requestUpdate(Runnable onFinish) {

    }
}
