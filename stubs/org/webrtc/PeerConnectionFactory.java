// Stand-in for the WebRTC Android library's org.webrtc.PeerConnectionFactory: each factory built
// here is a webrtc-java factory on a HeadlessAudioDeviceModule, which needs no sound card. The
// plugin's audio device module, codec factories, options and field trials are Android's concerns
// and are taken without effect.
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  public static class Options {
    public int networkIgnoreMask;
  }

  public static class InitializationOptions {
    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      public Builder setFieldTrials(String fieldTrials) {
        return this;
      }

      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private Builder() {}

    public Builder setOptions(Options options) {
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  private final dev.onvoid.webrtc.PeerConnectionFactory factory =
      new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());

  /**
   * Does nothing, so no call order is enforced; Android's builder refuses to build a factory
   * before initialize has been called.
   */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return new PeerConnection(factory, config, observer);
  }

  /**
   * The label is dropped and the stream has no webrtc-java counterpart; Android's stream takes the
   * label as its id.
   */
  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream();
  }

  /**
   * isScreencast is ignored here.
   */
  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(factory.createVideoTrack(id, source.source));
  }

  /** The goog* constraints turn processing off with "false"; what is not named stays on. */
  public AudioSource createAudioSource(MediaConstraints constraints) {
    AudioOptions options = new AudioOptions();
    options.echoCancellation = !"false".equals(constraints.find("googEchoCancellation"));
    options.autoGainControl = !"false".equals(constraints.find("googAutoGainControl"));
    options.highpassFilter = !"false".equals(constraints.find("googHighpassFilter"));
    options.noiseSuppression = !"false".equals(constraints.find("googNoiseSuppression"));
    return new AudioSource(factory.createAudioSource(options));
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(factory.createAudioTrack(id, source.source));
  }
}
