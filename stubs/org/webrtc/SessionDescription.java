// Stand-in for the WebRTC Android library's org.webrtc.SessionDescription.
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

public class SessionDescription {
  public enum Type {
    OFFER(RTCSdpType.OFFER), PRANSWER(RTCSdpType.PR_ANSWER), ANSWER(RTCSdpType.ANSWER);

    final RTCSdpType sdpType;

    Type(RTCSdpType sdpType) {
      this.sdpType = sdpType;
    }

    public String canonicalForm() {
      // Lowercases with the default locale, where Android's uses Locale.US.
      return name().toLowerCase();
    }

    static Type of(RTCSdpType sdpType) {
      for (Type type : values()) {
        if (type.sdpType == sdpType) {
          return type;
        }
      }
      throw new IllegalArgumentException("Unsupported SDP type: " + sdpType);
    }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }

  RTCSessionDescription toNative() {
    return new RTCSessionDescription(type.sdpType, description);
  }

  @Override
  public String toString() {
    return type.canonicalForm() + ": " + description;
  }
}
