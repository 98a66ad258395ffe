/*
 * Starts the plugin as the app would, checks its effects on the view tree and on Android's audio
 * state, then checks that a page reset undoes them. Startup must build twenty numbered video
 * slots, each a SurfaceViewRenderer with a PercentFrameLayout, and start the handler thread. It
 * must also put audio in communication mode, on the speakerphone or on a wired headset when one is
 * plugged in. Reset must empty the peer connection, track and data channel tables, stop camera
 * capture, and return audio to normal mode with the speaker off.
 */
package com.sysatix.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.View.MeasureSpec;
import java.lang.reflect.Field;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private final AudioManager audio =
      (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

  @Test
  public void startsFromConfigXmlAndResetPutsAudioBack() throws Exception {
    Host host = new Host(false);
    WebRTCPlugin plugin = host.plugin();
    host.settle();
    View root = plugin.rootLayout;
    // Slots 0 to 19 are looked up by resource name, so each id must exist; a missing name gives 0
    // from getIdentifier, then null from findViewById, which fails the instanceof check.
    for (int i = 0; i < 20; i++) {
      int view = root.getResources().getIdentifier("video_view" + i, "id", "com.sysatix.webrtc");
      assertTrue(root.findViewById(view) instanceof SurfaceViewRenderer);
      int layout = root.getResources().getIdentifier("video_layout" + i, "id", "com.sysatix.webrtc");
      assertTrue(root.findViewById(layout) instanceof PercentFrameLayout);
    }
    assertTrue(plugin.handlerThread.isAlive());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertTrue(audio.isSpeakerphoneOn());

    host.exec("initDefaultSettings", new JSONObject());
    // A connection, a data channel and a video track are created first so the reset has something
    // in each table to clear.
    host.exec("rtcPeerConnectionNew", 1, null);
    host.exec("rtcPeerConnectionCreateDataChannel", 1, 1, "chat", new JSONObject());
    int track = host.getUserMedia(new JSONObject().put("video", true)).getJSONObject("videoTracks").getInt("trackId");
    Object camera = plugin.rtcSourceTrackSinkTuples.get(track).videoCapturer;
    // The camera keeps its frame timer in a private field, and stopCapture sets it to null, so
    // reading it by reflection after the reset shows whether capture was stopped.
    Field capturing = camera.getClass().getDeclaredField("timer");
    capturing.setAccessible(true);
    host.activity.pluginManager().onReset();
    assertEquals(0, plugin.rtcPeerConnections.size());
    assertEquals(0, plugin.rtcSourceTrackSinkTuples.size());
    assertNull(capturing.get(camera));
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertFalse(audio.isSpeakerphoneOn());

    // The reloaded page shows a track again, and resets once more.
    track = host.getUserMedia(new JSONObject().put("video", true)).getJSONObject("videoTracks").getInt("trackId");
    // The second reset runs with the new track attached to slot 0.
    host.exec("addVideoTrackSrc", track, 0);
    MediaTest.frameIn(host, 0);
    host.activity.pluginManager().onReset();
    assertEquals(0, plugin.rtcDataChannels.size());
  }

  @Test
  public void slotsStartAtTheirWindowsWithOnlySlotOneShown() throws Exception {
    Host host = new Host(false);
    host.plugin();
    host.settle();
    View root = host.plugin().rootLayout;
    // The root gets an exact 1000 by 500 size so the slot's window turns into pixels: left 700 is
    // 0.70 of the width, top 370 is 0.74 of the height, and 260 by 100 is 0.26 by 0.20.
    root.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
    root.layout(0, 0, 1000, 500);
    View slot1 = root.findViewById(root.getResources().getIdentifier("video_view1", "id", "com.sysatix.webrtc"));
    assertEquals(View.VISIBLE, slot1.getVisibility());
    assertEquals(700, slot1.getLeft());
    assertEquals(370, slot1.getTop());
    assertEquals(260, slot1.getWidth());
    assertEquals(100, slot1.getHeight());
    View slot0 = root.findViewById(root.getResources().getIdentifier("video_view0", "id", "com.sysatix.webrtc"));
    // Of the two slots checked, slot 0 stays hidden at start while slot 1 is visible.
    assertEquals(View.GONE, slot0.getVisibility());
  }

  @Test
  public void aWiredHeadsetIsChosenOverTheSpeakerPhone() throws Exception {
    // Set before the plugin is created, so the headset is already present when audio is routed at
    // startup.
    audio.setWiredHeadsetOn(true);
    Host host = new Host(false);
    host.plugin();
    host.settle();
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    // Mode is still communication, but with a headset the speakerphone stays off.
    assertFalse(audio.isSpeakerphoneOn());
  }
}
