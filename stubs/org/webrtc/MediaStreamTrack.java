// Stand-in for the WebRTC Android library's org.webrtc.MediaStreamTrack: wraps a webrtc-java track.
package org.webrtc;

public class MediaStreamTrack {
  final dev.onvoid.webrtc.media.MediaStreamTrack track;

  MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
    this.track = track;
  }

  /** Wraps a track that webrtc-java hands out as an AudioTrack or a VideoTrack; null stays null. */
  static MediaStreamTrack wrap(dev.onvoid.webrtc.media.MediaStreamTrack track) {
    if (track instanceof dev.onvoid.webrtc.media.video.VideoTrack) {
      return new VideoTrack((dev.onvoid.webrtc.media.video.VideoTrack) track);
    }
    if (track instanceof dev.onvoid.webrtc.media.audio.AudioTrack) {
      return new AudioTrack((dev.onvoid.webrtc.media.audio.AudioTrack) track);
    }
    return null;
  }

  public String id() {
    return track.getId();
  }

  public String kind() {
    return track.getKind();
  }

  public boolean enabled() {
    return track.isEnabled();
  }

  public boolean setEnabled(boolean enable) {
    track.setEnabled(enable);
    return true;
  }

  /**
   * Drops this wrapper's reference, as Android's does. webrtc-java drops it too, then throws when a
   * sender still holds the track.
   */
  public void dispose() {
    try {
      track.dispose();
    } catch (Error e) {
      if (!String.valueOf(e.getMessage()).startsWith("Native object was not deleted")) {
        throw e;
      }
    }
  }
}
