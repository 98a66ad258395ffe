// Stand-in for the WebRTC Android library's org.webrtc.Camera1Enumerator: the same two cameras as
// Camera2Enumerator.
package org.webrtc;

public class Camera1Enumerator extends Camera2Enumerator {
  public Camera1Enumerator(boolean captureToTexture) {
    super(null);
  }
}
