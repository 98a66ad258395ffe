// Stand-in for the WebRTC Android library's org.webrtc.EglBase: there is no EGL here, only a
// context object to hand around.
package org.webrtc;

public class EglBase {
  public interface Context {}

  private final Context context = new Context() {};

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {}
}
