// Stand-in for the WebRTC Android library's org.webrtc.VideoTrack: wraps a webrtc-java video track,
// whose frames reach each sink added here.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  VideoTrack(dev.onvoid.webrtc.media.video.VideoTrack track) {
    super(track);
  }

  public void addSink(final VideoSink sink) {
    ((dev.onvoid.webrtc.media.video.VideoTrack) track).addSink(
        new dev.onvoid.webrtc.media.video.VideoTrackSink() {
          @Override
          public void onVideoFrame(dev.onvoid.webrtc.media.video.VideoFrame frame) {
            sink.onFrame(new VideoFrame(frame));
          }
        });
  }
}
