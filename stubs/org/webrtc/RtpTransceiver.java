// Stand-in for the WebRTC Android library's org.webrtc.RtpTransceiver: wraps a webrtc-java
// transceiver.
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpTransceiver;

public class RtpTransceiver {
  private final RTCRtpTransceiver transceiver;

  RtpTransceiver(RTCRtpTransceiver transceiver) {
    this.transceiver = transceiver;
  }

  public RtpReceiver getReceiver() {
    return new RtpReceiver(transceiver.getReceiver());
  }
}
