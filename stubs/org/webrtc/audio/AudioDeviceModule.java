// Stand-in for the WebRTC Android library's org.webrtc.audio.AudioDeviceModule. Sound runs through
// webrtc-java's HeadlessAudioDeviceModule, which PeerConnectionFactory creates itself.
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();
}
