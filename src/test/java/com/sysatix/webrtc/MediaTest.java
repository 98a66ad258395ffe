/*
 * Checks what getUserMedia's tracks can do once made: switching camera, muting and removal,
 * showing frames in the numbered video slots laid over the web view, and arranging those slots by
 * position, scaling and screen-share offsets. slot finds the view for slot n under the plugin's
 * rootLayout by its resource name, and frameIn waits until that view reports a last frame, so its
 * size can be checked.
 */
package com.sysatix.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  /**
   * A camera of at most 320x240 at 15 fps plus a microphone; the frame checks below expect that
   * 320 by 240 size.
   */
  private static final JSONObject CAMERA_AND_MIC = constraints();

  private static JSONObject constraints() {
    try {
      // JSONObject.put declares JSONException, which a static field initializer can't throw, so it
      // is rethrown unchecked.
      return new JSONObject().put("audio", true).put("video", new JSONObject().put("mandatory",
          new JSONObject().put("maxWidth", 320).put("maxHeight", 240).put("maxFrameRate", 15)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static VideoFrame frameIn(Host host, int slot) throws Exception {
    SurfaceViewRenderer view = (SurfaceViewRenderer) slot(host, slot);
    // await polls getLastFrame until it gives a frame, failing the test after 20 s.
    view.release();
    return host.await("a frame in slot " + slot, view::getLastFrame);
  }

  private static View slot(Host host, int slot) {
    View root = host.plugin().rootLayout;
    // getIdentifier looks up the id named video_view followed by the slot number in this package's
    // resources.
    return root.findViewById(root.getResources().getIdentifier("video_view" + slot, "id", "com.sysatix.webrtc"));
  }

  @Test
  public void getUserMediaGivesTracksThatCanBeSwitchedMutedAndRemoved() throws Exception {
    Host host = new Host(false);
    host.exec("initDefaultSettings", new JSONObject());
    JSONObject stream = host.getUserMedia(CAMERA_AND_MIC);
    // The first stream gets id 1, and each of its tracks carries its own trackId, the key used in
    // rtcSourceTrackSinkTuples.
    assertEquals(1, stream.getInt("id"));
    JSONObject video = stream.getJSONObject("videoTracks");
    JSONObject audio = stream.getJSONObject("audioTracks");
    assertEquals("video", video.getString("kind"));
    assertEquals("audio", audio.getString("kind"));
    int videoId = video.getInt("trackId");
    int audioId = audio.getInt("trackId");
    WebRTCPlugin.SourceTrackSinkTuple tuple = host.plugin().rtcSourceTrackSinkTuples.get(videoId);
    // The capturer's string ends with the facing of the camera in use: front at first, back after
    // switchCamera.
    assertTrue(tuple.videoCapturer.toString().endsWith("front"));

    host.exec("switchCamera", videoId);
    host.exec("setAudioEnabled", audioId, false);
    // settle lets the switch and the mute run before the capturer and the enabled flag are read.
    host.settle();
    assertTrue(tuple.videoCapturer.toString().endsWith("back"));
    assertFalse(host.plugin().rtcSourceTrackSinkTuples.get(audioId).mediaStreamTrack.enabled());

    // Slot 0 shows the camera, and its first frame is 320 wide, the maxWidth asked for.
    host.exec("addVideoTrackSrc", videoId, 0);
    assertEquals(320, frameIn(host, 0).getRotatedWidth());
    host.exec("removeTrackSrc", videoId, 0);
    host.settle();
    // Removal drops the tuple from the map, clears the capturer on the tuple object still held
    // here, and hides the slot.
    assertNull(host.plugin().rtcSourceTrackSinkTuples.get(videoId));
    assertNull(tuple.videoCapturer);
    assertEquals(View.GONE, slot(host, 0).getVisibility());
  }

  @Test
  public void aSentTrackArrivesAsAddtrackAndShowsInASlot() throws Exception {
    Host host = new Host(false);
    host.exec("initDefaultSettings", new JSONObject());
    String pc1 = host.exec("rtcPeerConnectionNew", 1, null);
    String pc2 = host.exec("rtcPeerConnectionNew", 2, null);
    int track = host.getUserMedia(CAMERA_AND_MIC).getJSONObject("videoTracks").getInt("trackId");
    host.exec("rtcPeerConnectionAddTrack", 1, track);
    host.negotiate(1, 2);
    host.connect(1, pc1, 2, pc2);
    // Connection 2 reports the received track as addtrack, with its kind and a trackId that
    // addVideoTrackSrc can show.
    JSONObject added = host.events(pc2, "addtrack").get(0);
    assertEquals("video", added.getString("kind"));

    // The bandwidth of 2 becomes a maxBitrateBps of 2000000 on the sender's first encoding, so the
    // value is in megabits per second.
    host.exec("rtcSetVideoBandwidth", 1, 2);
    host.settle();
    PeerConnection sender = host.plugin().rtcPeerConnections.get(1);
    assertEquals(Integer.valueOf(2000000), sender.getSenders().get(0).getParameters().encodings.get(0).maxBitrateBps);

    host.exec("addVideoTrackSrc", added.getInt("trackId"), 4);
    VideoFrame frame = frameIn(host, 4);
    assertEquals(320, frame.getRotatedWidth());
    assertEquals(240, frame.getRotatedHeight());
  }

  @Test
  public void videoViewsAreLaidOverTheWebViewAndArranged() throws Exception {
    Host host = new Host(false);
    host.exec("initDefaultSettings", new JSONObject());
    int track = host.getUserMedia(CAMERA_AND_MIC).getJSONObject("videoTracks").getInt("trackId");
    host.exec("addVideoTrackSrc", track, 2);
    assertEquals(240, frameIn(host, 2).getRotatedHeight());
    View root = host.plugin().rootLayout;
    // rootLayout hangs directly off the window's decor view, over the web view.
    assertSame(host.activity.getWindow().getDecorView(), root.getParent());

    host.exec("setVideoTrackPosition", track, 3);
    frameIn(host, 3);
    // The numbers are percentages: x 10 and y 20 put the view at a tenth of the root's width and a
    // fifth of its height, and width 50 makes it half as wide.
    host.exec("setFrameLayout", 3, new JSONObject().put("x", 10).put("y", 20).put("width", 50).put("height", 40));
    // Scale type 0 gives SCALE_ASPECT_FIT.
    host.exec("setVideoSinkScaleType", 3, 0);
    host.settle();
    View view = slot(host, 3);
    assertEquals(root.getWidth() / 10, view.getLeft());
    assertEquals(root.getHeight() / 5, view.getTop());
    assertEquals(root.getWidth() / 2, view.getWidth());
    assertEquals(ScalingType.SCALE_ASPECT_FIT, ((SurfaceViewRenderer) view).getScalingType());

    // After these calls the view is twice the root's width, with its left and top at minus half
    // the root's size, which in percent is position -50,-50 at size 200; it is also translated 15
    // along x.
    host.exec("setShareScreen", 3, 20, false);
    host.exec("setShareScreenPath", 3, 15, "x");
    host.settle();
    assertEquals(-root.getWidth() / 2, view.getLeft());
    assertEquals(-root.getHeight() / 2, view.getTop());
    assertEquals(root.getWidth() * 2, view.getWidth());
    assertEquals(15f, view.getTranslationX(), 0);

    // Hiding the sink sets the slot's view to GONE.
    host.exec("setVideoSinkVisibility", 3, false);
    host.settle();
    assertEquals(View.GONE, view.getVisibility());
  }
}
