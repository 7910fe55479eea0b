package app.network.log;

import g.b0.d.l_2;

/**
 * Message for recordDuration, matching the value stored under d.
 */
public final class ConnOverviewDurationLog extends l_2 implements g.b0.c.a {
  public final long duration;

  public ConnOverviewDurationLog(long j) {
    super(0);
    this.duration = j;
  }

  @Override
  public Object b() {
    return "log connection overview " + "d=" + this.duration;
  }
}
