// Stand-in for the WebRTC Android library's org.webrtc.Camera2Enumerator: a front and a back
// camera, both giving blank frames (see CameraCapturer). Camera2 counts as supported.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
  static final String[] DEVICE_NAMES = {"front", "back"};

  public Camera2Enumerator(Context context) {}

  public static boolean isSupported(Context context) {
    return true;
  }

  @Override
  public String[] getDeviceNames() {
    return DEVICE_NAMES.clone();
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return DEVICE_NAMES[0].equals(deviceName);
  }

  @Override
  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(deviceName);
  }
}
