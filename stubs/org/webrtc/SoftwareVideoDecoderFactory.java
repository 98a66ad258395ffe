// Stand-in for the WebRTC Android library's org.webrtc.SoftwareVideoDecoderFactory: webrtc-java
// brings its own codecs.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {}
