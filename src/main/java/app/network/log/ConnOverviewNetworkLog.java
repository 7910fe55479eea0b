/*
 * Deferred debug message for a recorded network value, kept at construction and formatted as
 * n=network when invoke() runs.
 */
package app.network.log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnOverviewNetworkLog extends Lambda implements Function0 {
  public final int network;

  public ConnOverviewNetworkLog(int network) {
    super(0);
    this.network = network;
  }

  @Override
  public Object invoke() {
    return "log connection overview " + "n=" + this.network;
  }
}
