package app.network.log;

import g.b0.d.l_2;

public final class ConnOverviewProxyLog extends l_2 implements g.b0.c.a {
  public final boolean proxy;

  public ConnOverviewProxyLog(boolean z) {
    super(0);
    this.proxy = z;
  }

  @Override
  public Object b() {
    // Prints the inverted value stored under p: 0 when proxied, 1 otherwise.
    return "log connection overview " + "p=" + (this.proxy ? 0 : 1);
  }
}
