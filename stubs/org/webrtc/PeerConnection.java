// Stand-in for the WebRTC Android library's org.webrtc.PeerConnection: wraps a webrtc-java
// connection and turns its events into this API's Observer calls.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCBundlePolicy;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtcpMuxPolicy;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.RTCStats;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeerConnection {
  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

  public enum TcpCandidatePolicy { ENABLED, DISABLED }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public enum KeyType { RSA, ECDSA }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public static class IceServer {
    public final String uri;
    public final String username;
    public final String password;

    public IceServer(String uri, String username, String password) {
      this.uri = uri;
      this.username = username;
      this.password = password;
    }

    @Override
    public String toString() {
      return uri + " [" + username + ":" + password + "]";
    }
  }

  /** Of these settings, webrtc-java takes the ICE servers and the bundle and rtcp-mux policies. */
  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public Boolean enableDtlsSrtp;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public KeyType keyType = KeyType.ECDSA;
    public boolean enableCpuOveruseDetection = true;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }

    dev.onvoid.webrtc.RTCConfiguration toNative() {
      dev.onvoid.webrtc.RTCConfiguration config = new dev.onvoid.webrtc.RTCConfiguration();
      for (IceServer server : iceServers) {
        RTCIceServer iceServer = new RTCIceServer();
        iceServer.urls.add(server.uri);
        iceServer.username = server.username;
        iceServer.password = server.password;
        config.iceServers.add(iceServer);
      }
      config.bundlePolicy = RTCBundlePolicy.valueOf(bundlePolicy.name().replace("MAX", "MAX_"));
      config.rtcpMuxPolicy = RTCRtcpMuxPolicy.valueOf(rtcpMuxPolicy.name());
      return config;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  private final RTCPeerConnection connection;
  private boolean closed;

  PeerConnection(dev.onvoid.webrtc.PeerConnectionFactory factory, RTCConfiguration config,
      final Observer observer) {
    connection = factory.createPeerConnection(config.toNative(), new PeerConnectionObserver() {
      @Override
      public void onSignalingChange(RTCSignalingState state) {
        observer.onSignalingChange(SignalingState.valueOf(state.name().replace("PR_", "PR")));
      }

      @Override
      public void onIceConnectionChange(RTCIceConnectionState state) {
        observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
      }

      @Override
      public void onConnectionChange(RTCPeerConnectionState state) {
        observer.onConnectionChange(PeerConnectionState.valueOf(state.name()));
      }

      @Override
      public void onIceConnectionReceivingChange(boolean receiving) {
        observer.onIceConnectionReceivingChange(receiving);
      }

      @Override
      public void onIceGatheringChange(RTCIceGatheringState state) {
        observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
      }

      @Override
      public void onIceCandidate(RTCIceCandidate candidate) {
        observer.onIceCandidate(wrap(candidate));
      }

      @Override
      public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
        IceCandidate[] wrapped = new IceCandidate[candidates.length];
        for (int i = 0; i < candidates.length; i++) {
          wrapped[i] = wrap(candidates[i]);
        }
        observer.onIceCandidatesRemoved(wrapped);
      }

      @Override
      public void onAddStream(dev.onvoid.webrtc.media.MediaStream stream) {
        observer.onAddStream(MediaStream.wrap(stream));
      }

      @Override
      public void onRemoveStream(dev.onvoid.webrtc.media.MediaStream stream) {
        observer.onRemoveStream(MediaStream.wrap(stream));
      }

      @Override
      public void onDataChannel(dev.onvoid.webrtc.RTCDataChannel dataChannel) {
        observer.onDataChannel(new DataChannel(dataChannel));
      }

      @Override
      public void onRenegotiationNeeded() {
        observer.onRenegotiationNeeded();
      }

      @Override
      public void onAddTrack(RTCRtpReceiver receiver, dev.onvoid.webrtc.media.MediaStream[] streams) {
        MediaStream[] wrapped = new MediaStream[streams.length];
        for (int i = 0; i < streams.length; i++) {
          wrapped[i] = MediaStream.wrap(streams[i]);
        }
        observer.onAddTrack(new RtpReceiver(receiver), wrapped);
      }

      @Override
      public void onTrack(RTCRtpTransceiver transceiver) {
        observer.onTrack(new RtpTransceiver(transceiver));
      }
    });
  }

  private static IceCandidate wrap(RTCIceCandidate candidate) {
    return new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
  }

  /**
   * The constraints are ignored and default options are sent, unlike Android, which passes them on
   * to the native offer and answer.
   */
  public void createOffer(final SdpObserver observer, MediaConstraints constraints) {
    connection.createOffer(new RTCOfferOptions(), createObserver(observer));
  }

  public void createAnswer(final SdpObserver observer, MediaConstraints constraints) {
    connection.createAnswer(new RTCAnswerOptions(), createObserver(observer));
  }

  private static CreateSessionDescriptionObserver createObserver(final SdpObserver observer) {
    return new CreateSessionDescriptionObserver() {
      @Override
      public void onSuccess(RTCSessionDescription description) {
        observer.onCreateSuccess(new SessionDescription(
            SessionDescription.Type.of(description.sdpType), description.sdp));
      }

      @Override
      public void onFailure(String error) {
        observer.onCreateFailure(error);
      }
    };
  }

  private static SetSessionDescriptionObserver setObserver(final SdpObserver observer) {
    return new SetSessionDescriptionObserver() {
      @Override
      public void onSuccess() {
        observer.onSetSuccess();
      }

      @Override
      public void onFailure(String error) {
        observer.onSetFailure(error);
      }
    };
  }

  // webrtc-java throws where SDP can't be parsed; Android reports that to the observer.
  public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
    try {
      connection.setLocalDescription(sdp.toNative(), setObserver(observer));
    } catch (Error | RuntimeException e) {
      observer.onSetFailure(e.getMessage());
    }
  }

  public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
    try {
      connection.setRemoteDescription(sdp.toNative(), setObserver(observer));
    } catch (Error | RuntimeException e) {
      observer.onSetFailure(e.getMessage());
    }
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    try {
      connection.addIceCandidate(candidate.toNative());
      return true;
    } catch (RuntimeException e) {
      Logging.d("PeerConnection", "addIceCandidate failed: " + e);
      return false;
    }
  }

  public boolean setConfiguration(RTCConfiguration config) {
    try {
      connection.setConfiguration(config.toNative());
      return true;
    } catch (RuntimeException e) {
      Logging.d("PeerConnection", "setConfiguration failed: " + e);
      return false;
    }
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    return new DataChannel(connection.createDataChannel(label, init.toNative()));
  }

  public RtpSender addTrack(MediaStreamTrack track) {
    return new RtpSender(connection.addTrack(track.track, Collections.<String>emptyList()));
  }

  /**
   * Builds fresh wrappers in a new modifiable list on each call; Android's keeps one list,
   * disposes the wrappers from the previous call and returns the list unmodifiable.
   */
  public List<RtpSender> getSenders() {
    List<RtpSender> senders = new ArrayList<>();
    for (RTCRtpSender sender : connection.getSenders()) {
      senders.add(new RtpSender(sender));
    }
    return senders;
  }

  /**
   * As with getSenders, each call gives a new list, and earlier wrappers are not disposed.
   */
  public List<RtpTransceiver> getTransceivers() {
    List<RtpTransceiver> transceivers = new ArrayList<>();
    for (RTCRtpTransceiver transceiver : connection.getTransceivers()) {
      transceivers.add(new RtpTransceiver(transceiver));
    }
    return transceivers;
  }

  /** Reports on the whole connection; track is not used to narrow them. */
  public boolean getStats(final StatsObserver observer, MediaStreamTrack track) {
    connection.getStats(report -> {
      List<StatsReport> reports = new ArrayList<>();
      for (RTCStats stats : report.getStats().values()) {
        reports.add(new StatsReport(stats));
      }
      observer.onComplete(reports.toArray(new StatsReport[0]));
    });
    return true;
  }

  /** webrtc-java frees the connection when it is closed, so only the first call reaches it. */
  public synchronized void close() {
    if (!closed) {
      closed = true;
      connection.close();
    }
  }

  /**
   * Only closes; Android's dispose also disposes the connection's local streams, senders,
   * receivers and transceivers and frees the native connection.
   */
  public void dispose() {
    close();
  }
}
