// Stand-in for the WebRTC Android library's org.webrtc.RtpSender: wraps a webrtc-java sender.
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpSender;

public class RtpSender {
  private final RTCRtpSender sender;

  RtpSender(RTCRtpSender sender) {
    this.sender = sender;
  }

  public MediaStreamTrack track() {
    return MediaStreamTrack.wrap(sender.getTrack());
  }

  public RtpParameters getParameters() {
    // Encodings here carry only a maximum bitrate, unlike Android's.
    return new RtpParameters(sender.getParameters());
  }

  public boolean setParameters(RtpParameters parameters) {
    try {
      sender.setParameters(parameters.toNative());
      return true;
    } catch (RuntimeException e) {
      Logging.d("RtpSender", "setParameters failed: " + e);
      return false;
    }
  }
}
