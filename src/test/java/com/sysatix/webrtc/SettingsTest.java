/*
 * Checks that settings passed to the plugin's actions reach the steps that read them. The codec
 * named at start, and later the one set by setPreferVideoCodec, becomes the first video codec of
 * an offer made afterwards. The audio and capture switches show up in the stored peer connection
 * parameters and on the plugin. A second case shows that a value of the wrong type stops the keys
 * after it from being applied, while the peer connection factory is still created.
 */
package com.sysatix.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  @Test
  public void settingsReachTheStepsThatReadThem() throws Exception {
    Host host = new Host(false);
    // The unrecognised key does not keep VP8 from taking effect.
    host.exec("initDefaultSettings", new JSONObject().put("videoCodec", "VP8").put("unknownKey", 1));
    assertEquals("VP8", Host.firstVideoCodec(host.videoOffer(1)));

    host.exec("setPreferVideoCodec", "VP9");
    // Enabling hardware audio must clear all three flags checked below, so the legacy audio device
    // and the built-in echo canceller and noise suppressor are not switched off.
    host.exec("setHardwareAudioEnabled", true);
    host.exec("setAudioProcess", true);
    host.exec("setCaptureToTexture", true);
    assertEquals("VP9", Host.firstVideoCodec(host.videoOffer(2)));
    WebRTCPlugin.PeerConnectionParameters parameters =
        (WebRTCPlugin.PeerConnectionParameters) host.field("peerConnectionParameters");
    assertFalse(parameters.useLegacyAudioDevice);
    assertFalse(parameters.disableBuiltInAEC);
    assertFalse(parameters.disableBuiltInNS);
    assertTrue(parameters.audioProcessing);
    assertTrue(host.plugin().captureToTexture);
  }

  @Test
  public void aKeyOfTheWrongTypeStopsTheRestButTheFactoryIsBuilt() throws Exception {
    Host host = new Host(false);
    host.exec("initDefaultSettings", new JSONObject().put("loopback", true)
        .put("videoWidth", "wide").put("videoHeight", 480));
    host.settle();
    WebRTCPlugin.PeerConnectionParameters parameters =
        (WebRTCPlugin.PeerConnectionParameters) host.field("peerConnectionParameters");
    assertTrue(parameters.loopback);
    // 1024 and 768 mean neither size was applied: the string for videoWidth fails, and videoHeight
    // is not applied either, even though 480 is valid.
    assertEquals(1024, parameters.videoWidth);
    assertEquals(768, parameters.videoHeight);
    assertNotNull(host.field("peerConnectionFactory"));
  }
}
