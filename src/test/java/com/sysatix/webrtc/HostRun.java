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
    String[] ids = host.connectedPair(new JSONObject().put("negotiated", true).put("id", 0));
    String dc1 = ids[2];
    String dc2 = ids[3];
    System.out.println("both connections connected");
    host.await("the channel to open", () -> host.results(dc1).size() > 0);
    host.exec("dataChannelSend", 1, Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP));
    PluginResult message = host.await("the message", () -> host.results(dc2).stream()
        .filter(r -> r.getMessageType() == PluginResult.MESSAGE_TYPE_ARRAYBUFFER).findFirst().orElse(null));
    System.out.println("channel 2 received: " + new String(Base64.decode(message.getMessage(), 0)));
  }
}
