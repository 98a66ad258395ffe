/*
 * Bridges a Cordova WebView to the native WebRTC library: JavaScript calls arrive in execute,
 * which hands each named action to a method that posts its work onto one background HandlerThread,
 * so actions run one at a time in the order they were called, and view changes are passed on to
 * the UI thread. Peer connections, tracks, streams and data channels live in integer-keyed
 * registries, and later actions refer to them only by those ids; track and stream ids come from
 * counters shared by local capture and remote arrivals. Peer connection, SDP and data channel
 * observers report back through the CallbackContext of the call that created them, keeping it open
 * where a stream of events is expected. initialize prepares the EGL context, the twenty renderer
 * slots and the audio manager, but the PeerConnectionFactory exists only after
 * initDefaultSettings, so that action has to be issued before any action that creates connections
 * or tracks.
 */
package com.sysatix.webrtc;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.BundlePolicy;
import org.webrtc.PeerConnection.ContinualGatheringPolicy;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.KeyType;
import org.webrtc.PeerConnection.Observer;
import org.webrtc.PeerConnection.PeerConnectionState;
import org.webrtc.PeerConnection.RtcpMuxPolicy;
import org.webrtc.PeerConnection.SdpSemantics;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.PeerConnection.TcpCandidatePolicy;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.StatsReport.Value;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.audio.LegacyAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Fields are touched from several threads: actions on handler's thread, view work on the UI
 * thread, and observer callbacks on WebRTC's own threads, which is why the track map is locked
 * during id allocation and the data channel map is a concurrent map.
 */
public class WebRTCPlugin extends CordovaPlugin {
  private static final String TAG = "WebRTCPlugin";
  /**
   * Every local audio track is created with this same string id, so tracks are told apart by the
   * integer keys of rtcSourceTrackSinkTuples rather than by this value.
   */
  public static final String AUDIO_TRACK_ID = "ARDAMSa0";
  /**
   * Likewise for local video tracks: createVideoTrack passes this id for each capturer it wraps.
   */
  public static final String VIDEO_TRACK_ID = "ARDAMSv0";
  /**
   * Compared with a sender track's kind() in rtcSetVideoBandwidth to find the video sender.
   */
  public static final String VIDEO_TRACK_TYPE = "video";
  /**
   * Names accepted in videoCodec. getSdpVideoCodecName maps both H264 profile names to plain
   * "H264", the name rtpmap lines carry, and falls back to VP8 for anything unknown.
   */
  private static final String VIDEO_CODEC_VP8 = "VP8";
  private static final String VIDEO_CODEC_VP9 = "VP9";
  private static final String VIDEO_CODEC_H264 = "H264";
  private static final String VIDEO_CODEC_H264_BASELINE = "H264 Baseline";
  /**
   * Besides the SDP preference, this exact value turns on H264 High profile in the hardware
   * encoder factory when the factory is built.
   */
  private static final String VIDEO_CODEC_H264_HIGH = "H264 High";
  /**
   * Opus is the codec whose fmtp line gets the start bitrate in remote SDP; ISAC as audioCodec
   * sets preferIsac when the factory is built.
   */
  private static final String AUDIO_CODEC_OPUS = "opus";
  private static final String AUDIO_CODEC_ISAC = "ISAC";
  /**
   * Appended to a video codec's fmtp line with its value in kbps, unlike the audio parameter,
   * which is written in bps.
   */
  private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
  /**
   * Field-trial entries end with a slash, so getFieldTrials can join them by plain concatenation
   * into the one string handed to PeerConnectionFactory.initialize.
   */
  private static final String VIDEO_FLEXFEC_FIELDTRIAL =
      "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
  private static final String DISABLE_WEBRTC_AGC_FIELDTRIAL =
      "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
  private static final String VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/";

  /**
   * Written in bps: setStartBitrate multiplies the kbps value by BPS_IN_KBPS, so 300 kbps becomes
   * maxaveragebitrate=300000.
   */
  private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
  private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
  private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
  private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
  private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
  private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

  private static final String RTCEVENTLOG_OUTPUT_DIR_NAME = "rtc_event_log";

  public static final String EXTRA_AECDUMP_ENABLED = "com.sysatix.webrtc.AECDUMP";
  public static final String EXTRA_AUDIOCODEC = "com.sysatix.webrtc.AUDIOCODEC";
  public static final String EXTRA_AUDIO_BITRATE = "com.sysatix.webrtc.AUDIO_BITRATE";
  public static final String EXTRA_CAMERA2 = "com.sysatix.webrtc.CAMERA2";
  public static final String EXTRA_CAPTURETOTEXTURE_ENABLED = "com.sysatix.webrtc.CAPTURETOTEXTURE";
  public static final String EXTRA_CMDLINE = "com.sysatix.webrtc.CMDLINE";
  public static final String EXTRA_DATA_CHANNEL_ENABLED = "com.sysatix.webrtc.DATA_CHANNEL_ENABLED";
  public static final String EXTRA_DISABLE_BUILT_IN_AEC = "com.sysatix.webrtc.DISABLE_BUILT_IN_AEC";
  public static final String EXTRA_DISABLE_BUILT_IN_AGC = "com.sysatix.webrtc.DISABLE_BUILT_IN_AGC";
  public static final String EXTRA_DISABLE_BUILT_IN_NS = "com.sysatix.webrtc.DISABLE_BUILT_IN_NS";
  public static final String EXTRA_DISABLE_WEBRTC_AGC_AND_HPF = "com.sysatix.webrtc.DISABLE_WEBRTC_GAIN_CONTROL";
  public static final String EXTRA_DISPLAY_HUD = "com.sysatix.webrtc.DISPLAY_HUD";
  public static final String EXTRA_ENABLE_RTCEVENTLOG = "com.sysatix.webrtc.ENABLE_RTCEVENTLOG";
  public static final String EXTRA_FLEXFEC_ENABLED = "com.sysatix.webrtc.FLEXFEC";
  public static final String EXTRA_HWCODEC_ENABLED = "com.sysatix.webrtc.HWCODEC";
  public static final String EXTRA_ID = "com.sysatix.webrtc.ID";
  public static final String EXTRA_LOOPBACK = "com.sysatix.webrtc.LOOPBACK";
  public static final String EXTRA_MAX_RETRANSMITS = "com.sysatix.webrtc.MAX_RETRANSMITS";
  public static final String EXTRA_MAX_RETRANSMITS_MS = "com.sysatix.webrtc.MAX_RETRANSMITS_MS";
  public static final String EXTRA_NEGOTIATED = "com.sysatix.webrtc.NEGOTIATED";
  public static final String EXTRA_NOAUDIOPROCESSING_ENABLED = "com.sysatix.webrtc.NOAUDIOPROCESSING";
  public static final String EXTRA_OPENSLES_ENABLED = "com.sysatix.webrtc.OPENSLES";
  public static final String EXTRA_ORDERED = "com.sysatix.webrtc.ORDERED";
  public static final String EXTRA_PROTOCOL = "com.sysatix.webrtc.PROTOCOL";
  public static final String EXTRA_RUNTIME = "com.sysatix.webrtc.RUNTIME";
  public static final String EXTRA_SAVE_INPUT_AUDIO_TO_FILE_ENABLED = "com.sysatix.webrtc.SAVE_INPUT_AUDIO_TO_FILE";
  public static final String EXTRA_SAVE_REMOTE_VIDEO_TO_FILE = "com.sysatix.webrtc.SAVE_REMOTE_VIDEO_TO_FILE";
  public static final String EXTRA_SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT = "com.sysatix.webrtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT";
  public static final String EXTRA_SAVE_REMOTE_VIDEO_TO_FILE_WIDTH = "com.sysatix.webrtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH";
  public static final String EXTRA_SCREENCAPTURE = "com.sysatix.webrtc.SCREENCAPTURE";
  public static final String EXTRA_TRACING = "com.sysatix.webrtc.TRACING";
  public static final String EXTRA_USE_LEGACY_AUDIO_DEVICE = "com.sysatix.webrtc.USE_LEGACY_AUDIO_DEVICE";
  public static final String EXTRA_USE_VALUES_FROM_INTENT = "com.sysatix.webrtc.USE_VALUES_FROM_INTENT";
  public static final String EXTRA_VIDEOCODEC = "com.sysatix.webrtc.VIDEOCODEC";
  public static final String EXTRA_VIDEO_BITRATE = "com.sysatix.webrtc.VIDEO_BITRATE";
  public static final String EXTRA_VIDEO_CALL = "com.sysatix.webrtc.VIDEO_CALL";
  public static final String EXTRA_VIDEO_CAPTUREQUALITYSLIDER_ENABLED = "com.sysatix.webrtc.VIDEO_CAPTUREQUALITYSLIDER";
  public static final String EXTRA_VIDEO_FILE_AS_CAMERA = "com.sysatix.webrtc.VIDEO_FILE_AS_CAMERA";
  public static final String EXTRA_VIDEO_FPS = "com.sysatix.webrtc.VIDEO_FPS";
  public static final String EXTRA_VIDEO_HEIGHT = "com.sysatix.webrtc.VIDEO_HEIGHT";
  public static final String EXTRA_VIDEO_WIDTH = "com.sysatix.webrtc.VIDEO_WIDTH";

  private static final int HD_VIDEO_WIDTH = 1280;
  private static final int HD_VIDEO_HEIGHT = 720;
  /**
   * Multiplier between kbps and bps, used by setStartBitrate and rtcSetVideoBandwidth.
   */
  private static final int BPS_IN_KBPS = 1000;
  private static final int CAPTURE_PERMISSION_REQUEST_CODE = 1;
  private static final int WEBRTC_BITRATE_KBPS = 1500;

  private static final String[] MANDATORY_PERMISSIONS = {"android.permission.MODIFY_AUDIO_SETTINGS",
      "android.permission.RECORD_AUDIO", "android.permission.INTERNET"};

  // Peer connection statistics callback period in ms.
  private static final int STAT_CALLBACK_PERIOD = 1000;

  // Default position of each video window as {x, y, width, height} in percent.
  private static final int[][] videoWindows = {new int[] {0, 0, 100, 100}, new int[] {70, 74, 26, 20},
      new int[] {80, 64, 16, 33}, new int[] {100, 100, 26, 20}, new int[] {100, 100, 16, 33},
      new int[] {0, 0, 100, 50}, new int[] {0, 50, 100, 50}, new int[] {0, 0, 100, 33},
      new int[] {0, 33, 100, 33}, new int[] {0, 66, 100, 33}, new int[] {0, 0, 50, 50},
      new int[] {50, 0, 50, 50}, new int[] {0, 50, 50, 50}, new int[] {50, 50, 50, 50},
      new int[] {0, 0, 33, 100}, new int[] {33, 0, 33, 100}, new int[] {66, 0, 33, 100},
      new int[] {0, 0, 50, 100}, new int[] {50, 0, 50, 100}, new int[] {-100, -100, 0, 0}};

  /**
   * Stands between a video track and a renderer, so a track can be moved between views, or
   * detached, by swapping the target instead of changing the track's own sink list. Both methods
   * lock the sink, so a frame is never delivered while the target is being replaced.
   */
  private static class ProxyVideoSink implements VideoSink {
    private VideoSink target;

    @Override
    synchronized public void onFrame(VideoFrame frame) {
      // With no target the frame is dropped; a video track's proxy stays in this state from
      // creation until updateTrackToPosition gives it a renderer.
      if (target == null) {
        Logging.d(TAG, "Dropping frame in proxy because target is null.");
        return;
      }

      target.onFrame(frame);
    }

    /**
     * Once this returns, no further frame reaches the old target, because a delivery in progress
     * holds the same lock.
     */
    synchronized public void setTarget(VideoSink target) {
      this.target = target;
    }
  }

  private final ProxyVideoSink remoteProxyVideoSink = new ProxyVideoSink();
  private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
  /**
   * Null until initDefaultSettings builds it; initialize reads it only to tell whether the plugin
   * is already running.
   */
  private PeerConnectionFactory peerConnectionFactory;
  /**
   * Application context rather than the activity, used for resource lookup, camera enumeration and
   * the audio device module.
   */
  private Context appContext;
  /**
   * Read by createScreenCapturer and handed to ScreenCapturerAndroid; being static, it is shared
   * by every plugin instance.
   */
  private static Intent mediaProjectionPermissionResultData;
  private static int mediaProjectionPermissionResultCode;
  /**
   * Chooses a screen capturer over a camera in createVideoCapturer.
   */
  private boolean screencaptureEnabled;
  private long callStartedTimeMs;
  private boolean micEnabled = true;
  /**
   * Remote video tracks are enabled or disabled with this value as they arrive in onAddTrack.
   */
  private boolean renderVideo = true;
  private VideoTrack localVideoTrack = null;
  private AudioTrack localAudioTrack = null;
  private VideoTrack remoteVideoTrack = null;
  /**
   * Built with defaults in initialize and edited on handler's thread by initDefaultSettings and
   * the setter actions. The audio module, codec factories and field trials are read from it only
   * when the factory is built, while videoCodec, audioStartBitrate and videoCallEnabled are read
   * again at each SDP step.
   */
  private PeerConnectionParameters peerConnectionParameters;
  private CpuMonitor cpuMonitor;
  private DataChannel dataChannel;
  private boolean connected;
  /**
   * Set on the UI thread by reportError; only initialize sets it back to false.
   */
  private boolean isError;
  private boolean activityRunning;

  private VideoSink localRender;
  private VideoSink remoteRender;

  /**
   * Each new local audio track starts enabled or disabled according to this value.
   */
  private boolean enableAudio = true;

  /**
   * One EGL context shared by every renderer, the hardware codec factories and each capture
   * SurfaceTextureHelper; it is created in initialize and released in onDestroy.
   */
  private EglBase eglBase;

  private Toast logToast;

  /**
   * Capture format read by createVideoTrack each time it starts a capturer; initialize sets the
   * size to 1024x768.
   */
  private int videoWidth;
  private int videoHeight;
  private int videoFps;

  private MediaConstraints audioConstraints;
  private MediaConstraints sdpMediaConstraints;

  private VideoFileRenderer videoFileRenderer;

  private WebRTCAudioManager audioManager;

  /**
   * Runs every action the action methods post; its single thread is what keeps actions in call
   * order.
   */
  Handler handler;
  /**
   * Posts to the main looper; initialize uses it for the renderer setup, which needs the UI
   * thread, and for the audio manager.
   */
  Handler mainHandler;
  /**
   * Inflated from the app's "main" layout with no parent; addVideoTrackSrc attaches it to the
   * WebView's root view the first time it is needed.
   */
  View rootLayout;
  /**
   * Thread behind handler; quit in onDestroy.
   */
  HandlerThread handlerThread;
  private final boolean dataChannelEnabled = false;

  /**
   * Sizes both view arrays and the inflation loop, so the "main" layout has to define video_view0
   * through video_view19 and video_layout0 through video_layout19, and videoWindows needs a row
   * for each slot.
   */
  private int VIDEO_NUMBER = 20;
  /**
   * Keyed by the id JavaScript passes to rtcPeerConnectionNew; the plugin does not choose these
   * ids.
   */
  SparseArray<PeerConnection> rtcPeerConnections = new SparseArray<>();
  SparseArray<ArrayList<Integer>> rtcPeer2StreamSet = new SparseArray<>();
  /**
   * Keyed by the track ids handed to JavaScript. Local tuples hold a capturer or an audio source,
   * remote ones hold only the track and, for video, a proxy sink; removeTrackSrc and
   * cleanupInternal rely on that difference to decide what to dispose.
   */
  SparseArray<SourceTrackSinkTuple> rtcSourceTrackSinkTuples = new SparseArray<>();
  /**
   * Local streams from getUserMedia and remote ones from onAddStream, keyed by
   * latestMediaStreamId.
   */
  SparseArray<MediaStream> rtcMediaStreams = new SparseArray<>();
  SparseArray<VideoSource> rtcVideoSources = new SparseArray<>();
  /**
   * Concurrent because onDataChannel writes it from a WebRTC thread while actions on handler's
   * thread read and write it; getKeyByValue also relies on its values never being null.
   */
  Map<Integer, DataChannel> rtcDataChannels = new ConcurrentHashMap<>();
  SparseArray<VideoSink> rtcVideoSinks = new SparseArray<>();
  /**
   * Indexed by the position argument of the layout actions, 0 to VIDEO_NUMBER - 1; filled on the
   * UI thread by the runnable that initVideoRendererArray posts.
   */
  private SurfaceViewRenderer[] surfaceViewRenderers = new SurfaceViewRenderer[VIDEO_NUMBER];
  private PercentFrameLayout[] percentFrameLayouts = new PercentFrameLayout[VIDEO_NUMBER];

  /**
   * Pre-incremented before use, so the first id is 1 and 0 can mean "no track" in getUserMedia and
   * onAddTrack; the counter only grows, so an id is not handed out twice.
   */
  int latestMediaStreamTrackId = 0;
  /**
   * Same scheme for stream ids, starting at 1.
   */
  int latestMediaStreamId = 0;

  /**
   * Derived from audioCodec when the factory is built; later changes to audioCodec leave it as it
   * is until the factory is built again.
   */
  private boolean preferIsac;
  String preferVideoCodec = VIDEO_CODEC_H264;
  int videoBandwidth = 1024;
  /**
   * Starts true, which at first disables the device's built-in AEC, AGC and NS and selects the
   * legacy audio module; setHardwareAudioProcess stores the negation of its argument here.
   */
  boolean audioProcess = true;
  boolean captureToTexture = false;
  boolean enableCpuOveruseDetection = true;

  /**
   * Data channel parameters.
   */
  public static class DataChannelParameters {
    public final boolean ordered;
    public final int maxRetransmitTimeMs;
    public final int maxRetransmits;
    public final String protocol;
    public final boolean negotiated;
    public final int id;

    public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
        String protocol, boolean negotiated, int id) {
      this.ordered = ordered;
      this.maxRetransmitTimeMs = maxRetransmitTimeMs;
      this.maxRetransmits = maxRetransmits;
      this.protocol = protocol;
      this.negotiated = negotiated;
      this.id = id;
    }
  }

  /**
   * Peer connection parameters.
   */
  public static class PeerConnectionParameters {
    /**
     * Gates the video codec preference in SDP and camera switching.
     */
    public boolean videoCallEnabled;
    public boolean loopback;
    public boolean tracing;
    public int videoWidth;
    public int videoHeight;
    public int videoFps;
    public int videoMaxBitrate;
    public String videoCodec;
    public boolean videoFlexfecEnabled;
    /**
     * Picks the hardware-capable default codec factories over the software-only ones when the
     * factory is built.
     */
    public boolean videoCodecHwAcceleration;
    /**
     * When positive, setRemoteDescription writes it into the remote SDP's Opus fmtp line.
     */
    public int audioStartBitrate;
    /**
     * "ISAC" here makes preferIsac true, which moves ISAC payload types to the front of the audio
     * m-line.
     */
    public String audioCodec;
    public boolean audioProcessing;
    public boolean aecDump;
    public boolean saveInputAudioToFile;
    public boolean useOpenSLES;
    public boolean disableBuiltInAEC;
    public boolean disableBuiltInAGC;
    public boolean disableBuiltInNS;
    public boolean disableWebRtcAGCAndHPF;
    public boolean enableRtcEventLog;
    /**
     * Selects LegacyAudioDeviceModule instead of JavaAudioDeviceModule when the factory is built.
     */
    public boolean useLegacyAudioDevice;
    public boolean enableCpuOveruseDetection;
    private DataChannelParameters dataChannelParameters;

    /**
     * Twenty-four positional parameters, many of them adjacent booleans, so a call must follow
     * this exact order; videoCodecHwAcceleration comes before videoFlexfecEnabled here, the
     * reverse of the field order.
     */
    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
        boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
        String audioCodec, boolean audioProcessing, boolean aecDump,
        boolean saveInputAudioToFile, boolean useOpenSLES, boolean disableBuiltInAEC,
        boolean disableBuiltInAGC, boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF,
        boolean enableRtcEventLog, boolean useLegacyAudioDevice, boolean enableCpuOveruseDetection,
        DataChannelParameters dataChannelParameters) {
      this.videoCallEnabled = videoCallEnabled;
      this.loopback = loopback;
      this.tracing = tracing;
      this.videoWidth = videoWidth;
      this.videoHeight = videoHeight;
      this.videoFps = videoFps;
      this.videoMaxBitrate = videoMaxBitrate;
      this.videoCodec = videoCodec;
      this.videoFlexfecEnabled = videoFlexfecEnabled;
      this.videoCodecHwAcceleration = videoCodecHwAcceleration;
      this.audioStartBitrate = audioStartBitrate;
      this.audioCodec = audioCodec;
      this.audioProcessing = audioProcessing;
      this.aecDump = aecDump;
      this.saveInputAudioToFile = saveInputAudioToFile;
      this.useOpenSLES = useOpenSLES;
      this.disableBuiltInAEC = disableBuiltInAEC;
      this.disableBuiltInAGC = disableBuiltInAGC;
      this.disableBuiltInNS = disableBuiltInNS;
      this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
      this.enableRtcEventLog = enableRtcEventLog;
      this.useLegacyAudioDevice = useLegacyAudioDevice;
      this.enableCpuOveruseDetection = enableCpuOveruseDetection;
      this.dataChannelParameters = dataChannelParameters;
    }
  }

  /**
   * Class wrapping a VideoSource object from createVideoSource() with a VideoCapturer object and
   * the resulting MediaStreamTrack
   */

  public static class SourceTrackSinkTuple {
    /**
     * Set only for local camera or screen tracks; its presence marks a local video track.
     */
    public VideoCapturer videoCapturer;
    public VideoSource videoSource;
    public SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Set only for local microphone tracks.
     */
    public AudioSource audioSource;
    public MediaStreamTrack mediaStreamTrack;
    /**
     * Set for every video tuple, local or remote; an audio tuple has none, which lets
     * removeTrackSrc cast the track to VideoTrack whenever a proxy is present.
     */
    public ProxyVideoSink proxyVideoSink;

    public SourceTrackSinkTuple(VideoCapturer videoCapturer, VideoSource videoSource,
        SurfaceTextureHelper surfaceTextureHelper, AudioSource audioSource,
        MediaStreamTrack mediaStreamTrack, ProxyVideoSink proxyVideoSink) {
      this.videoCapturer = videoCapturer;
      this.videoSource = videoSource;
      this.surfaceTextureHelper = surfaceTextureHelper;
      this.audioSource = audioSource;
      this.mediaStreamTrack = mediaStreamTrack;
      this.proxyVideoSink = proxyVideoSink;
      // The proxy is attached once, here, and stays on the track until removeTrackSrc takes it
      // off; later moves only change the proxy's target.
      if (this.mediaStreamTrack instanceof VideoTrack) {
        ((VideoTrack) this.mediaStreamTrack).addSink(this.proxyVideoSink);
      }
    }
  }

  /**
   * Runs when Cordova loads the plugin. Order matters: eglBase must exist before the renderer
   * setup is posted, since that runnable reads it, and handler is created at the end; every action
   * method posts to it, so none of them may run before this finishes.
   */
  @Override
  public void initialize(CordovaInterface cp, CordovaWebView wv) {
    // A second call after initDefaultSettings has built the factory returns at once and keeps the
    // existing state.
    if (peerConnectionFactory != null) {
      Log.e(TAG, TAG + " is up and running already!");
      return;
    }

    // Sets the cordova and webView fields that the action methods use later.
    super.initialize(cp, wv);
    Log.w(TAG, "jdoe: initialize WebRTCPlugin");
    appContext = cp.getActivity().getApplicationContext();

    connected = false;
    isError = false;
    eglBase = EglBase.create();
    mainHandler = new Handler(appContext.getMainLooper());

    initVideoRendererArray();

    videoWidth = 1024;
    videoHeight = 768;

    screencaptureEnabled = false;
    if (screencaptureEnabled && videoWidth == 0 && videoHeight == 0) {
      videoWidth = 1024;
      videoHeight = 768;
    }

    // The positional defaults describe a video call with hardware codecs, FlexFEC, H264 at
    // 1024x768 and 30 fps, and a 300 kbps Opus start bitrate; audioProcess feeds the three
    // built-in effect flags and the legacy-module flag.
    peerConnectionParameters = new PeerConnectionParameters(true, false, false, // Trace.
        videoWidth, videoHeight, 30, 1000, VIDEO_CODEC_H264,
        true, // videoCodecHwAcceleration.
        true, // videoFlexfecEnabled.
        300, AUDIO_CODEC_OPUS,
        false, // audioProcessing.
        false, // aecDump.
        false, // saveInputAudioToFile.
        false, // Use OpenSL ES.
        audioProcess, // Disable built-in AEC.
        audioProcess, // Disable built-in AGC.
        audioProcess, // Disable built-in NS.
        false, // disableWebRtcAGCAndHPF.
        false, // enableRtcEventLog.
        audioProcess, // useLegacyAudioDevice.
        enableCpuOveruseDetection, null);

    Runnable initAudioManager = new Runnable() {
      @Override
      public void run() {
        // Create an audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        audioManager = WebRTCAudioManager.create(appContext);
        Log.d(TAG, "Starting the audio manager...");
        audioManager.start(new WebRTCAudioManager.AudioManagerEvents() {
          // This method will be called each time the number of available audio
          // devices has changed.
          @Override
          public void onAudioDeviceChanged(WebRTCAudioManager.AudioDevice audioDevice,
              Set<WebRTCAudioManager.AudioDevice> availableAudioDevices) {
            onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
          }
        });
        Log.v(TAG, "jdoe: initialized the audio manager");
      }
    };
    // The audio manager is built and started on the main looper; its device-change callback only
    // reaches onAudioManagerDevicesChanged, which logs.
    mainHandler.post(initAudioManager);

    // Each action method posts to this thread's handler, so actions execute one after another in
    // the order JavaScript issued them.
    handlerThread = new HandlerThread("WebRTCPlugin");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  /**
   * Called from initDefaultSettings on handler's thread. The steps run in a fixed order: pick the
   * audio module and codec factories from peerConnectionParameters, initialize the library with
   * the field trials, then build the factory, as the builder needs the library initialized first.
   */
  private PeerConnectionFactory createPeerConnectionFactory(
          PeerConnectionFactory.Options options) {
    // Side effect: preferIsac is fixed here from the current audioCodec.
    preferIsac = peerConnectionParameters.audioCodec != null
        && peerConnectionParameters.audioCodec.equals(AUDIO_CODEC_ISAC);
    AudioDeviceModule adm;
    if (peerConnectionParameters.useLegacyAudioDevice) {
      adm = createLegacyAudioDevice();
    } else {
      adm = createJavaAudioDevice();
    }

    if (options != null) {
      Log.d(TAG, "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
    }
    // Only the exact string "H264 High" enables the High profile; "H264" and "H264 Baseline" leave
    // it off.
    final boolean enableH264HighProfile =
        VIDEO_CODEC_H264_HIGH.equals(peerConnectionParameters.videoCodec);
    final VideoEncoderFactory encoderFactory;
    final VideoDecoderFactory decoderFactory;

    // The hardware factories get eglBase's context, the same one the renderers use; the second
    // encoder argument is the library's enableIntelVp8Encoder switch, which matches the field
    // trial getFieldTrials always adds.
    if (peerConnectionParameters.videoCodecHwAcceleration) {
      Log.d(TAG, "jdoe: use HW codec");
      encoderFactory = new DefaultVideoEncoderFactory(
          eglBase.getEglBaseContext(), true /* enableIntelVp8Encoder */, enableH264HighProfile);
      decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
    } else {
      Log.d(TAG, "jdoe: use software codec");
      encoderFactory = new SoftwareVideoEncoderFactory();
      decoderFactory = new SoftwareVideoDecoderFactory();
    }

    String fieldTrials = getFieldTrials(peerConnectionParameters);
    // Field trials take effect here, so changing the flags that feed getFieldTrials needs another
    // initDefaultSettings before they matter.
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
        .builder(appContext).setFieldTrials(fieldTrials).setEnableInternalTracer(true)
        .createInitializationOptions());
    // A local with the same name as the field; the caller stores the returned value in the field.
    PeerConnectionFactory peerConnectionFactory =
        PeerConnectionFactory.builder().setOptions(options).setAudioDeviceModule(adm)
            .setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory();
    // The factory has been built from the module by this point; the plugin keeps no other
    // reference to the module.
    adm.release();
    Log.d(TAG, "Peer connection factory created.");
    return peerConnectionFactory;
  }

  /**
   * The legacy module reads process-wide static settings, so the OpenSL ES, AEC and NS switches
   * are set on the voice engine classes before the module is constructed.
   */
  private AudioDeviceModule createLegacyAudioDevice() {
    // Enable/disable OpenSL ES playback.
    if (!peerConnectionParameters.useOpenSLES) {
      Log.d(TAG, "Disable OpenSL ES audio even if device supports it");
      // true blocks OpenSL ES for this device, so the legacy module stays off it even where the
      // device supports it.
      WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true /* enable */);
    } else {
      Log.d(TAG, "Allow OpenSL ES audio if device supports it");
      WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
    }

    if (peerConnectionParameters.disableBuiltInAEC) {
      Log.d(TAG, "Disable built-in AEC even if device supports it");
      // true makes WebRTC use its own software echo canceller in place of the platform one, which
      // is what "disable built-in" means here.
      WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
    } else {
      Log.d(TAG, "Enable built-in AEC if device supports it");
      WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
    }

    // Same scheme for noise suppression: true selects WebRTC's own suppressor over the platform's.
    if (peerConnectionParameters.disableBuiltInNS) {
      Log.d(TAG, "Disable built-in NS even if device supports it");
      WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
    } else {
      Log.d(TAG, "Enable built-in NS if device supports it");
      WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
    }
    return new LegacyAudioDeviceModule();
  }

  /**
   * Builds the module through its builder, where the hardware AEC and NS switches are the negation
   * of the disable flags; each audio record or playback error is logged and passed to reportError.
   */
  private AudioDeviceModule createJavaAudioDevice() {
    // Enable/disable OpenSL ES playback.
    if (!peerConnectionParameters.useOpenSLES) {
      // When OpenSL ES is not requested only a warning is logged; the builder below has no OpenSL
      // ES switch.
      Log.w(TAG, "External OpenSLES ADM not implemented yet.");
    }

    // Set audio record error callbacks.
    JavaAudioDeviceModule.AudioRecordErrorCallback errorCallback =
        new JavaAudioDeviceModule.AudioRecordErrorCallback() {
          @Override
          public void onWebRtcAudioRecordInitError(String errorMessage) {
            Log.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
            reportError(errorMessage);
          }

          @Override
          public void onWebRtcAudioRecordStartError(
              JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
            Log.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
            reportError(errorMessage);
          }

          @Override
          public void onWebRtcAudioRecordError(String errorMessage) {
            Log.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
            reportError(errorMessage);
          }
        };

    // Set audio track error callbacks.
    JavaAudioDeviceModule.AudioTrackErrorCallback errorCallbackAudioTrack =
        new JavaAudioDeviceModule.AudioTrackErrorCallback() {
          @Override
          public void onWebRtcAudioTrackInitError(String errorMessage) {
            Log.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
            reportError(errorMessage);
          }

          @Override
          public void onWebRtcAudioTrackStartError(
              JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
            Log.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
            reportError(errorMessage);
          }

          @Override
          public void onWebRtcAudioTrackError(String errorMessage) {
            Log.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);
            reportError(errorMessage);
          }
        };

    // No samples-ready callback is set, so recorded audio is not tapped by the plugin.
    return JavaAudioDeviceModule.builder(appContext)
        .setSamplesReadyCallback(null)
        .setUseHardwareAcousticEchoCanceler(!peerConnectionParameters.disableBuiltInAEC)
        .setUseHardwareNoiseSuppressor(!peerConnectionParameters.disableBuiltInNS)
        .setAudioRecordErrorCallback(errorCallback).setAudioTrackErrorCallback(errorCallbackAudioTrack)
        .createAudioDeviceModule();
  }

  // Returns the line number containing "m=audio|video", or -1 if no such line exists.
  private static int findMediaDescriptionLine(boolean isAudio, String[] sdpLines) {
    // The trailing space matches the media type as a whole token, so "m=video " cannot match a
    // longer type name; only the first matching line is returned, so with several video sections
    // only the first is reordered by preferCodec.
    String mediaDescription = isAudio ? "m=audio " : "m=video ";
    for (int i = 0; i < sdpLines.length; ++i) {
      if (sdpLines[i].startsWith(mediaDescription)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Example: ["a", "b"] with "\r\n" and delimiterAtEnd true gives "a\r\nb\r\n". An empty iterable
   * yields "" even when delimiterAtEnd is true.
   */
  private static String joinString(
      Iterable<? extends CharSequence> s, String delimiter, boolean delimiterAtEnd) {
    Iterator<? extends CharSequence> iter = s.iterator();
    if (!iter.hasNext()) {
      return "";
    }
    StringBuilder buffer = new StringBuilder(iter.next());
    while (iter.hasNext()) {
      buffer.append(delimiter).append(iter.next());
    }
    if (delimiterAtEnd) {
      buffer.append(delimiter);
    }
    return buffer.toString();
  }

  /**
   * Example: preferred ["98"] and "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" give "m=video 9
   * UDP/TLS/RTP/SAVPF 98 96 97". Preferred types are placed in the order given, ahead of the rest
   * in their original order.
   */
  private static String movePayloadTypesToFront(
      List<String> preferredPayloadTypes, String mLine) {
    // The format of the media description line should be: m=<media> <port> <proto> <fmt> ...
    final List<String> origLineParts = Arrays.asList(mLine.split(" "));
    // Three parts or fewer means the line lists no payload types; null tells preferCodec to leave
    // the SDP unchanged.
    if (origLineParts.size() <= 3) {
      Log.e(TAG, "Wrong SDP media description format: " + mLine);
      return null;
    }
    final List<String> header = origLineParts.subList(0, 3);
    final List<String> unpreferredPayloadTypes =
        new ArrayList<>(origLineParts.subList(3, origLineParts.size()));
    // removeAll drops every occurrence of each preferred type, so none appears twice in the
    // rebuilt line.
    unpreferredPayloadTypes.removeAll(preferredPayloadTypes);
    // Reconstruct the line with |preferredPayloadTypes| moved to the beginning of the payload
    // types.
    final List<String> newLineParts = new ArrayList<>();
    newLineParts.addAll(header);
    newLineParts.addAll(preferredPayloadTypes);
    newLineParts.addAll(unpreferredPayloadTypes);
    return joinString(newLineParts, " ", false /* delimiterAtEnd */);
  }

  private static String preferVideoBandwidth(String sdp, int videoBandwidth) {
    String[] lines = sdp.split("\r\n");
    Pattern cLinePattern = Pattern.compile("^c=IN (.*)+[\r]?$");
    Pattern bLinePattern = Pattern.compile("^b=AS:(.*)+[\r]?$");
    boolean bandwidthLineFound = false;
    for (int i = 0; i < lines.length; i++) {
      if (bLinePattern.matcher(lines[i]).matches()) {
        // Overwrite an existing bandwidth line
        bandwidthLineFound = true;
        lines[i] = "b=AS:" + videoBandwidth;
        Log.d(TAG, "Change bandwidth: " + lines[i]);
        break;
      }
    }
    if (!bandwidthLineFound) {
      for (int i = 0; i < lines.length; i++) {
        if (cLinePattern.matcher(lines[i]).matches()) {
          // Add "b=" next to "c=IN"
          lines[i] = lines[i] + "\r\nb=AS:" + videoBandwidth;
          Log.d(TAG, "Change bandwidth: " + lines[i]);
          break;
        }
      }
    }
    StringBuilder newSdpDescription = new StringBuilder();
    for (String line : lines) {
      newSdpDescription.append(line).append("\r\n");
    }
    return newSdpDescription.toString();
  }

  /**
   * Finds the first rtpmap line for codec to learn its payload type, then either extends that
   * type's existing fmtp line or inserts a new fmtp line right after the rtpmap line. Example:
   * with "a=rtpmap:111 opus/48000/2" and "a=fmtp:111 minptime=10;useinbandfec=1", 300 kbps for
   * audio turns the fmtp line into "a=fmtp:111 minptime=10;useinbandfec=1;
   * maxaveragebitrate=300000".
   */
  private static String setStartBitrate(
      String codec, boolean isVideoCodec, String sdp, int bitrateKbps) {
    String[] lines = sdp.split("\r\n");
    int rtpmapLineIndex = -1;
    boolean sdpFormatUpdated = false;
    String codecRtpMap = null;
    // Search for codec rtpmap in format
    // a=rtpmap:<payload type> <encoding name>/<clock rate>
    // [/<encoding parameters>]
    String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
    // The codec name goes into the pattern as is, and matching is case-sensitive, so "opus" does
    // not match an "OPUS" rtpmap line.
    Pattern codecPattern = Pattern.compile(regex);
    for (int i = 0; i < lines.length; i++) {
      Matcher codecMatcher = codecPattern.matcher(lines[i]);
      if (codecMatcher.matches()) {
        codecRtpMap = codecMatcher.group(1);
        rtpmapLineIndex = i;
        break;
      }
    }
    // Without a matching rtpmap the input is returned untouched, so its line endings stay as they
    // were.
    if (codecRtpMap == null) {
      Log.w(TAG, "No rtpmap for " + codec + " codec");
      return sdp;
    }
    Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapLineIndex]);

    // Check if a=fmtp string already exist in remote SDP for this codec and
    // update it with new bitrate parameter.
    regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
    // The existing-fmtp pattern needs the first parameter after the payload type to be a word,
    // "=", then digits, as in "minptime=10".
    codecPattern = Pattern.compile(regex);
    for (int i = 0; i < lines.length; i++) {
      Matcher codecMatcher = codecPattern.matcher(lines[i]);
      if (codecMatcher.matches()) {
        Log.d(TAG, "Found " + codec + " " + lines[i]);
        if (isVideoCodec) {
          lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
        } else {
          lines[i] += "; " + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * BPS_IN_KBPS);
        }
        Log.d(TAG, "Update remote SDP line: " + lines[i]);
        sdpFormatUpdated = true;
        break;
      }
    }

    // The SDP is rebuilt with "\r\n" after every line, including the last.
    StringBuilder newSdpDescription = new StringBuilder();
    for (int i = 0; i < lines.length; i++) {
      newSdpDescription.append(lines[i]).append("\r\n");
      // Append new a=fmtp line if no such line exist for a codec.
      if (!sdpFormatUpdated && i == rtpmapLineIndex) {
        // Reached only when no fmtp line was extended, so a codec never gets both an edited and an
        // added fmtp line.
        String bitrateSet;
        if (isVideoCodec) {
          bitrateSet = "a=fmtp:" + codecRtpMap + " " + VIDEO_CODEC_PARAM_START_BITRATE + "="
              + bitrateKbps;
        } else {
          bitrateSet = "a=fmtp:" + codecRtpMap + " " + AUDIO_CODEC_PARAM_BITRATE + "="
              + (bitrateKbps * BPS_IN_KBPS);
        }
        Log.d(TAG, "Add remote SDP line: " + bitrateSet);
        newSdpDescription.append(bitrateSet).append("\r\n");
      }
    }
    return newSdpDescription.toString();
  }

  // Change specified order of preferred codecs based on preferred codec.
  private static String preferCodec(String sdp, String codec, boolean isAudio) {
    // Moves every payload type named codec to the front of the first audio or video m-line, which
    // makes it the preferred choice in negotiation. Example: rtpmap lines "a=rtpmap:100 VP9/90000"
    // and "a=rtpmap:101 VP9/90000" turn "m=video 9 RTP/SAVPF 96 100 101" into "m=video 9 RTP/SAVPF
    // 100 101 96". The input comes back unchanged when there is no such m-line, no payload type
    // with that name, or a malformed m-line.
    Log.v(TAG, "jdoe: preferCodec " + codec);
    String[] lines = sdp.split("\r\n");
    int mLineIndex = findMediaDescriptionLine(isAudio, lines);
    if (mLineIndex == -1) {
      Log.w(TAG, "No mediaDescription line, so can't prefer " + codec);
      return sdp;
    }
    // A list with all the payload types with name |codec|. The payload types are integers in the
    // range 96-127, but they are stored as strings here.
    final List<String> codecPayloadTypes = new ArrayList<>();
    // a=rtpmap:<payload type> <encoding name>/<clock rate>
    // [/<encoding parameters>]
    final String pattern = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
    final Pattern p = Pattern.compile(pattern);
    // Matching rtpmap lines are collected from the whole SDP, not only from the section of the
    // chosen m-line.
    for (final String line : lines) {
      Matcher m = p.matcher(line);
      if (m.matches()) {
        codecPayloadTypes.add(m.group(1));
      }
    }
    if (codecPayloadTypes.isEmpty()) {
      Log.w(TAG, "No payload types with name " + codec);
      return sdp;
    }

    final String newMLine = movePayloadTypesToFront(codecPayloadTypes, lines[mLineIndex]);
    if (newMLine == null) {
      return sdp;
    }
    Log.d(TAG, "Change media description from: " + lines[mLineIndex] + " to " + newMLine);
    lines[mLineIndex] = newMLine;
    // Rebuilt with a trailing "\r\n" after the last line.
    return joinString(Arrays.asList(lines), "\r\n", true /* delimiterAtEnd */);
  }

  private VideoTrack getRemoteVideoTrack(PeerConnection peerConnection) {
    for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
      MediaStreamTrack track = transceiver.getReceiver().track();
      Log.v(TAG, "jdoe: getReceiverTrack: " + track);
      if (track instanceof VideoTrack) {
        Log.v(TAG, "jdoe: getRemoteVideoTrack: " + track);
        return (VideoTrack) track;
      }
    }
    return null;
  }

  /**
   * Maps the configured name to the name used in rtpmap lines: "H264 High" and "H264 Baseline"
   * both give "H264", and an unknown name gives "VP8". videoCodec must be non-null, as a switch on
   * a null String throws NullPointerException.
   */
  private static String getSdpVideoCodecName(PeerConnectionParameters parameters) {
    Log.v(TAG, "jdoe: getSdpVideoCodecName " + parameters.videoCodec);
    switch (parameters.videoCodec) {
      case VIDEO_CODEC_VP8:
        return VIDEO_CODEC_VP8;
      case VIDEO_CODEC_VP9:
        return VIDEO_CODEC_VP9;
      case VIDEO_CODEC_H264:
      case VIDEO_CODEC_H264_HIGH:
      case VIDEO_CODEC_H264_BASELINE:
        return VIDEO_CODEC_H264;
      default:
        return VIDEO_CODEC_VP8;
    }
  }

  /**
   * Example: FlexFEC on and the AGC switch off give the FlexFEC entries followed by the VP8
   * hardware encoder entry. VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL is added in every case.
   */
  private static String getFieldTrials(PeerConnectionParameters peerConnectionParameters) {
    String fieldTrials = "";
    if (peerConnectionParameters.videoFlexfecEnabled) {
      fieldTrials += VIDEO_FLEXFEC_FIELDTRIAL;
      Log.d(TAG, "Enable FlexFEC field trial.");
    }
    fieldTrials += VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL;
    if (peerConnectionParameters.disableWebRtcAGCAndHPF) {
      fieldTrials += DISABLE_WEBRTC_AGC_FIELDTRIAL;
      Log.d(TAG, "Disable WebRTC AGC field trial.");
    }
    return fieldTrials;
  }

  /**
   * View creation and renderer init have to run on the UI thread, so the whole setup is posted to
   * mainHandler. Resources are looked up by name in the host app's package, so the layout and its
   * ids come from the app's own resources.
   */
  private void initVideoRendererArray() {
    Runnable initVideoView = new Runnable() {
      @Override
      public void run() {
        LayoutInflater inflater = LayoutInflater.from(appContext);

        Resources resource = appContext.getResources();
        String packageName = appContext.getPackageName();

        int layoutId = resource.getIdentifier("main", "layout", packageName);
        // Inflated without a parent; it stays detached until addVideoTrackSrc adds it to the view
        // tree.
        rootLayout = inflater.inflate(layoutId, null);

        for (int i = 0; i < VIDEO_NUMBER; i++) {
          String videoName = "video_view" + i;

          int videoId = resource.getIdentifier(videoName, "id", packageName);
          // Slot i takes the views named video_view<i> and video_layout<i>; getIdentifier returns
          // 0 for a missing name, so every one of them must exist in the layout.
          surfaceViewRenderers[i] = rootLayout.findViewById(videoId);

          String videoLayoutName = "video_layout" + i;
          int layoutVideoId = resource.getIdentifier(videoLayoutName, "id", packageName);
          percentFrameLayouts[i] = rootLayout.findViewById(layoutVideoId);
          // Example: row 1 of videoWindows, {70, 74, 26, 20}, places slot 1 at 70% across and 74%
          // down, 26% wide and 20% high, a small inset over slot 0's full-screen window.
          percentFrameLayouts[i].setPosition(videoWindows[i][0], videoWindows[i][1],
              videoWindows[i][2], videoWindows[i][3]);
          // Every renderer shares eglBase's context; cleanupInternal releases and re-inits them
          // with the same context.
          surfaceViewRenderers[i].init(eglBase.getEglBaseContext(), null);
          surfaceViewRenderers[i].setScalingType(ScalingType.SCALE_ASPECT_FILL);
        }

        Log.v(TAG, "jdoe: initialized the videoview render and layout");
        // localRender and remoteRender point at slots 0 and 1.
        localRender = surfaceViewRenderers[0];
        remoteRender = surfaceViewRenderers[1];
        surfaceViewRenderers[1].setVisibility(View.VISIBLE);
        // Slot 1's surface is drawn over the other surfaces in the window, so the inset stays
        // above slot 0 where they overlap.
        surfaceViewRenderers[1].setZOrderMediaOverlay(true);
      }
    };
    mainHandler.post(initVideoView);
  }

  @Override
  public void onDestroy() {
    // The action thread stops after the messages already due have run; anything posted later is
    // dropped.
    super.onDestroy();
    // The action thread and the EGL context last as long as the plugin.
    handlerThread.quitSafely();
    eglBase.release();
  }

  /**
   * Cordova calls this when the WebView navigates or reloads, so everything the page created is
   * torn down, while the factory, EGL context and action thread remain for the next page.
   */
  @Override
  public void onReset() {
    super.onReset();
    Log.d(TAG, "jdoe: onReset");
    cleanupInternal();
  }


  /**
   * Teardown order: streams, sources, tuples, renderers, data channels, then peer connections, so
   * channels are closed while their connection still exists; the audio manager is stopped last. It
   * runs on the caller's thread, not on handler's.
   */
  public void cleanupInternal() {
    activityRunning = false;
    remoteProxyVideoSink.setTarget(null);
    localProxyVideoSink.setTarget(null);
    Log.d(TAG, "jdoe: cleanup everything");

    // close and dispose media streams
    for (int i = 0; i < rtcMediaStreams.size(); i++) {
      // Equivalent to valueAt(i).
      MediaStream mediaStream = rtcMediaStreams.get(rtcMediaStreams.keyAt(i));
      mediaStream.dispose();
    }
    rtcMediaStreams.clear();

    // close and dispose video source
    Log.d(TAG, "jdoe: cleanup videoSource");
    for (int i = 0; i < rtcVideoSources.size(); i++) {
      VideoSource videoSource = rtcVideoSources.get(rtcVideoSources.keyAt(i));
      videoSource.dispose();
    }
    rtcVideoSources.clear();

    // dispose source, track, sink tuples
    Log.d(TAG, "jdoe: cleanup Media Source, Track and Sink");
    // Remote tuples only have their proxy target cleared; their tracks are left to the receivers
    // that own them.
    for (int i = 0; i < rtcSourceTrackSinkTuples.size(); i++) {
      SourceTrackSinkTuple tuple = rtcSourceTrackSinkTuples.valueAt(i);
      if (tuple.proxyVideoSink != null) {
        tuple.proxyVideoSink.setTarget(null);
      }
      // A local camera stops capturing, and its capturer, source and helper are released, as in
      // removeTrackSrc; so is a local microphone's source.
      if (tuple.videoCapturer != null) {
        try {
          tuple.videoCapturer.stopCapture();
        } catch (InterruptedException e) {
          // An interrupt while stopping a capturer is rethrown unchecked and ends the cleanup at
          // that point.
          throw new RuntimeException(e);
        }
        tuple.videoCapturer.dispose();
        tuple.videoSource.dispose();
        tuple.surfaceTextureHelper.dispose();
      }
      if (tuple.audioSource != null) {
        tuple.audioSource.dispose();
      }
    }
    rtcSourceTrackSinkTuples.clear();

    // dispose surface view render
    Log.d(TAG, "jdoe: cleanup surfaceViewRenderer");
    // Each renderer is released and set up again, so its slot can show a track after the reset.
    for (int i = 0; i < surfaceViewRenderers.length; i++) {
      surfaceViewRenderers[i].release();
      surfaceViewRenderers[i].init(eglBase.getEglBaseContext(), null);
    }
    // close and dispose data channels
    for (Map.Entry<Integer, DataChannel> dataChannel : rtcDataChannels.entrySet()) {
      // Each channel is closed before it is disposed.
      dataChannel.getValue().close();
      dataChannel.getValue().dispose();
    }
    rtcDataChannels.clear();

    // close and dispose peer connection
    Log.d(TAG, "jdoe: cleanup peerConnection");
    PeerConnection peerConnection;
    for (int i = 0; i < rtcPeerConnections.size(); i++) {
      peerConnection = rtcPeerConnections.get(rtcPeerConnections.keyAt(i));
      // Each connection is closed before it is disposed.
      peerConnection.close();
      peerConnection.dispose();
    }
    rtcPeerConnections.clear();
    if (audioManager != null) {
      audioManager.stop();
      audioManager = null;
    }

    Log.d(TAG, "jdoe: Done cleanup");
  }

  /**
   * Linear scan comparing with equals; returns the first key in the map's iteration order whose
   * value matches, or null. In rtcDataChannels no value is null, so getValue() cannot throw here.
   */
  public static <K, T> K getKeyByValue(Map<K, T> map, T value) {
    for (Map.Entry<K, T> entry : map.entrySet()) {
      if (entry.getValue().equals(value)) {
        return entry.getKey();
      }
    }
    return null;
  }


  /**
   * Expects {"iceServers": [{"urls": ..., "username": ..., "credential": ...}]}. getString("urls")
   * gives the value as text even when it is an array, and re-parsing that text with JSONTokener
   * tells an array from a single URL. Example: {"urls": ["stun:a", "turn:b"], "username": "u"}
   * yields two servers, both with username "u" and an empty credential.
   */
  List<PeerConnection.IceServer>
  iceServersFromArg(JSONObject iceServersObj) throws JSONException {
    List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    JSONArray servers = iceServersObj.getJSONArray("iceServers");
    for (int i = 0; i < servers.length(); ++i) {
      JSONObject server = servers.getJSONObject(i);
      JSONTokener tokener = new JSONTokener(server.getString("urls"));
      Object urlsObject = tokener.nextValue();
      // urls could be an array too
      if (urlsObject instanceof JSONArray) {
        // Every URL of an array becomes a server. "username" and "credential" are optional, and
        // absent ones are empty.
        JSONArray urlArray = server.getJSONArray("urls");
        for (int j = 0; j < urlArray.length(); ++j) {
          iceServers.add(new PeerConnection.IceServer(urlArray.getString(j),
              server.optString("username"), server.optString("credential")));
        }
      } else {
        iceServers.add(new PeerConnection.IceServer(server.getString("urls"),
            server.optString("username"), server.optString("credential")));
      }
    }
    return iceServers;
  }

  /**
   * Accepts either {"mandatory": {...}, "optional": [{...}]} or a flat object; only the first
   * object of "optional" is read. Each value becomes a string. Example: {"mandatory": {"maxWidth":
   * 640, "minFrameRate": 15}} becomes two mandatory pairs, maxWidth=640 and minFrameRate=15, which
   * createVideoTrack can parse back to integers.
   */
  MediaConstraints constraintsFromArg(JSONObject dConstraints) throws JSONException {

    Log.v(TAG, "jdoe: dArg: " + dConstraints);
    JSONObject dMandatory = dConstraints.optJSONObject("mandatory");

    // Without a "mandatory" object, the top-level keys are taken as mandatory constraints
    if (dMandatory == null) {
      dMandatory = dConstraints;
    }
    JSONArray dOptional = new JSONArray();
    if (dConstraints.optJSONArray("optional") != null) {
      dOptional = dConstraints.getJSONArray("optional");
    }
    JSONObject optionalObj = null;

    if (dOptional.length() > 0) {
      optionalObj = dOptional.getJSONObject(0);
    }

    Log.v(TAG, "jdoe: dMandatory: " + dMandatory);
    Log.v(TAG, "jdoe: dOptional: " + optionalObj);
    MediaConstraints rtcConstraints = new MediaConstraints();

    String key;
    String value;
    if (dMandatory != null) {

      Iterator<String> mandatoryIter = dMandatory.keys();
      while (mandatoryIter.hasNext()) {
        key = mandatoryIter.next();
        // Only Boolean.TRUE takes this branch; false falls through to getString, which also gives
        // "false".
        if (dMandatory.get(key).equals(Boolean.TRUE)) {
          value = dMandatory.getBoolean(key) ? "true" : "false";
        } else {
          value = dMandatory.getString(key);
        }

        rtcConstraints.mandatory.add(new MediaConstraints.KeyValuePair(key, value));
      }
    }
    if (optionalObj != null) {
      Iterator<String> optionalIter = optionalObj.keys();
      while (optionalIter.hasNext()) {
        key = optionalIter.next();
        if (optionalObj.get(key).equals(Boolean.TRUE)) {
          value = optionalObj.getBoolean(key) ? "true" : "false";
        } else {
          value = optionalObj.getString(key);
        }
        rtcConstraints.optional.add(new MediaConstraints.KeyValuePair(key, value));
      }
    }
    Log.v(TAG, "jdoe: xConstraints: " + rtcConstraints);
    return rtcConstraints;
  }

  private boolean isVideoCallEnabled() {
    return peerConnectionParameters.videoCallEnabled;
  }

  private int lookupStreamIdByPosition(int position) {
    return -1;
  }

  private int lookupSurfaceViewRenderer(int position) {
    return -1;
  }

  private void releaseSurfaceViewRenderer(int position) {}

  private void useSurfaceViewRendererByPosition(int streamId, int position) {
    surfaceViewRenderers[position].setVisibility(View.VISIBLE);
  }

  /**
   * Runs on the UI thread. The track keeps its single proxy sink, so placing it at a position only
   * points that proxy at the renderer there, and the renderer it showed in before stops getting
   * its frames. Ids that are unknown or belong to audio tracks are ignored; position must lie
   * within 0 to VIDEO_NUMBER - 1.
   */
  private void updateTrackToPosition(final int trackId, final int position) {
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.v(TAG, "jdoe: position::" + position + " trackId::" + trackId);
        SourceTrackSinkTuple tuple = rtcSourceTrackSinkTuples.get(trackId);
        if (tuple == null || !(tuple.mediaStreamTrack instanceof VideoTrack)) {
          return;
        }
        VideoTrack videoTrack = (VideoTrack) tuple.mediaStreamTrack;
        // The track is enabled each time it is placed, undoing an earlier disable.
        videoTrack.setEnabled(true);
        Log.v(TAG, "jdoe: setTarget: " + position);
        tuple.proxyVideoSink.setTarget(surfaceViewRenderers[position]);
        surfaceViewRenderers[position].setVisibility(View.VISIBLE);
      }
    });
  }

  private void updateVideoViewToPosition(final int streamId, final int position) {
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.v(TAG, "jdoe: position::" + position + " streamId::" + streamId);
        VideoTrack videoTrack = rtcMediaStreams.get(streamId).videoTracks.get(0);
        SurfaceViewRenderer videoView = surfaceViewRenderers[position];
        surfaceViewRenderers[position].setVisibility(View.VISIBLE);
        videoTrack.setEnabled(true);
        videoTrack.addSink(videoView);
      }
    });
  }

  /**
   * Arguments: position and {"x", "y", "width", "height"} in percent of the parent. The new
   * position is stored on handler's thread and the layout request that applies it is made on the
   * UI thread.
   */
  void setFrameLayout(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          final int position = args.getInt(0);
          final JSONObject data = args.getJSONObject(1);
          Log.v(TAG, "jdoe: setFrameLayout: " + position);
          if (percentFrameLayouts[position] != null) {
            percentFrameLayouts[position].setPosition(data.getInt("x"), data.getInt("y"),
                data.getInt("width"), data.getInt("height"));
          }
          cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              percentFrameLayouts[position].requestLayout();
            }
          });
        } catch (JSONException e) {
          System.out.println("setFrameLayout failed");
          e.printStackTrace();
        }
      }
    });
  }

    /**
     * Arguments: position, zoom times ten as an integer, and a boolean. The view is scaled about
     * its centre by placing it with negative offsets. Example: 20 gives zoom 2.0 and offset -(2.0
     * - 1) / 2 * 100 = -50, so setPosition(-50, -50, 200, 200); 10 gives (0, 0, 100, 100); 15
     * gives (-25, -25, 150, 150).
     */
    void setShareScreen(final CordovaArgs args, final CallbackContext callbackContext) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final int position = args.getInt(0);
                    // Held as a float so the division by 10 keeps fractions: 15 gives 1.5 rather
                    // than 1.
                    final float zoomNumber = args.getInt(1);
                    args.getBoolean(2);

                    Log.v(TAG, "rroe: setShareScreen: " +position);
                    Log.v(TAG, "rroe:: zoomNuber"+zoomNumber);
                    if (surfaceViewRenderers[position] != null) {
                        float zoom  = zoomNumber / 10 ;
                        final float xPercentage = -(zoom - 1)/2 *100;
                        Log.v(TAG, "rroe :: zoomNuber"+zoom);
                        Log.v(TAG,  "rroe:: xPercent"+xPercentage);
                        percentFrameLayouts[position].setPosition((int) xPercentage, (int) xPercentage , (int) (100* zoom), (int)(100 *zoom));
                    }
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            percentFrameLayouts[position].requestLayout();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Arguments: position, a distance in pixels and the axis "x" or "y". The distance replaces the
     * renderer's current translation on that axis rather than adding to it; any other axis string
     * changes nothing but still requests a layout.
     */
    void setShareScreenPath(final CordovaArgs args,final CallbackContext callbackContext) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG,   "mpoe::setShareScreen");
                try {
                    final int position = args.getInt(0);
                    final  int distance = args.getInt(1);
                    final String axis =  args.getString(2);
                    Log.v(TAG, "setShareScreenPath: position: "+ position);
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (surfaceViewRenderers[position] != null) {
                                Log.v(TAG, "mpoe::setShareScreen" + axis);
                                if(axis.equals("y"))
                                {  Log.v(TAG, "mpoe::distance" + distance);
                                    surfaceViewRenderers[position].setTranslationY(distance);
                                }
                                if(axis.equals("x"))
                                {  Log.v(TAG, "mpoe::distance" + distance);
                                    surfaceViewRenderers[position].setTranslationX(distance);
                                }

                            }
                            percentFrameLayouts[position].requestLayout();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


  private void createDefaultMediaConstraints() {
    // Create video constraints if video call is enabled.
    if (isVideoCallEnabled()) {
      videoWidth = peerConnectionParameters.videoWidth;
      videoHeight = peerConnectionParameters.videoHeight;
      videoFps = peerConnectionParameters.videoFps;

      // If video resolution is not specified, default to HD.
      if (videoWidth == 0 || videoHeight == 0) {
        videoWidth = HD_VIDEO_WIDTH;
        videoHeight = HD_VIDEO_HEIGHT;
      }

      // If fps is not specified, default to 30.
      if (videoFps == 0) {
        videoFps = 30;
      }
      Logging.d(TAG, "Capturing format: " + videoWidth + "x" + videoHeight + "@" + videoFps);
    }

    // Create audio constraints.
    audioConstraints = new MediaConstraints();
    if (!peerConnectionParameters.audioProcessing) {
      Log.d(TAG, "Disabling audio processing");
      audioConstraints.mandatory.add(
          new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
      audioConstraints.mandatory.add(
          new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
      audioConstraints.mandatory.add(
          new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "false"));
      audioConstraints.mandatory.add(
          new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
    }

    // Create SDP constraints.
    sdpMediaConstraints = new MediaConstraints();
    sdpMediaConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
        "OfferToReceiveVideo", Boolean.toString(isVideoCallEnabled())));
  }



  /**
   * Shared by rtcPeerConnectionNew and rtcPeerConnectionUpdateIce so both build the same settings
   * around the given ICE servers. DTLS-SRTP is off only in loopback mode, TCP candidates are not
   * gathered, all media is bundled on one transport with RTCP muxed, and Unified Plan gives each
   * track its own m-line section.
   */
  private PeerConnection.RTCConfiguration rtcConfiguration(List<PeerConnection.IceServer> iceServers) {
    PeerConnection.RTCConfiguration pcConfig = new PeerConnection.RTCConfiguration(iceServers);
    pcConfig.enableDtlsSrtp = !peerConnectionParameters.loopback;
    pcConfig.tcpCandidatePolicy = TcpCandidatePolicy.DISABLED;
    pcConfig.bundlePolicy = BundlePolicy.MAXBUNDLE;
    pcConfig.rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    pcConfig.continualGatheringPolicy = ContinualGatheringPolicy.GATHER_CONTINUALLY;
    pcConfig.keyType = KeyType.ECDSA;
    pcConfig.enableCpuOveruseDetection = peerConnectionParameters.enableCpuOveruseDetection;
    pcConfig.sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    return pcConfig;
  }

  /**
   * Arguments: the connection id and an optional {"iceServers": [...]} object. The CallbackContext
   * of this call is kept by PeerConnectionCallback for the connection's lifetime, so every later
   * connection event, and each data channel the remote side opens, arrives on this one JavaScript
   * callback. No result is sent at creation, and reusing an id replaces the map entry.
   */
  void rtcPeerConnectionNew(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          // grab the (optional) config
          Log.v(TAG, "jdoe: rtcPeerConnectionNew: id=" + args.getInt(0));
          Integer peerConnectionId = args.getInt(0);
          List<PeerConnection.IceServer> iceServers = new ArrayList<>();
          if (!args.isNull(1)) {
            iceServers = iceServersFromArg(args.getJSONObject(1));
          }
          Log.v(TAG, "jdoe: rtcPeerConnectionNew: iceServers=" + iceServers);
          PeerConnection.RTCConfiguration pcConfig = rtcConfiguration(iceServers);
          PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(pcConfig,
              new PeerConnectionCallback(callbackContext));
          // Stored under the id JavaScript chose; later actions find the connection only through
          // it.
          rtcPeerConnections.put(peerConnectionId, peerConnection);

        } catch (JSONException e) {
          Log.v(TAG, "jdoe: rtcPeerConnectionNew: Failed");
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: the connection id and optional constraints. The offer comes back once through
   * SdpObserverImpl.onCreateSuccess, which applies the codec preference first, so JavaScript
   * receives the rewritten SDP rather than the one WebRTC produced.
   */
  void rtcPeerConnectionCreateOffer(final CordovaArgs args, final CallbackContext callbackContext) {

    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          PeerConnection peerConnection = rtcPeerConnections.get(args.getInt(0));
          MediaConstraints pcConstraints = new MediaConstraints();
          if (!args.isNull(1)) {
            pcConstraints = constraintsFromArg(args.getJSONObject(1));
          }

          Log.v(TAG, "jdoe: createOffer: " + args);
          Log.v(TAG, "jdoe: createOffer pc: " + peerConnection);
          SdpObserverImpl sdpObserverImpl = new SdpObserverImpl(callbackContext);
          peerConnection.createOffer(sdpObserverImpl, pcConstraints);

        } catch (JSONException e) {
          e.printStackTrace();
          callbackContext.error(e.getMessage());
        }
      }
    });
  }

  /**
   * Same flow as the offer: one result through SdpObserverImpl, with the codec preference applied
   * to the answer before it is sent.
   */
  void rtcPeerConnectionCreateAnswer(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          PeerConnection peerConnection = rtcPeerConnections.get(args.getInt(0));
          MediaConstraints pcConstraints = new MediaConstraints();
          if (!args.isNull(1)) {
            pcConstraints = constraintsFromArg(args.getJSONObject(1));
          }
          Log.v(TAG, "jdoe: createAnswer: " + args);
          peerConnection.createAnswer(new SdpObserverImpl(callbackContext), pcConstraints);

        } catch (JSONException e) {
          e.printStackTrace();
          callbackContext.error(e.getMessage());
        }
      }
    });
  }

  /**
   * Arguments: the connection id and {"sdpMid", "candidate", "sdpMLineIndex"}, all three required.
   * No result is sent either way.
   */
  void rtcPeerConnectionAddIceCandidate(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          PeerConnection peerConnection = rtcPeerConnections.get(args.getInt(0));
          JSONObject candidateInit = args.getJSONObject(1);
          String sdpMid = candidateInit.getString("sdpMid");
          String sdp = candidateInit.getString("candidate");
          int sdpMLineIndex = candidateInit.getInt("sdpMLineIndex");

          IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);

          peerConnection.addIceCandidate(candidate);
          Log.v(TAG, "jdoe: addIceCandidate");

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: the connection id, an ICE server object as for rtcPeerConnectionNew, and
   * constraints. The new server list reaches the running connection through setConfiguration.
   */
  void rtcPeerConnectionUpdateIce(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {

          PeerConnection peerConnection = rtcPeerConnections.get(args.getInt(0));
          // The other settings stay as rtcPeerConnectionNew gave them; WebRTC refuses a change of
          // bundle or rtcp-mux policy.
          peerConnection.setConfiguration(rtcConfiguration(iceServersFromArg(args.getJSONObject(1))));
          constraintsFromArg(args.getJSONObject(2));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }


  /**
   * Arguments: connection id, a channel id picked by JavaScript, the label and an init dictionary.
   * Keys follow the browser names, with "maxRetransmitTime" filling maxRetransmitTimeMs; absent
   * keys keep the Init defaults. The channel's state changes and messages come back on this call's
   * callback, not on the connection's.
   */
  void rtcPeerConnectionCreateDataChannel(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {

          PeerConnection peerConnection = rtcPeerConnections.get(args.getInt(0));
          Integer dataChannelId = args.getInt(1);
          String label = args.getString(2);
          JSONObject dict = args.getJSONObject(3);

          DataChannel.Init init = new DataChannel.Init();

          if (dict.has("ordered")) {
            init.ordered = dict.getBoolean("ordered");
          }
          if (dict.has("maxRetransmitTime")) {
            init.maxRetransmitTimeMs = dict.getInt("maxRetransmitTime");
          }
          if (dict.has("maxRetransmits")) {
            init.maxRetransmits = dict.getInt("maxRetransmits");
          }
          if (dict.has("negotiated")) {
            init.negotiated = dict.getBoolean("negotiated");
          }
          if (dict.has("id")) {
            init.id = dict.getInt("id");
          }
          if (dict.has("protocol")) {
            init.protocol = dict.getString("protocol");
          }
          DataChannel dataChannel = peerConnection.createDataChannel(label, init);
          dataChannel.registerObserver(new DataChannelCallback(dataChannel, callbackContext));

          // The JavaScript id shares key space with the ids onDataChannel generates for remote
          // channels, which continue from the highest key in use.
          rtcDataChannels.put(dataChannelId, dataChannel);

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: the connection id and {"type", "sdp"}. The SDP is applied as given, since the codec
   * preference was already applied when the offer or answer was created. One OK or ERROR result
   * ends the call.
   */
  void rtcPeerConnectionSetLocalDescription(final CordovaArgs args, final CallbackContext callbackContext) {

    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          PeerConnection peerConnection = rtcPeerConnections.get(args.getInt(0));
          JSONObject jsepSessionDescription = args.getJSONObject(1);
          // toUpperCase maps "offer" to OFFER. An unknown type makes valueOf throw
          // IllegalArgumentException, which is answered with ERROR like a missing field.
          SessionDescription sdp = new SessionDescription(
              SessionDescription.Type.valueOf(jsepSessionDescription.getString("type").toUpperCase()),
              jsepSessionDescription.getString("sdp"));
          Log.v(TAG, "jdoe: setLocalDescription" + jsepSessionDescription.getString("sdp"));
          peerConnection.setLocalDescription(new SdpObserverImpl(callbackContext), sdp);

        } catch (Exception e) {
          e.printStackTrace();
          callbackContext.error(e.getMessage());
        }
      }
    });
  }

  /**
   * Arguments as for rtcPeerConnectionSetLocalDescription, but the remote SDP is rewritten before
   * it is applied: ISAC moved first when preferred, the configured video codec moved first for
   * video calls, and the Opus start bitrate added when positive. Example: with the initialize
   * defaults, H264 payload types are moved first and maxaveragebitrate=300000 is put on Opus's
   * fmtp line.
   */
  void rtcPeerConnectionSetRemoteDescription(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          PeerConnection peerConnection = rtcPeerConnections.get(args.getInt(0));
          JSONObject jsepSessionDescription = args.getJSONObject(1);
          String sdpDescription = jsepSessionDescription.getString("sdp");
          if (preferIsac) {
            sdpDescription = preferCodec(sdpDescription, AUDIO_CODEC_ISAC, true);
          }
          if (isVideoCallEnabled()) {
            sdpDescription = preferCodec(sdpDescription, getSdpVideoCodecName(peerConnectionParameters), false);
          }
          if (peerConnectionParameters.audioStartBitrate > 0) {
            sdpDescription = setStartBitrate(
                AUDIO_CODEC_OPUS, false, sdpDescription,
                peerConnectionParameters.audioStartBitrate);
          }
          SessionDescription sdp = new SessionDescription(
              SessionDescription.Type.valueOf(jsepSessionDescription.getString("type").toUpperCase()),
              sdpDescription);
          Log.v(TAG, "jdoe: setRemoteDescription" + sdpDescription);
          peerConnection.setRemoteDescription(new SdpObserverImpl(callbackContext), sdp);

        } catch (Exception e) {
          // Exception is caught here rather than JSONException, so an unknown description type is
          // also answered with ERROR.
          e.printStackTrace();
          callbackContext.error(e.getMessage());
        }
      }
    });
  }


  /**
   * Arguments: connection id and a track id from getUserMedia or onAddTrack. The track is added
   * with no stream ids passed, and no result is sent.
   */
  void rtcPeerConnectionAddTrack(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          Integer peerConnectionId = args.getInt(0);
          Integer trackId = args.getInt(1);
          Log.v(TAG, "jdoe: rtcPeerConnectionAddTrack " + trackId);
          PeerConnection peerConnection = rtcPeerConnections.get(peerConnectionId);
          peerConnection.addTrack(rtcSourceTrackSinkTuples.get(trackId).mediaStreamTrack);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: the connection id. An unknown id does nothing; otherwise the connection is disposed
   * and its id removed, so later actions with that id find nothing. No result is sent.
   */
  void rtcPeerConnectionClose(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          int peerConnectionId = args.getInt(0);
          PeerConnection peerConnection = rtcPeerConnections.get(peerConnectionId);
          if (peerConnection != null) {
            Log.v(TAG, "Closing PeerConnection:" + peerConnection);
            peerConnection.dispose();
            rtcPeerConnections.remove(peerConnectionId);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }



  /**
   * Arguments: the connection id. Uses the callback-based legacy stats API with no track selector,
   * so reports for the whole connection come back. The result is one OK array of {"reportId",
   * "type", "timestamp", "values"}, where values maps each stat name to its string value, for
   * example {"bytesSent": "1234"}.
   */
  void rtcPeerConnectionGetStats(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          int peerConnectionId = args.getInt(0);
          PeerConnection peerConnection = rtcPeerConnections.get(peerConnectionId);
          peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
              // Runs on a WebRTC thread once the reports are ready, not on handler's.
              try {
                JSONArray stats = new JSONArray();
                for (StatsReport report : reports) {
                  JSONObject reportJSON = new JSONObject();
                  JSONObject values = new JSONObject();
                  for (Value value : report.values) {
                    values.put(value.name, value.value);
                  }
                  reportJSON.put("reportId", report.id);
                  reportJSON.put("type", report.type);
                  reportJSON.put("timestamp", report.timestamp);
                  reportJSON.put("values", values);
                  stats.put(reportJSON);
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, stats);
                callbackContext.sendPluginResult(result);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }, null);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: track id and position; audio tracks are ignored. On the first call the inflated
   * video layout is added to the WebView's root view and the WebView is made transparent, so the
   * video views beneath it show through; then the track is placed at the position.
   */
  void addVideoTrackSrc(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          final int trackId = args.getInt(0);
          final int position = args.getInt(1);
          Log.v(TAG, "jdoe: addVideoTrackSrc: " + trackId + " position:" + position);
          if (!(rtcSourceTrackSinkTuples.get(trackId).mediaStreamTrack instanceof VideoTrack)) {
            return;
          }
          cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The parent check makes the attach happen once; cleanupInternal does not detach the
              // layout, so later pages reuse it.
              if (rootLayout.getParent() == null) {
                // addView appends rootLayout as the last child, on top; bringing child 0, which
                // was already there when the parent had children, to the front puts the video
                // layer back underneath it.
                ViewGroup parent = (ViewGroup) webView.getView().getRootView();
                parent.addView(rootLayout);
                parent.getChildAt(0).bringToFront();
                parent.requestLayout();
                webView.getView().setBackgroundColor(Color.TRANSPARENT);
              }
              // Already on the UI thread here, so the runnable it passes to runOnUiThread runs at
              // once.
              updateTrackToPosition(trackId, position);
            }
          });
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: track id and position. The renderer at position is hidden even when the id is
   * unknown. For a known track the capturer is stopped before its source and helper are disposed,
   * the proxy sink is taken off the track before the track is let go, and the entry is removed;
   * the id is not given out again.
   */
  void removeTrackSrc(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          Log.v(TAG, "jdoe: dispose all track resources");
          int trackId = args.getInt(0);
          final int position = args.getInt(1);
          SourceTrackSinkTuple tuple = rtcSourceTrackSinkTuples.get(trackId);
          cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              surfaceViewRenderers[position].setVisibility(View.GONE);
            }
          });
          if (tuple == null) {
            Log.v(TAG, "No such track");
            return;
          }
          // A local track, one with a capturer or an audio source here, is disposed below; a remote
          // one belongs to its receiver.
          boolean local = tuple.videoCapturer != null || tuple.audioSource != null;
          if (tuple.videoCapturer != null) {
            try {
              tuple.videoCapturer.stopCapture();
            } catch (InterruptedException e) {
              throw new RuntimeException(e);
            }
            tuple.videoCapturer.dispose();
            tuple.videoCapturer = null;
          }
          if (tuple.videoSource != null) {
            tuple.videoSource.dispose();
            tuple.videoSource = null;
          }
          if (tuple.surfaceTextureHelper != null) {
            tuple.surfaceTextureHelper.dispose();
            tuple.surfaceTextureHelper = null;
          }

          if (tuple.audioSource != null) {
            tuple.audioSource.dispose();
            tuple.audioSource = null;
          }
          if (tuple.mediaStreamTrack != null) {
            // The cast holds because proxies exist only on video tuples.
            if (tuple.proxyVideoSink != null) {
              ((VideoTrack) tuple.mediaStreamTrack).removeSink(tuple.proxyVideoSink);
            }
            if (local) {
              tuple.mediaStreamTrack.dispose();
            }
            tuple.mediaStreamTrack = null;
          }

          if (tuple.proxyVideoSink != null) {
            tuple.proxyVideoSink.setTarget(null);
            tuple.proxyVideoSink = null;
          }
          rtcSourceTrackSinkTuples.remove(trackId);
          Log.v(TAG, "jdoe: done with track removal");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: track id. Only camera capturers can switch, and the call passes no completion
   * handler, so JavaScript gets no result.
   */
  void switchCamera(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          Log.v(TAG, "jdoe: switchCamera");
          int trackId = args.getInt(0);
          SourceTrackSinkTuple tuple = rtcSourceTrackSinkTuples.get(trackId);
          VideoCapturer videoCapturer = tuple.videoCapturer;
          if (videoCapturer instanceof CameraVideoCapturer) {
            if (!isVideoCallEnabled()) {
              Log.e(TAG, "jdoe: Failed to switch camera");
              return;
            }
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
            // Switches the capturer to its next camera device.
            cameraVideoCapturer.switchCamera(null);
          } else {
            Log.d(TAG, "Will not switch camera, video caputurer is not a camera");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: track id and position; the move itself happens in updateTrackToPosition on the UI
   * thread.
   */
  void setVideoTrackPosition(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          final int trackId = args.getInt(0);
          final int position = args.getInt(1);
          Log.v(TAG, "jdoe: update track: " + trackId + " to postion: " + position);
          updateTrackToPosition(trackId, position);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

  }

  /**
   * Arguments: position and a scale code: 0 fit, 1 fill, 2 balanced; any other code leaves the
   * scaling as it was. Fill is what each renderer starts with.
   */
  void setVideoSinkScaleType(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          final int position = args.getInt(0);
          final int scale = args.getInt(1);
          Log.v(TAG, "jdoe: setVideoSinkScaleType: " + position + " scalingType: " + scale);
          cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (scale == 0) {
                surfaceViewRenderers[position].setScalingType(ScalingType.SCALE_ASPECT_FIT);
              } else if (scale == 1) {
                surfaceViewRenderers[position].setScalingType(ScalingType.SCALE_ASPECT_FILL);
              } else if (scale == 2) {
                surfaceViewRenderers[position].setScalingType(ScalingType.SCALE_ASPECT_BALANCED);
              }
            }
          });

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: position and a flag. GONE, unlike INVISIBLE, also gives up the view's space in
   * layout.
   */
  void setVideoSinkVisibility(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          final int position = args.getInt(0);
          final boolean visible = args.getBoolean(1);
          cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Log.v(TAG, "jdoe: setVideoSinkVisibility: " + position + " visible: " + visible);
              if (visible) {
                surfaceViewRenderers[position].setVisibility(View.VISIBLE);
              } else {
                surfaceViewRenderers[position].setVisibility(View.GONE);
              }
            }
          });

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  private boolean captureToTexture() {
    return true;
  }

  /**
   * The Camera2 API is chosen whenever the device supports it.
   */
  private boolean useCamera2() {
    return Camera2Enumerator.isSupported(appContext);
  }

  /**
   * Front-facing cameras are tried first, then all others; a device whose capturer cannot be
   * created is skipped. Example: devices "0" (back) and "1" (front) give a capturer for "1".
   * Returns null when none can be opened.
   */
  private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
    final String[] deviceNames = enumerator.getDeviceNames();

    // First, try to find front facing camera
    Logging.d(TAG, "Looking for front facing cameras.");
    for (String deviceName : deviceNames) {
      if (enumerator.isFrontFacing(deviceName)) {
        Logging.d(TAG, "Creating front facing camera capturer.");
        VideoCapturer videoCapturer =
            enumerator.createCapturer(deviceName, null /* eventsHandler */);

        if (videoCapturer != null) {
          return videoCapturer;
        }
      }
    }

    // Front facing camera not found, try something else
    Logging.d(TAG, "Looking for other cameras.");
    for (String deviceName : deviceNames) {
      if (!enumerator.isFrontFacing(deviceName)) {
        Logging.d(TAG, "Creating other camera capturer.");
        VideoCapturer videoCapturer =
            enumerator.createCapturer(deviceName, null /* eventsHandler */);

        if (videoCapturer != null) {
          return videoCapturer;
        }
      }
    }

    return null;
  }

  @TargetApi(21)
  private void startScreenCapture() {}

  /**
   * Wraps the stored projection permission result; if the projection stops, that is passed to
   * reportError.
   */
  @TargetApi(21)
  private VideoCapturer createScreenCapturer() {
    return new ScreenCapturerAndroid(
        mediaProjectionPermissionResultData, new MediaProjection.Callback() {
          @Override
          public void onStop() {
            reportError("User revoked permission to capture the screen.");
          }
        });
  }

  void switchVideoScaling(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          int position = args.getInt(0);
          ScalingType scalingType = ScalingType.SCALE_ASPECT_FILL;
          final SurfaceViewRenderer renderer = surfaceViewRenderers[position];
          cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (renderer != null) {
                renderer.setScalingType(scalingType);
              }
            }
          });

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: an object of parameter overrides keyed by field name; unknown keys are skipped. The
   * factory is built afterwards even when parsing fails, so the defaults from initialize then
   * apply. Because actions run in order on handler, calls issued after this one find the factory
   * in place.
   */
  void initDefaultSettings(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          Log.v(TAG, "jdoe: intDefaultSettings : " + args);
          JSONObject config = args.getJSONObject(0);
          if (config != null) {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
              String key = keys.next();
              switch (key) {
                case "videoCallEnabled":
                  peerConnectionParameters.videoCallEnabled = config.getBoolean(key);
                  break;
                case "loopback":
                  peerConnectionParameters.loopback = config.getBoolean(key);
                  break;
                case "tracing":
                  peerConnectionParameters.tracing = config.getBoolean(key);
                  break;
                case "videoWidth":
                  peerConnectionParameters.videoWidth = config.getInt(key);
                  break;
                case "videoHeight":
                  peerConnectionParameters.videoHeight = config.getInt(key);
                  break;
                case "videoFps":
                  peerConnectionParameters.videoFps = config.getInt(key);
                  break;
                case "videoMaxBitrate":
                  peerConnectionParameters.videoMaxBitrate = config.getInt(key);
                  break;
                case "videoCodec":
                  peerConnectionParameters.videoCodec = config.getString(key);
                  break;
                case "videoCodecHwAcceleration":
                  peerConnectionParameters.videoCodecHwAcceleration = config.getBoolean(key);
                  break;
                case "videoFlexfecEnabled":
                  peerConnectionParameters.videoFlexfecEnabled = config.getBoolean(key);
                  break;
                case "audioStartBitrate":
                  peerConnectionParameters.audioStartBitrate = config.getInt(key);
                  break;
                case "audioCodec":
                  peerConnectionParameters.audioCodec = config.getString(key);
                  break;
                case "audioProcessing":
                  peerConnectionParameters.audioProcessing = config.getBoolean(key);
                  break;
                case "aecDump":
                  peerConnectionParameters.aecDump = config.getBoolean(key);
                  break;
                case "saveInputAudioToFile":
                  peerConnectionParameters.saveInputAudioToFile = config.getBoolean(key);
                  break;
                case "useOpenSLES":
                  peerConnectionParameters.useOpenSLES = config.getBoolean(key);
                  break;
                case "disableBuiltInAEC":
                  peerConnectionParameters.disableBuiltInAEC = config.getBoolean(key);
                  break;
                case "disableBuiltInAGC":
                  peerConnectionParameters.disableBuiltInAGC = config.getBoolean(key);
                  break;
                case "disableBuiltInNS":
                  peerConnectionParameters.disableBuiltInNS = config.getBoolean(key);
                  break;
                case "disableWebRtcAGCAndHPF":
                  peerConnectionParameters.disableWebRtcAGCAndHPF = config.getBoolean(key);
                  break;
                case "enableRtcEventLog":
                  peerConnectionParameters.enableRtcEventLog = config.getBoolean(key);
                  break;
                case "useLegacyAudioDevice":
                  peerConnectionParameters.useLegacyAudioDevice = config.getBoolean(key);
                  break;
                case "enableCpuOveruseDetection":
                  peerConnectionParameters.enableCpuOveruseDetection = config.getBoolean(key);
                  break;
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // A mask of 0 ignores no network adapter types.
        if (peerConnectionParameters.loopback) {
          options.networkIgnoreMask = 0;
        }
        // A later call builds a new factory and replaces the field.
        peerConnectionFactory = createPeerConnectionFactory(options);
      }
    });

  }

  /**
   * Arguments: track id and flag. Works for local and remote audio tracks alike, since both live
   * in the same map; setEnabled is done on the UI thread.
   */
  void setAudioEnabled(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          final int trackId = args.getInt(0);
          final boolean enabled = args.getBoolean(1);
          final AudioTrack audioTrack =
              (AudioTrack) rtcSourceTrackSinkTuples.get(trackId).mediaStreamTrack;
          cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Log.v(TAG, "jdoe: setAudioEnabled: " + trackId + " enabled: " + enabled);
              audioTrack.setEnabled(enabled);
            }
          });
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: a codec name. Applied the next time SDP is created or set, through preferCodec; the
   * encoder factory's H264 High choice stays as it was when the factory was built. Example: "VP9"
   * moves the VP9 payload types to the front of the video m-line.
   */
  void setPreferVideoCodec(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          String codec = args.getString(0);
          Log.v(TAG, "jdoe: setPreferVideoCodec: " + codec);
          peerConnectionParameters.videoCodec = codec;
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });


  }

  /**
   * Arguments: connection id and a bitrate value. The last sender whose track kind is "video" is
   * used, and every encoding gets the same cap, with 0 removing the cap. Nothing changes when
   * there is no video sender or its parameters have no encodings yet. No result is sent.
   */
  void rtcSetVideoBandwidth(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          PeerConnection peerConnection = rtcPeerConnections.get(args.getInt(0));
          int maxBitrateKbps = args.getInt(1) * BPS_IN_KBPS;

          if (peerConnection == null) {
            return;
          }

          RtpSender localVideoSender = null;
          Log.d(TAG, "Requested max video bitrate: " + maxBitrateKbps);
          for (RtpSender sender : peerConnection.getSenders()) {
            if (sender.track() != null) {
              String trackType = sender.track().kind();
              if (trackType.equals(VIDEO_TRACK_TYPE)) {
                Log.d(TAG, "Found video sender.");
                localVideoSender = sender;
              }
            }
          }

          if (localVideoSender == null) {
            Log.w(TAG, "Sender is not ready.");
            return;
          }

          RtpParameters parameters = localVideoSender.getParameters();
          if (parameters.encodings.size() == 0) {
            Log.w(TAG, "RtpParameters are not ready.");
            return;
          }

          for (RtpParameters.Encoding encoding : parameters.encodings) {
            // Null value means no limit.
            encoding.maxBitrateBps = (maxBitrateKbps == 0) ? null : maxBitrateKbps * BPS_IN_KBPS;
          }
          if (!localVideoSender.setParameters(parameters)) {
            Log.e(TAG, "RtpSender.setParameters failed.");
          }
          Log.d(TAG, "Configured max video bitrate to: " + maxBitrateKbps);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  void setAudioProcess(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          peerConnectionParameters.audioProcessing = args.getBoolean(0);
          Log.v(TAG, "jdoe: setAudioProcess: " + peerConnectionParameters.audioProcessing);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Reached through the action name "setHardwareAudioEnabled". Example: false stores audioProcess
   * true and sets all five flags below to true; true sets them all to false. They are read only
   * when the factory is built, so they take effect at the next initDefaultSettings.
   */
  void setHardwareAudioProcess(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          audioProcess = !args.getBoolean(0);
          peerConnectionParameters.disableBuiltInAEC = audioProcess;
          peerConnectionParameters.disableBuiltInAGC = audioProcess;
          peerConnectionParameters.disableBuiltInNS = audioProcess;
          peerConnectionParameters.disableWebRtcAGCAndHPF = audioProcess;
          peerConnectionParameters.useLegacyAudioDevice = audioProcess;
          Log.v(TAG, "jdoe: setHardwareAudioProcess: " + audioProcess);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  void setCaptureToTexture(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          captureToTexture = args.getBoolean(0);
          Log.v(TAG, "jdoe: captureToTexture: " + captureToTexture);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Arguments: {"video": true or constraints, "audio": true or constraints}; a key set to false
   * creates nothing. Video is created before audio, so it gets the lower id. Example: a first
   * {"video": true, "audio": true} answers {"id": 1, "audioTracks": {"trackId": 2, "kind":
   * "audio", "enabled": true, "muted": false}, "videoTracks": {"trackId": 1, "kind": "video",
   * ...}}; a missing or failed track leaves its object empty.
   */
  void getUserMedia(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          JSONObject dConstraints = args.getJSONObject(0);

          Log.v(TAG, "jdoe: dConstraint: " + dConstraints);
          // Every local stream gets the same "webrtc" label; the plugin tells them apart by stream
          // id.
          MediaStream stream = peerConnectionFactory.createLocalMediaStream("webrtc");
          MediaConstraints xConstraints;

          int videoTrackId = 0;

          if (dConstraints.has("video")) {
            xConstraints = new MediaConstraints();

            JSONObject videoConstraints = dConstraints.optJSONObject("video");

            // optJSONObject returns null for a boolean, so true takes this branch with empty
            // constraints.
            if (videoConstraints == null && dConstraints.optBoolean("video")) {
              videoTrackId = createVideoTrack(stream, xConstraints);
            } else if (videoConstraints != null) {
              xConstraints = constraintsFromArg(videoConstraints);
              Log.v(TAG, "jdoe: dConstraint111: " + xConstraints);
              videoTrackId = createVideoTrack(stream, xConstraints);
            }
          }

          int audioTrackId = 0;
          if (dConstraints.has("audio")) {
            xConstraints = new MediaConstraints();

            JSONObject audioConstraints = dConstraints.optJSONObject("audio");

            if (audioConstraints == null && dConstraints.optBoolean("audio")) {
              audioTrackId = createAudioTrack(stream, xConstraints);
            } else if (audioConstraints != null) {
              xConstraints = constraintsFromArg(audioConstraints);
              audioTrackId = createAudioTrack(stream, xConstraints);
            }
          }

          // The stream is registered after the tracks, under a new stream id.
          rtcMediaStreams.put(++latestMediaStreamId, stream);
          Log.v(TAG, "jdoe: getUserMedia: " + latestMediaStreamId);

          JSONObject v = new JSONObject();
          if (videoTrackId != 0) {
            v.put("trackId", videoTrackId);
            v.put("kind", rtcSourceTrackSinkTuples.get(videoTrackId).mediaStreamTrack.kind());
            v.put("enabled", true);
            v.put("muted", false);
          }
          JSONObject a = new JSONObject();
          if (audioTrackId != 0) {
            a.put("trackId", audioTrackId);
            a.put("kind", rtcSourceTrackSinkTuples.get(audioTrackId).mediaStreamTrack.kind());
            a.put("enabled", true);
            a.put("muted", false);
          }

          JSONObject s = new JSONObject();
          s.put("id", latestMediaStreamId);
          s.put("audioTracks", a);
          s.put("videoTracks", v);

          // One OK result ends the call.
          callbackContext.success(s);


        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Steps follow the capturer's setup order: create the capturer, give it its own
   * SurfaceTextureHelper thread on the shared EGL context, initialize it with the new source's
   * observer, start capture, then wrap the source in a track. When no capturer is available 0 is
   * returned and nothing else is created.
   */
  int createVideoTrack(final MediaStream stream, final MediaConstraints xConstraints) {
    Log.v(TAG, "jdoe: Camera constraints: " + xConstraints);
    // Only mandatory pairs are read. The values overwrite the fields videoWidth, videoHeight and
    // videoFps, so they carry over to later capturers that don't set them. Integer.parseInt throws
    // NumberFormatException on a value such as "640.5", and the JSONException handler in
    // getUserMedia does not catch it.
    for (MediaConstraints.KeyValuePair keyVal : xConstraints.mandatory) {
      if (keyVal.getKey().equals("maxWidth")) {
        videoWidth = Integer.parseInt(keyVal.getValue());
      } else if (keyVal.getKey().equals("maxHeight")) {
        videoHeight = Integer.parseInt(keyVal.getValue());
      } else if (keyVal.getKey().equals("maxFrameRate")) {
        videoFps = Integer.parseInt(keyVal.getValue());
      }
    }
    VideoCapturer videoCapturer = createVideoCapturer();
    // No capturer available: report no track
    if (videoCapturer == null) {
      return 0;
    }

    SurfaceTextureHelper surfaceTextureHelper =
        SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());

    VideoSource videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
    videoCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
    Log.v(TAG, "jdoe: sartCapture: " + videoWidth + "x" + videoHeight + "@" + videoFps);

    videoCapturer.startCapture(videoWidth, videoHeight, videoFps);

    VideoTrack localVideoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);

    int trackId;
    // Id allocation and the insert happen together under the map's lock.
    synchronized (rtcSourceTrackSinkTuples) {
      trackId = ++latestMediaStreamTrackId;
      rtcSourceTrackSinkTuples.put(trackId, new SourceTrackSinkTuple(
          videoCapturer, videoSource, surfaceTextureHelper, null, localVideoTrack, new ProxyVideoSink()));
    }
    Log.v(TAG, "jdoe: createVideoVideoTrack " + trackId);
    return trackId;
  }

  /**
   * The constraints go straight to createAudioSource, so pairs such as googEchoCancellation set to
   * "false" reach the audio source. Returns the new track id.
   */
  int createAudioTrack(final MediaStream stream, final MediaConstraints xConstraints) {
    AudioSource audioSource = peerConnectionFactory.createAudioSource(xConstraints);
    AudioTrack localAudioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
    int trackId;
    synchronized (rtcSourceTrackSinkTuples) {
      trackId = ++latestMediaStreamTrackId;
      rtcSourceTrackSinkTuples.put(trackId, new SourceTrackSinkTuple(null, null,
          null, audioSource, localAudioTrack, null));
    }
    localAudioTrack.setEnabled(enableAudio);
    Log.v(TAG, "jdoe: createAudioTrack" + trackId);
    return trackId;
  }

  /**
   * Only logs; device selection is left to the audio manager.
   */
  private void onAudioManagerDevicesChanged(
      final WebRTCAudioManager.AudioDevice device, final Set<WebRTCAudioManager.AudioDevice> availableDevices) {
    Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
        + "selected: " + device);
  }


  /**
   * Base of the observers: holds one CallbackContext and wraps each reply in a PluginResult.
   * keepCallback true keeps the JavaScript callback open for further events; false makes the reply
   * the last one.
   */
  class WebRTCCordovaPluginResponse {
    private CallbackContext callbackContext;

    public WebRTCCordovaPluginResponse(CallbackContext callbackContext) {
      this.callbackContext = callbackContext;
    }

    void callback(boolean success, boolean keepCallback) {
      PluginResult result;
      if (success) {
        result = new PluginResult(PluginResult.Status.OK);
      } else {
        result = new PluginResult(PluginResult.Status.ERROR);
      }
      result.setKeepCallback(keepCallback);
      callbackContext.sendPluginResult(result);
    }

    void callback(boolean success, boolean keepCallback, JSONObject json) {
      PluginResult result;
      if (success) {
        result = new PluginResult(PluginResult.Status.OK, json);
      } else {
        result = new PluginResult(PluginResult.Status.ERROR, json);
      }
      result.setKeepCallback(keepCallback);
      Log.v(TAG, "jdoe: PluginResponse callback:" + json);
      callbackContext.sendPluginResult(result);
    }

    /**
     * A byte array reaches JavaScript as an ArrayBuffer.
     */
    void callback(boolean success, boolean keepCallback, byte[] data) {
      PluginResult result;
      if (success) {
        result = new PluginResult(PluginResult.Status.OK, data);
      } else {
        result = new PluginResult(PluginResult.Status.ERROR, data);
      }
      result.setKeepCallback(keepCallback);
      callbackContext.sendPluginResult(result);
    }

    void callback(boolean success, boolean keepCallback, int num) {
      PluginResult result;
      if (success) {
        result = new PluginResult(PluginResult.Status.OK, num);
      } else {
        result = new PluginResult(PluginResult.Status.ERROR, num);
      }
      result.setKeepCallback(keepCallback);
      callbackContext.sendPluginResult(result);
    }

    void callback(boolean success, boolean keepCallback, String message) {
      PluginResult result;
      if (success) {
        result = new PluginResult(PluginResult.Status.OK, message);
      } else {
        result = new PluginResult(PluginResult.Status.ERROR, message);
      }
      result.setKeepCallback(keepCallback);
      callbackContext.sendPluginResult(result);
    }

  }


  /**
   * One per connection, holding the CallbackContext of rtcPeerConnectionNew. Each event goes out
   * as {"cmd": ..., "args": ...} with keepCallback true. These methods run on WebRTC's threads,
   * not on handler's.
   */
  class PeerConnectionCallback extends WebRTCCordovaPluginResponse implements Observer {

    public PeerConnectionCallback(CallbackContext callbackContext) {
      super(callbackContext);
    }

    @Override
    public void onConnectionChange(PeerConnectionState newState) {
      Observer.super.onConnectionChange(newState);
    }

    /**
     * Registers the remote track under a new plugin track id and sends {"cmd": "addtrack", "args":
     * {"trackId", "kind", "enabled", "stream": {...}}}. The stream id sent is the current
     * latestMediaStreamId; no stream id is allocated here. Example: after a getUserMedia that
     * produced stream 1 and tracks 1 and 2, a remote video track becomes track 3 with stream id 1.
     */
    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
      try {
        Log.v(TAG, "jdoe: MediaStream[] " + mediaStreams + " size " + mediaStreams.length);
        VideoTrack videoTrack = null;
        JSONObject v = new JSONObject();
        int videoTrackId = 0;
        AudioTrack audioTrack = null;
        JSONObject a = new JSONObject();
        int audioTrackId = 0;

        MediaStreamTrack mediaStreamTrack = receiver.track();

        if (mediaStreamTrack instanceof VideoTrack) {
          Log.v(TAG, "jdoe: getRemoteVideoTrack: " + mediaStreamTrack);
          videoTrack = (VideoTrack) mediaStreamTrack;
          // Enabled according to renderVideo, which starts true.
          videoTrack.setEnabled(renderVideo);

          // Remote tracks draw from the same counter as local ones. Observer callbacks arrive on a
          // WebRTC thread, not on handler, so the counter and rtcSourceTrackSinkTuples are written
          // under the map's lock, as createVideoTrack and createAudioTrack do.
          synchronized (rtcSourceTrackSinkTuples) {
            videoTrackId = ++latestMediaStreamTrackId;
            rtcSourceTrackSinkTuples.put(videoTrackId, new SourceTrackSinkTuple(null, null, null, null,
                videoTrack, new ProxyVideoSink()));
          }
        } else if (mediaStreamTrack instanceof AudioTrack) {
          Log.v(TAG, "jdoe: getRemoteAudioTrack: " + mediaStreamTrack);
          audioTrack = (AudioTrack) mediaStreamTrack;
          synchronized (rtcSourceTrackSinkTuples) {
            audioTrackId = ++latestMediaStreamTrackId;
            rtcSourceTrackSinkTuples.put(audioTrackId,
                new SourceTrackSinkTuple(null, null, null, null, audioTrack, null));
          }
        }

        JSONObject json = new JSONObject();
        json.put("cmd", "addtrack");

        JSONObject track = new JSONObject();

        // At most one of the two ids is non-zero, since a receiver's track is either audio or
        // video.
        if (audioTrackId != 0) {
          track.put("trackId", audioTrackId);
          track.put("kind", audioTrack.kind());
          track.put("enabled", audioTrack.enabled());
        } else if (videoTrackId != 0) {
          track.put("trackId", videoTrackId);
          track.put("kind", videoTrack.kind());
          track.put("enabled", videoTrack.enabled());
        }

        if (videoTrackId != 0) {
          v.put("trackId", videoTrackId);
          v.put("kind", videoTrack.kind());
          v.put("enabled", videoTrack.enabled());
          v.put("muted", false);
        }

        if (audioTrackId != 0) {
          a.put("trackId", audioTrackId);
          a.put("kind", audioTrack.kind());
          a.put("enabled", audioTrack.enabled());
          a.put("muted", false);
        }

        // Mirrors getUserMedia's reply, one object per kind, empty for the kind this track is not.
        JSONObject s = new JSONObject();
        s.put("id", latestMediaStreamId);
        s.put("audioTracks", a);
        s.put("videoTracks", v);

        track.put("stream", s);

        json.put("args", track);

        callback(true, true, json);
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }


    /**
     * Callback fired once a remote MediaStream is added to this PeerConnection.
     */
    @Override
    public void onAddStream(MediaStream mediaStream) {
      // Registers the stream under the next stream id and reports it with arrays holding at most
      // its first audio and first video track. These entries carry WebRTC's own track id strings,
      // not plugin track ids, so they cannot be passed to the track actions.
      try {
        latestMediaStreamId++;
        rtcMediaStreams.put(latestMediaStreamId, mediaStream);
    
        Log.v(TAG, "jdoe: onAddStream: id: " + latestMediaStreamId
            + " stream:" + mediaStream);
        JSONObject json = new JSONObject();
        json.put("cmd", "addstream");
        JSONArray audioTracks = new JSONArray();
        JSONObject audioTrackobj = new JSONObject();

        if (mediaStream.audioTracks.size() > 0) {
          AudioTrack audioTrack = mediaStream.audioTracks.get(0);
          audioTrackobj.put("id", audioTrack.id());
          audioTrackobj.put("kind", audioTrack.kind());
          audioTrackobj.put("enabled", audioTrack.enabled());
          audioTracks.put(audioTrackobj);
        }

        JSONArray videoTracks = new JSONArray();
        JSONObject videoTrackobj = new JSONObject();
        if (mediaStream.videoTracks.size() > 0) {
          VideoTrack videoTrack = mediaStream.videoTracks.get(0);
          videoTrackobj.put("id", videoTrack.id());
          videoTrackobj.put("kind", videoTrack.kind());
          videoTrackobj.put("enabled", videoTrack.enabled());
          videoTracks.put(videoTrackobj);
        }

        JSONObject streamObj = new JSONObject();
        streamObj.put("id", latestMediaStreamId);
        streamObj.put("audioTracks", audioTracks);
        streamObj.put("videoTracks", videoTracks);


        JSONObject arg = new JSONObject();
        arg.put("stream", streamObj);
        json.put("args", arg);
        callback(true, true, json);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    /**
     * Callback fired once a remote MediaStream is removed from this PeerConnection.
     */
    @Override
    public void onRemoveStream(MediaStream stream) {
      try {
        // The message carries only the command, with nothing naming which stream went away.
        JSONObject json = new JSONObject();
        json.put("cmd", "removestream");
        callback(true, true, json);

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    /**
     * Callback fired once the PeerConnection IceGatheringState has changed.
     */
    @Override
    public void onIceGatheringChange(IceGatheringState newState) {
      // The state name is lower-cased, so GATHERING is sent as "gathering". When gathering
      // completes, a null candidate follows the state message, giving JavaScript an
      // end-of-candidates marker.
      try {
        String stateString = newState.toString().toLowerCase();
        JSONObject json = new JSONObject();
        json.put("cmd", "icegatheringchange");

        JSONObject arg = new JSONObject();
        arg.put("state", stateString);
        json.put("args", arg);

        callback(true, true, json);
        Log.v(TAG, "jdoe: onIceGatheringChange: " + stateString);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if (newState == IceGatheringState.COMPLETE) {
        onIceCandidate(null);
      }
    }


    /**
     * Callback fired once a PeerConnection IceConnectionState has updated (e.g., connection established).
     */
    @Override
    public void onIceConnectionChange(IceConnectionState newState) {
      try {
        // Example: CONNECTED is sent as "connected".
        String stateString = newState.toString().toLowerCase();

        JSONObject json = new JSONObject();
        json.put("cmd", "iceconnectionstatechange");

        JSONObject arg = new JSONObject();
        arg.put("state", stateString);
        json.put("args", arg);

        callback(true, true, json);
        Log.v(TAG, "jdoe: onIceConnectionChange: " + stateString);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }


    /**
     * Callback fired once a new ICE candidate is gathered locally for this PeerConnection.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate) {

      // For a null candidate, put with a null value leaves "candidate" out of args, so JavaScript
      // sees an args object with no candidate field.
      try {
        JSONObject candidateJson = null;
        if (candidate != null) {
          candidateJson = new JSONObject();
          candidateJson.put("sdpMid", candidate.sdpMid);
          candidateJson.put("candidate", candidate.sdp);
          candidateJson.put("sdpMLineIndex", candidate.sdpMLineIndex);
        }

        JSONObject json = new JSONObject();
        json.put("cmd", "icecandidate");
        json.put("eventtype", "RTCIceCandidateEvent");

        JSONObject arg = new JSONObject();
        arg.put("candidate", candidateJson);

        json.put("args", arg);

        callback(true, true, json);

        Log.v(TAG, "jdoe: onIceCandidate");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }


    /**
     * Callback fired once the ICE connection changes to/from active (meaning that data is flowing).
     */
    @Override
    synchronized public void onIceConnectionReceivingChange(boolean newState) {
      Log.v(TAG, "jdoe: onIceConnectionReceivingChange " + newState);
    }

    /**
     * Callback fired once a DataChannel instance is received (which usually happens as a response to a remote DataChannel instance having been created).
     */
    @Override
    public void onDataChannel(DataChannel dataChannel) {
      // A channel opened by the remote side is not in rtcDataChannels yet. It is registered under
      // the next id past the highest in use, and its state changes and messages come through this
      // connection's callback.
      Integer id = getKeyByValue(rtcDataChannels, dataChannel);
      if (id == null) {
        // Example: with keys 1 and 4 in use the remote channel gets 5; with none it gets 1.
        id = rtcDataChannels.isEmpty() ? 1 : Collections.max(rtcDataChannels.keySet()) + 1;
        rtcDataChannels.put(id, dataChannel);
        dataChannel.registerObserver(new DataChannelCallback(dataChannel, super.callbackContext));
      }
      try {
        JSONObject json = new JSONObject();
        json.put("cmd", "datachannel");

        JSONObject arg = new JSONObject();
        // JavaScript learns the channel's id from this message and uses it with dataChannelSend.
        arg.put("datachannel", id);
        json.put("args", arg);

        callback(true, true, json);

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }


    /**
     * Callback fired once the PeerConnection renegotiation needed event has been received.
     */
    @Override
    public void onRenegotiationNeeded() {
      // Sent with no args.
      try {
        JSONObject json = new JSONObject();
        json.put("cmd", "negotiationneeded");
        callback(true, true, json);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onSignalingChange(SignalingState newState) {
      try {
        // Enum names are only lower-cased, so HAVE_LOCAL_OFFER is sent as "have_local_offer", with
        // underscores.
        String stateString = newState.toString().toLowerCase();
        JSONObject json = new JSONObject();
        json.put("cmd", "signalingstatechange");

        JSONObject arg = new JSONObject();
        arg.put("state", stateString);
        json.put("args", arg);

        callback(true, true, json);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
      Observer.super.onTrack(transceiver);
    }



  }



  /**
   * Reports channel state as {"cmd": "statechange", "args": {"state": ...}}, while incoming
   * messages go out as bare byte arrays with no wrapper, so JavaScript tells the two apart by
   * payload type. Text and binary messages both arrive as bytes.
   */
  class DataChannelCallback extends WebRTCCordovaPluginResponse implements DataChannel.Observer {
    DataChannel dataChannel;

    public DataChannelCallback(DataChannel dataChannel, CallbackContext callbackContext) {
      super(callbackContext);
      this.dataChannel = dataChannel;
    }

    @Override
    public void onStateChange() {
      try {
        String stateString = dataChannel.state().toString().toLowerCase();
        JSONObject json = new JSONObject();
        json.put("cmd", "statechange");

        JSONObject arg = new JSONObject();
        arg.put("state", stateString);
        json.put("args", arg);

        callback(true, true, json);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }


    @Override
    synchronized public void onBufferedAmountChange(long l) {}

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
      // Copies the bytes from the buffer's current position to its limit into an array before
      // handing them to Cordova.
      byte[] data = new byte[buffer.data.remaining()];
      buffer.data.get(data);
      callback(true, true, data);
    }
  }


  /**
   * Created per SDP request; each reply is sent with keepCallback false, ending the JavaScript
   * callback. A created description gets the same codec preference as a remote one before
   * JavaScript sees it.
   */
  class SdpObserverImpl extends WebRTCCordovaPluginResponse implements SdpObserver {

    public SdpObserverImpl(CallbackContext callbackContext) {
      super(callbackContext);
    }


    @Override
    public void onCreateSuccess(SessionDescription sdp) {
      String sdpDescription = sdp.description;

      try {
        Log.v(TAG, "jdoe: original sdp:" + sdp);
        if (preferIsac) {
          sdpDescription = preferCodec(sdpDescription, AUDIO_CODEC_ISAC, true);
        }
        if (isVideoCallEnabled()) {
          sdpDescription =
              preferCodec(sdpDescription, getSdpVideoCodecName(peerConnectionParameters), false);
        }
        JSONObject json = new JSONObject();
        json.put("sdp", sdpDescription);
        // canonicalForm gives "offer", "answer" or "pranswer", which the set-description actions
        // turn back into the enum with toUpperCase.
        json.put("type", sdp.type.canonicalForm());

        Log.v(TAG, "jdoe: SdpObserverImpl:" + json);
        callback(true, false, json);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onCreateFailure(String error) {
      Log.v(TAG, "jdoe: onCreateFailure: " + error);

      // The error text is sent with the ERROR status.
      callback(false, false, error);
    }

    @Override
    public void onSetSuccess() {
      Log.v(TAG, "jdoe: onSetSuccess");

      callback(true, false);
    }

    @Override
    public void onSetFailure(String error) {
      Log.v(TAG, "jdoe: onSetFailure");
      callback(false, false);
    }

  }

  /**
   * Every listed action returns true at once and does its work later on handler. JSON errors there
   * are only printed, and no result is sent for them, except that the offer, answer and
   * set-description actions answer ERROR. Unknown actions go to CordovaPlugin.execute,
   * which returns false.
   */
  @Override
  public boolean execute(String action, final CordovaArgs args, CallbackContext callbackContext)
      throws JSONException {
    // Action names are matched exactly and case-sensitively; "setHardwareAudioEnabled" is the one
    // action whose method has a different name, setHardwareAudioProcess.
    Log.v(TAG, action);
    if (action.equals("rtcPeerConnectionNew")) {
      rtcPeerConnectionNew(args, callbackContext);
    } else if (action.equals("rtcPeerConnectionCreateOffer")) {
      rtcPeerConnectionCreateOffer(args, callbackContext);
    } else if (action.equals("rtcPeerConnectionCreateAnswer")) {
      rtcPeerConnectionCreateAnswer(args, callbackContext);
    } else if (action.equals("rtcPeerConnectionAddIceCandidate")) {
      rtcPeerConnectionAddIceCandidate(args, callbackContext);
    } else if (action.equals("rtcPeerConnectionUpdateIce")) {
      rtcPeerConnectionUpdateIce(args, callbackContext);
    } else if (action.equals("rtcPeerConnectionCreateDataChannel")) {
      rtcPeerConnectionCreateDataChannel(args, callbackContext);
    } else if (action.equals("rtcPeerConnectionSetLocalDescription")) {
      rtcPeerConnectionSetLocalDescription(args, callbackContext);
    } else if (action.equals("rtcPeerConnectionSetRemoteDescription")) {
      rtcPeerConnectionSetRemoteDescription(args, callbackContext);
    } else if (action.equals("rtcPeerConnectionAddTrack")) {
      rtcPeerConnectionAddTrack(args, callbackContext);
    } else if (action.equals("rtcSetVideoBandwidth")) {
      rtcSetVideoBandwidth(args, callbackContext);
    } else if (action.equals("rtcPeerConnectionClose")) {
      rtcPeerConnectionClose(args, callbackContext);
    } else if (action.equals("rtcPeerConnectionGetStats")) {
      rtcPeerConnectionGetStats(args, callbackContext);
    } else if (action.equals("addVideoTrackSrc")) {
      addVideoTrackSrc(args, callbackContext);
    } else if (action.equals("removeTrackSrc")) {
      removeTrackSrc(args, callbackContext);
    } else if (action.equals("setFrameLayout")) {
      setFrameLayout(args, callbackContext);
    } else if (action.equals("setVideoTrackPosition")) {
      setVideoTrackPosition(args, callbackContext);
    } else if (action.equals("setVideoSinkScaleType")) {
      setVideoSinkScaleType(args, callbackContext);
    } else if (action.equals("setVideoSinkVisibility")) {
      setVideoSinkVisibility(args, callbackContext);
    } else if (action.equals("initDefaultSettings")) {
      initDefaultSettings(args, callbackContext);
    } else if (action.equals("switchCamera")) {
      switchCamera(args, callbackContext);
    } else if (action.equals("setAudioEnabled")) {
      setAudioEnabled(args, callbackContext);
    } else if (action.equals("setHardwareAudioEnabled")) {
      setHardwareAudioProcess(args, callbackContext);
    } else if (action.equals("setPreferVideoCodec")) {
      setPreferVideoCodec(args, callbackContext);
    } else if (action.equals("setAudioProcess")) {
      setAudioProcess(args, callbackContext);
    } else if (action.equals("setCaptureToTexture")) {
      setCaptureToTexture(args, callbackContext);
    } else if (action.equals("getUserMedia")) {
      getUserMedia(args, callbackContext);
    } else if (action.equals("dataChannelSend")) {
      dataChannelSend(args, callbackContext);
    } else if (action.equals("setShareScreen")) {
      setShareScreen(args, callbackContext);
    }else if (action.equals("setShareScreenPath")) {
      setShareScreenPath(args, callbackContext);
    }else {
      return super.execute(action, args, callbackContext);
    }
    return true;
  }

  private void disconnect() {
    activityRunning = false;
    remoteProxyVideoSink.setTarget(null);
    localProxyVideoSink.setTarget(null);
    if (videoFileRenderer != null) {
      videoFileRenderer.release();
      videoFileRenderer = null;
    }

    if (audioManager != null) {
      audioManager.stop();
      audioManager = null;
    }
  }

  private void logAndToast(String msg) {
    Log.d(TAG, msg);
    if (logToast != null) {
      logToast.cancel();
    }
  }


  /**
   * Posted to the UI thread; it only sets isError, which stays true afterwards.
   */
  private void reportError(final String description) {
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!isError) {
          isError = true;
        }
      }
    });
  }

  /**
   * Screen capture when enabled, otherwise Camera2 when the device supports it, otherwise Camera1
   * with texture capture. A null from the camera search is passed to reportError and returned, and
   * createVideoTrack then returns 0.
   */
  private VideoCapturer createVideoCapturer() {
    VideoCapturer videoCapturer = null;
    if (screencaptureEnabled) {
      return createScreenCapturer();
    } else if (useCamera2()) {
      if (!captureToTexture()) {
        return null;
      }

      Logging.d(TAG, "Creating capturer using camera2 API.");
      videoCapturer = createCameraCapturer(new Camera2Enumerator(appContext));
    } else {
      Logging.d(TAG, "Creating capturer using camera1 API.");
      videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
    }

    if (videoCapturer == null) {
      reportError("Failed to open camera");
      return null;
    }
    return videoCapturer;
  }

  /**
   * Arguments: a channel id from rtcPeerConnectionCreateDataChannel or the "datachannel" event,
   * and an ArrayBuffer, which getArrayBuffer decodes from the bridge's base64 form. Data always
   * goes out as a binary message, and no result is sent.
   */
  void dataChannelSend(final CordovaArgs args, final CallbackContext callbackContext) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          DataChannel channel = rtcDataChannels.get(args.getInt(0));
          byte[] data = args.getArrayBuffer(1);
          channel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), true /* binary */));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

}
