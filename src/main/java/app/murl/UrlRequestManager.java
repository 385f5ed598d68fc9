/*
 * Runs HTTP GET and POST requests on worker threads and streams their results to the native
 * engine. A UrlRequestThread carries one request's settings, set by configure and by its method,
 * content type and body fields. Its HttpRequestWorker reads them to open the connection, send any
 * body, and report the status code, each header and the body in chunks. At the end the worker
 * reports the request as cancelled, finished or rejected while the view still runs, with
 * errorMessage deciding between finished and rejected. cancel sets a flag checked between chunks
 * and before that report.
 */
package app.murl;

import android.util.Log;
import android.util.SparseArray;

import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

public class UrlRequestManager {
    public SparseArray<UrlRequestThread> requests = new SparseArray<>();

    /**
     * Carries one request's settings and its errorMessage, which configure resets and the worker
     * sets on failure.
     */
    public class UrlRequestThread extends Thread {
        public class HttpRequestWorker extends Thread {
            /**
             * Volatile so the read loop sees it without taking a lock; cancel sets it under the
             * worker's lock.
             */
            public volatile boolean cancelled = false;

            public HttpRequestWorker() {
                super();
                setName("UrlRequestThread");
            }

            @Override
            public void run() {
                HttpURLConnection connection = null;
                // This property is process-wide and turns off connection reuse for every
                // HttpURLConnection in the process.
                System.setProperty("http.keepAlive", "false");
                try {
                    URL url = new URL(UrlRequestThread.this.url);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(timeoutMs);
                    // The connect timeout is five seconds longer than the read timeout, e.g. a
                    // 10000 ms read timeout gives a 15000 ms connect timeout.
                    connection.setConnectTimeout(timeoutMs + 5 * 1000);
                    connection.setDoInput(true);

                    // headerKeys and headerValues are parallel lists from configure, which must
                    // have run before the worker starts.
                    for(int i = 0; i < headerKeys.size(); i++) {
                        connection.setRequestProperty(headerKeys.get(i), headerValues.get(i));
                    }

                    // Method 0 is GET. Any other value is POST with a fixed length taken from
                    // postBody, which must then be set.
                    if(method == 0) {
                        connection.setRequestMethod("GET");
                    } else {
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setFixedLengthStreamingMode(postBody.length);
                        connection.setRequestProperty("Content-Type", contentType);
                    }

                    connection.connect();
                } catch (Throwable t) {
                    // A failure while setting up records errorMessage, which skips the transfer
                    // and leads to a rejection report. A connection already opened is released.
                    errorMessage = "Could not create connection:" + t.getMessage();
                    if (connection != null)
                        connection.disconnect();
                }

                if(errorMessage == null) {
                    if (connection == null) {
                        errorMessage = "No valid HttpURLConnection";
                    } else {
                        OutputStream outputStream = null;
                        InputStream inputStream = null;
                        try {
                            try {
                                if(method == 1) {
                                    // The body is written before getResponseCode, which sends the
                                    // request and waits for the reply.
                                    outputStream = connection.getOutputStream();
                                    outputStream.write(postBody);
                                    outputStream.flush();
                                }

                                // The status is reported first, then the headers, then the body
                                // chunks.
                                int status = connection.getResponseCode();
                                if (glView != null && glView.isRunning()) {
                                    MurlJniBridge.UrlRequestNotifyResponseStatusCode(glView.nativeHandle, requestId, status);
                                }

                                for (int i = 0; ; i++) {
                                    String key = connection.getHeaderFieldKey(i);
                                    String value = connection.getHeaderField(i);
                                    // Index 0 usually has a null key for the status line, so only
                                    // both being null ends the loop. Entries with just one null
                                    // are skipped.
                                    if (key == null && value == null) {
                                        break;
                                    }
                                    if (key != null && value != null) {
                                        if (glView != null && glView.isRunning()) {
                                            MurlJniBridge.UrlRequestNotifyResponseHeader(glView.nativeHandle, requestId, key, value);
                                        }
                                    }
                                }

                                try {
                                    // getInputStream throws for error statuses, so the error
                                    // stream is tried next.
                                    inputStream = new BufferedInputStream(connection.getInputStream());
                                } catch (Exception e) {
                                }

                                if (inputStream == null) {
                                    try {
                                        // An error status without a body has no error stream.
                                        InputStream errorStream = connection.getErrorStream();
                                        if (errorStream != null)
                                            inputStream = new BufferedInputStream(errorStream);
                                    } catch (Exception e) {
                                    }
                                }

                                // The buffer is reused for every chunk, so only the first read
                                // bytes of each pass are new.
                                byte[] buffer = new byte[16384];
                                System.nanoTime();
                                if (inputStream != null) {
                                    while (true) {
                                        int read = inputStream.read(buffer, 0, buffer.length);
                                        if (read < 0) {
                                            break;
                                        }
                                        // Reading stops as soon as the view is no longer running
                                        // or the request is cancelled.
                                        if (!cancelled && glView != null && glView.isRunning()) {
                                            MurlJniBridge.UrlRequestNotifyResponseData(glView.nativeHandle, requestId, buffer, read);
                                        } else {
                                            break;
                                        }
                                    }
                                }
                                System.nanoTime();

                            }
                            catch (AssertionError e) {
                                errorMessage = "AssertionError: " + e.getMessage();
                            }
                            catch (Exception e) {
                                errorMessage = "IO exception: " + e.getMessage();
                            }
                            finally {
                                if(inputStream != null) {
                                    try {
                                        inputStream.close();
                                    }
                                    catch (Exception e) {
                                    }
                                }
                                if(outputStream != null) {
                                    try {
                                        outputStream.close();
                                    }
                                    catch (Exception e) {
                                    }
                                }
                            }
                        }
                        finally {
                            // The connection is released whether or not the transfer succeeded.
                            try {
                                connection.disconnect();
                            }
                            catch (Throwable t) {
                            }
                        }
                    }
                }

                // Once the view is gone or stopped, no final report is sent.
                if(glView == null || !glView.isRunning()) {
                } else {
                    // Holding the worker's lock keeps this report from overlapping cancel. A
                    // cancellation takes precedence over both success and failure.
                    synchronized (this) {
                        if (cancelled) {
                            MurlJniBridge.UrlRequestCancelled(glView.nativeHandle, requestId);
                        } else if (errorMessage == null) {
                            MurlJniBridge.UrlRequestFinished(glView.nativeHandle, requestId);
                        } else {
                            Log.w("Murl", "MurlHttpRequestHandler::HttpRequest::Report(), URL request rejected: " + errorMessage);
                            MurlJniBridge.UrlRequestRejected(glView.nativeHandle, requestId);
                        }
                    }
                }
            }
        }

        /**
         * May be null; every report checks it and also checks that the view is still running.
         */
        public MurlGLView glView;
        public int requestId;

        public int method = 0;

        public ArrayList<String> headerKeys;
        public ArrayList<String> headerValues;
        public String url;
        public int timeoutMs;
        public String contentType;
        public byte[] postBody;
        /**
         * null means no failure so far; any message makes the worker report a rejection.
         */
        public String errorMessage = null;

        public HttpRequestWorker worker;

        /**
         * Does nothing until a worker is set; otherwise it flags the worker and interrupts its
         * thread.
         */
        public void cancel() {
            if(worker != null) {
                synchronized (worker) {
                    worker.cancelled = true;
                    worker.interrupt();
                }
            }
        }

        public final void configure(String requestUrl, String headersEncoded, float timeout) {
            url = requestUrl;
            // timeout is in seconds, e.g. 2.5 gives 2500 ms.
            timeoutMs = (int) (timeout * 1000.0f);

            headerKeys = new ArrayList<>();
            headerValues = new ArrayList<>();
            // Headers are URL-encoded, alternating key and value lines
            String[] rawHeaders = headersEncoded.split("\n", -1);

            // Lines are taken in pairs, so a trailing odd line is dropped; e.g. "a\nb\nc" yields
            // only the header a: b.
            for(int i = 0; i < rawHeaders.length / 2; i++) {
                try {
                    // A pair that fails to decode is skipped whole, which keeps both lists
                    // aligned.
                    String key = URLDecoder.decode(rawHeaders[i * 2 + 0], "UTF-8");
                    String value = URLDecoder.decode(rawHeaders[i * 2 + 1], "UTF-8");
                    headerKeys.add(key);
                    headerValues.add(value);
                }
                catch(Exception e) {
                }
            }

            // Clearing errorMessage lets the request start without a failure left from earlier.
            errorMessage = null;
        }

        public UrlRequestThread(MurlGLView glView, int requestId) {
            super();
            this.glView = glView;
            this.requestId = requestId;
            setName("UrlRequestThread");
        }
    }
}
