package app.network.log;

import g.b0.d.l_2;

/**
 * Message for recordCode, matching the value stored under c.
 */
public final class ConnOverviewCodeLog extends l_2 implements g.b0.c.a {
  public final int code;

  public ConnOverviewCodeLog(int i) {
    super(0);
    this.code = i;
  }

  @Override
  public Object b() {
    return "log connection overview " + "c=" + this.code;
  }
}
