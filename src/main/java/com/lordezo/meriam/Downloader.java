package com.lordezo.meriam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a live stream's server: the SHOUTcast-style page /7.html at the root
 * of the stream's server.
 */
public class Downloader extends MetadataTask<String, DownloadResult> {

    /**
     * Called on the main thread. A lookup that fails calls onStatus, then onResult with
     * DownloadResult.empty(), so that a waiting dialog still closes.
     */
    public interface DownloadListener {

        void onResult(DownloadResult result);

        /**
         * errorCode is FETCH_FAILED when the page could not be fetched and NOT_STATISTICS_PAGE
         * when it is not a statistics page; url is the stream's uri.
         */
        void onStatus(String url, int errorCode);
    }

    static final int FETCH_FAILED = -1;
    static final int NOT_STATISTICS_PAGE = -3;

    private final DownloadListener listener;
    private String streamUri;
    private int failure;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... streamUris) {
        streamUri = streamUris[0];
        String page;
        try {
            page = fetch(new URL(new URL(streamUri), "/7.html"));
        }
        catch (IOException e) {
            failure = FETCH_FAILED;
            return null;
        }
        DownloadResult result = DownloadResult.parse(page);
        if (result == null) {
            failure = NOT_STATISTICS_PAGE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onStatus(streamUri, failure);
            result = DownloadResult.empty();
        }
        listener.onResult(result);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            return page.toString("UTF-8");
        }
        finally {
            connection.disconnect();
        }
    }
}
