/*
 * Deferred debug message for a recorded status code: the code is kept at construction and
 * formatted as c=code when invoke() runs.
 */
package app.network.log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnOverviewCodeLog extends Lambda implements Function0 {
  public final int code;

  public ConnOverviewCodeLog(int code) {
    super(0);
    this.code = code;
  }

  @Override
  public Object invoke() {
    return "log connection overview " + "c=" + this.code;
  }
}
