/*
 * Fetches a stream server's status page off the main thread and passes the parsed result to a
 * listener. doInBackground stores the parsed ShoutcastInfo in a field. onPostExecute, which
 * AsyncTask runs on the main thread afterwards, hands that field to the listener. After an I/O
 * failure the field still holds ShoutcastInfo.empty().
 */
package com.evretec.robot.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html status page of the server a live stream comes from.
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {

    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener shoutcastListener;
    /**
     * Starts as empty() so that a failed fetch still reports something.
     */
    private ShoutcastInfo info = ShoutcastInfo.empty();

    ShoutcastInfoTask(Listener listener) {
        // No track listener is needed, because this task never calls reportTags.
        super(null);
        this.shoutcastListener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // The absolute path replaces the stream's path but keeps its scheme, host and port, so
            // a stream on port 8000 at /live is asked for /7.html on the same host and port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast servers send the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops once 64 KiB have been collected; the check comes before each
                // write, so at most one more 4 KiB buffer can land past that limit.
                for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                info = ShoutcastInfo.parse(bytes.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread, and AsyncTask skips it for a cancelled task.
        shoutcastListener.onShoutcastInfo(info);
    }
}
