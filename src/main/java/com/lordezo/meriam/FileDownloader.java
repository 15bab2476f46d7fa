package com.lordezo.meriam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on its worker thread, and reports each
 * step as a local broadcast that carries all the extras of the request. The file is written
 * beside TO_PATH and renamed once complete, so a cancelled or failed download leaves no file.
 */
public class FileDownloader extends IntentService
{
    /*
     * The URIs of the downloads queued or running, and those of them that are to stop. Both are
     * guarded by this.
     */
    private final Set<String> pendingUris = new HashSet<String>();

    private final Set<String> cancelledUris = new HashSet<String>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String uri = intent.getStringExtra("com.lordezo.meriam.extra.FROM_URI");

        // A cancel is taken here, on the main thread, while the worker runs a download. It then
        // passes the worker as a no-op, so the service stops in order.
        synchronized (this)
        {
            if ("com.lordezo.meriam.FileDownloader.action.CANCEL".equals(intent.getAction()))
            {
                if (this.pendingUris.contains(uri))
                    this.cancelledUris.add(uri);
            }
            else
            {
                this.pendingUris.add(uri);
            }
        }

        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A download request has no action.
        if (intent.getAction() != null)
            return;

        String uri = intent.getStringExtra("com.lordezo.meriam.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.lordezo.meriam.extra.TO_PATH"));
        File partFile = new File(file.getPath() + ".part");

        broadcast(new Intent("com.lordezo.meriam.FileDownloader.broadcast.DOWNLOADING"), intent);

        Intent result;
        try
        {
            if (download(intent, uri, partFile, file))
                result = new Intent("com.lordezo.meriam.FileDownloader.broadcast.DOWNLOADED");
            else
                result = new Intent("com.lordezo.meriam.FileDownloader.broadcast.CANCELLED");
        }
        catch (IOException e)
        {
            result = new Intent("com.lordezo.meriam.FileDownloader.broadcast.ERROR");
            result.putExtra("com.lordezo.meriam.extra.ERROR_MESSAGE", e.getMessage());
        }

        partFile.delete();
        synchronized (this)
        {
            this.pendingUris.remove(uri);
            this.cancelledUris.remove(uri);
        }

        broadcast(result, intent);
    }

    /*
     * Fetches uri into partFile and renames it to file. Returns false when cancelled; an HTTP
     * error or an unacceptable content type throws.
     */
    private boolean download(Intent intent, String uri, File partFile, File file) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try
        {
            connection.setRequestProperty("Accept", intent.getStringExtra("com.lordezo.meriam.extra.ACCEPT_HEADER"));

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());

            // The type without its parameters, e.g. "text/html" of "text/html; charset=UTF-8"
            String contentType = connection.getContentType();
            String mimeType = (contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT));
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.lordezo.meriam.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptableTypes != null && unacceptableTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType);

            // 0 when the length is unknown, which shows no bar.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long progressTime = 0;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled(uri) && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // At most two progress broadcasts a second
                    if (System.currentTimeMillis() - progressTime >= 500)
                    {
                        progressTime = System.currentTimeMillis();

                        Intent progress = new Intent("com.lordezo.meriam.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.lordezo.meriam.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.lordezo.meriam.extra.TOTAL_BYTES", totalBytes);
                        broadcast(progress, intent);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }

        if (isCancelled(uri))
            return(false);

        if (!partFile.renameTo(file))
            throw new IOException("Unable to write " + file.getPath());

        return(true);
    }

    private synchronized boolean isCancelled(String uri)
    {
        return(this.cancelledUris.contains(uri));
    }

    private void broadcast(Intent broadcast, Intent request)
    {
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
