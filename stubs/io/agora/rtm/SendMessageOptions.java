/*
 * Stand-in, not the vendor's code: the Agora RTM 1.x peer message options. With
 * enableOfflineMessaging, a message to a peer that is not logged in is kept until it logs in.
 */
package io.agora.rtm;

public class SendMessageOptions {

    public boolean enableOfflineMessaging;

    public SendMessageOptions() {
    }
}
