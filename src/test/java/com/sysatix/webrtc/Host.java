package com.sysatix.webrtc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The plugin in its Cordova host, under Robolectric: Cordova's own CordovaActivity loads
 * res/xml/config.xml, and calls go through its PluginManager as cordova.exec sends them. Every
 * PluginResult that comes back is kept under its callback id, and printed when asked.
 */
class Host {
  static class Activity extends CordovaActivity {
    final Map<String, List<PluginResult>> results = new TreeMap<>();
    boolean print;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      loadUrl(launchUrl);
    }

    @Override
    protected CordovaWebView makeWebView() {
      return new CordovaWebViewImpl(makeWebViewEngine()) {
        @Override
        public void sendPluginResult(PluginResult result, String callbackId) {
          synchronized (results) {
            results.computeIfAbsent(callbackId, k -> new ArrayList<>()).add(result);
          }
          if (print) {
            System.out.println(callbackId + " " + result.getStatus() + " " + result.getMessage());
          }
          super.sendPluginResult(result, callbackId);
        }
      };
    }

    PluginManager pluginManager() {
      return appView.getPluginManager();
    }
  }

  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private int callbackIds;

  Host(boolean print) {
    activity.print = print;
  }

  WebRTCPlugin plugin() {
    return (WebRTCPlugin) activity.pluginManager().getPlugin("WebRTCPlugin");
  }

  /** A private field of the plugin, for settings that nothing outside it shows. */
  Object field(String name) throws ReflectiveOperationException {
    java.lang.reflect.Field field = WebRTCPlugin.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(plugin());
  }

  /** cordova.exec(ok, err, "WebRTCPlugin", action, args); answers the callback id. */
  String exec(String action, Object... args) {
    String callbackId = "WebRTCPlugin" + ++callbackIds;
    activity.pluginManager().exec(
        "WebRTCPlugin", action, callbackId, new JSONArray(Arrays.asList(args)).toString());
    return callbackId;
  }

  List<PluginResult> results(String callbackId) {
    synchronized (activity.results) {
      return new ArrayList<>(activity.results.getOrDefault(callbackId, List.of()));
    }
  }

  /** The {"cmd": cmd} events sent to callbackId so far, as their "args". */
  List<JSONObject> events(String callbackId, String cmd) throws JSONException {
    List<JSONObject> events = new ArrayList<>();
    for (PluginResult result : results(callbackId)) {
      if (result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON) {
        JSONObject event = new JSONObject(result.getMessage());
        if (cmd.equals(event.optString("cmd"))) {
          events.add(event.optJSONObject("args") == null ? new JSONObject() : event.getJSONObject("args"));
        }
      }
    }
    return events;
  }

  /** Lets the plugin's thread and the UI thread run until the plugin's queued work is done. */
  void settle() {
    for (int i = 0; i < 3; i++) {
      shadowOf(plugin().handlerThread.getLooper()).idle();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  /** Runs the host until value gives something other than null or false, for up to 20 s. */
  <T> T await(String what, Supplier<T> value) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      settle();
      T result = value.get();
      if (result != null && !Boolean.FALSE.equals(result)) {
        return result;
      }
      Thread.sleep(20);
    }
    fail("timed out waiting for " + what);
    return null;
  }

  /** The first result sent to callbackId, waited for. */
  PluginResult result(String callbackId) throws InterruptedException {
    return await("a result for " + callbackId,
        () -> results(callbackId).isEmpty() ? null : results(callbackId).get(0));
  }

  JSONObject json(String callbackId) throws Exception {
    return new JSONObject(result(callbackId).getMessage());
  }

  /** getUserMedia's answer for constraints, waited for. */
  JSONObject getUserMedia(JSONObject constraints) throws Exception {
    return json(exec("getUserMedia", constraints));
  }

  /** A new connection pc sending a camera track; answers its offer's SDP. */
  String videoOffer(int pc) throws Exception {
    exec("rtcPeerConnectionNew", pc, null);
    int track = getUserMedia(new JSONObject().put("video", true)).getJSONObject("videoTracks").getInt("trackId");
    exec("rtcPeerConnectionAddTrack", pc, track);
    return json(exec("rtcPeerConnectionCreateOffer", pc, null)).getString("sdp");
  }

  /** The encoding name of the first payload type on sdp's first video m-line. */
  static String firstVideoCodec(String sdp) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("m=video \\S+ \\S+ (\\d+)").matcher(sdp);
    m.find();
    java.util.regex.Matcher codec =
        java.util.regex.Pattern.compile("a=rtpmap:" + m.group(1) + " ([^/]+)/").matcher(sdp);
    codec.find();
    return codec.group(1);
  }

  /** Offer from connection a, answer from b, each applied to both sides. */
  void negotiate(int a, int b) throws Exception {
    JSONObject offer = json(exec("rtcPeerConnectionCreateOffer", a, null));
    result(exec("rtcPeerConnectionSetLocalDescription", a, offer));
    result(exec("rtcPeerConnectionSetRemoteDescription", b, offer));
    JSONObject answer = json(exec("rtcPeerConnectionCreateAnswer", b, null));
    result(exec("rtcPeerConnectionSetLocalDescription", b, answer));
    result(exec("rtcPeerConnectionSetRemoteDescription", a, answer));
  }

  /**
   * Settings, connections 1 and 2, and a data channel on each (1 and 200) made with init, then
   * negotiated and connected. Answers the callback ids of the connections and the channels.
   */
  String[] connectedPair(JSONObject init) throws Exception {
    exec("initDefaultSettings", new JSONObject());
    String pc1 = exec("rtcPeerConnectionNew", 1, null);
    String pc2 = exec("rtcPeerConnectionNew", 2, null);
    String dc1 = exec("rtcPeerConnectionCreateDataChannel", 1, 1, "chat", init);
    String dc2 = exec("rtcPeerConnectionCreateDataChannel", 2, 200, "chat", init);
    negotiate(1, 2);
    connect(1, pc1, 2, pc2);
    return new String[] {pc1, pc2, dc1, dc2};
  }

  /**
   * Gives each side's gathered candidates to the other until both report ICE "connected" or
   * "completed". pcs are the callback ids of rtcPeerConnectionNew for connections a and b.
   */
  void connect(int a, String pcA, int b, String pcB) throws Exception {
    int[] relayed = new int[2];
    await("both connections to connect", () -> {
      try {
        relayed[0] = relay(pcA, relayed[0], b);
        relayed[1] = relay(pcB, relayed[1], a);
        return connected(pcA) && connected(pcB);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  private int relay(String from, int done, int to) throws JSONException {
    List<JSONObject> candidates = events(from, "icecandidate");
    for (JSONObject event : candidates.subList(done, candidates.size())) {
      if (event.has("candidate")) {
        exec("rtcPeerConnectionAddIceCandidate", to, event.getJSONObject("candidate"));
      }
    }
    return candidates.size();
  }

  private boolean connected(String pc) throws JSONException {
    for (JSONObject event : events(pc, "iceconnectionstatechange")) {
      if (event.getString("state").matches("connected|completed")) {
        return true;
      }
    }
    return false;
  }
}
