/*
 * Deferred debug message for a recorded version, kept at construction and formatted as v=version
 * when invoke() runs.
 */
package app.network.log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnOverviewVersionLog extends Lambda implements Function0 {
  public final int version;

  public ConnOverviewVersionLog(int version) {
    super(0);
    this.version = version;
  }

  @Override
  public Object invoke() {
    return "log connection overview " + "v=" + this.version;
  }
}
