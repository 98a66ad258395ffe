// Stand-in for the WebRTC Android library's org.webrtc.audio.LegacyAudioDeviceModule: no device.
package org.webrtc.audio;

public class LegacyAudioDeviceModule implements AudioDeviceModule {
  @Override
  public void release() {}
}
