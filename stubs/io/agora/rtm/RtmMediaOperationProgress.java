/*
 * Stand-in, not the vendor's code: the Agora RTM 1.x media progress type. The app only names it in
 * listener methods; the RTM replacement moves media at once and reports no progress.
 */
package io.agora.rtm;

public class RtmMediaOperationProgress {

    RtmMediaOperationProgress() {
    }
}
