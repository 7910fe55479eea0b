/*
 * Deferred debug message for the success flag; it prints s=true or s=false, while recordSuccess
 * stores 1 or 0.
 */
package app.network.log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnOverviewSuccessLog extends Lambda implements Function0 {
  public final boolean success;

  public ConnOverviewSuccessLog(boolean success) {
    super(0);
    this.success = success;
  }

  @Override
  public Object invoke() {
    return "log connection overview " + "s=" + this.success;
  }
}
