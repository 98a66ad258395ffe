// Stand-in for the WebRTC Android library's org.webrtc.VideoSource: what a capturer gives its
// observer is pushed into a webrtc-java CustomVideoSource.
package org.webrtc;

import dev.onvoid.webrtc.media.video.CustomVideoSource;

public class VideoSource {
  final CustomVideoSource source = new CustomVideoSource();

  public CapturerObserver getCapturerObserver() {
    return new CapturerObserver() {
      @Override
      public void onFrameCaptured(VideoFrame frame) {
        source.pushFrame(frame.frame);
      }
    };
  }

  public void dispose() {
    source.dispose();
  }
}
