// Stand-in for the WebRTC Android library's org.webrtc.voiceengine.WebRtcAudioManager: the switch
// is kept, and there is no OpenSL ES here to apply it to.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
  private static boolean blacklistDeviceForOpenSLESUsage;

  public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
    blacklistDeviceForOpenSLESUsage = enable;
  }
}
