/*
 * Runs blocking HTTP requests for strings, byte arrays and files, plus connectivity checks. Each
 * request goes through open, which creates the connection and sets its timeouts. It then passes
 * through checkStatus and either readBytes (via readBody for strings) or the streaming loop of the
 * file download, and always disconnects in a finally block. Size limits are checked twice: against
 * the announced content length and against the bytes actually read. SizeException carries a passed
 * limit up to the public methods, which turn it into null, false or a plain IOException.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Plain HTTP helpers over HttpURLConnection. Timeouts surface as SocketTimeoutException, any other
 * failure (including a status other than 200) as IOException. A size limit of 0 or less means no
 * limit.
 */
public final class NetworkUtils {

    private static final String TAG = "NetworkUtils";
    /**
     * Used by open for both the connect and the read timeout, in milliseconds.
     */
    static final int TIMEOUT = 15 * 1000;
    private static final int BUFFER_SIZE = 8 * 1024;

    private NetworkUtils() {
    }

    /** GETs the url and returns the body as a string. */
    public static String executeGet(int maxLength, String url) throws IOException {
        // open does not connect yet; the request goes out when readBody asks for the status.
        HttpURLConnection conn = open(url);
        try {
            return readBody(conn, maxLength);
        } finally {
            conn.disconnect();
        }
    }

    /** POSTs the params form-encoded (UTF-8) and returns the body as a string. */
    public static String executePost(int maxLength, String url, List<BasicNameValuePair> params)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (BasicNameValuePair p : params) {
                // Pairs that are null or have no name are skipped, while a null value still sends
                // its name. For example, (a, "x y") and (b, null) give "a=x+y&b=".
                if (p == null || p.getName() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
                if (p.getValue() != null) {
                    sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
            }
        }
        // The body is encoded before the connection opens because setFixedLengthStreamingMode
        // needs its exact byte count, and that mode must be set before getOutputStream.
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = open(url);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                // The request body is fully written and closed before readBody asks for the status
                // and response.
                out.close();
            }
            return readBody(conn, maxLength);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Downloads into dir/name through a temporary file in dir, which is renamed once complete.
     * Progress goes to the publisher as a percent of the announced length, with the name. Returns
     * false, leaving no file behind, when the download passes maxSize or the task is canceled.
     */
    public static boolean downloadFile(int maxSize, String url, String dir, String name,
            IDownloadPublisher<String> publisher, TaskInfo taskInfo) throws IOException {
        if (url == null || dir == null || name == null) {
            return false;
        }
        if (taskInfo != null && taskInfo.isCanceled()) {
            return false;
        }
        File dirFile = new File(dir);
        // The second isDirectory check accepts a directory that appeared between the first check
        // and a failed mkdirs.
        if (!dirFile.isDirectory() && !dirFile.mkdirs() && !dirFile.isDirectory()) {
            throw new IOException("can not create " + dir);
        }
        HttpURLConnection conn = open(url);
        File tmp = null;
        boolean done = false;
        try {
            checkStatus(conn);
            // getContentLength is -1 when no length is announced. In that case this check passes,
            // only the running total in the loop enforces maxSize, and no progress is published
            // until the end.
            long length = conn.getContentLength();
            if (maxSize > 0 && length > maxSize) {
                Logger.d(TAG, "too large: " + length + " " + url);
                return false;
            }
            // Creating it inside dirFile keeps the later renameTo within one directory.
            tmp = File.createTempFile(name + ".", ".tmp", dirFile);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                long total = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Cancel is polled once per buffer. Returning here leaves done false, so the
                    // outer finally deletes the temporary file.
                    if (taskInfo != null && taskInfo.isCanceled()) {
                        return false;
                    }
                    total += n;
                    if (maxSize > 0 && total > maxSize) {
                        Logger.d(TAG, "too large: more than " + maxSize + " " + url);
                        return false;
                    }
                    out.write(buf, 0, n);
                    if (publisher != null && length > 0) {
                        // Progress is published only when the whole percent changes. For example,
                        // with a length of 200000, the first 8192 bytes give 4 and the next 8192
                        // give 8.
                        int percent = (int) (total * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publisher.publishProgress(percent, name);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked once more after the stream ends, so a cancel during the last read still
            // keeps the target untouched.
            if (taskInfo != null && taskInfo.isCanceled()) {
                return false;
            }
            File target = new File(dirFile, name);
            if (target.exists()) {
                // An existing target is removed first, since renameTo onto an existing file is not
                // guaranteed to succeed.
                target.delete();
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("can not rename to " + target);
            }
            // Set only after the rename, so the finally block deletes the temporary file on every
            // earlier exit, including exceptions.
            done = true;
            if (publisher != null) {
                // 100 is sent on success even when the length was unknown and no earlier progress
                // went out.
                publisher.publishProgress(100, name);
            }
            return true;
        } finally {
            if (!done && tmp != null) {
                tmp.delete();
            }
            conn.disconnect();
        }
    }

    /** Downloads into memory; returns null when the download passes maxSize. */
    public static byte[] downloadFile(int maxSize, String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            return readBytes(conn, maxSize);
        } catch (SizeException e) {
            Logger.d(TAG, "too large: " + url);
            return null;
        } finally {
            conn.disconnect();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // isConnected rules out a network that is present but not connected.
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Looks only at the type of the active network, not at whether it is connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.w(TAG, "can not get network state: " + e);
            return null;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        if (url == null) {
            throw new IOException("no url");
        }
        // openConnection only creates the connection object; nothing is sent until the status or a
        // stream is requested.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        // Caches are off so every call reaches the server.
        conn.setUseCaches(false);
        return conn;
    }

    private static void checkStatus(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("http status " + status + " for " + conn.getURL());
        }
    }

    private static String readBody(HttpURLConnection conn, int maxLength) throws IOException {
        byte[] data;
        try {
            data = readBytes(conn, maxLength);
        } catch (SizeException e) {
            // The size marker is rethrown as a plain IOException with the limit in its message, so
            // string callers see one kind of failure.
            throw new IOException("response longer than " + maxLength);
        }
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(HttpURLConnection conn, int maxSize) throws IOException {
        checkStatus(conn);
        long length = conn.getContentLength();
        if (maxSize > 0 && length > maxSize) {
            throw new SizeException();
        }
        InputStream in = conn.getInputStream();
        try {
            // Presized to the announced length, or to 1024 bytes when none is announced.
            ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? (int) length : 1024);
            byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                // Checked after each write, so the buffer can hold up to one read past maxSize
                // before the throw.
                if (maxSize > 0 && out.size() > maxSize) {
                    throw new SizeException();
                }
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Internal marker for a body past the size limit. */
    private static class SizeException extends IOException {
        private static final long serialVersionUID = 1L;

        SizeException() {
            super("size limit passed");
        }
    }
}
