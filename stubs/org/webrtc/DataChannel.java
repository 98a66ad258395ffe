// Stand-in for the WebRTC Android library's org.webrtc.DataChannel: wraps a webrtc-java channel.
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import java.nio.ByteBuffer;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmitTimeMs = -1;
    public int maxRetransmits = -1;
    public String protocol = "";
    public boolean negotiated;
    public int id = -1;

    RTCDataChannelInit toNative() {
      RTCDataChannelInit init = new RTCDataChannelInit();
      init.ordered = ordered;
      init.maxPacketLifeTime = maxRetransmitTimeMs;
      init.maxRetransmits = maxRetransmits;
      init.protocol = protocol;
      init.negotiated = negotiated;
      init.id = id;
      return init;
    }
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  private final RTCDataChannel channel;

  DataChannel(RTCDataChannel channel) {
    this.channel = channel;
  }

  public void registerObserver(final Observer observer) {
    channel.registerObserver(new RTCDataChannelObserver() {
      @Override
      public void onBufferedAmountChange(long previousAmount) {
        observer.onBufferedAmountChange(previousAmount);
      }

      @Override
      public void onStateChange() {
        observer.onStateChange();
      }

      @Override
      public void onMessage(RTCDataChannelBuffer buffer) {
        observer.onMessage(new Buffer(buffer.data, buffer.binary));
      }
    });
  }

  public State state() {
    return State.valueOf(channel.getState().name());
  }

  public boolean send(Buffer buffer) {
    try {
      channel.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
      return true;
    } catch (Exception e) {
      Logging.d("DataChannel", "send failed: " + e);
      return false;
    }
  }

  public void close() {
    channel.close();
  }

  public void dispose() {
    channel.dispose();
  }
}
