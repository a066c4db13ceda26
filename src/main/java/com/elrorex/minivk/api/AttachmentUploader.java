/*
 * uploadPhoto runs three steps on one worker thread: it fetches the upload address through
 * VK.fetch, posts the image there as multipart form data through postPhoto, then passes the
 * returned server, photo and hash fields to the save method. Any exception in these steps ends in
 * onFailed, including an API error that fetch throws with the server's message. Success yields an
 * "owner_id_id" string. Both results are posted through a Handler on the context's main looper.
 */
package com.elrorex.minivk.api;

import android.content.Context;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.elrorex.minivk.api.json.Attachments;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads a photo for a message: asks for the upload server, posts the file there, then saves it.
 * The listener is called on the UI thread.
 */
public class AttachmentUploader {
    public interface UploadListener {
        void onUploaded(String photoId);

        void onFailed(String err);
    }

    private static final String BOUNDARY = "MiniVKBoundary";

    /**
     * Builds the body by hand: the opening boundary and part headers, the raw file bytes, then the
     * closing boundary with its trailing "--". VK.copy closes the file stream but leaves out open,
     * so the closing boundary can still be written.
     */
    private static String postPhoto(String uploadUrl, ParcelFileDescriptor file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        OutputStream out = conn.getOutputStream();
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));

        VK.copy(new FileInputStream(file.getFileDescriptor()), out);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        out.close();

        return VK.read(conn);
    }

    public static void uploadPhoto(Context context, final UploadListener listener, final ParcelFileDescriptor file) {
        final Handler ui = new Handler(context.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Attachments.Root server = VK.Instance.fetch("photos.getMessagesUploadServer", "", Attachments.Root.class);
                    // Missing fields in the upload reply become empty strings, since
                    // path().asText() yields "" for absent nodes. Only photo is URL-encoded;
                    // server and hash are appended as they come.
                    JsonNode uploaded = VK.mapper.readTree(postPhoto(server.response.upload_url, file));
                    file.close();

                    Attachments.ResponseRoot saved = VK.Instance.fetch("photos.saveMessagesPhoto",
                            "&server=" + uploaded.path("server").asText()
                                    + "&photo=" + URLEncoder.encode(uploaded.path("photo").asText(), "UTF-8")
                                    + "&hash=" + uploaded.path("hash").asText(), Attachments.ResponseRoot.class);
                    // An empty response list makes get(0) throw, which is reported through
                    // onFailed. An owner of 5 and an id of 42 give "5_42".
                    final Attachments.ResponseAttachment photo = saved.response.get(0);

                    ui.post(() -> listener.onUploaded(photo.owner_id + "_" + photo.id));
                } catch (final Exception e) {
                    // String.valueOf keeps a null message from failing here: the listener then
                    // gets the text "null".
                    ui.post(() -> listener.onFailed(String.valueOf(e.getMessage())));
                }
            }
        }).start();
    }
}
