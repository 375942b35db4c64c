/*
 * Stand-in, not the vendor's code: the Agora RTM 1.x result callback, as the app calls it.
 * Part of the in-JVM RTM replacement (see RtmClient); called on the client's own thread.
 */
package io.agora.rtm;

public interface ResultCallback<T> {

    void onSuccess(T responseInfo);

    void onFailure(ErrorInfo errorInfo);
}
