// Stand-in for the WebRTC Android library's org.webrtc.CapturerObserver: where a capturer delivers
// its frames.
package org.webrtc;

public interface CapturerObserver {
  void onFrameCaptured(VideoFrame frame);
}
