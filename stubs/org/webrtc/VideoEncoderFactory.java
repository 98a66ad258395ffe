// Stand-in for the WebRTC Android library's org.webrtc.VideoEncoderFactory: webrtc-java brings its own codecs.
package org.webrtc;

public interface VideoEncoderFactory {}
