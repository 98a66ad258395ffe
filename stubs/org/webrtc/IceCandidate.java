// Stand-in for the WebRTC Android library's org.webrtc.IceCandidate.
package org.webrtc;

import dev.onvoid.webrtc.RTCIceCandidate;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }

  RTCIceCandidate toNative() {
    return new RTCIceCandidate(sdpMid, sdpMLineIndex, sdp);
  }
}
