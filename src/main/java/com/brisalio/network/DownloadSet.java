/*
 * Collects snapshot items that need downloading, batches their object metadata into JSON POST
 * requests and their file contents into per-file blob requests, and tracks progress and
 * completion. Items enter directly through fromBundle or fromSnapshot, or lazily through
 * queueObject and queueFile into a pending map that addUnadded resolves before size and state
 * queries. queueDownloads sends everything pending and starts a single background thread running
 * handleResponses, which waits on the shared Notifier, drains the progress and response mailboxes,
 * stores returned objects in a Datastore transaction, and creates file requests for files whose
 * object metadata had to arrive first. Completion listeners fire when getDownloadState reports
 * COMPLETE or FAILURE, after which both listener lists are cleared.
 */
package com.brisalio.network;

import android.os.Build;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.autour.dialogs.AGProgressDialog;
import com.brisalio.network.WebConnection.Progress;
import com.brisalio.network.WebConnection.Request;
import com.brisalio.network.WebConnection.Response;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadSet {
    
    public static interface IOnDownloadProgressListener {
        public void onDownloadProgress(long download_progress, long download_size);
    }
    
    public static interface IOnDownloadCompleteListener {
        public void onDownloadComplete(boolean failed);
    }
    
    /**
     * A batch closes once its summed object sizes reach 512 KiB or it holds 100 objects; the test
     * runs before each addition, so the last object can push a batch past the byte limit.
     */
    private static final int MAX_BATCH_SIZE_THRESHOLD = 512 * 1024;
    private static final int MAX_BATCH_LENGTH = 100;
    
    /**
     * One object version to fetch. TreeSet uses compareTo, which compares only uid, so
     * object_requests keeps at most one entry per uid whatever its version.
     */
    static class VersionedObjectRequest implements Comparable<VersionedObjectRequest> {
        public long uid;
        public long version_id;
        public int size;
        public VersionedObjectRequest(long uid_, long version_id_, int size_) {
            uid = uid_;
            version_id = version_id_;
            size = size_;
        }
        @Override
        public int compareTo(VersionedObjectRequest other) {
            return Long.signum(this.uid - other.uid);
        }
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (uid ^ (uid >>> 32));
            result = prime * result + (int) (version_id ^ (version_id >>> 32));
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            VersionedObjectRequest other = (VersionedObjectRequest) obj;
            if (uid != other.uid)
                return false;
            if (version_id != other.version_id)
                return false;
            return true;
        }
        @Override
        public String toString() {
            return StringUtils.strf("{%s: uid=%d , version_id=%d, size=%d}", VersionedObjectRequest.class.getSimpleName(), uid, version_id, size);
        }
    }
    
    /**
     * File content to fetch into filename; as with object requests, the TreeSet keeps one entry
     * per uid because compareTo looks only at uid.
     */
    static class FileObjectRequest implements Comparable<FileObjectRequest> {
        public long uid;
        public long version_id;
        public String filename;
        public FileObjectRequest(long uid_, long version_id_, String filename_) {
            uid = uid_;
            version_id = version_id_;
            filename = filename_;
        }
        @Override
        public int compareTo(FileObjectRequest other) {
            return Long.signum(this.uid - other.uid);
        }
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (uid ^ (uid >>> 32));
            result = prime * result + (int) (version_id ^ (version_id >>> 32));
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FileObjectRequest other = (FileObjectRequest) obj;
            if (uid != other.uid)
                return false;
            if (version_id != other.version_id)
                return false;
            return true;
        }
    }
    
    /**
     * Its total is reset on every addItem and its completed count is advanced by updateProgress.
     */
    private AGProgressDialog.Progress progress = AGProgressDialog.Progress.indeterminate();
    
    /**
     * Sum of object sizes and file content sizes, each counted only when its request is newly
     * added; download_progress sums the byte deltas the sending threads report.
     */
    long download_size = 0;
    long download_progress = 0;
    /**
     * Requests sent but not yet answered: raised per request in queueDownloads, lowered per
     * response in handleResponses.
     */
    int requests_count = 0;
    long snapshot_id = 0;
    boolean download_failed = false;
    
    public interface IDownloadPred {
        boolean shouldDownload(SnapshotItem item);
    }
    
    private final List<IOnDownloadProgressListener> onDownloadProgressListeners = Lists.<IOnDownloadProgressListener> newLinkedList();
    
    private final List<IOnDownloadCompleteListener> onDownloadCompleteListeners = Lists.<IOnDownloadCompleteListener> newLinkedList();
    
    TreeSet<VersionedObjectRequest> object_requests = new TreeSet<VersionedObjectRequest>();
    TreeSet<FileObjectRequest> file_requests = new TreeSet<FileObjectRequest>();
    
    /**
     * Uncached files whose path and size come from their object's metadata; handleResponse turns
     * each into a file request when that object arrives.
     */
    TreeSet<Long> delayed_file_uids = new TreeSet<Long>();
    /**
     * Queued uids waiting for addUnadded; true means the file content is wanted too. queueFile
     * always sets true and queueObject never overwrites an existing entry, so a file request is
     * not downgraded.
     */
    TreeMap<Long,Boolean> unadded_uid_to_file_required = new TreeMap<Long,Boolean>();
    
    Thread downloadResponseThread;
    WebConnectionManager webConnectionGroup;
    Mailbox<Response> receiver;
    Mailbox<Progress> progressReceiver;
    /**
     * Both mailboxes are built with this notifier, and handleResponses blocks on it before
     * draining them.
     */
    Notifier notifier = new Notifier();
    
    private static final boolean DEBUG_LOADER = true;
    
    public DownloadSet(long snapshot_id_) {
        receiver = new Mailbox<Response>(-1, notifier);
        progressReceiver = new Mailbox<Progress>(-1, notifier);
        snapshot_id = snapshot_id_;
    }
    
    private synchronized void addFromSnapshot(Snapshot main_snapshot, IDownloadPred objpred, IDownloadPred filepred) {
        for (SnapshotItem item : Datastore.get_snapshot_items(snapshot_id, 0, main_snapshot.item_count)) {
            // Content is wanted only for file-type items that filepred accepts; wanting content
            // forces the object as well unless it is cached, so objpred is consulted only for the
            // rest.
            boolean download_file = SnapshotItem.TYPE_FILE.equals(item.type) && filepred.shouldDownload(item);
            boolean download_obj = !item.cached && (download_file || objpred.shouldDownload(item));
            addItem(item, download_obj, download_file);
        }
    }
    
    private synchronized void addItem(SnapshotItem item, boolean download_obj, boolean download_file) {
        // The object is requested only when uncached, and its size is counted only if the uid was
        // not already in the set.
        if (!item.cached && (download_obj || download_file)) {
            if (object_requests.add(new VersionedObjectRequest(item.uid, item.version_id, item.size)))
                download_size += item.size;
        }
        if (download_file) {
            // An uncached file has no known path yet, so only its uid is parked and its content
            // size counted now; a cached item gets its file request immediately.
            if (!item.cached) {
                if (delayed_file_uids.add(item.uid)) {
                    download_size += item.content_size;
                }
            } else {
                String filename = Datastore.get_file_path(item.uid, item.version_id);
                if (addFileRequest(item.uid, item.version_id, filename, item.content_size))
                    download_size += item.content_size;
            }
        }
        progress.setTotal(download_size);
    }
    
    private synchronized boolean addFileRequest(long uid,long version_id,String relPath,long size) {
        FileObjectRequest fr = new FileObjectRequest(uid, version_id, relPath);
        if (!file_requests.contains(fr)) {
            File file = Platform.getFile(relPath);
            // The file counts as present only if its length equals the expected size, and for size
            // 0 it must also exist, since File.length is 0 for a missing file; expected 0 with no
            // file therefore still requests it.
            boolean okSize = (file.length() == size) && ((size != 0) || file.exists());
            // True only for a file not on disk and not already queued, which lets callers count
            // its size exactly once.
            if (!okSize   &&   file_requests.add(fr)) {
                return true;
            }
        }
        return false;
    }
    
    private synchronized void addUnadded() {
        for (Map.Entry<Long, Boolean> pair : unadded_uid_to_file_required.entrySet()) {
            SnapshotItem item = Datastore.get_snapshot_item(snapshot_id, pair.getKey());
            // Uids without an item in this snapshot are skipped; download_obj is true, so the
            // object is requested unless cached.
            if (item != null)
                addItem(item, true, pair.getValue());
        }
        // Cleared so that later calls do not add the same uids again.
        unadded_uid_to_file_required.clear();
    }
    
    @Deprecated
    public synchronized void setOnDownloadProgressListener(IOnDownloadProgressListener listener) {
        // Replaces every registered progress listener with the one given.
        onDownloadProgressListeners.clear();
        addOnDownloadProgressListener(listener);
    }
    
    public synchronized void addOnDownloadProgressListener(IOnDownloadProgressListener listener) {
        this.onDownloadProgressListeners.add(listener);
    }
    
    @Deprecated
    public synchronized void setOnDownloadCompleteListener(IOnDownloadCompleteListener listener) {
        onDownloadCompleteListeners.clear();
        addOnDownloadCompleteListener(listener);
    }
    
    public synchronized void addOnDownloadCompleteListener(IOnDownloadCompleteListener listener) {
        this.onDownloadCompleteListeners.add(listener);
    }
    
    public AGProgressDialog.Progress getProgress() {
        return progress;
    }
    
    public long getDownloadSize() {
        // Resolves queued uids first so the total includes them.
        addUnadded();
        return download_size;
    }
    
    public long getDownloadProgress() {
        return download_progress;
    }
    
    public double getDownloadRatio() {
        // For example, 250 bytes done of 1000 gives 0.25.
        return ((double)download_progress) / download_size;
    }
    
    public long getSnapshotID() {
        return snapshot_id;
    }
    
    public synchronized void queueObject(long uid) {
        if (!unadded_uid_to_file_required.containsKey(uid))
            unadded_uid_to_file_required.put(uid, false);
    }
    
    public synchronized void queueFile(long uid) {
        unadded_uid_to_file_required.put(uid, true);
    }
    
    public void appendSet(DownloadSet second_set) {
        if (second_set==null)
            return;
        
        // Copies only the uids of the other set's pending work, under the other set's lock; they
        // are resolved against this set's snapshot_id at the next addUnadded, and file entries go
        // through queueFile so they win over object-only ones.
        synchronized(second_set) {
            for (FileObjectRequest fr : second_set.file_requests)
                queueFile(fr.uid);
            for (long uid : second_set.delayed_file_uids)
                queueFile(uid);
            for (VersionedObjectRequest vr : second_set.object_requests)
                queueObject(vr.uid);
            for (Map.Entry<Long, Boolean> pair : second_set.unadded_uid_to_file_required.entrySet()) {
                if (pair.getValue())
                    queueFile(pair.getKey());
                else
                    queueObject(pair.getKey());
            }
        }
    }
    
    static public DownloadSet fromBundle(Bundle b,boolean download_all,String use_lang) {
        DownloadSet set = new DownloadSet(b.getPackID());
        
        for (SnapshotItem item : Bundle.snapshotItemsForBundleId(set.snapshot_id, b.getBundleID())) {
            // Only file-type items qualify; a null use_lang or an item without a language matches
            // any language, otherwise the languages must be equal, and non-mandatory items are
            // taken only with download_all.
            if (SnapshotItem.TYPE_FILE.equals(item.type) && (use_lang==null||TextUtils.isEmpty(item.content_language)||use_lang.equals(item.content_language))) {
                boolean want_the_item = download_all || item.mandatory!=0;
                if (want_the_item)
                    set.addItem(item, true, true);
            }
        }
        
        return set;
    }
    
    static public DownloadSet fromSnapshot(Snapshot snapshot, IDownloadPred objpred, IDownloadPred filepred) {
        // A null snapshot yields an empty set with id 0, which reports COMPLETE.
        if (snapshot == null)
            return new DownloadSet(0);
        DownloadSet set = new DownloadSet(snapshot.uid);
        set.addFromSnapshot(snapshot, objpred, filepred);
        return set;
    }
    
    /**
     * finished marks the terminal states, COMPLETE and FAILURE.
     */
    public enum Status {
        INCOMPLETE(false),
        DOWNLOADING(false),
        COMPLETE(true),
        FAILURE(true);
        
        private final boolean finished;
        private Status(boolean finished) {
            this.finished = finished;
        }
        
        public boolean isFinished() {
            return this.finished;
        }
    }
    
    public synchronized boolean isDownloadComplete() {
        Status status = getDownloadState();
        // True for both COMPLETE and FAILURE, not only for success.
        return !(status==Status.INCOMPLETE || status==Status.DOWNLOADING);
    }
    
    public synchronized boolean isDownloaded() {
        return getDownloadState() == Status.COMPLETE;
    }
    
    synchronized public Status getDownloadState() {
        // Resolving queued uids first means newly queued work keeps the state from reading
        // COMPLETE.
        addUnadded();
        
        if (download_failed) {
            return Status.FAILURE;
        }
        
        // Complete when nothing waits to be sent and no sent request is still unanswered.
        if (requests_count==0 && file_requests.size()==0 && object_requests.size()==0) {
            return Status.COMPLETE;
        }
        
        // the thread is running => we are currently downloading
        if (downloadResponseThread != null) {
            return Status.DOWNLOADING;
        }
        
        return Status.INCOMPLETE;
    }
    
    public synchronized boolean hasDownloadFailed() {
        return this.download_failed;
    }
    
    private synchronized void checkDownloadComplete() {
        Status state = getDownloadState();
        
        // An unfinished state re-sends whatever was queued since the last pass; a finished one
        // stops the connection group and, only on success and only if a group existed, updates the
        // complete bundles.
        if (!state.isFinished()) {
            queueDownloads();
        } else {
            if (webConnectionGroup!=null) {
                webConnectionGroup.stopInstance();
                webConnectionGroup = null;
                if (!download_failed)
                    Bundle.updateCompleteBundles(snapshot_id);
            }
            
            // Listeners get true on FAILURE; the lists are cleared afterwards, so a later call
            // here notifies nobody.
            for (IOnDownloadCompleteListener listener : this.onDownloadCompleteListeners)
                listener.onDownloadComplete(state == Status.FAILURE);
            this.onDownloadCompleteListeners.clear();
            this.onDownloadProgressListeners.clear();
        }
    }
    
    public synchronized void queueDownloads() {
        // Once marked failed, nothing more is sent.
        if (download_failed)
            return;
        
        addUnadded();
        
        if (webConnectionGroup==null)
            webConnectionGroup = new WebConnectionManager();
        
        // For example, 250 objects of 1 KB each go out as batches of 100, 100 and 50, while
        // objects of 300 KB each close a batch after two, at 600 KB.
        int written = 0, total_written = 0;
        StringBuilder sb = new StringBuilder(4000);
        Iterator<VersionedObjectRequest> it = object_requests.iterator();
        while (it.hasNext()) {
            total_written = written = 0;
            sb.setLength(0);
            // Each batch is a JSON array of objects with id and version_id, both written as
            // strings.
            sb.append("[");
            while (total_written < MAX_BATCH_SIZE_THRESHOLD   &&   written < MAX_BATCH_LENGTH   &&   it.hasNext()) {
                if (written > 0)
                    sb.append(",");
                
                VersionedObjectRequest vr = it.next();
                sb.append("{");
                sb.append("\"id\":\"");
                sb.append(vr.uid);
                sb.append("\",\"version_id\":\"");
                sb.append(vr.version_id);
                sb.append("\"}");
                
                total_written += vr.size;
                ++written;
            }
            sb.append("]");
            
            Request request = new Request(receiver, Hosts.address_for_batch_versions());
            request.setPost(sb.toString().getBytes());
            request.setHeader("Accept-Encoding", "");
            Debug.print("sending request for batch of "+written+" objects",DEBUG_LOADER);
            request.setProgressReceiver(progressReceiver);
            // A send failure marks the set failed and runs completion at once, notifying
            // listeners; batches sent earlier stay counted in requests_count.
            if (!sendRequest(request)) {
                Debug.print("failed to send request",DEBUG_LOADER);
                Thread.dumpStack();
                download_failed = true;
                checkDownloadComplete();
                return;
            }
            ++requests_count;
            Debug.print("requests_count is now "+requests_count,DEBUG_LOADER);
        }
        // Cleared only after every batch is sent; an early return leaves the requests in place.
        object_requests.clear();
        
        // Each file request streams to fr.filename, which is why handleResponse treats an empty
        // body as data already saved.
        for (FileObjectRequest fr : file_requests) {
            Request request = new Request(receiver, Hosts.address_for_blob(fr.uid, fr.version_id));
            Debug.print("sending request for file "+fr.filename,DEBUG_LOADER);
            request.setFilename(fr.filename);
            request.setProgressReceiver(progressReceiver);
            if (!sendRequest(request)) {
                Debug.print("failed to send request",DEBUG_LOADER);
                Thread.dumpStack();
                download_failed = true;
                checkDownloadComplete();
                return;
            }
            ++requests_count;
            Debug.print("requests_count is now "+requests_count,DEBUG_LOADER);
        }
        file_requests.clear();
        
        // Only one response thread runs; handleResponses resets this to null under the lock when
        // it finishes.
        if (downloadResponseThread==null) {
            downloadResponseThread = new Thread() {
                @Override
                public void run() {
                    DownloadSet.this.handleResponses();
                }
            };
            downloadResponseThread.start();
        }
    }
    
    static public void addHeadersToRequest(Request request) {
        Device dev = Datastore.get_active_device();
        
        // The async header goes on every request; the application and device headers are added
        // only if the active device allows them.
        request.headers.put("X-AUTOUR-ASYNC", "1");
        if (dev!=null && dev.does_post_headers()) {
            request.headers.put("X-AUTOUR-APPLICATION-VERSION", Platform.getApplicationVersion());
            request.headers.put("X-AUTOUR-APPLICATION-REVISION", Platform.getApplicationRevision());
            request.headers.put("X-AUTOUR-DEVICE-UDID", Platform.getDeviceID());
            request.headers.put("X-AUTOUR-DEVICE-MODEL", Build.MANUFACTURER + "  " + Build.MODEL + " " + Build.BRAND);
            request.headers.put("X-AUTOUR-DEVICE-OS", Build.VERSION.RELEASE + " - "+Build.FINGERPRINT);
        }
    }
    
    private boolean sendRequest(Request request) {
        addHeadersToRequest(request);
        return webConnectionGroup.sendGroupedRequest(request);
    }
    
    synchronized public void cancelDownloads() {
        progress.cancel();
        
        Status state = getDownloadState();
        if (!state.isFinished()) {
            download_failed = true;
            checkDownloadComplete();
        }
    }
    
    private void handleResponses() {
        // getDownloadState is rechecked after every drain, so a failure or completion ends the
        // loop.
        while (!getDownloadState().isFinished()) {
            notifier.block();
            
            while (true) {
                // Progress is drained before each response so listeners see the bytes before
                // completion fires.
                updateProgress();
                Response response = receiver.pop();
                // With the mailbox empty, checkDownloadComplete either finishes the set or sends
                // newly queued requests, and the thread waits again.
                if (response == null) {
                    checkDownloadComplete();
                    break;
                }
                // A bad response marks the whole set failed but draining continues, and the outer
                // loop then stops on FAILURE.
                if (!handleResponse(response))
                    download_failed = true;
                
                synchronized (this) {
                    // Decremented only after the response is handled, so the state cannot read
                    // COMPLETE while a response is still being stored.
                    --requests_count;
                }
            }
        }
        // Cleared under the lock queueDownloads takes, so a later queueDownloads starts a fresh
        // thread. Completion fires here for a set that had nothing to send, and requests sent after
        // the loop ended, while this thread was still set, get a thread of their own.
        synchronized (this) {
            downloadResponseThread = null;
            checkDownloadComplete();
        }
    }

    private synchronized void updateProgress() {
        // this function gets downloaded byte counts from the sending threads:
        
        boolean fireEvents = false;
        
        Progress progress;
        // Sums every pending delta so one drain fires listeners once, and only if something
        // arrived.
        while ((progress = this.progressReceiver.pop()) != null) {
            download_progress += progress.delta;
            fireEvents = true;
        }
        
        if (fireEvents) {
            this.progress.setCompleted(this.download_progress);
            for (IOnDownloadProgressListener l : this.onDownloadProgressListeners)
                l.onDownloadProgress(this.download_progress, this.download_size);
        }
    }
    
    private boolean handleResponse(Response response) {
        // Any code other than OK fails this response.
        if (response.code != WebConnection.OK) {
            Debug.print("Bad download: "+response.code,DEBUG_LOADER);
            return false;
        }
        
        // An empty body means the connection wrote the content to the request's file.
        if (response.data == null || response.data.length == 0) {
            Debug.print("Data saved to disk.",DEBUG_LOADER);
            return true;
        }
        
        String content_type = response.getHeader("content-type");
        // Bodies that are not JSON are accepted without further handling.
        if (content_type.indexOf("application/json") > -1) {
            String string;
            try {
                string = new String(response.data);
            } catch (Exception e) {
                TristanLogger.error(e,"Invalid json received (unparseable as utf-8)");
                return false;
            }
            
            JSONArray array = JSON.parseListOrNull(string);
            if (array==null) {
                TristanLogger.error(new IllegalStateException(),"Invalid json received: "+string);
                return false;
            }
            
            boolean unpacked_success = true;
            
            Debug.print("Unpacking downloaded objects...", DEBUG_LOADER);
            
            Datastore db = new Datastore();
            try {
                db.beginTransaction();
                // Each entry is an array whose element 1 holds result and object; any result other
                // than OK throws, rolling back every entry of this batch.
                for (int i = 0; i < array.length()   &&   unpacked_success; ++i) {
                    JSONArray outer_array = array.getJSONArray(i);
                    String type;
                    JSONObject json = outer_array.getJSONObject(1);
                    String result = json.getString("result");
                    if (result==null)
                        result = "";
                    if (result.equals("OK")) {
                        json = json.getJSONObject("object");
                        type = json.getString("type");
                        if (type == null)
                            type = "";
                    } else {
                        throw new RuntimeException("object is not OK");
                    }
                    
                    // A false return ends the loop at this entry; entries stored before it are
                    // still committed and the method returns false.
                    unpacked_success &= db.put_version(json);
                    
                    if (type.equals("file")) {
                        synchronized(this) {
                            long uid = json.getLong("id");
                            // Only a file parked in delayed_file_uids becomes a file request, and
                            // removal makes that happen once; the path is built from name, uid and
                            // version, and the request goes out at the next queueDownloads, which
                            // checkDownloadComplete triggers once the mailbox is empty.
                            if (delayed_file_uids.remove(uid)) {
                                long version_id = json.getLong("version_id");
                                String relPath = FileVersion.get_path(json.getString("name"), uid, version_id);
                                long content_size = json.getLong("size");
                                addFileRequest(uid, version_id, relPath, content_size);
                            }
                        }
                    }
                }
                db.commitTransaction();
            } catch (Exception e) {
                // Any exception, including JSON access errors, rolls back the whole batch and
                // fails the response.
                db.rollbackTransaction();
                TristanLogger.error(e);
                unpacked_success = false;
            } finally {
                db.finish();
            }
            
            Debug.print("done. success: "+unpacked_success,DEBUG_LOADER);
            
            return unpacked_success;
        }
        
        return true;
    }
    
}
