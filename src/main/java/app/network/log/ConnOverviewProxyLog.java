/*
 * Deferred debug message for the proxy flag, printed inverted like the stored value: p=0 when
 * proxied, p=1 otherwise.
 */
package app.network.log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnOverviewProxyLog extends Lambda implements Function0 {
  public final boolean proxy;

  public ConnOverviewProxyLog(boolean proxy) {
    super(0);
    this.proxy = proxy;
  }

  @Override
  public Object invoke() {
    return "log connection overview " + "p=" + (this.proxy ? 0 : 1);
  }
}
