/*
 * Stand-in, not the vendor's code: the in-JVM RTM replacement behind RtmClient. The static maps are
 * the "cloud": who is logged in under which app ID and user id, the offline messages kept for users
 * not logged in, and the uploaded media. Each client does its work and calls back on a thread of its
 * own, in call order (so a logout followed by a login runs in that order).
 */
package io.agora.rtm;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standins.AgoraCloud;

final class LocalRtmClient extends RtmClient {

    private static final Object LOCK = new Object();
    /**
     * Logged-in clients live in this static map, keyed appId/userId, so peers reach each other
     * only inside this JVM; Agora SDK clients reach each other through Agora's servers.
     */
    private static final Map<String, LocalRtmClient> ONLINE = new HashMap<>();
    private static final Map<String, List<Held>> OFFLINE = new HashMap<>();
    private static final Map<String, byte[]> MEDIA = new ConcurrentHashMap<>();
    private static final AtomicInteger THREADS = new AtomicInteger();

    private final String appId;
    private final RtmClientListener listener;
    private final ExecutorService thread;
    private String userId; // set while logged in, guarded by LOCK

    /** A message the cloud keeps for a user who is not logged in. */
    private static final class Held {
        final String from;
        final RtmMessage message;

        Held(String from, RtmMessage message) {
            this.from = from;
            this.message = message;
        }
    }

    LocalRtmClient(String appId, RtmClientListener listener) {
        this.appId = appId;
        this.listener = listener;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, "rtm-client-" + THREADS.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
        this.thread = executor;
    }

    private String key(String user) {
        return appId + "/" + user;
    }

    @Override
    public void login(String token, String uid, ResultCallback<Void> callback) {
        thread.execute(() -> {
            if (loggedInAs() != null) {
                callback.onFailure(new ErrorInfo(8, "LOGIN_ERR_ALREADY_LOGIN"));
                return;
            }
            listener.onConnectionStateChanged(2, 1);
            ErrorInfo refused = !AgoraCloud.isKnownApp(appId) ? new ErrorInfo(4, "LOGIN_ERR_INVALID_APP_ID")
                    : !AgoraCloud.verify(appId, uid, token) ? new ErrorInfo(5, "LOGIN_ERR_INVALID_TOKEN") : null;
            if (refused != null) {
                listener.onConnectionStateChanged(1, 3);
                callback.onFailure(refused);
                return;
            }
            LocalRtmClient replaced;
            List<Held> held;
            synchronized (LOCK) {
                userId = uid;
                replaced = ONLINE.put(key(uid), this);
                if (replaced != null) {
                    replaced.userId = null;
                }
                held = OFFLINE.remove(key(uid));
            }
            if (replaced != null) {
                replaced.thread.execute(() -> replaced.listener.onConnectionStateChanged(5, 8));
            }
            listener.onConnectionStateChanged(3, 2);
            callback.onSuccess(null);
            if (held != null) {
                held.forEach(h -> receive(h.from, h.message));
            }
        });
    }

    @Override
    public void logout(ResultCallback<Void> callback) {
        thread.execute(() -> {
            String uid;
            synchronized (LOCK) {
                uid = userId;
                if (uid != null) {
                    userId = null;
                    ONLINE.remove(key(uid), this);
                }
            }
            if (uid == null) {
                callback.onFailure(new ErrorInfo(102, "LOGOUT_ERR_USER_NOT_LOGGED_IN"));
                return;
            }
            listener.onConnectionStateChanged(1, 6);
            callback.onSuccess(null);
        });
    }

    @Override
    public void release() {
        thread.execute(() -> {
            synchronized (LOCK) {
                if (userId != null) {
                    ONLINE.remove(key(userId), this);
                    userId = null;
                }
            }
        });
    }

    @Override
    public RtmMessage createMessage() {
        return new RtmMessage();
    }

    @Override
    public void sendMessageToPeer(String peerId, RtmMessage message, SendMessageOptions options,
                                  ResultCallback<Void> callback) {
        boolean keep = options != null && options.enableOfflineMessaging;
        RtmMessage sent = message.stamped(false, 0);
        thread.execute(() -> {
            long now = System.currentTimeMillis();
            String from;
            LocalRtmClient to = null;
            ErrorInfo error = null;
            synchronized (LOCK) {
                from = userId;
                if (from == null) {
                    error = new ErrorInfo(102, "PEER_MESSAGE_ERR_USER_NOT_LOGGED_IN");
                } else if (SEND_TIMEOUT_PEERS.contains(peerId)) {
                    error = new ErrorInfo(2, "PEER_MESSAGE_ERR_SENT_TIMEOUT");
                } else if ((to = ONLINE.get(key(peerId))) == null && keep) {
                    OFFLINE.computeIfAbsent(key(peerId), k -> new ArrayList<>())
                            .add(new Held(from, sent.stamped(true, now)));
                    error = new ErrorInfo(4, "PEER_MESSAGE_ERR_CACHED_BY_SERVER");
                } else if (to == null) {
                    error = new ErrorInfo(3, "PEER_MESSAGE_ERR_PEER_UNREACHABLE");
                }
            }
            if (error != null) {
                callback.onFailure(error);
                return;
            }
            to.receive(from, sent.stamped(false, now));
            callback.onSuccess(null);
        });
    }

    private void receive(String from, RtmMessage message) {
        thread.execute(() -> {
            if (message instanceof RtmImageMessage) {
                listener.onImageMessageReceivedFromPeer((RtmImageMessage) message, from);
            } else {
                listener.onMessageReceived(message, from);
            }
        });
    }

    /**
     * The whole file is read into the process-wide MEDIA map. requestId is ignored and
     * onMediaUploadingProgress is never called, whereas the Agora SDK uploads to its servers and
     * reports progress through that callback.
     */
    @Override
    public void createImageMessageByUploading(String filePath, RtmRequestId requestId,
                                              ResultCallback<RtmImageMessage> callback) {
        thread.execute(() -> {
            if (loggedInAs() == null) {
                callback.onFailure(new ErrorInfo(102, "UPLOAD_MEDIA_ERR_USER_NOT_LOGGED_IN"));
                return;
            }
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(Paths.get(filePath));
            } catch (Exception e) {
                callback.onFailure(new ErrorInfo(1, "UPLOAD_MEDIA_ERR_FAILURE"));
                return;
            }
            String mediaId = UUID.randomUUID().toString();
            MEDIA.put(key(mediaId), bytes);
            callback.onSuccess(new RtmImageMessage(mediaId));
        });
    }

    @Override
    public void downloadMediaToMemory(String mediaId, RtmRequestId requestId, ResultCallback<byte[]> callback) {
        // The bytes come from the process-wide MEDIA map, and requestId and
        // onMediaDownloadingProgress go unused, whereas the Agora SDK downloads from its servers
        // and reports progress through that callback.
        thread.execute(() -> {
            byte[] bytes = MEDIA.get(key(mediaId));
            if (loggedInAs() == null) {
                callback.onFailure(new ErrorInfo(102, "DOWNLOAD_MEDIA_ERR_USER_NOT_LOGGED_IN"));
            } else if (bytes == null) {
                callback.onFailure(new ErrorInfo(1, "DOWNLOAD_MEDIA_ERR_FAILURE"));
            } else {
                callback.onSuccess(bytes.clone());
            }
        });
    }

    private String loggedInAs() {
        synchronized (LOCK) {
            return userId;
        }
    }
}
