// Stand-in for a camera of the WebRTC Android library: from startCapture to stopCapture it gives
// its observer blank (black) frames of the asked size at the asked rate. toString names the
// camera in use.
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.media.video.NativeI420Buffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class CameraCapturer implements CameraVideoCapturer {
  private String deviceName;
  private CapturerObserver observer;
  private ScheduledExecutorService timer;

  CameraCapturer(String deviceName) {
    this.deviceName = deviceName;
  }

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    observer = capturerObserver;
  }

  @Override
  public synchronized void startCapture(final int width, final int height, int framerate) {
    timer = Executors.newSingleThreadScheduledExecutor();
    timer.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        NativeI420Buffer buffer = NativeI420Buffer.allocate(width, height);
        fill(buffer.getDataY(), (byte) 16);
        fill(buffer.getDataU(), (byte) 128);
        fill(buffer.getDataV(), (byte) 128);
        dev.onvoid.webrtc.media.video.VideoFrame frame =
            new dev.onvoid.webrtc.media.video.VideoFrame(buffer, System.nanoTime());
        observer.onFrameCaptured(new VideoFrame(frame));
        frame.release();
      }
    }, 0, 1000 / Math.max(framerate, 1), TimeUnit.MILLISECONDS);
  }

  private static void fill(java.nio.ByteBuffer plane, byte value) {
    while (plane.hasRemaining()) {
      plane.put(value);
    }
  }

  @Override
  public synchronized void stopCapture() throws InterruptedException {
    if (timer != null) {
      timer.shutdown();
      timer.awaitTermination(5, TimeUnit.SECONDS);
      timer = null;
    }
  }

  /**
   * Android's camera capturer stops capture on dispose; here frames keep coming until stopCapture
   * is called.
   */
  @Override
  public void dispose() {}

  @Override
  public boolean isScreencast() {
    return false;
  }

  /**
   * Android's camera capturer reports the switch's outcome to switchEventsHandler; this stub
   * ignores the handler and only swaps the name toString shows.
   */
  @Override
  public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
    String[] names = Camera2Enumerator.DEVICE_NAMES;
    deviceName = names[0].equals(deviceName) ? names[1] : names[0];
  }

  @Override
  public synchronized String toString() {
    return "CameraCapturer " + deviceName;
  }
}
