// Stand-in for the transfer SDK's transfer layer. A sender announces its records ("items"), then
// streams each file in chunks ("chunk" + bytes, then "done"); the receiver writes them through the
// app's IRemoteFileStore and answers with a "result". Either side may "cancel" a record. Listeners
// are called on the main thread (or on the given handler's thread).
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;
import android.os.Handler;

import com.lenovo.channel.base.IRemoteFileStore;
import com.lenovo.channel.base.IShareReceiveListener;
import com.lenovo.channel.base.IShareSendListener;
import com.lenovo.channel.base.ShareRecord;
import com.lenovo.channel.base.UserInfo;
import com.lenovo.channel.exception.TransmitException;
import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentType;
import com.lenovo.content.item.AppItem;
import com.lenovo.content.item.ContactItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShareTransfer implements MessageChannel.Listener {
    private static final int CHUNK = 64 * 1024;
    private final Handler callbackHandler;
    private final List<IShareSendListener> sendListeners = new CopyOnWriteArrayList<IShareSendListener>();
    private final List<IShareReceiveListener> receiveListeners = new CopyOnWriteArrayList<IShareReceiveListener>();
    /** Records on their way, by peer user id and share id. */
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<String, Transfer>();
    /** One sending thread, in order; it ends when idle. */
    private final ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private MessageChannel channel;

    private static class Transfer {
        final ShareRecord record;
        final MessageChannel.Peer peer;
        volatile boolean cancelled;
        File temp;
        OutputStream out;
        long done;

        Transfer(ShareRecord record, MessageChannel.Peer peer) {
            this.record = record;
            this.peer = peer;
        }
    }

    /** A null handler calls the listeners on the main thread. */
    public ShareTransfer(Context context, ConnectionManager connectionManager, Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
        sender.allowCoreThreadTimeOut(true);
    }

    public synchronized void bindChannel(MessageChannel messageChannel) {
        channel = messageChannel;
        channel.addListener(this);
    }

    public synchronized void unbindChannel() {
        if (channel != null) {
            channel.removeListener(this);
            channel = null;
        }
        for (Transfer transfer : new ArrayList<Transfer>(transfers.values())) {
            fail(transfer, new TransmitException(7, "disconnected"));
        }
    }

    public void addSendListener(IShareSendListener listener) {
        sendListeners.add(listener);
    }

    public void removeSendListener(IShareSendListener listener) {
        sendListeners.remove(listener);
    }

    public void addReceiveListener(IShareReceiveListener listener) {
        receiveListeners.add(listener);
    }

    public void removeReceiveListener(IShareReceiveListener listener) {
        receiveListeners.remove(listener);
    }

    /** Sends to the given user, or to every online user when userId is null. */
    public void sendItems(List<ShareRecord.ItemShareRecord> records, String userId) {
        MessageChannel bound = channel;
        if (bound == null || records.isEmpty()) {
            return;
        }
        List<UserInfo> users = userId == null ? UserRegistry.listOnlineUsers()
                : Collections.singletonList(UserRegistry.getUser(userId));
        for (UserInfo user : users) {
            MessageChannel.Peer peer = user == null ? null : bound.findPeer(user.id);
            if (peer != null) {
                sendTo(peer, user, new ArrayList<ShareRecord>(records));
            }
        }
    }

    public void sendCollection(ShareRecord.CollectionShareRecord collectionRecord, String userId) {
        List<ShareRecord.ItemShareRecord> records = new ArrayList<ShareRecord.ItemShareRecord>();
        for (ContentItem item : collectionRecord.getCollection().getContainer().getAllItems()) {
            records.add(ShareRecord.ItemShareRecord.create(ShareRecord.ShareType.SEND, item));
        }
        sendItems(records, userId);
    }

    /** Cancels the record with this share id, whoever the peer is. */
    public void cancelRecord(String shareId) {
        for (Transfer transfer : new ArrayList<Transfer>(transfers.values())) {
            if (transfer.record.getShareId().equals(shareId)) {
                cancel(transfer);
            }
        }
    }

    public void cancelRecord(String shareId, String userId) {
        Transfer transfer = transfers.get(userId + "/" + shareId);
        if (transfer != null) {
            cancel(transfer);
        }
    }

    private void cancel(final Transfer transfer) {
        if (fail(transfer, new TransmitException(7, "cancelled"))) {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    trySend(transfer.peer, message("cancel", transfer.record.getShareId()));
                }
            });
        }
    }

    private void sendTo(final MessageChannel.Peer peer, UserInfo user, final List<ShareRecord> records) {
        final JSONArray announced = new JSONArray();
        try {
            for (ShareRecord record : records) {
                record.setTo(user.id, user.name);
                record.setStatus(ShareRecord.Status.WAITING);
                announced.put(new JSONObject().put("id", record.getShareId()).put("item", record.getItem().toJSON()));
                transfers.put(user.id + "/" + record.getShareId(), new Transfer(record, peer));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        dispatch(new Runnable() {
            @Override
            public void run() {
                for (IShareSendListener listener : sendListeners) {
                    listener.onSent(records);
                }
            }
        });
        sender.execute(new Runnable() {
            @Override
            public void run() {
                trySend(peer, message("items", null, "records", announced));
                for (ShareRecord record : records) {
                    Transfer transfer = transfers.get(peer.userId + "/" + record.getShareId());
                    if (transfer != null && transfer.record == record) {
                        stream(transfer);
                    }
                }
            }
        });
    }

    /** Runs on the sending thread; the receiver's "result" ends the record. */
    private void stream(final Transfer transfer) {
        final ShareRecord record = transfer.record;
        final long total = record.getItem().getSize();
        record.setStatus(ShareRecord.Status.PROCESSING);
        dispatch(new Runnable() {
            @Override
            public void run() {
                for (IShareSendListener listener : sendListeners) {
                    listener.onStarted(record, total);
                }
            }
        });
        byte[] buffer = new byte[CHUNK];
        try {
            InputStream in = new FileInputStream(record.getItem().getFilePath());
            try {
                int n;
                while (!transfer.cancelled && (n = in.read(buffer)) > 0) {
                    transfer.peer.send(message("chunk", record.getShareId(), "len", n), buffer, n);
                    transfer.done += n;
                    progress(transfer, total);
                }
            } finally {
                in.close();
            }
            if (!transfer.cancelled) {
                transfer.peer.send(message("done", record.getShareId()));
            }
        } catch (IOException e) {
            fail(transfer, new TransmitException(e instanceof java.io.FileNotFoundException ? 5 : 7, e.toString()));
        }
    }

    @Override
    public void onConnected(MessageChannel.Peer peer) {
    }

    @Override
    public void onMessage(MessageChannel.Peer peer, JSONObject message, DataInputStream in) throws IOException {
        String type = message.optString("t");
        Transfer transfer = transfers.get(peer.userId + "/" + message.optString("id"));
        if ("items".equals(type)) {
            receiveItems(peer, message.optJSONArray("records"));
        } else if ("chunk".equals(type)) {
            receiveChunk(transfer, message.optInt("len"), in);
        } else if ("done".equals(type) && transfer != null) {
            receiveDone(transfer);
        } else if ("result".equals(type) && transfer != null) {
            if (message.optBoolean("ok")) {
                succeed(transfer);
            } else {
                fail(transfer, new TransmitException(message.optInt("code"), "receiver failed"));
            }
        } else if ("cancel".equals(type) && transfer != null) {
            // A receiver that cancels has declined the record; a sender that cancels leaves it incomplete.
            boolean sending = transfer.record.getType() == ShareRecord.ShareType.SEND;
            fail(transfer, new TransmitException(sending ? 0 : 7, "cancelled by peer"));
        }
    }

    @Override
    public void onDisconnected(MessageChannel.Peer peer) {
        for (Transfer transfer : new ArrayList<Transfer>(transfers.values())) {
            if (transfer.peer == peer) {
                fail(transfer, new TransmitException(7, "disconnected"));
            }
        }
    }

    private void receiveItems(MessageChannel.Peer peer, JSONArray announced) throws IOException {
        UserInfo user = UserRegistry.getUser(peer.userId);
        final List<ShareRecord> records = new ArrayList<ShareRecord>();
        try {
            for (int i = 0; i < announced.length(); i++) {
                JSONObject jo = announced.getJSONObject(i);
                ShareRecord.ItemShareRecord record = ShareRecord.ItemShareRecord.create(
                        ShareRecord.ShareType.RECEIVE, jo.getString("id"));
                record.setItem(readItem(jo.getJSONObject("item")));
                record.setTo(peer.userId, user == null ? null : user.name);
                transfers.put(peer.userId + "/" + record.getShareId(), new Transfer(record, peer));
                records.add(record);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        dispatch(new Runnable() {
            @Override
            public void run() {
                for (IShareReceiveListener listener : receiveListeners) {
                    listener.onReceived(records);
                }
            }
        });
    }

    private static ContentItem readItem(JSONObject jo) throws JSONException {
        ContentType type = ContentType.fromString(jo.getString("type"));
        if (type == ContentType.CONTACT) {
            return new ContactItem(jo);
        } else if (type == ContentType.APP) {
            return new AppItem(jo);
        }
        return new ContentItem(type, jo);
    }

    /** Reads the chunk's bytes in any case, so the stream stays in step. */
    private void receiveChunk(Transfer transfer, int length, DataInputStream in) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        if (transfer == null || transfer.cancelled) {
            return;
        }
        try {
            open(transfer);
            transfer.out.write(data);
        } catch (IOException e) {
            failReceive(transfer, new TransmitException(5, e.toString()));
            return;
        }
        transfer.done += length;
        progress(transfer, transfer.record.getItem().getSize());
    }

    private void receiveDone(Transfer transfer) {
        ContentItem item = transfer.record.getItem();
        try {
            open(transfer);
            transfer.out.close();
            if (transfer.done != item.getSize()) {
                failReceive(transfer, new TransmitException(7, transfer.done + " of " + item.getSize() + " bytes"));
                return;
            }
            File file = RemoteFileStoreHolder.get().getItemFile(item);
            if (!transfer.temp.renameTo(file)) {
                throw new IOException("cannot move to " + file);
            }
            item.setFilePath(file.getAbsolutePath());
        } catch (IOException e) {
            failReceive(transfer, new TransmitException(5, e.toString()));
            return;
        }
        if (succeed(transfer)) {
            trySend(transfer.peer, message("result", transfer.record.getShareId(), "ok", true));
        }
    }

    private static void open(Transfer transfer) throws IOException {
        if (transfer.out == null) {
            IRemoteFileStore store = RemoteFileStoreHolder.get();
            if (store == null) {
                throw new IOException("no file store");
            }
            transfer.temp = store.createTempFileName(transfer.record.getShareId());
            transfer.out = new FileOutputStream(transfer.temp);
            transfer.record.setStatus(ShareRecord.Status.PROCESSING);
        }
    }

    private void failReceive(Transfer transfer, TransmitException error) {
        if (fail(transfer, error)) {
            trySend(transfer.peer, message("result", transfer.record.getShareId(), "ok", false, "code", error.getCode()));
        }
    }

    private void progress(final Transfer transfer, final long total) {
        final long done = transfer.done;
        final ShareRecord record = transfer.record;
        dispatch(new Runnable() {
            @Override
            public void run() {
                if (record.getType() == ShareRecord.ShareType.SEND) {
                    for (IShareSendListener listener : sendListeners) {
                        listener.onProgress(record, total, done);
                    }
                } else {
                    for (IShareReceiveListener listener : receiveListeners) {
                        listener.onProgress(record, total, done);
                    }
                }
            }
        });
    }

    /** Ends a record once; false when it had ended already. */
    private boolean succeed(Transfer transfer) {
        if (!transfers.remove(transfer.peer.userId + "/" + transfer.record.getShareId(), transfer)) {
            return false;
        }
        transfer.record.setStatus(ShareRecord.Status.COMPLETED);
        result(transfer.record, true, null);
        return true;
    }

    private boolean fail(Transfer transfer, TransmitException error) {
        if (!transfers.remove(transfer.peer.userId + "/" + transfer.record.getShareId(), transfer)) {
            return false;
        }
        transfer.cancelled = true;
        if (transfer.out != null) {
            try {
                transfer.out.close();
            } catch (IOException e) {
                LogUtils.logException("SDK.ShareTransfer", e);
            }
            transfer.temp.delete();
        }
        transfer.record.setStatus(ShareRecord.Status.ERROR);
        result(transfer.record, false, error);
        return true;
    }

    private void result(final ShareRecord record, final boolean succeeded, final TransmitException error) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                if (record.getType() == ShareRecord.ShareType.SEND) {
                    for (IShareSendListener listener : sendListeners) {
                        listener.onResult(record, succeeded, error);
                    }
                } else {
                    for (IShareReceiveListener listener : receiveListeners) {
                        listener.onResult(record, succeeded, error, false);
                    }
                }
            }
        });
    }

    private void dispatch(final Runnable event) {
        if (callbackHandler == null) {
            TaskRunner.runOnMain(event);
        } else {
            callbackHandler.post(event);
        }
    }

    /** A header of this type for this record, with further key and value pairs. */
    private static JSONObject message(String type, String shareId, Object... pairs) {
        try {
            JSONObject message = new JSONObject().put("t", type).putOpt("id", shareId);
            for (int i = 0; i < pairs.length; i += 2) {
                message.put((String) pairs[i], pairs[i + 1]);
            }
            return message;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void trySend(MessageChannel.Peer peer, JSONObject message) {
        try {
            peer.send(message);
        } catch (IOException e) {
            LogUtils.debug("SDK.ShareTransfer", "send failed: " + e);
        }
    }
}
