// Stand-in for the WebRTC Android library's org.webrtc.AudioSource: wraps a webrtc-java source.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource {
  final AudioTrackSource source;

  AudioSource(AudioTrackSource source) {
    this.source = source;
  }

  /** webrtc-java's audio sources are freed with the tracks that use them. */
  public void dispose() {}
}
