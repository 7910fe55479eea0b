package app.network.log;

import g.b0.d.l_2;

/**
 * Message for recordAttempt, built in b() from the kept attempt value.
 */
public final class ConnOverviewAttemptLog extends l_2 implements g.b0.c.a {
  public final int attempt;

  public ConnOverviewAttemptLog(int i) {
    super(0);
    this.attempt = i;
  }

  @Override
  public Object b() {
    return "log connection overview " + "a=" + this.attempt;
  }
}
