/*
 * Builds the whole multipart body in memory, posts it through ModelRequest.post to the upload
 * path, and reads the reply's status to choose between onSuccess and onFailure. The listener field
 * is read only after the upload ends, on the upload thread.
 */
package com.sollavo.core.requests;

import com.sollavo.core.utils.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Uploads a recorded voice message (an audio file) with the user's text to the backend as one
 * multipart form, on its own thread; the listener hears the outcome on that thread.
 */
public class RecordedFilesUploader {

    public interface OnResponseListener {
        void onSuccess();

        void onFailure();
    }

    private static final String BOUNDARY = "----SollavoRecordedFile";

    private final String filePath;
    private final String message;
    private OnResponseListener listener;

    public RecordedFilesUploader(String filePath, String message) {
        this.filePath = filePath;
        this.message = message;
    }

    public void setOnResponseListener(OnResponseListener listener) {
        this.listener = listener;
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    String reply = ModelRequest.post(ModelRequest.getBaseUrl() + "upload",
                            "multipart/form-data; boundary=" + BOUNDARY, buildBody());
                    // A reply without status gives -1 and so failure; a reply that is not JSON
                    // throws and lands in the catch.
                    ok = new JSONObject(reply).optInt("status", -1) == 0;
                } catch (Exception e) {
                    Logger.logE("RecordedFilesUploader: upload of " + filePath + " failed", e);
                    ok = false;
                }
                // With no listener the outcome is dropped; failures are still logged.
                if (listener != null) {
                    if (ok) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }
        }, "RecordedFilesUploader").start();
    }

    private byte[] buildBody() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each text part carries one common parameter, in commonParams order, then the message;
        // null values, such as a missing station or message, get no part.
        Map<String, String> fields = ModelRequest.commonParams();
        fields.put("message", message);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() == null) {
                continue;
            }
            // Each part opens with the boundary line, then its headers, a blank line, the value
            // and a CRLF.
            write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + field.getValue() + "\r\n");
        }
        File file = new File(filePath);
        write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: audio/mpeg\r\n\r\n");
        // A missing or unreadable file throws here, which send turns into onFailure.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The CRLF ends the file's bytes, and the trailing two dashes close the form.
        write(body, "\r\n--" + BOUNDARY + "--\r\n");
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
