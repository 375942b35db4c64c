/*
 * Stand-in, not the vendor's code: the Agora RTM 1.x file message type. The app only names it in
 * a listener method; the RTM replacement never sends one.
 */
package io.agora.rtm;

public class RtmFileMessage extends RtmMessage {

    RtmFileMessage() {
    }
}
