// Stand-in for the WebRTC Android library's org.webrtc.SurfaceTextureHelper: there are no GL
// textures here, so it holds nothing.
package org.webrtc;

public class SurfaceTextureHelper {
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {}
}
