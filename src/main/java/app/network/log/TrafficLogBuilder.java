/*
 * Fills one RealTimeTrafficLog, created with five null constructor arguments, through chained
 * setters. build runs the end action and then returns the same log object, so repeated builds
 * rerun the action and share one instance. attachSession writes the current SessionManager id into
 * the host field through setHost.
 */
package app.network.log;

import com.miderex.core.model.RealTimeTrafficLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TrafficLogBuilder {
  private final Function0<Unit> endAction;
  private RealTimeTrafficLog log;

  public TrafficLogBuilder(Function0<Unit> endAction) {
    this.endAction = endAction;
    this.log = new RealTimeTrafficLog(null, null, null, null, null);
  }

  public final TrafficLogBuilder setUploadBytes(int uploadBytes) {
    this.log.setUploadBytes(Integer.valueOf(uploadBytes));
    return this;
  }

  public final TrafficLogBuilder setDownloadBytes(int downloadBytes) {
    this.log.setDownloadBytes(Integer.valueOf(downloadBytes));
    return this;
  }

  public final TrafficLogBuilder setDuration(int duration) {
    this.log.setDuration(Integer.valueOf(duration));
    return this;
  }

  public final RealTimeTrafficLog build() {
    this.endAction.invoke();
    return this.log;
  }

  public final void attachSession() {
    setHost(SessionManager.INSTANCE.getSessionId());
  }

  // 0 on success, 1 otherwise
  public final TrafficLogBuilder setSuccess(boolean success) {
    this.log.setSuccess(Integer.valueOf(success ? 0 : 1));
    return this;
  }

  public final TrafficLogBuilder setHost(String host) {
    this.log.setHost(host);
    return this;
  }
}
