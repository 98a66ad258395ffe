// Stand-in for the WebRTC Android library's org.webrtc.MediaStream: its tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  public final List<VideoTrack> videoTracks = new ArrayList<>();

  static MediaStream wrap(dev.onvoid.webrtc.media.MediaStream stream) {
    MediaStream wrapped = new MediaStream();
    for (dev.onvoid.webrtc.media.audio.AudioTrack track : stream.getAudioTracks()) {
      wrapped.audioTracks.add(new AudioTrack(track));
    }
    for (dev.onvoid.webrtc.media.video.VideoTrack track : stream.getVideoTracks()) {
      wrapped.videoTracks.add(new VideoTrack(track));
    }
    return wrapped;
  }

  /** Forgets the tracks; they stay with whoever created them. */
  public void dispose() {
    audioTracks.clear();
    videoTracks.clear();
  }
}
