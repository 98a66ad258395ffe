// Stand-in for the WebRTC Android library's org.webrtc.RtpParameters: a sender's webrtc-java
// parameters, with each encoding's maximum bitrate.
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpEncodingParameters;
import dev.onvoid.webrtc.RTCRtpSendParameters;
import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public static class Encoding {
    public Integer maxBitrateBps;

    Encoding(Integer maxBitrateBps) {
      this.maxBitrateBps = maxBitrateBps;
    }
  }

  public final List<Encoding> encodings = new ArrayList<>();
  final RTCRtpSendParameters parameters;

  RtpParameters(RTCRtpSendParameters parameters) {
    this.parameters = parameters;
    for (RTCRtpEncodingParameters encoding : parameters.encodings) {
      encodings.add(new Encoding(encoding.maxBitrate));
    }
  }

  /** The webrtc-java parameters with this object's bitrates written back into them. */
  RTCRtpSendParameters toNative() {
    for (int i = 0; i < encodings.size(); i++) {
      parameters.encodings.get(i).maxBitrate = encodings.get(i).maxBitrateBps;
    }
    return parameters;
  }
}
