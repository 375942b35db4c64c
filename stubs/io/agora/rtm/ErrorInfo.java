/*
 * Stand-in, not the vendor's code: the error an Agora RTM 1.x call reports, as the app reads it
 * (a code and the name of that code, e.g. 3 "PEER_MESSAGE_ERR_PEER_UNREACHABLE").
 */
package io.agora.rtm;

public class ErrorInfo {

    private final int code;
    private final String description;

    ErrorInfo(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorDescription() {
        return description;
    }

    @Override
    public String toString() {
        return code + " " + description;
    }
}
