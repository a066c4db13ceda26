/*
 * Shows the conversation with one user, given by the uid extra, and sends that user text and photo
 * messages. A Handler loop started in onCreate asks messages.getHistory every 2.5 s while
 * updateFlag is set; onPause clears the flag and onResume sets it. Each reply adds a view for
 * every message not yet on screen. The first batch is appended in reply order, later batches go on
 * top, and initialUpdate tells the two apart. Text is URL-encoded before messages.send. A photo is
 * picked through a chooser, uploaded by AttachmentUploader and sent as an attachment.
 */
package com.elrorex.minivk.ui.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorex.minivk.AppPreferences;
import com.elrorex.minivk.api.AttachmentUploader;
import com.elrorex.minivk.api.VK;
import com.elrorex.minivk.api.json.Messages;
import com.elrorex.minivk.api.json.NewsFeed;
import com.elrorex.minivk.misc.VoiceMessageRecorder;
import com.elrorex.minivk.ui.DialogUtils;
import com.elrorex.minivk.ui.widget.AttachmentImageView;
import com.elrorex.minivkv.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Random;

public class DialogActivity extends Activity {
    /**
     * Request code for the image chooser, matched again in onActivityResult.
     */
    private static final int PHOTO_ATTACHMENT_REQUEST = 1;

    private ViewGroup layout;
    private EditText msgText;
    private ImageView attachmentButton;
    private NotificationManager notificationManager;
    private VoiceMessageRecorder recorder;

    /**
     * False until the first history reply has been applied, then true for good; true switches
     * replies to reversed order with top insertion.
     */
    private boolean initialUpdate;
    /**
     * Set while a history request is out and cleared only in onSuccess; attachUpdateTimer runs
     * once in onCreate, before the first request, so its guard passes then.
     */
    private boolean isBusy;
    /**
     * True from onCreate and between onResume and onPause; while false the timer keeps ticking but
     * sends no request.
     */
    private boolean updateFlag;
    /**
     * Taken from the uid extra, 0 when absent; used as user_id for both history and sending.
     */
    private int userId;
    /**
     * Created with the activity, so its runnables run on the main thread's looper.
     */
    private final Handler updateTimer = new Handler();

    private void attachUpdateTimer() {
        if(isBusy)
            return;

        updateTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(updateFlag)
                    requestUpdate();

                // Reschedules itself every 2500 ms whether or not a request was made, until
                // onDestroy.
                updateTimer.postDelayed(this, 2500);
            }
        }, 2500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userId = getIntent().getIntExtra("uid", 0);

        recorder = new VoiceMessageRecorder(this);

        // layout is the container that receives message views, not the root of the inflated tree.
        View inflated = getLayoutInflater().inflate(R.layout.dialog_layout, null);
        layout = (ViewGroup)inflated.findViewById(R.id.dialog_main);
        attachmentButton = (ImageView)inflated.findViewById(R.id.dialog_attach_button);
        msgText = (EditText)inflated.findViewById(R.id.dialog_message_text);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Registering the attach button lets onAttach open its menu with openContextMenu.
        registerForContextMenu(attachmentButton);

        // Запускаем обновление с сервера
        updateFlag = true;

        setContentView(inflated);
        // The timer's first tick comes after 2500 ms, so an immediate request fills the screen
        // without waiting.
        attachUpdateTimer();
        requestUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Останавливаем обновление, если активити приостановлена
        updateFlag = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateFlag = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the self-rescheduling runnable, so no request is made after the activity is
        // gone.
        updateTimer.removeCallbacksAndMessages(null);
    }

    /**
     * Linear scan of the reply's profiles for the one whose id equals the message's peer_id; null
     * when none match.
     */
    private Messages.Profile getProfile(Messages.Root root, Messages.Item item) {
        for(Messages.Profile profile : root.response.profiles) {
            if(profile.id == item.peer_id)
                return profile;
        }

        return null;
    }

    /**
     * msg must already be URL-encoded, since it goes into the query as is and is URL-decoded back
     * on failure; attachment is empty for plain text. For example, user 42, random id 7 and text
     * hi give &user_id=42&random_id=7&message=hi&attachment=.
     */
    private void sendMessage(String msg, String attachment) {
        VK.Instance.request(this, "messages.send", new VK.ObjectResponse<Messages.Root>() {
            @Override
            public void onSuccess(Messages.Root response) {

            }

            @Override
            public void onError(int errCode, String errText) {
                // The text goes back into the input, so it is not lost.
                msgText.append(URLDecoder.decode(msg));
                DialogUtils.showNetworkErrorNotify(DialogActivity.this, "Не удалось отправить сообщение: " + errText);
            }
        }, Messages.Root.class, "&user_id=%d&random_id=%d&message=%s&attachment=%s", userId, new Random().nextInt(), msg, attachment);
        // The input is cleared as soon as the request is issued, before the server replies; a
        // failed send puts it back.
        msgText.setText("");
    }

    public void onSendMessage(View view) {
        // URLEncoder turns spaces into + and escapes other special characters, so "hi there?"
        // becomes hi+there%3F.
        sendMessage(URLEncoder.encode(msgText.getText().toString()), "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled chooser brings no data, so nothing is uploaded.
        if(resultCode == RESULT_CANCELED)
            return;

        if(requestCode == PHOTO_ATTACHMENT_REQUEST) {
            try {
                // Uploads from a read-only descriptor of the chosen URI; on success the photo is
                // sent with empty text, with the returned id prefixed by photo as the attachment,
                // and sendMessage also clears the input box.
                AttachmentUploader.uploadPhoto(this, new AttachmentUploader.UploadListener() {
                    @Override
                    public void onUploaded(String photoId) {
                        sendMessage("", "photo" + photoId);
                    }

                    @Override
                    public void onFailed(String err) {
                        DialogUtils.showNetworkErrorNotify(DialogActivity.this, "Не удалось отправить фотографию: " + err);
                    }
                }, getContentResolver().openFileDescriptor(data.getData(), "r"));
            } catch (FileNotFoundException e) {
                // openFileDescriptor throws FileNotFoundException when the chosen URI cannot be
                // opened.
                Toast.makeText(this, "Файл не найден", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onSendVoiceAttachment() {

    }

    private void onSendPhotoAttachment() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Any image type may be chosen; the result comes back to onActivityResult with
        // PHOTO_ATTACHMENT_REQUEST.
        intent.setType("image/*");

        startActivityForResult(intent, PHOTO_ATTACHMENT_REQUEST);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("Отправить вложение...");
        // The header is set for every view, but the photo item is added only for the attach
        // button; returning true marks the click as handled.
        if(v == attachmentButton) {
            MenuItem photo = menu.add("Фотография");
            photo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onSendPhotoAttachment();
                    return true;
                }
            });
        }
    }

    public void onAttach(View view) {
        // Public with a View argument so a layout's onClick can call it; opens the context menu
        // registered for that view.
        openContextMenu(view);
    }

    private void beginVoiceMessageUploadSequence() {

    }

    private void inflateMessage(Messages.Root root, Messages.Item msg, boolean toTop) {
        Messages.Profile profile = getProfile(root, msg);
        View msgView = getLayoutInflater().inflate(R.layout.dialog_message_view, null);
        // The view id is the message id, which requestUpdate passes to findViewById to skip
        // messages already shown.
        msgView.setId(msg.id);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so these margins do not scale with screen density.
        lParams.setMargins(15, 5, 15, 5);

        // Messages sent by the signed-in user are aligned right and get their own background; the
        // others keep the layout's defaults.
        boolean isMine = msg.from_id == Integer.parseInt(AppPreferences.getInstance().Data.id);

        if(isMine) {
            lParams.gravity = Gravity.RIGHT;
            msgView.setBackgroundResource(R.drawable.message_bg_notmine);
        }
        msgView.setLayoutParams(lParams);

        boolean hasAudioMessage = false;

        if(msg.attachments != null) {
            for(final NewsFeed.Attachment attachment : msg.attachments) {
                if (attachment.photo != null) {
                    AttachmentImageView image = (AttachmentImageView) msgView.findViewById(R.id.msg_attachment);
                    image.setVisibility(View.VISIBLE);
                    // Uses the third entry of the photo's size list, so a photo with fewer than
                    // three sizes throws IndexOutOfBoundsException; with several photo
                    // attachments, the last one fills the single image view.
                    image.setSource(attachment.photo.sizes.get(2).url);
                }

                if(attachment.audio_message != null) {
                    ((TextView)msgView.findViewById(R.id.msg_text)).setText("< Голосовое сообщение (нажмите, чтобы воспроизвести)");

                    msgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A new player for each tap streams link_mp3 and starts once it is
                                // prepared.
                                MediaPlayer player = new MediaPlayer();
                                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                player.setDataSource(attachment.audio_message.link_mp3);
                                player.prepareAsync();
                                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                                // Each player is released once its message has played.
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    hasAudioMessage = true;
                }
            }
        }

        // Real text replaces the voice placeholder; the text view is hidden only when there is
        // neither text nor a voice message.
        if(msg.text != null && msg.text.length() > 0) {
            ((TextView)msgView.findViewById(R.id.msg_text)).setText(msg.text);
        } else if(!hasAudioMessage) {
            msgView.findViewById(R.id.msg_text).setVisibility(View.GONE);
        }

        // With toTop, each view goes to index 0; requestUpdate hands new messages over oldest
        // first, so the newest ends up on top.
        if(!toTop)
            layout.addView(msgView);
        else
            layout.addView(msgView, 0);
    }

    private void requestUpdate() {
        isBusy = true;

        // Each poll fetches the latest 25 messages with sender profiles; the user_id format slot
        // takes userId.
        VK.Instance.request(this, "messages.getHistory", new VK.ObjectResponse<Messages.Root>() {

            @Override
            public void onSuccess(Messages.Root response) {
                // Replies list the newest first; after the first batch they are added oldest
                // first, each on top.
                if(initialUpdate)
                    Collections.reverse(response.response.items);

                // Only ids not yet on screen are inflated, so overlapping polls of the same 25
                // messages add nothing twice.
                for(Messages.Item msg : response.response.items) {
                    if(findViewById(msg.id) == null)
                        inflateMessage(response, msg, initialUpdate);
                }

                isBusy = false;
                // Set after the loop, so the first batch itself is still appended in reply order.
                initialUpdate = true;
            }

            @Override
            public void onError(int errCode, String errText) {

            }
        }, Messages.Root.class, "&count=25&user_id=%d&extended=1&fields=first_name,last_name,online,photo_50", userId);
    }
}
