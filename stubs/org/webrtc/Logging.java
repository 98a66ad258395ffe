// Stand-in for the WebRTC Android library's org.webrtc.Logging: writes to Android's log.
package org.webrtc;

import android.util.Log;

public class Logging {
  public static void d(String tag, String message) {
    Log.d(tag, message);
  }
}
