// Stand-in for the WebRTC Android library's org.webrtc.voiceengine.WebRtcAudioManager: there is no
// OpenSL ES here for the switch to act on.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
  public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {}
}
