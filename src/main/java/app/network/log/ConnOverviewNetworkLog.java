package app.network.log;

import g.b0.d.l_2;

/**
 * Message for recordNetwork, matching the value stored under n.
 */
public final class ConnOverviewNetworkLog extends l_2 implements g.b0.c.a {
  public final int network;

  public ConnOverviewNetworkLog(int i) {
    super(0);
    this.network = i;
  }

  @Override
  public Object b() {
    return "log connection overview " + "n=" + this.network;
  }
}
