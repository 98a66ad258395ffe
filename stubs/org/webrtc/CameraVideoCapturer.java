// Stand-in for the WebRTC Android library's org.webrtc.CameraVideoCapturer.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {}

  interface CameraSwitchHandler {}

  void switchCamera(CameraSwitchHandler switchEventsHandler);
}
