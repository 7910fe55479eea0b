package app.network.log;

import g.b0.d.l_2;

/**
 * Message for recordVersion, matching the value stored under v.
 */
public final class ConnOverviewVersionLog extends l_2 implements g.b0.c.a {
  public final int version;

  public ConnOverviewVersionLog(int i) {
    super(0);
    this.version = i;
  }

  @Override
  public Object b() {
    return "log connection overview " + "v=" + this.version;
  }
}
