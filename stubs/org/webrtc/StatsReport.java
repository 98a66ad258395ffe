// Stand-in for the WebRTC Android library's org.webrtc.StatsReport, the legacy stats form, filled
// from webrtc-java's standard stats: the type is the standard name ("candidate-pair"), the
// timestamp is in milliseconds, and every value is the member's text.
package org.webrtc;

import dev.onvoid.webrtc.RTCStats;
import java.util.Map;

public class StatsReport {
  public static class Value {
    public final String name;
    public final String value;

    Value(String name, String value) {
      this.name = name;
      this.value = value;
    }
  }

  public final String id;
  public final String type;
  public final double timestamp;
  public final Value[] values;

  StatsReport(RTCStats stats) {
    id = stats.getId();
    type = stats.getType().name().toLowerCase().replace('_', '-');
    timestamp = stats.getTimestamp() / 1000.0;
    Map<String, Object> attributes = stats.getAttributes();
    values = new Value[attributes.size()];
    int i = 0;
    for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
      values[i++] = new Value(attribute.getKey(), String.valueOf(attribute.getValue()));
    }
  }
}
