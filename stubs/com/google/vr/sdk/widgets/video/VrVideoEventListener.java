// A stand-in for the VR SDK's video event listener (not served by any Maven repository used
// here), written from this app's calls. VrVideoView in stubs/ calls these methods.
package com.google.vr.sdk.widgets.video;

/**
 * Receives the events of a VrVideoView. Each method does nothing unless overridden.
 */
public class VrVideoEventListener {

    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    /**
     * Called for each frame shown while the video plays.
     */
    public void onNewFrame() {
    }

    public void onCompletion() {
    }

    public void onDisplayModeChanged(int newDisplayMode) {
    }
}
