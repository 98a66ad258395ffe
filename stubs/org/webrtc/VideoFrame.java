// Stand-in for the WebRTC Android library's org.webrtc.VideoFrame: wraps one webrtc-java frame and
// keeps its size, which stays readable after the frame's buffer has been released.
package org.webrtc;

public class VideoFrame {
  final dev.onvoid.webrtc.media.video.VideoFrame frame;
  private final int width;
  private final int height;

  VideoFrame(dev.onvoid.webrtc.media.video.VideoFrame frame) {
    this.frame = frame;
    this.width = frame.buffer.getWidth();
    this.height = frame.buffer.getHeight();
  }

  public int getRotatedWidth() {
    return frame.rotation % 180 == 0 ? width : height;
  }

  public int getRotatedHeight() {
    return frame.rotation % 180 == 0 ? height : width;
  }
}
