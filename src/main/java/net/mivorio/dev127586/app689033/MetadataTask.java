package net.mivorio.dev127586.app689033;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of a live stream's server: current listeners, stream status,
 * peak, maximum and unique listeners, bitrate and the current song. It always completes, with
 * AudioResult.empty() when the page cannot be read, and then first reports the stream url with
 * an error code: -1 when the server has no status page, -2 when the network failed (worth
 * another try), -3 when the page is not a status page.
 */
public class MetadataTask extends AsyncTask<String, Void, AudioResult> implements Cancelable {

    public interface LoadListener {
        void onLoadError(String url, int errorCode);

        void onLoadComplete(AudioResult result);
    }

    private final LoadListener listener;
    private String url;
    private int errorCode;

    public MetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        // Kept in a field so onPostExecute can report it with the error code.
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Same host and port as the stream; a url without a port gives -1, which URL takes as
            // the protocol's default.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // Stream servers answer a browser with the page, anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            // At most seven fields, so a song title with commas stays whole in the last one.
            // Example: "3,1,10,100,8,128,Song, Live" gives currentSong "Song, Live".
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than seven fields means the page is not a status page.
            if (fields.length < 7) {
                errorCode = -3;
                return AudioResult.empty();
            }
            AudioResult result = new AudioResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.currentSong = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            errorCode = -3;
        } catch (FileNotFoundException e) {
            errorCode = -1;
        } catch (IOException e) {
            errorCode = -2;
        }
        return AudioResult.empty();
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        // errorCode stays 0 on success, so only failures are reported, and always before
        // onLoadComplete.
        if (errorCode != 0) {
            listener.onLoadError(url, errorCode);
        }
        listener.onLoadComplete(result);
    }
}
