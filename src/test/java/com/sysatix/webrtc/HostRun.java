package com.sysatix.webrtc;

import android.util.Base64;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the plugin in its Cordova host and does the page's part of a call: settings, two
 * connections that negotiate and trade ICE candidates until both are connected, a negotiated data
 * channel on each, and a message sent on one. Every PluginResult is printed with its callback id.
 * Run it with the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
  @Test
  public void run() throws Exception {
    Host host = new Host(true);
    host.exec("initDefaultSettings", new JSONObject());
    String pc1 = host.exec("rtcPeerConnectionNew", 1, null);
    String pc2 = host.exec("rtcPeerConnectionNew", 2, null);
    JSONObject init = new JSONObject().put("negotiated", true).put("id", 0);
    String dc1 = host.exec("rtcPeerConnectionCreateDataChannel", 1, 1, "chat", init);
    String dc2 = host.exec("rtcPeerConnectionCreateDataChannel", 2, 2, "chat", init);
    host.negotiate(1, 2);
    host.connect(1, pc1, 2, pc2);
    System.out.println("both connections connected");
    host.await("the channel to open", () -> host.results(dc1).size() > 0);
    host.exec("dataChannelSend", 1, Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP));
    PluginResult message = host.await("the message", () -> host.results(dc2).stream()
        .filter(r -> r.getMessageType() == PluginResult.MESSAGE_TYPE_ARRAYBUFFER).findFirst().orElse(null));
    System.out.println("channel 2 received: " + new String(Base64.decode(message.getMessage(), 0)));
  }
}
