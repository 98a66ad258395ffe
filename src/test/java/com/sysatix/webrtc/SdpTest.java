/*
 * Checks the plugin's SDP rewriting. Offers and answers list the chosen video codec first,
 * preferCodec reorders the payload types on an m-line, setStartBitrate adds fmtp parameters, and
 * getSdpVideoCodecName maps codec names to rtpmap names. The private static helpers are reached by
 * reflection through call, and the negotiation check goes through the host.
 */
package com.sysatix.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdpTest {
  /**
   * Audio has two payload types and an fmtp line for opus; video has H264 on both 97 and 99, so
   * the test can show that every payload type of a codec moves.
   */
  private static final String SDP = "v=0\r\n"
      + "m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\n"
      + "a=rtpmap:111 opus/48000/2\r\n"
      + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
      + "a=rtpmap:103 ISAC/16000\r\n"
      + "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99\r\n"
      + "a=rtpmap:96 VP8/90000\r\n"
      + "a=rtpmap:97 H264/90000\r\n"
      + "a=rtpmap:98 VP9/90000\r\n"
      + "a=rtpmap:99 H264/90000\r\n";

  /**
   * Methods are matched by name alone and invoked with a null receiver, so this works only for
   * static methods and uses the first overload found.
   */
  private static Object call(String name, Object... args) throws Exception {
    for (Method method : WebRTCPlugin.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  @Test
  public void offerAndAnswerPutThePreferredCodecFirst() throws Exception {
    Host host = new Host(false);
    host.exec("initDefaultSettings", new JSONObject());
    String offer = host.videoOffer(1);
    // After initDefaultSettings, the offer's first video payload type is an H264 one.
    assertEquals("H264", Host.firstVideoCodec(offer));
    JSONObject description = new JSONObject().put("type", "offer").put("sdp", offer);
    // Status is compared through its ordinal, because getStatus returns an int.
    assertEquals(PluginResult.Status.OK.ordinal(),
        host.result(host.exec("rtcPeerConnectionSetLocalDescription", 1, description)).getStatus());
    host.exec("rtcPeerConnectionNew", 2, null);
    assertEquals(PluginResult.Status.OK.ordinal(),
        host.result(host.exec("rtcPeerConnectionSetRemoteDescription", 2, description)).getStatus());
    JSONObject answer = host.json(host.exec("rtcPeerConnectionCreateAnswer", 2, null));
    assertEquals("answer", answer.getString("type"));
    assertEquals("H264", Host.firstVideoCodec(answer.getString("sdp")));

    // An SDP that can't be parsed makes setRemoteDescription answer with an error status instead
    // of OK.
    JSONObject broken = new JSONObject().put("type", "answer").put("sdp", "v=0\r\nnonsense\r\n");
    assertEquals(PluginResult.Status.ERROR.ordinal(),
        host.result(host.exec("rtcPeerConnectionSetRemoteDescription", 1, broken)).getStatus());
  }

  @Test
  public void preferCodecMovesEveryPayloadTypeOfTheCodecToTheFront() throws Exception {
    // H264's 97 and 99 move to the front in their own order, followed by 96 and 98, and the audio
    // line stays as it was.
    String sdp = (String) call("preferCodec", SDP, "H264", false);
    assertTrue(sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 97 99 96 98\r\n"));
    assertTrue(sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\n"));
    // The flag chooses the m-line: with true it is the audio line, so ISAC's 103 goes before 111.
    sdp = (String) call("preferCodec", SDP, "ISAC", true);
    assertTrue(sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 103 111\r\n"));
    // A codec with no rtpmap, an SDP with no video m-line, and an m-line with only three fields
    // all come back unchanged.
    assertEquals(SDP, call("preferCodec", SDP, "AV1", false));
    String noVideo = SDP.substring(0, SDP.indexOf("m=video"));
    assertEquals(noVideo, call("preferCodec", noVideo, "VP8", false));
    String shortLine = SDP.replace("m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99", "m=video 9 UDP");
    assertEquals(shortLine, call("preferCodec", shortLine, "VP8", false));
  }

  @Test
  public void opusBitrateIsAddedInBitsPerSecond() throws Exception {
    // 300 kbps for opus becomes maxaveragebitrate=300000, appended with "; " to the existing fmtp
    // line.
    String sdp = (String) call("setStartBitrate", "opus", false, SDP, 300);
    assertTrue(sdp.contains("a=fmtp:111 minptime=10;useinbandfec=1; maxaveragebitrate=300000\r\n"));
    String noFmtp = SDP.replace("a=fmtp:111 minptime=10;useinbandfec=1\r\n", "");
    // With no fmtp line for opus, a new one is inserted directly after its rtpmap line.
    sdp = (String) call("setStartBitrate", "opus", false, noFmtp, 64);
    assertTrue(sdp.contains("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 maxaveragebitrate=64000\r\n"));
    // With the flag true, as for VP8, the value stays in kbps as x-google-start-bitrate, on a new
    // fmtp line after the rtpmap.
    sdp = (String) call("setStartBitrate", "VP8", true, SDP, 500);
    assertTrue(sdp.contains("a=rtpmap:96 VP8/90000\r\na=fmtp:96 x-google-start-bitrate=500\r\n"));
    // A codec absent from the rtpmap lines leaves the SDP unchanged.
    assertEquals(SDP, call("setStartBitrate", "G722", false, SDP, 64));
  }

  @Test
  public void codecNamesMapToTheirRtpmapName() throws Exception {
    // Only videoCodec changes between the calls below.
    WebRTCPlugin.PeerConnectionParameters parameters = new WebRTCPlugin.PeerConnectionParameters(
        true, false, false, 0, 0, 0, 0, "H264 High", false, false, 0, "opus", false, false,
        false, false, false, false, false, false, false, false, false, null);
    // Both H264 profiles map to H264 and VP9 stays VP9; a name with no mapping, such as AV1, falls
    // back to VP8.
    assertEquals("H264", call("getSdpVideoCodecName", parameters));
    parameters.videoCodec = "H264 Baseline";
    assertEquals("H264", call("getSdpVideoCodecName", parameters));
    parameters.videoCodec = "VP9";
    assertEquals("VP9", call("getSdpVideoCodecName", parameters));
    parameters.videoCodec = "AV1";
    assertEquals("VP8", call("getSdpVideoCodecName", parameters));
  }
}
