package com.sysatix.webrtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * Sets the device's audio up for a call. start saves the audio mode, speakerphone and microphone
 * mute state, takes audio focus for a call, switches to communication mode, finds the audio
 * devices there are, selects one (a wired headset first, else the speaker phone) and reports it.
 * stop gives the focus back and restores what start saved.
 */
public class WebRTCAudioManager {
  private static final String TAG = "WebRTCAudioManager";

  public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

  public interface AudioManagerEvents {
    // Called with the selected device and the available ones each time either changes.
    void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
  }

  private final Context context;
  private final AudioManager audioManager;
  private final AudioManager.OnAudioFocusChangeListener focusListener =
      new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
          Log.d(TAG, "onAudioFocusChange: " + focusChange);
        }
      };
  private boolean running;
  private int savedAudioMode;
  private boolean savedIsSpeakerPhoneOn;
  private boolean savedIsMicrophoneMute;

  private WebRTCAudioManager(Context context) {
    this.context = context;
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public static WebRTCAudioManager create(Context context) {
    return new WebRTCAudioManager(context);
  }

  public void start(AudioManagerEvents events) {
    if (running) {
      Log.e(TAG, "AudioManager is already running");
      return;
    }
    running = true;
    savedAudioMode = audioManager.getMode();
    savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
    savedIsMicrophoneMute = audioManager.isMicrophoneMute();
    int result = audioManager.requestAudioFocus(
        focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    Log.d(TAG, "Audio focus request " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        ? "granted" : "failed"));
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    audioManager.setMicrophoneMute(false);

    Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE);
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      available.add(AudioDevice.EARPIECE);
    }
    if (audioManager.isWiredHeadsetOn()) {
      available.add(AudioDevice.WIRED_HEADSET);
    }
    AudioDevice selected = available.contains(AudioDevice.WIRED_HEADSET)
        ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
    audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
    events.onAudioDeviceChanged(selected, available);
  }

  public void stop() {
    if (!running) {
      return;
    }
    running = false;
    audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
    audioManager.setMicrophoneMute(savedIsMicrophoneMute);
    audioManager.setMode(savedAudioMode);
    audioManager.abandonAudioFocus(focusListener);
  }
}
