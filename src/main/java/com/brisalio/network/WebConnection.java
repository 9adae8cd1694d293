/*
 * Performs HTTP requests on a dedicated thread. The constructor starts a thread running run(),
 * which waits for a network connection, takes Request objects from a blocking queue and executes
 * each with doRequest(). doRequest sends any post body and reads a 200 body into memory or into a
 * temporary file that is renamed into place. It then copies the headers, with lower-cased names,
 * into a Response and pushes that to the request's receiver mailbox, with per-chunk Progress
 * events going to an optional second mailbox. A request whose handling throws is put back on the
 * queue, and close() sets the exit flag and interrupts the thread.
 */
package com.brisalio.network;

import android.text.TextUtils;

import com.brisalio.threading.Flag;
import com.brisalio.threading.Mailbox;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * A connection to a server over http
 *
 * Takes requests from a queue and performs them on its own thread.
 */
public class WebConnection implements Runnable {
    private static final boolean DEBUG_WEBCONNECTION = false;

    public final static int BAD_REQUEST = 400;
    public final static int CONFLICT = 409;
    /**
     * Used as the code when no HTTP status was obtained and as the unknown total in Progress
     * events.
     */
    public final static int NOT_APPLICABLE = -1;
    public final static int NOT_FOUND = 404;
    public final static int NOT_MODIFIED = 304;
    public final static int OK = 200;
    public final static int SERVER_ERROR = 500;
    public final static int SERVICE_UNAVAILABLE = 503;

    /**
     * A response pushed by doRequest ends as SUCCESS, or as IO_ERROR if any exception was thrown;
     * the other values are not assigned in this class.
     */
    public enum ConnectionStatus {
        SUCCESS,
        CANCELLED,
        CONNECTION_ERROR,
        IO_ERROR,
        CORRUPT_DATA,
        INVALID_RESPONSE
    }

    public enum RequestPriority {
        PRIORITY_LOW,
        PRIORITY_HIGH
    }

    /**
     * Mutable description of one fetch; the constructor gives it an empty body and header map, so
     * doRequest can add headers without null checks.
     */
    public static class Request {
        /**
         * If specified, the data will be streamed to the file
         * at that location instead of being returned in the response
         */
        public String filename;

        /**
         * Use this mailbox to receive progress { delta, current,
         * total } events
         */
        public Mailbox<Progress> progressReceiver;

        /**
         * This is the mailbox that receives the reply from a webconnection
         */
        public Mailbox<Response> receiver;

        /**
         * The address to connect to
         */
        public String address;

        /**
         * Any additional headers
         */
        public Map<String, String> headers;

        /**
         * Post data, if applicable
         */
        public byte[] post;

        /**
         * Creates a request object
         * @param receiver_ The receiver for the response
         * @param address_ The address to fetch
         */
        public Request(Mailbox<Response> receiver_, String address_) {
            this.receiver = receiver_;
            this.address = address_;
            this.post = new byte[] { };
            this.headers = new HashMap<String, String>();
        }

        public String getFilename() {
            return this.filename;
        }

        public Mailbox<Progress> getProgressReceiver() {
            return this.progressReceiver;
        }

        public Mailbox<Response> getReceiver() {
            return this.receiver;
        }

        public Map<String, String> getHeaders() {
            return this.headers;
        }

        public String getHeader(String header) {
            // Exact, case-sensitive lookup, unlike Response.getHeader, which lower-cases.
            return this.headers.get(header);
        }

        public byte[] getPost() {
            return this.post;
        }

        public String getAddress() {
            return this.address;
        }

        public void setFilename(String newFilename) {
            this.filename = newFilename;
        }

        public void setProgressReceiver(Mailbox<Progress> newProgressReceiver) {
            this.progressReceiver = newProgressReceiver;
        }

        public void setHeader(String headerName, String headerValue) {
            this.headers.put(headerName, headerValue);
        }

        public void setPost(byte[] newPost) {
            this.post = newPost;
        }

        public void setAddress(String newAddress) {
            this.address = newAddress;
        }
    }

    /**
     * Filled by doRequest: code is NOT_APPLICABLE on error, size is set only for a 200 reply, and
     * data only for a 200 reply with no filename.
     */
    public static class Response {
        /**
         * Longer description of the result of the connection
         */
        public ConnectionStatus result;

        /**
         * http status code
         */
        public int code;

        public byte[] data;

        public int size;

        public Map<String, String> headers;

        public Request request;

        public String mimetype;

        public Response(Request request_, ConnectionStatus result_, int code_) {
            this.request = request_;
            this.code = code_;
            this.result = result_;
            this.headers = new HashMap<String, String>();
        }

        public int getCode() {
            return this.code;
        }

        public ConnectionStatus getResult() {
            return this.result;
        }

        public byte[] getData() {
            return this.data;
        }

        public Request getRequest() {
            return this.request;
        }

        public String getHeader(String header) {
            // doRequest stores names lower-cased, so the lookup lower-cases too:
            // getHeader("Content-Length") finds "content-length"; an absent header yields ""
            // rather than null.
            String ans = this.headers.get(header.toLowerCase());
            return ans != null ? ans : "";
        }

        public int getSize() {
            return this.size;
        }

        public void setData(byte[] data_) {
            this.data = data_;
        }
    }

    /**
     * One event per read chunk: delta is the chunk length, current the running total and total
     * NOT_APPLICABLE, as the body length is not read; chunks of 8192 then 100 bytes give (8192,
     * 8192, -1) then (100, 8292, -1).
     */
    public static class Progress {
        public int delta, current, total;

        public Progress(int delta_, int current_, int total_) {
            this.delta = delta_;
            this.current = current_;
            this.total = total_;
        }

        public int getDelta() {
            return this.delta;
        }

        public int getCurrent() {
            return this.current;
        }

        public int getTotal() {
            return this.total;
        }
    }

    public WebConnection(BlockingQueue<Request> requests_) {
        // Assigned before the thread starts so run() never takes from a null queue.
        this.requests = requests_;
        this.thread.start();
    }

    public void close() {
        // The interrupt wakes a thread blocked in take(); run() catches it, logs it and then sees
        // the exit flag set.
        synchronized (this.exit) {
            this.exit.set(true);
            this.thread.interrupt();
        }
    }

    /**
     * Puts the delimiter only between items: ["a", "b"] with " " gives "a b", one item gives that
     * item alone and an empty collection gives "".
     */
    private static String join(Collection<String> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator iter = s.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (!iter.hasNext()) {
                break;
            }
            builder.append(delimiter);
        }
        return builder.toString();
    }

    /**
     * Do a http request and push the response to the request's receiver.
     * If the request has a filename, the body is saved to that file,
     * otherwise it is stored in the response data.
     *
     * @param req
     */
    @SuppressWarnings("all")
    public static void doRequest(Request req) {
        // A system-wide property, so keep-alive is switched off for every HttpURLConnection in the
        // process, not just this one.
        System.setProperty("http.keepAlive", "false");

        Response result = new Response(req, ConnectionStatus.CONNECTION_ERROR, NOT_APPLICABLE);
        OutputStream output = null;
        String filename = "";
        boolean file = false;

        String outfile = null;
        HttpURLConnection c = null;

        try {
            // An empty address, or missing network, is thrown and caught below, so the
            // receiver gets IO_ERROR with code -1.
            if ((req == null) || android.text.TextUtils.isEmpty(req.address)) {
                throw new IllegalArgumentException("Missing request address");
            }

            if (!WebConnectionManager.hasNetworkConnection()) {
                throw new IllegalStateException("No network connection.");
            }

            URL _url = new URL(req.address);
            c = (HttpURLConnection) _url.openConnection();
            c.setUseCaches(false);
            c.setDoInput(true);

            // Written into the caller's own header map, so it stays on req and is sent with the
            // other headers.
            req.headers.put("Accept-Encoding", "");

            for (Map.Entry<String, String> e : req.headers.entrySet()) {
                c.setRequestProperty(e.getKey(), e.getValue());
            }

            // Set after the loop, so it replaces any User-Agent given in req.headers.
            c.setRequestProperty("User-Agent", "Tristan Android");

            filename = req.getFilename();
            file = filename != null && !"".equals(filename);

            Debug.print("sending http request to " + req.address + (file ? " to file: " + req.getFilename() : ""), DEBUG_WEBCONNECTION);

            if ((req.post != null) && (req.post.length > 0)) {
                // setDoOutput makes HttpURLConnection send a POST, and fixed-length mode announces
                // the body size up front instead of buffering the body.
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(req.post.length);
                OutputStream out = c.getOutputStream();
                out.write(req.post);
                out.flush();
                out.close();
            }

            result.result = ConnectionStatus.SUCCESS;
            // Any status counts as SUCCESS here; for codes other than 200, such as 304 or 404, no
            // body is read and data stays null.
            result.code = c.getResponseCode();
            result.mimetype = c.getContentEncoding();
            int size = 0;

            if (result.code == OK) {
                if (file) {
                    // The thread id keeps downloads to the same target from different threads
                    // apart: "a.jpg" on thread 12 is written to "a.jpg.tmp.12" and renamed only
                    // once complete.
                    outfile = filename + ".tmp." + Thread.currentThread().getId();
                    output = new BufferedOutputStream(Platform.openFileOutput(outfile), 8192);
                } else {
                    output = new ByteArrayOutputStream(1024);
                }

                InputStream input = new BufferedInputStream(c.getInputStream(), 8192);

                byte[] buf = new byte[8192];
                int len;

                while ((len = input.read(buf)) != -1) {
                    output.write(buf, 0, len);
                    size += len;

                    if (req.getProgressReceiver() != null) {
                        req.getProgressReceiver().push(new Progress(len, size, NOT_APPLICABLE));
                    }
                }
                input.close();

                result.size = size;

                if (!file) {
                    // set result
                    result.setData(((ByteArrayOutputStream) output).toByteArray());
                }

                // output is cleared right after, so the catch block neither closes it again nor
                // deletes the finished temporary file.
                output.close();

                // close the output stream
                output = null;

                if (file) {
                    // move the finished temporary file into place
                    Platform.getFile(outfile).renameTo(Platform.getFile(filename));
                }

                outfile = null;
            }

            // get all the headers from the result
            Map<String, List<String>> headers = c.getHeaderFields();

            // A null key marks the status line entry and is skipped; repeated headers are joined
            // with spaces, so Set-Cookie values "a=1" and "b=2" become "a=1 b=2" under
            // "set-cookie".
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                String key = e.getKey();
                String value = join(e.getValue(), " ");

                if (key != null) {
                    result.headers.put(key.toLowerCase(), value);
                }
            }

            c.disconnect();
        } catch (Exception ex) {
            // in case there was an error, we have to:
            //      1) close the OutputStream
            //      2) delete the temporary file if saving to a dest file
            //      3) disconnect, which releases the request's and response's streams
            result.result = ConnectionStatus.IO_ERROR;
            // A missing address, missing network, bad URL or read failure all end here with code
            // -1 and the exception logged.
            result.code = NOT_APPLICABLE;

            TristanLogger.error(ex);

            if (output != null) {
                try {
                    output.close();
                } catch (IOException io) {
                }

                // Deleted only while output is still open, that is when the failure happened
                // mid-download.
                if (outfile != null) {
                    Platform.getFile(outfile).delete();
                }
            }

            if (c != null) {
                c.disconnect();
            }
        }

        Debug.print("received response " + result.code + " size " + result.size + " headers " + result.headers, DEBUG_WEBCONNECTION);

        if (file) {
            Debug.print("file saved in " + filename, DEBUG_WEBCONNECTION);
        }

        // A full receiver makes doRequest throw; in run() that exception puts the request back on
        // the queue, so the fetch is repeated.
        if (!req.getReceiver().push(result)) {
            throw new RuntimeException("receiver full");
        }
    }

    /**
     * Thread loop
     */
    @Override
    public void run() {
        while (!this.exit.get()) {
            Request req = null;

            try {
                // On false, the loop goes back to check the exit flag before waiting again.
                if (!WebConnectionManager.awaitNetworkConnection()) {
                    continue;
                }

                req = this.requests.take();

                // The network may have dropped while take() was blocked; offer puts the request at
                // the tail, so it can run after later requests.
                if (!WebConnectionManager.hasNetworkConnection()) {
                    // give the task back to the queue if no
                    // network connection was established!
                    this.requests.offer(req);
                    continue;
                }

                doRequest(req);
            } catch (Exception ex) {
                // A null req means take() itself failed, for example when close() interrupted it,
                // so nothing is put back.
                if (req != null) {
                    this.requests.offer(req);
                }

                TristanLogger.warn(ex);
            }
        }

        Debug.print("[WebConnection#run()]: exiting...", DEBUG_WEBCONNECTION);
    }

    int last_progress_current_pos;
    final Thread thread = new Thread(this, "webconnection");
    BlockingQueue<Request> requests;
    /**
     * Set by close() and read at the top of each loop pass in run().
     */
    final Flag exit = new Flag();
    boolean zstream_active;
}
