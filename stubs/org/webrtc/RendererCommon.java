// Stand-in for the WebRTC Android library's org.webrtc.RendererCommon: the types the plugin names.
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {}

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
