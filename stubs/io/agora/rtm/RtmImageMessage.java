/*
 * Stand-in, not the vendor's code: an Agora RTM 1.x image message, a peer message that names an
 * image held in the RTM replacement's media store (see RtmClient.createImageMessageByUploading).
 */
package io.agora.rtm;

public class RtmImageMessage extends RtmMessage {

    private final String mediaId;

    RtmImageMessage(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaId() {
        return mediaId;
    }

    @Override
    RtmMessage blank() {
        return new RtmImageMessage(mediaId);
    }
}
