// Stand-in for the WebRTC Android library's org.webrtc.VideoSink.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
