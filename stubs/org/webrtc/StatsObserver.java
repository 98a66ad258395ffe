// Stand-in for the WebRTC Android library's org.webrtc.StatsObserver.
package org.webrtc;

public interface StatsObserver {
  void onComplete(StatsReport[] reports);
}
