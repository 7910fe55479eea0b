/*
 * Deferred debug message for a recorded duration: the value is kept at construction and formatted
 * as d=duration when invoke() runs.
 */
package app.network.log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnOverviewDurationLog extends Lambda implements Function0 {
  public final long duration;

  public ConnOverviewDurationLog(long duration) {
    super(0);
    this.duration = duration;
  }

  @Override
  public Object invoke() {
    return "log connection overview " + "d=" + this.duration;
  }
}
