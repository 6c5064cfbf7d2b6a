package com.pelvitec.xiyousha.hezhitest.download;

import android.content.Context;

import com.pelvitec.xiyousha.hezhitest.Constants;
import com.pelvitec.xiyousha.hezhitest.http.DownloadRequest;
import com.pelvitec.xiyousha.hezhitest.http.HttpConnection;
import com.pelvitec.xiyousha.hezhitest.http.ResponseHandler;
import com.pelvitec.xiyousha.hezhitest.http.Url;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Downloads url into file by writing to file + ".tmp" and renaming it afterwards. State codes as
 * used here: 0 initial or stopped, 1 queued, 2 reading, 4 done, 5 failed; resume accepts 3 and 5.
 * Type 1 continues from the temp file, type 0 starts from byte 0.
 */
public class DownloadTask implements ResponseHandler {

    private File file;
    private DownloadListener listener;
    private String fileName;
    private String url;
    private int state;
    private int type;
    private int progress;
    private int totalLength;
    private int retryCount;
    private int maxRetries = 3;
    private BufferedInputStream input;
    private Object userObject;
    private String tag;
    private DownloadRequest request;
    private DownloadManager manager;
    private String extra;

    /**
     * Restores a stored row. Unlike the public constructor it never calls prepareRequest, so its
     * request gets no handler or Range header until restart. config.file must not be null.
     */
    DownloadTask(Context context, DownloadInfo config) {
        Url url = new Url(config.url);
        request = new HttpConnection(context, url);
        // This may run while the manager is still inside its constructor, which works only because
        // the manager sets its instance first.
        manager = DownloadManager.getInstance();
        this.url = config.url;
        this.file = new File(config.file);
        this.progress = config.progress;
        this.totalLength = config.total;
        this.state = config.state;
        this.fileName = config.fileName;
        this.tag = config.tag;
        this.type = config.type;
        this.extra = config.extra;
    }

    /**
     * Creates a new download task.
     *
     * @param url  the url of the download task
     * @param file the file of the download task
     */
    public DownloadTask(String url, File file, int type) {
        // DownloadManager.getInstance(Context) must already have run, or reading .context throws.
        this.file = file;
        this.url = url;
        this.request = new HttpConnection(DownloadManager.getInstance().context, new Url(url));
        this.totalLength = -1;
        this.state = 0;
        this.type = type;
        this.prepareRequest();
    }
    /**
     * Any exception while the task reads, including the range checks below, ends in retryOrFail
     * through the catch. The input stream and the request are closed whatever happens.
     */
    private void writeStream(InputStream input) {
        // A retry replaces the request field, so the cleanup closes this attempt's own request.
        DownloadRequest attempt = request;
        RandomAccessFile out = null;
        try {
            File tempFile = new File(file.getAbsolutePath() + ".tmp");
            out = new RandomAccessFile(tempFile, "rw");
            // Type 0 writes from byte 0, so bytes left by an older, longer temp file are dropped.
            if (type == 0)
                out.setLength(0);

            if (type == 1) {
                String acceptRanges = (String) request.getResponseHeaders().get("Accept-Ranges");

                // Server supports partial download
                if ("bytes".equalsIgnoreCase(acceptRanges)) {
                    String contentRange = (String) request.getResponseHeaders().get(
                            "Content-Range");

                    if (contentRange != null) {
                        // Example: "bytes 100-199/200" splits on - and / into 100, 199, 200. The
                        // start, 100, must equal the temp file's length.
                        String range = contentRange.substring("bytes ".length());
                        String[] parts = range.split("[-/]");
                        int serverTempLength = Integer.parseInt(parts[0]);
                        if (serverTempLength != out.length()) {
                            throw new RuntimeException(Constants.RANGE_MISMATCH);
                        }
                        // Skip to the last finished byte
                        out.seek(out.length());
                    }
                } else {
                    // Type becomes 0 before retryOrFail, so the restarted request asks for the
                    // whole file from byte 0.
                    type = 0;
                    retryOrFail(null);
                    throw new RuntimeException(Constants.RANGE_NOT_SUPPORTED);
                }
            }

            byte[] buffer = new byte[4096];
            int count = 0;

            // The loop stops as soon as state leaves 2. stop() sets it to 0, which ends reading
            // mid-stream.
            while (state == 2
                    && (count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // progress and totalLength are ints, so byte counts above Integer.MAX_VALUE do not
                // fit.
                progress += count;
                if (listener != null)
                    listener.onProgress(this, count);
            }

            // Only the end of the stream completes the file and marks the task done. After a stop,
            // count still holds the size of the last chunk.
            if (count == -1) {
                tempFile.renameTo(file);
                setState(4);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Only a task still reading counts a failed attempt here: stop() has set 0, and the
            // Range fallback above has already restarted the task (1).
            if (state == 2)
                retryOrFail(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The request is closed after every attempt. restart builds a new one.
            attempt.close();
        }
    }

    /**
     * With maxRetries 3, the first three failures restart the download and the fourth sets state
     * 5. The counter then resets, so a later resume gets three more tries.
     */
    private void retryOrFail(Exception e) {
        if (retryCount++ < maxRetries) {
            this.restart();
        } else {
            retryCount = 0;
            this.setState(5);
        }
    }


    /**
     * Example: a 1024-byte temp file gives "bytes=1024-" and progress 1024. Type 0 always asks for
     * "bytes=0-".
     */
    private void prepareRequest() {
        request.setResponseHandler(this);

        if (type == 1) {
            long position = getTempLength();
            progress = (int) position;
            String range = "bytes=" + position + "-";
            request.getRequestHeaders().set("Range", range);
        } else {
            progress = 0;
            request.getRequestHeaders().set("Range", "bytes=0-");
        }

        manager = DownloadManager.getInstance();
    }


    /**
     * A new request is needed because the old one was closed in writeStream. State must be 1
     * before restartTask queues it, since onResponse ignores every state except 1 and 2.
     */
    private void restart() {
        request = new HttpConnection(DownloadManager.getInstance().context, new Url(url));
        setHeaders();
        this.prepareRequest();
        setState(1);
        manager.restartTask(this);
    }


    private void setHeaders() {
        if (request != null) {
            // These headers are set only on restart. The first request from the public constructor
            // carries only Range.
            request.getRequestHeaders().set("Accept",
                    "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
            request.getRequestHeaders().set("Accept-Language", "zh-CN");
            request.getRequestHeaders().set("Charset", "UTF-8");

            if (type == 1) {
                long position = getTempLength();

                progress = (int) position;

                String range = "bytes=" + position + "-";
                request.getRequestHeaders().set("Range", range);
            } else {
                request.getRequestHeaders().set("Range", "bytes=0-");
                progress = 0;
            }

            request
                    .getRequestHeaders()
                    .set(
                            "User-Agent",
                            "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");

            request.getRequestHeaders().set("Connection", "Keep-Alive");
        }
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Sets the state of the download task.
     *
     * @param value the new state
     */
    void setState(int value) {
        // Setting the current value again does nothing and notifies no one. If stop() runs here,
        // the listener sees the change to 0 before this one.
        if (value != state) {
            state = value;

            if (value == 4 && manager.isPaused()
                    || value == 5 && manager.isRunning()) {
                stop();
            } else {
                manager.updateTask(this);
            }

            if (listener != null)
                listener.onStateChanged(this, value);
        }
    }

    /**
     * Sets user's specialized download listener.
     *
     * @param l the new listener
     */
    public void setListener(DownloadListener l) {
        listener = l;
    }


    /**
     * (Non javadoc) Response handling of the request.
     */
    @Override
    public void onResponse(DownloadRequest request, int statusCode) {
        // Late responses for a stopped task (state 0) are dropped here.
        switch (state) {
            case 1:
            case 2:
                switch (statusCode) {
                    // State 2 must be set before writeStream, because its read loop runs only
                    // while the state is 2.
                    case HttpURLConnection.HTTP_OK:
                        /* Download is started */
                        setState(2);
                        InputStream source = request.getInputStream();
                        input = new BufferedInputStream(source, 4096);
                        // totalLength is reset so that getTotalLength parses it again from this
                        // response.
                        totalLength = -1;
                        /* Gets the total length of the file */
                        totalLength = getTotalLength();
                        /* Writes the input stream to the file. */
                        writeStream(input);
                        break;
                    // Only 200 starts reading. -3 and -4 count as a failed attempt, -2 is ignored
                    // and any other code closes the request.
                    case -2:
                        break;
                    case -3:
                    case -4:
                        retryOrFail(request.getException());
                        break;
                    default:
                        request.close();

                }
                break;
            default:
                // Other states
        }
    }

    public void setUserObject(Object obj) {
        userObject = obj;
    }


    public void setTag(String tag) {
        this.tag = tag;
    }

    public DownloadRequest getRequest() {
        return request;
    }

    /**
     * Returns the file of this download task.
     *
     * @return the file of this download task
     */
    public File getFile() {
        return file;
    }

    /**
     * Starts the download task if it is in its initial state, or marks it
     * completed if the file already exists.
     */
    public void start() {
        // An existing destination file marks the task done without any request.
        if (fileExists()) {
            setState(4);
        } else {
            switch (state) {
                // Only a task in state 0 can start.
                case 0:
                    // progress keeps what prepareRequest set: the temp file's length for type 1
                    DownloadTask task = manager.find(this);

                    // A non-null result from find means contains is also true, so only the stored
                    // task's state (4 or 5) allows a restart.
                    if (task != null) {
                        if (!manager.contains(this)
                                || task.state == 4
                                || task.state == 5) {
                            if (file != null) {
                                this.setState(1);
                                manager.addTask(this);
                            }
                        }
                    } else {
                        this.setState(1);
                        manager.addTask(this);
                    }
                    break;

                default:
                    // Cannot start this task
            }
        }
    }

    /**
     * resume only acts from states 5 and 3. restart queues the task again only if the manager
     * still holds it.
     */
    public void resume() {
        switch (state) {
            case 5:
            case 3:
                this.restart();
                break;
            default:
                // Cannot start this task
        }
    }

    /**
     * Equal when url and file are both non-null and match. A task with a null url or file equals
     * nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof DownloadTask) {
            DownloadTask task = (DownloadTask) obj;
            if (url != null && this.file != null && url.equals(task.getUrl())
                    && this.file.equals(task.getFile()))
                result = true;
        }

        return result;
    }

    /**
     * Stops the download task and removes it from the manager.
     */
    public void stop() {
        // State 0 is set first so the read loop exits and later responses are ignored. Then the
        // task is removed, which deletes its row.
        setState(0);
        manager.removeTask(this);
    }

    public int getState() {
        return state;
    }


    /**
     * Returns the total length of the file in bytes.
     *
     * @return the total length
     */
    public int getTotalLength() {
        // Returns -1 until a 200 response carries Content-Range. Example: "bytes 0-499/1234" gives
        // 1234. A total of "*" makes Integer.parseInt throw.
        int result = totalLength;
        if (request != null && result == -1
                && request.getResponseCode() == HttpURLConnection.HTTP_OK) {
            Map headers = request.getResponseHeaders();

            if (headers != null) {
                String contentRange = (String) headers
                        .get("Content-Range");

                if (contentRange != null) {
                    result = Integer.parseInt(
                            contentRange.substring(contentRange.lastIndexOf("/") + 1).trim());
                    totalLength = result;
                }
            }
        }
        return result;
    }

    public int getProgress() {
        return progress;
    }

    public String getFileName() {
        // The name comes from a response header literally called "filename". It stays null if that
        // header is absent.
        if (fileName == null && request.getResponseCode() == HttpURLConnection.HTTP_OK) {
            Map headers = request.getResponseHeaders();

            if (headers != null) {
                String name = (String) headers.get("filename");

                if (name != null) {
                    fileName = name;
                }
            }
        }

        return fileName;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returns download type: 1 to continue a partial download, 0 to start anew
     *
     * @return the download type
     */
    public int getType() {
        return type;
    }


    /**
     * Returns the url of this download task.
     *
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns user set data
     *
     * @return user data
     */
    public Object getUserObject() {
        return userObject;
    }

    /**
     * Checks the file size from file.tmp
     *
     * @return the length of the file, in bytes
     */
    public long getTempLength() {
        // The same temp path as writeStream. Returns 0 when it is missing or is not a regular
        // file.
        File f = new File(file.getAbsoluteFile() + ".tmp");
        if (f.exists() && f.isFile())
            return f.length();
        else
            return 0;
    }

    /**
     * Checks the destination file exists or not
     *
     * @return whether the file in disk exists or not
     */
    public boolean fileExists() {
        boolean result = false;

        // A task with no file reports false.
        if (file != null)
            result = file.exists();
        return result;
    }

    @Override
    public String toString() {
        return "[" + getUrl() + " " + file + " " + state + " " + progress + " "
                + totalLength + "]";
    }

}
