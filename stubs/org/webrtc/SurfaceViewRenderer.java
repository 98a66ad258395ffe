// Stand-in for the WebRTC Android library's org.webrtc.SurfaceViewRenderer: a SurfaceView that a
// layout can inflate. It draws nothing; it keeps its scaling type and the last frame it was given.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private RendererCommon.ScalingType scalingType;
  private VideoFrame lastFrame;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    this.scalingType = scalingType;
  }

  public RendererCommon.ScalingType getScalingType() {
    return scalingType;
  }

  @Override
  public synchronized void onFrame(VideoFrame frame) {
    lastFrame = frame;
  }

  public synchronized VideoFrame getLastFrame() {
    return lastFrame;
  }

  public synchronized void release() {
    lastFrame = null;
  }
}
