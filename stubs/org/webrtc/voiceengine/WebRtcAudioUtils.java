// Stand-in for the WebRTC Android library's org.webrtc.voiceengine.WebRtcAudioUtils: the switches
// are kept, and there are no built-in audio effects here to apply them to.
package org.webrtc.voiceengine;

public class WebRtcAudioUtils {
  private static boolean useWebRtcBasedAcousticEchoCanceler;
  private static boolean useWebRtcBasedNoiseSuppressor;

  public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
    useWebRtcBasedAcousticEchoCanceler = enable;
  }

  public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
    useWebRtcBasedNoiseSuppressor = enable;
  }
}
