// Stand-in for the WebRTC Android library's org.webrtc.VideoFileRenderer: writes no file.
package org.webrtc;

public class VideoFileRenderer {
  public void release() {}
}
