/*
 * Uploads the user's avatar file and reports success to the observer. doInBackground streams the
 * file as the POST body and reads the whole reply before judging it; onPostExecute then marks the
 * task FINISHED so that UploadAvatar can start another.
 */
package com.calmenia.mbc.task.uploadAvatar;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * POSTs the avatar JPEG to urlUploadAvatar with the user's email in the query; the server
 * answers "OK" once it keeps the picture.
 */
class UploadAvatarTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private UploadAvatar.Observable observer;
    private UploadAvatar.TaskStatus status = UploadAvatar.TaskStatus.RUNNING;

    UploadAvatar.TaskStatus getStatus() {
        return status;
    }

    void setObservable(UploadAvatar.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        File avatar = Session.getAvatarFile();
        // No file or no user email means there is nothing to send: the task ends with false and
        // opens no connection.
        if (avatar == null || Session.getIdUser().isEmpty())
            return false;
        try {
            URL url = new URL(Session.getAppContext().getString(R.string.urlUploadAvatar)
                    + "?email=" + URLEncoder.encode(Session.getIdUser(), "UTF-8"));
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                // setDoOutput lets the connection send a body, and it must be set before
                // getOutputStream is called.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "image/jpeg");
                // The body is fully written and closed before getInputStream, which then waits for
                // the server's reply.
                try (InputStream in = new FileInputStream(avatar); OutputStream out = conn.getOutputStream()) {
                    copy(in, out);
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    copy(in, reply);
                }
                // Surrounding whitespace is dropped, so a reply of "OK\n" is accepted.
                return reply.toString("UTF-8").trim().equals("OK");
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies 8 KB at a time until read stops returning data.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }

    @Override
    protected void onPostExecute() {
        status = UploadAvatar.TaskStatus.FINISHED;
        // Boolean.TRUE.equals turns a null result into false, so the observer is called with a
        // value even when the task gave none.
        if (observer != null)
            observer.onUploadAvatarDone(Boolean.TRUE.equals(resultAsyncTask));
    }
}
