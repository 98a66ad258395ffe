/*
 * Drives the plugin's peer connections through its Cordova host as a page would, then checks the
 * events that connections and data channels send back, the parsing of ICE servers and constraints,
 * and stats. Each test builds its own Host. Most call initDefaultSettings before
 * rtcPeerConnectionNew, and connectedPair does the whole offer, answer and candidate exchange for
 * connections 1 and 2.
 */
package com.sysatix.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
  /**
   * Wraps the server objects in the {"iceServers": [...]} shape that rtcPeerConnectionNew and
   * rtcPeerConnectionUpdateIce take as their configuration.
   */
  private static JSONObject servers(JSONObject... servers) throws Exception {
    return new JSONObject().put("iceServers", new JSONArray(List.of(servers)));
  }

  @Test
  public void aConnectionStreamsItsEventsUntilClosed() throws Exception {
    Host host = new Host(false);
    host.exec("initDefaultSettings", new JSONObject());
    // The callback id of rtcPeerConnectionNew is where the connection streams its events, so pc is
    // used below to read them.
    String pc = host.exec("rtcPeerConnectionNew", 1,
        servers(new JSONObject().put("urls", new JSONArray().put("stun:127.0.0.1:3478"))));
    host.exec("rtcPeerConnectionCreateDataChannel", 1, 1, "chat", new JSONObject());
    // Adding the first data channel triggers negotiationneeded; waiting for any result and then
    // counting checks that exactly one came.
    host.await("negotiationneeded", () -> host.results(pc).size() > 0);
    assertEquals(1, host.events(pc, "negotiationneeded").size());
    JSONObject offer = host.json(host.exec("rtcPeerConnectionCreateOffer", 1, null));
    // host.result waits until the set call answers, so gathering has started before the wait for a
    // candidate begins.
    host.result(host.exec("rtcPeerConnectionSetLocalDescription", 1, offer));
    // events throws the checked JSONException, which a Supplier can't throw, so it is rethrown
    // unchecked to fail the test.
    host.await("a candidate", () -> {
      try {
        return host.events(pc, "icecandidate").size() > 0;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // Only the first event of each kind is checked: signaling reaches have_local_offer, gathering
    // reaches gathering, and the first candidate carries its sdpMid.
    assertEquals("have_local_offer", host.events(pc, "signalingstatechange").get(0).getString("state"));
    assertEquals("gathering", host.events(pc, "icegatheringchange").get(0).getString("state"));
    assertTrue(host.events(pc, "icecandidate").get(0).getJSONObject("candidate").has("sdpMid"));

    // settle lets the plugin's thread and the main looper run before the test checks that id 1 is
    // gone from rtcPeerConnections.
    host.exec("rtcPeerConnectionClose", 1);
    host.settle();
    assertNull(host.plugin().rtcPeerConnections.get(1));
  }

  @Test
  public void iceCandidatesTradedConnectBothSides() throws Exception {
    Host host = new Host(false);
    // connectedPair returns only after both sides report ICE connected or completed, so both
    // entries remain.
    host.connectedPair(new JSONObject());
    assertEquals(2, host.plugin().rtcPeerConnections.size());
  }

  @Test
  public void updateIceGivesTheConnectionItsNewServers() throws Exception {
    // A loopback UDP socket on a free port becomes the only STUN server, so a request reaching it
    // shows that the updated servers are in use; the 10 s timeout makes receive throw if none
    // arrives.
    try (DatagramSocket stun = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      stun.setSoTimeout(10000);
      Host host = new Host(false);
      host.exec("initDefaultSettings", new JSONObject());
      // The connection is created with null servers, so any traffic to the socket can only come
      // from the update.
      host.exec("rtcPeerConnectionNew", 1, null);
      host.exec("rtcPeerConnectionUpdateIce", 1,
          servers(new JSONObject().put("urls", "stun:127.0.0.1:" + stun.getLocalPort())), new JSONObject());
      host.exec("rtcPeerConnectionCreateDataChannel", 1, 1, "chat", new JSONObject());
      JSONObject offer = host.json(host.exec("rtcPeerConnectionCreateOffer", 1, null));
      host.result(host.exec("rtcPeerConnectionSetLocalDescription", 1, offer));
      DatagramPacket request = new DatagramPacket(new byte[512], 512);
      stun.receive(request);
      // The first two bytes of a STUN message are its type in network order, and STUN defines
      // 0x0001 as a Binding Request.
      assertEquals(0x0001, ((request.getData()[0] & 0xff) << 8) | (request.getData()[1] & 0xff));
    }
  }

  @Test
  public void dataChannelBytesReachTheOtherSide() throws Exception {
    Host host = new Host(false);
    // With negotiated and id 3, both sides open the channel themselves on the same id, and ordered
    // false lets messages arrive out of order; ids holds pc1, pc2, dc1 and dc2.
    String[] ids = host.connectedPair(new JSONObject().put("negotiated", true).put("id", 3).put("ordered", false));
    String dc1 = ids[2];
    String dc2 = ids[3];
    // The first result on dc1 is its statechange to open, which is checked next.
    host.await("the channel to open", () -> host.results(dc1).size() > 0);
    assertEquals("open", host.events(dc1, "statechange").get(0).getString("state"));
    // dataChannelSend takes the plugin's channel id (1, from connectedPair) and base64 bytes; {1,
    // 2, 3} encodes as AQID, which dc2 receives as an arraybuffer result.
    host.exec("dataChannelSend", 1, Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP));
    PluginResult message = host.await("the message", () -> host.results(dc2).stream()
        .filter(r -> r.getMessageType() == PluginResult.MESSAGE_TYPE_ARRAYBUFFER).findFirst().orElse(null));
    assertEquals("AQID", message.getMessage());

    // A channel id above Integer's cache is still known after a garbage collection.
    System.gc();
    // 200 is the id connectedPair gave connection 2's channel, so the reply goes back to dc1; {4,
    // 5} encodes as BAU=.
    host.exec("dataChannelSend", 200, Base64.encodeToString(new byte[] {4, 5}, Base64.NO_WRAP));
    message = host.await("the reply", () -> host.results(dc1).stream()
        .filter(r -> r.getMessageType() == PluginResult.MESSAGE_TYPE_ARRAYBUFFER).findFirst().orElse(null));
    assertEquals("BAU=", message.getMessage());
  }

  @Test
  public void aChannelOpenedByTheOtherSideIsReportedAndCarriesBytes() throws Exception {
    Host host = new Host(false);
    String[] ids = host.connectedPair(new JSONObject());
    // Connection 1's channel arrives on connection 2 as a datachannel event whose datachannel
    // field is the id the plugin gave it; await returns that event once it exists.
    JSONObject opened = host.await("the other side's channel", () -> {
      try {
        List<JSONObject> events = host.events(ids[1], "datachannel");
        return events.isEmpty() ? null : events.get(0);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // Sending on that channel reaches connection 1's own channel dc1; the single byte 6 encodes as
    // Bg==.
    host.exec("dataChannelSend", opened.getInt("datachannel"), Base64.encodeToString(new byte[] {6}, Base64.NO_WRAP));
    PluginResult message = host.await("the message", () -> host.results(ids[2]).stream()
        .filter(r -> r.getMessageType() == PluginResult.MESSAGE_TYPE_ARRAYBUFFER).findFirst().orElse(null));
    assertEquals("Bg==", message.getMessage());
  }

  @Test
  public void statsDescribeTheConnection() throws Exception {
    Host host = new Host(false);
    host.connectedPair(new JSONObject());
    // getStats answers a JSON array of reports, each with reportId, timestamp, type and values.
    JSONArray stats = new JSONArray(host.result(host.exec("rtcPeerConnectionGetStats", 1)).getMessage());
    boolean pair = false;
    for (int i = 0; i < stats.length(); i++) {
      JSONObject report = stats.getJSONObject(i);
      assertTrue(report.getString("reportId").length() > 0);
      assertTrue(report.getDouble("timestamp") > 0);
      // At least one report must be a candidate pair whose values include its state; every report
      // needs a non-empty id and a positive timestamp.
      pair |= report.getString("type").equals("candidate-pair")
          && report.getJSONObject("values").has("state");
    }
    assertTrue(pair);
  }

  @Test
  public void iceServersKeepEveryUrlAndTheirCredentials() throws Exception {
    Host host = new Host(false);
    // One IceServer is made per URL, so the entry with two urls gives two; a missing username
    // becomes an empty string, and the TURN entry keeps its username, with its credential as
    // password.
    List<PeerConnection.IceServer> list = host.plugin().iceServersFromArg(servers(
        new JSONObject().put("urls", new JSONArray().put("stun:a.test").put("stun:b.test")),
        new JSONObject().put("urls", "turn:c.test").put("username", "u").put("credential", "p")));
    assertEquals(3, list.size());
    assertEquals("stun:b.test", list.get(1).uri);
    assertEquals("", list.get(1).username);
    assertEquals("turn:c.test", list.get(2).uri);
    assertEquals("u", list.get(2).username);
    assertEquals("p", list.get(2).password);
  }

  @Test
  public void constraintsTakeMandatoryPairsAndTheFirstOptionalObject() throws Exception {
    Host host = new Host(false);
    // Mandatory pairs keep their order, with values shown as text; only the first object in
    // optional is used, so b is dropped.
    MediaConstraints constraints = host.plugin().constraintsFromArg(new JSONObject()
        .put("mandatory", new JSONObject().put("maxWidth", 640).put("on", true).put("off", false))
        .put("optional", new JSONArray().put(new JSONObject().put("a", true)).put(new JSONObject().put("b", 1))));
    assertEquals("[maxWidth: 640, on: true, off: false]", constraints.mandatory.toString());
    assertEquals("[a: true]", constraints.optional.toString());

    // Without mandatory or optional keys, the object's own pairs become the mandatory list and
    // optional stays empty.
    constraints = host.plugin().constraintsFromArg(new JSONObject().put("maxHeight", 480));
    assertEquals("[maxHeight: 480]", constraints.mandatory.toString());
    assertEquals("[]", constraints.optional.toString());
  }
}
