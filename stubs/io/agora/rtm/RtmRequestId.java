/*
 * Stand-in, not the vendor's code: the Agora RTM 1.x request id the app passes to media calls.
 */
package io.agora.rtm;

public class RtmRequestId {

    public RtmRequestId() {
    }
}
