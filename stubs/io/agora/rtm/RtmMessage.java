/*
 * Stand-in, not the vendor's code: an Agora RTM 1.x peer message (text, offline flag, server
 * receive time in ms). Made by RtmClient.createMessage; the receiver gets a stamped copy.
 */
package io.agora.rtm;

public class RtmMessage {

    private String text;
    private boolean offline;
    private long serverReceivedTs;

    RtmMessage() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isOfflineMessage() {
        return offline;
    }

    public long getServerReceivedTs() {
        return serverReceivedTs;
    }

    /** The copy the server hands on: same content, stamped with its receive time. */
    RtmMessage stamped(boolean offline, long serverReceivedTs) {
        RtmMessage copy = blank();
        copy.text = text;
        copy.offline = offline;
        copy.serverReceivedTs = serverReceivedTs;
        return copy;
    }

    RtmMessage blank() {
        return new RtmMessage();
    }
}
