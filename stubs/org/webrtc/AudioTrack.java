// Stand-in for the WebRTC Android library's org.webrtc.AudioTrack: wraps a webrtc-java audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack track) {
    super(track);
  }
}
