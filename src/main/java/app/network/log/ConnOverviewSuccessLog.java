package app.network.log;

import g.b0.d.l_2;

public final class ConnOverviewSuccessLog extends l_2 implements g.b0.c.a {
  public final boolean success;

  public ConnOverviewSuccessLog(boolean z) {
    super(0);
    this.success = z;
  }

  @Override
  public Object b() {
    // Prints true or false, while the stored s value is 1 or 0.
    return "log connection overview " + "s=" + this.success;
  }
}
