// Stand-in for the WebRTC Android library's org.webrtc.SoftwareVideoEncoderFactory: webrtc-java
// brings its own codecs.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {}
