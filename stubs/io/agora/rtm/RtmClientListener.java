/*
 * Stand-in, not the vendor's code: the Agora RTM 1.x client listener with exactly the methods the
 * app overrides. The in-JVM RTM replacement calls them on the client's own thread.
 */
package io.agora.rtm;

import java.util.Map;

public interface RtmClientListener {

    /** state: 1 disconnected, 2 connecting, 3 connected, 5 aborted; reason as the SDK numbers it. */
    void onConnectionStateChanged(int state, int reason);

    void onMessageReceived(RtmMessage message, String peerId);

    void onImageMessageReceivedFromPeer(RtmImageMessage message, String peerId);

    void onFileMessageReceivedFromPeer(RtmFileMessage message, String peerId);

    void onMediaUploadingProgress(RtmMediaOperationProgress progress, long requestId);

    void onMediaDownloadingProgress(RtmMediaOperationProgress progress, long requestId);

    void onTokenExpired();

    void onPeersOnlineStatusChanged(Map<String, Integer> peersStatus);
}
