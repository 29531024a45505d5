package com.pelnenix.net;

import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads one file over HTTP(S) to a local path on the calling thread, telling its delegate
 * when it begins, how far it got (in percent, when the server gives the length), and whether it
 * completed or failed. The cancel flag is read between reads, so setting it from another thread
 * stops a transfer in progress; the delegate then hears the error "download stopped".
 */
public class LargeFileDownloader {

    private static final String TAG = LargeFileDownloader.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NETWORK;

    private static final String DOWNLOAD_STOPPED = "download stopped";
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final int BUFFER_SIZE = 16 * 1024;

    private final String remoteUrl;
    private final String pathLocal;
    private final AtomicBoolean cancel;
    private ILongRunningProcessDelegate delegate;

    /**
     * @param remoteUrl the file to fetch
     * @param pathLocal where the file is written; an earlier file there is replaced
     * @param cancel    stops the download once set; shared with whoever may stop it
     */
    public LargeFileDownloader(String remoteUrl, String pathLocal, AtomicBoolean cancel) {
        this.remoteUrl = remoteUrl;
        this.pathLocal = pathLocal;
        this.cancel = cancel;
    }

    public void setDelegate(ILongRunningProcessDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * @return the local path the file is written to
     */
    public String getPathLocal() {
        return pathLocal;
    }

    /**
     * Downloads the file and returns when it is written, failed or was stopped. Success ends with
     * processDidComplete; a failure (an HTTP status other than 2xx, a broken connection, a stop)
     * ends with processDidError carrying a DownloadException. What was written before a failure
     * stays at the local path.
     */
    public void downloadFile() {
        if (delegate != null) {
            delegate.processDidBeginTask(this, "Downloading " + remoteUrl);
        }
        HttpURLConnection connection = null;
        try {
            // Checked before connecting, so a stop set beforehand makes no request and still ends
            // with processDidError.
            if (cancel.get()) {
                throw new DownloadException(DOWNLOAD_STOPPED);
            }
            File target = new File(pathLocal);
            File folder = target.getParentFile();
            // exists() is checked first because mkdirs() also returns false for a folder that is
            // already there.
            if (folder != null && !folder.exists() && !folder.mkdirs()) {
                throw new DownloadException("cannot make folder " + folder);
            }

            connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // HttpURLConnection follows only same-protocol redirects; a switch between http and
            // https is not followed.
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            // Only 2xx counts as success; an unfollowed 3xx also fails here.
            if (status < 200 || status > 299) {
                throw new DownloadException(String.format("HTTP %s for %s", status, remoteUrl));
            }
            // This is -1 when the server sends no length. Then no progress is reported between the
            // opening 0 and the closing 100.
            long length = connection.getContentLengthLong();
            long written = 0;
            int reportedPercent = 0;
            reportPercent(0);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked after each read, so a stop takes effect within one buffer (16 KB) or
                    // one read timeout.
                    if (cancel.get()) {
                        throw new DownloadException(DOWNLOAD_STOPPED);
                    }
                    out.write(buffer, 0, read);
                    written += read;
                    if (length > 0) {
                        // written is a long, so written * 100 cannot overflow on large files. For
                        // example, 5,000,000 of 20,000,000 bytes gives 25. min caps the value when
                        // more bytes arrive than the stated length.
                        int percent = (int) Math.min(100, written * 100 / length);
                        // Only changes are reported, so there are at most 101 updates whatever the
                        // buffer size.
                        if (percent != reportedPercent) {
                            reportedPercent = percent;
                            reportPercent(percent);
                        }
                    }
                }
            }
            // Makes 100 the last update, also when the length was unknown.
            if (reportedPercent != 100) {
                reportPercent(100);
            }
            if (DEBUG) {
                CCLogger.log(TAG, "downloadFile", String.format("downloaded %s bytes from %s to %s", written, remoteUrl, pathLocal));
            }
            if (delegate != null) {
                delegate.processDidComplete(this, "Downloaded " + remoteUrl);
            }
        } catch (DownloadException e) {
            reportError(e.getMessage(), e);
        } catch (IOException e) {
            reportError(String.format("download of %s failed: %s", remoteUrl, e.getMessage()),
                    new DownloadException("download of " + remoteUrl + " failed", e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reportPercent(int percent) {
        if (delegate != null) {
            delegate.processDidUpdateToPercentComplete(this, percent);
        }
    }

    private void reportError(String message, DownloadException exception) {
        // A stop was asked for, so it is not logged as a warning; the delegate still hears it.
        if (!DOWNLOAD_STOPPED.equals(message)) {
            CCLogger.warn(TAG, "downloadFile", message);
        }
        if (delegate != null) {
            delegate.processDidError(this, message, exception);
        }
    }
}
