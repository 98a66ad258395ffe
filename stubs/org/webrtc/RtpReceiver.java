// Stand-in for the WebRTC Android library's org.webrtc.RtpReceiver: wraps a webrtc-java receiver.
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpReceiver;

public class RtpReceiver {
  private final RTCRtpReceiver receiver;

  RtpReceiver(RTCRtpReceiver receiver) {
    this.receiver = receiver;
  }

  public MediaStreamTrack track() {
    return MediaStreamTrack.wrap(receiver.getTrack());
  }
}
