// Stand-in for the WebRTC Android library's org.webrtc.VideoTrack: wraps a webrtc-java video track,
// whose frames reach each sink added here until it is removed.
package org.webrtc;

import dev.onvoid.webrtc.media.video.VideoTrackSink;
import java.util.HashMap;
import java.util.Map;

public class VideoTrack extends MediaStreamTrack {
  private final Map<VideoSink, VideoTrackSink> sinks = new HashMap<>();

  VideoTrack(dev.onvoid.webrtc.media.video.VideoTrack track) {
    super(track);
  }

  public synchronized void addSink(final VideoSink sink) {
    VideoTrackSink nativeSink = new VideoTrackSink() {
      @Override
      public void onVideoFrame(dev.onvoid.webrtc.media.video.VideoFrame frame) {
        sink.onFrame(new VideoFrame(frame));
      }
    };
    sinks.put(sink, nativeSink);
    ((dev.onvoid.webrtc.media.video.VideoTrack) track).addSink(nativeSink);
  }

  public synchronized void removeSink(VideoSink sink) {
    VideoTrackSink nativeSink = sinks.remove(sink);
    if (nativeSink != null) {
      ((dev.onvoid.webrtc.media.video.VideoTrack) track).removeSink(nativeSink);
    }
  }
}
