// Stand-in for the WebRTC Android library's org.webrtc.voiceengine.WebRtcAudioUtils: there are no
// built-in audio effects here for the switches to act on.
package org.webrtc.voiceengine;

public class WebRtcAudioUtils {
  public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {}

  public static void setWebRtcBasedNoiseSuppressor(boolean enable) {}
}
