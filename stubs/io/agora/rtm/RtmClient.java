/*
 * Stand-in, not the vendor's code: the Agora RTM 1.x client with only the members the app calls.
 * createInstance gives a client of the in-JVM RTM replacement (LocalRtmClient), which logs users in
 * against standins.AgoraCloud and routes peer messages between the clients of this JVM.
 */
package io.agora.rtm;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RtmClient {

    /** Stand-in only, for tests: sends to these peer ids fail with PEER_MESSAGE_ERR_SENT_TIMEOUT. */
    public static final Set<String> SEND_TIMEOUT_PEERS = ConcurrentHashMap.newKeySet();

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener)
            throws Exception {
        if (appId == null || appId.isEmpty() || listener == null) {
            throw new IllegalArgumentException("RtmClient needs an app ID and a listener");
        }
        return new LocalRtmClient(appId, listener);
    }

    public abstract void login(String token, String userId, ResultCallback<Void> callback);

    public abstract void logout(ResultCallback<Void> callback);

    /** The client is done with: a user still logged in leaves the cloud, with no callback. */
    public abstract void release();

    public abstract RtmMessage createMessage();

    public abstract void sendMessageToPeer(String peerId, RtmMessage message, SendMessageOptions options,
                                           ResultCallback<Void> callback);

    public abstract void createImageMessageByUploading(String filePath, RtmRequestId requestId,
                                                       ResultCallback<RtmImageMessage> callback);

    public abstract void downloadMediaToMemory(String mediaId, RtmRequestId requestId,
                                               ResultCallback<byte[]> callback);
}
