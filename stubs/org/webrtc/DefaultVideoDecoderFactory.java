// Stand-in for the WebRTC Android library's org.webrtc.DefaultVideoDecoderFactory: webrtc-java
// brings its own codecs.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
