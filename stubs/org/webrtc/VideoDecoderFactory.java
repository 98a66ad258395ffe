// Stand-in for the WebRTC Android library's org.webrtc.VideoDecoderFactory: webrtc-java brings its own codecs.
package org.webrtc;

public interface VideoDecoderFactory {}
