// Stand-in for the WebRTC Android library's org.webrtc.DefaultVideoEncoderFactory: webrtc-java
// brings its own codecs.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
